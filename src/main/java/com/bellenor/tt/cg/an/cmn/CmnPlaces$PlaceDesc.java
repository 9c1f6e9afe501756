/*
 * Holds a fixed snapshot of what describes a place: its id, name, location, display style and
 * colours, and an optional station id. save writes the fields one by one, and the stream
 * constructor reads them back in the same order, with CREATOR as the entry point. Data from app
 * versions before 53 lacks the station id. createPortableVersion copies the snapshot without the
 * name style and vehicle list.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.google.common.collect.ImmutableList;

public class CmnPlaces$PlaceDesc extends ApiBase$ApiParcelable implements CmnPlaces$IPlaceDesc {
    /**
     * Stored as the interface type, so it is written together with its class name and read back
     * through readParcelableWithName.
     */
    private final CmnPlaces$IPlaceId placeId;
    private final String name;
    private final LocPoint locPoint;
    private final CmnTrips$TripNameStyle tns;
    private final ImmutableList<String> ttIdents;
    private final String desc;
    private final ImmutableList<CmnTrips$PoiVehicle> poiVehicles;
    private final int primaryColor;
    private final int secondaryColor;
    private final boolean showSmallPin;
    private final int prefferedZoomLevel;
    private final CmnPlaces$GroupPoiId optStationId;

    public CmnPlaces$PlaceDesc(CmnPlaces$IPlaceId placeId, String name, LocPoint locPoint, CmnTrips$TripNameStyle tns, 
                  ImmutableList<String> ttIdents, String desc,
                  ImmutableList<CmnTrips$PoiVehicle> poiVehicles, int primaryColor,
                  int secondaryColor, boolean showSmallPin, int prefferedZoomLevel,
                  CmnPlaces$GroupPoiId optStationId) {
        // Stores every argument as given, without checks.
        this.placeId = placeId;
    	this.name = name;
    	this.locPoint = locPoint;
    	this.tns = tns;
        this.ttIdents = ttIdents;
        this.desc = desc;
        this.poiVehicles = poiVehicles;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.showSmallPin = showSmallPin;
        this.prefferedZoomLevel = prefferedZoomLevel;
        this.optStationId = optStationId;
    }

    /**
     * Read order must mirror save exactly; moving or adding a field on one side shifts every later
     * read.
     */
    public CmnPlaces$PlaceDesc(ApiDataIO$ApiDataInput i) {
        placeId = i.readParcelableWithName();
    	name = i.readString();
    	locPoint = i.readObject(LocPoint.CREATOR);
        tns = i.readObject(CmnTrips$TripNameStyle.CREATOR);
        ttIdents = i.readStrings();
        desc = i.readString();
        poiVehicles = i.<CmnTrips$PoiVehicle>readImmutableList(CmnTrips$PoiVehicle.CREATOR);
        primaryColor = i.readInt();
        secondaryColor = i.readInt();
        showSmallPin = i.readBoolean();
        prefferedZoomLevel = i.readInt();
        // Streams from app versions below 53 end before the station id, so it is set to null
        // instead of read; e.g. version 52 yields null, while 53 reads the optional value.
        if (i.getDataAppVersionCode() < 53) {
            optStationId = null;
        } else {
            optStationId = i.<CmnPlaces$GroupPoiId>readOptObject(CmnPlaces$GroupPoiId.CREATOR);
        }
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput o, int flags) {
        o.writeWithName(placeId, flags);
    	o.write(name);
    	o.write(locPoint, flags);
        o.write(tns, flags);
        o.writeStrings(ttIdents);
        o.write(desc);
        o.write(poiVehicles, flags);
        o.write(primaryColor);
        o.write(secondaryColor);
        o.write(showSmallPin);
        o.write(prefferedZoomLevel);
        // Written as optional, so a null station id is allowed; it is written on every save, which
        // matches readers at version 53 or above.
        o.writeOpt(optStationId, flags);
    }

    public static final ApiBase$ApiCreator<CmnPlaces$PlaceDesc> CREATOR = new ApiBase$ApiCreator<CmnPlaces$PlaceDesc>() {
        @Override
        public CmnPlaces$PlaceDesc create(ApiDataIO$ApiDataInput i) {
            return new CmnPlaces$PlaceDesc(i); 
        }
        @Override
        public CmnPlaces$PlaceDesc[] newArray(int size) {
            return new CmnPlaces$PlaceDesc[size];
        }
    };

    @Override
    public CmnPlaces$IPlaceId getPlaceId() {
        return placeId;
    }

    @Override
    public ImmutableList<CmnTrips$PoiVehicle> getPoiVehicles() {
        return poiVehicles;
    }

    @Override
    public boolean getShowSmallPin() {
        return showSmallPin;
    }

    @Override
    public int getPrefferedZoomLevel() {
        return prefferedZoomLevel;
    }

    @Override
    public LocPoint getLocPoint(LocPoint vpLoc) {
        // Ignores the view point and returns the stored location.
        return locPoint;
    }

    @Override
    public String getName(CmnClasses$IContext context) {
        return name;
    }

    @Override
    public CmnTrips$TripNameStyle getTns(CmnClasses$IContext context) {
        return tns;
    }

    @Override
    public ImmutableList<String> getTtIdents(CmnClasses$IContext context) {
        return ttIdents;
    }

    @Override
    public ImmutableList<String> getTtIdents(ImmutableList<String> poiTtIdents) {
        // Ignores poiTtIdents and returns the stored list.
        return ttIdents;
    }

    @Override
    public String getDesc(CmnClasses$IContext context) {
    	return desc;
    }

    @Override
    public int getPrimaryColor(CmnClasses$IContext context) {
        return primaryColor;
    }
    @Override
    public int getSecondaryColor(CmnClasses$IContext context) {
        return secondaryColor;
    }

    @Override
    public CmnPlaces$GroupPoiId getOptStationId() {
        return optStationId;
    }

    @Override
    public CmnPlaces$IPlaceDesc createPortableVersion(CmnClasses$IContext context) {
        // Copy that replaces tns with INVALID_TNS and the vehicle list with an empty one, keeping
        // all other fields.
        return new CmnPlaces$PlaceDesc(placeId, name, locPoint, CmnTrips$TripNameStyle.INVALID_TNS, ttIdents, desc,
                ImmutableList.<CmnTrips$PoiVehicle>of(), primaryColor, secondaryColor, showSmallPin, prefferedZoomLevel, optStationId);
    }
}
