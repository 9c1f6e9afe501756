/*
 * Records one stop along a direction: an int index, the CmnGroupFunc$VehStopGroupPoi at that stop,
 * and an ordered immutable list of CmnGroupFunc$VehStopPath segments. save writes the three values
 * in that order and the stream constructor reads them back in the same order.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

public class CmnGroupFunc$VehStopDir extends ApiBase$ApiParcelable {

    public static final ApiBase$ApiCreator<CmnGroupFunc$VehStopDir> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehStopDir>() {
        @Override
        public CmnGroupFunc$VehStopDir create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$VehStopDir(source);
        }

        @Override
        public CmnGroupFunc$VehStopDir[] newArray(final int size) {
            return new CmnGroupFunc$VehStopDir[size];
        }
    };

    private final int vehStopInd;
    private final CmnGroupFunc$VehStopGroupPoi groupPoi;
    private final ImmutableList<CmnGroupFunc$VehStopPath> vehStopPaths;

    /**
     * Stores the given references as they are; vehStopInd is not range-checked here, so keeping it
     * consistent with the enclosing list is up to the caller.
     */
    public CmnGroupFunc$VehStopDir(int vehStopInd, CmnGroupFunc$VehStopGroupPoi groupPoi, ImmutableList<CmnGroupFunc$VehStopPath> vehStopPaths) {
        this.vehStopInd = vehStopInd;
        this.groupPoi = groupPoi;
        this.vehStopPaths = vehStopPaths;
    }


    public CmnGroupFunc$VehStopDir(ApiDataIO$ApiDataInput in) {
        vehStopInd = in.readInt();
        groupPoi = in.readObject(CmnGroupFunc$VehStopGroupPoi.CREATOR);
        // Reads the segment list last, matching save, which writes it after groupPoi; its elements
        // come back in the order they were written.
        vehStopPaths = in.readImmutableList(CmnGroupFunc$VehStopPath.CREATOR);
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        out.write(vehStopInd);
        out.write(groupPoi, parcelableFlags);
        out.write(vehStopPaths, parcelableFlags);
    }

    public int getVehStopInd() {
        return vehStopInd;
    }

    public CmnGroupFunc$VehStopGroupPoi getGroupPoi() {
        return groupPoi;
    }

    public ImmutableList<CmnGroupFunc$VehStopPath> getVehStopPaths() {
        return vehStopPaths;
    }
}
