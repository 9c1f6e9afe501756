/*
 * Describes one segment between two stop group points: an int vehStopDirIndOffset, the from and to
 * CmnGroupFunc$VehStopGroupPoi, and an ordered immutable list of LocPoint values between them.
 * Values are fixed at construction and go through a stream in the order offset, from, to, line,
 * used by both save and the stream constructor.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.google.common.collect.ImmutableList;

public class CmnGroupFunc$VehStopPath extends ApiBase$ApiParcelable {

    public static final ApiBase$ApiCreator<CmnGroupFunc$VehStopPath> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehStopPath>() {
        @Override
        public CmnGroupFunc$VehStopPath create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$VehStopPath(source);
        }

        @Override
        public CmnGroupFunc$VehStopPath[] newArray(final int size) {
            return new CmnGroupFunc$VehStopPath[size];
        }
    };

    private final int vehStopDirIndOffset;
    private final CmnGroupFunc$VehStopGroupPoi groupPoiFrom;
    private final CmnGroupFunc$VehStopGroupPoi groupPoiTo;
    /**
     * Nothing here requires the list to be non-empty; its element order is kept as written.
     */
    private final ImmutableList<LocPoint> intermLine;

    public CmnGroupFunc$VehStopPath(int vehStopDirIndOffset, CmnGroupFunc$VehStopGroupPoi groupPoiFrom, CmnGroupFunc$VehStopGroupPoi groupPoiTo, ImmutableList<LocPoint> intermLine) {
        this.vehStopDirIndOffset = vehStopDirIndOffset;
        this.groupPoiFrom = groupPoiFrom;
        this.groupPoiTo = groupPoiTo;
        this.intermLine = intermLine;
    }


    public CmnGroupFunc$VehStopPath(ApiDataIO$ApiDataInput in) {
        vehStopDirIndOffset = in.readInt();
        // from and to share one type and one CREATOR, so only their position in the stream
        // distinguishes them; swapping these two reads would reverse the direction of every
        // restored segment.
        groupPoiFrom = in.readObject(CmnGroupFunc$VehStopGroupPoi.CREATOR);
        groupPoiTo = in.readObject(CmnGroupFunc$VehStopGroupPoi.CREATOR);
        intermLine = in.readImmutableList(LocPoint.CREATOR);
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        out.write(vehStopDirIndOffset);
        out.write(groupPoiFrom, parcelableFlags);
        out.write(groupPoiTo, parcelableFlags);
        out.write(intermLine, parcelableFlags);
    }

    public int getVehStopDirIndOffset() {
        return vehStopDirIndOffset;
    }

    public CmnGroupFunc$VehStopGroupPoi getGroupPoiFrom() {
        return groupPoiFrom;
    }

    public CmnGroupFunc$VehStopGroupPoi getGroupPoiTo() {
        return groupPoiTo;
    }

    public ImmutableList<LocPoint> getIntermLine() {
        return intermLine;
    }
}
