/*
 * Describes one vehicle's route as a tree: an id, a detail name and a map name with matching
 * styles, and a forward and a backward CmnGroupFunc$VehPathDir. Saving walks the tree depth first.
 * Each direction writes its CmnGroupFunc$VehStopDir list, and each of those writes its group point
 * and CmnGroupFunc$VehStopPath list. The stream constructors rebuild the same shape through each
 * type's CREATOR.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

public class CmnGroupFunc$VehPath extends ApiBase$ApiParcelable {

    public static final ApiBase$ApiCreator<CmnGroupFunc$VehPath> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehPath>() {
        @Override
        public CmnGroupFunc$VehPath create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$VehPath(source);
        }

        @Override
        public CmnGroupFunc$VehPath[] newArray(final int size) {
            return new CmnGroupFunc$VehPath[size];
        }
    };

    private final CmnTrips$IVehicleId vehId;
    private final CmnTrips$TripName nameDetail;
    private final String nameMap;
    private final CmnTrips$TripNameStyle styleDetail;
    private final CmnTrips$TripNameStyle styleMap;
    private final CmnGroupFunc$VehPathDir vehPathFw;
    private final CmnGroupFunc$VehPathDir vehPathBw;

    public CmnGroupFunc$VehPath(CmnTrips$IVehicleId vehId, CmnTrips$TripName nameDetail, String nameMap, CmnTrips$TripNameStyle styleDetail, CmnTrips$TripNameStyle styleMap, CmnGroupFunc$VehPathDir vehPathFw, CmnGroupFunc$VehPathDir vehPathBw) {
        this.vehId = vehId;
        this.nameDetail = nameDetail;
        this.nameMap = nameMap;
        this.styleDetail = styleDetail;
        this.styleMap = styleMap;
        this.vehPathFw = vehPathFw;
        this.vehPathBw = vehPathBw;
    }


    public CmnGroupFunc$VehPath(ApiDataIO$ApiDataInput in) {
        // The field's type is an interface, so the object is written with writeWithName and read
        // back with readParcelableWithName. The cast throws ClassCastException if the stream holds
        // an object that does not implement CmnTrips$IVehicleId.
        vehId = (CmnTrips$IVehicleId)in.readParcelableWithName();
        nameDetail = in.readObject(CmnTrips$TripName.CREATOR);
        nameMap = in.readString();
        styleDetail = in.readObject(CmnTrips$TripNameStyle.CREATOR);
        // styleDetail and styleMap share one type, so only their position in the stream tells them
        // apart; the forward and backward paths below depend on order in the same way.
        styleMap = in.readObject(CmnTrips$TripNameStyle.CREATOR);
        vehPathFw = in.readObject(CmnGroupFunc$VehPathDir.CREATOR);
        vehPathBw = in.readObject(CmnGroupFunc$VehPathDir.CREATOR);
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        out.writeWithName(vehId, parcelableFlags);
        out.write(nameDetail, parcelableFlags);
        out.write(nameMap);
        out.write(styleDetail, parcelableFlags);
        out.write(styleMap, parcelableFlags);
        out.write(vehPathFw, parcelableFlags);
        out.write(vehPathBw, parcelableFlags);
    }

    public CmnTrips$IVehicleId getVehId() {
        return vehId;
    }

    public CmnTrips$TripName getNameDetail() {
        return nameDetail;
    }

    public String getNameMap() {
        return nameMap;
    }

    public CmnTrips$TripNameStyle getStyleDetail() {
        return styleDetail;
    }

    public CmnTrips$TripNameStyle getStyleMap() {
        return styleMap;
    }

    public CmnGroupFunc$VehPathDir getVehPathFw() {
        return vehPathFw;
    }

    public CmnGroupFunc$VehPathDir getVehPathBw() {
        return vehPathBw;
    }
}
