/*
 * Holds a stop group's id, name and location, exposed through plain getters and through the
 * CmnPlaces$IPlaceWithLoc methods. The interface methods return the stored values unchanged and
 * ignore their context and destination arguments, so the name and point never vary with the
 * caller.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;

public class CmnGroupFunc$VehStopGroupPoi extends ApiBase$ApiParcelable implements CmnPlaces$IPlaceWithLoc {

    public final static ApiBase$ApiCreator<CmnGroupFunc$VehStopGroupPoi> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehStopGroupPoi>() {
        @Override
        public CmnGroupFunc$VehStopGroupPoi create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$VehStopGroupPoi(source);
        }

        @Override
        public CmnGroupFunc$VehStopGroupPoi[] newArray(final int size) {
            return new CmnGroupFunc$VehStopGroupPoi[size];
        }
    };


    /**
     * Also returned by getPlaceId, typed there as CmnPlaces$IPlaceId.
     */
    private final CmnPlaces$GroupPoiId groupPoiId;
    private final String name;
    private final LocPoint locPoint;

    public CmnGroupFunc$VehStopGroupPoi(CmnPlaces$GroupPoiId groupPoiId, String name, LocPoint locPoint) {
        this.groupPoiId = groupPoiId;
        this.name = name;
        this.locPoint = locPoint;
    }


    /**
     * Field order must match save: id, then name, then location.
     */
    public CmnGroupFunc$VehStopGroupPoi(ApiDataIO$ApiDataInput in) {
        groupPoiId = in.readObject(CmnPlaces$GroupPoiId.CREATOR);
        name = in.readString();
        locPoint = in.readObject(LocPoint.CREATOR);
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        out.write(groupPoiId, parcelableFlags);
        out.write(name);
        out.write(locPoint, parcelableFlags);
    }

    public CmnPlaces$GroupPoiId getGroupPoiId() {
        return groupPoiId;
    }

    public String getName() {
        return name;
    }

    public LocPoint getLocPoint() {
        return locPoint;
    }

    @Override
    public CmnPlaces$IPlaceId getPlaceId() {
        return groupPoiId;
    }

    @Override
    public String getName(CmnClasses$IContext ctx) {
        return name;
    }

    /**
     * destLocPoint has no effect; the result is always the stored locPoint, whatever point, or
     * null, is passed.
     */
    @Override
    public LocPoint getLocPoint(LocPoint destLocPoint) {
        return locPoint;
    }
}
