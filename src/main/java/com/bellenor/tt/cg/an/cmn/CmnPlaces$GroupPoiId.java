/*
 * Identifies a group of points of interest by a numeric id plus a flags bitmask, and writes itself
 * to and reads itself from the API data stream as two ints. Equality and hashing cover both
 * fields, so the same id with different flags counts as a different key. Its text forms, however,
 * show only the id.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

public class CmnPlaces$GroupPoiId extends ApiBase$ApiParcelable implements CmnPlaces$IGroupPoiId {
    private final int poiId;
    private final int flags;

    public CmnPlaces$GroupPoiId(int poiId, int flags) {
        this.poiId = poiId;
        this.flags = flags;
    }

    /**
     * Reads the fields in the order save writes them: poiId, then flags.
     */
    public CmnPlaces$GroupPoiId(ApiDataIO$ApiDataInput i) {
        poiId = i.readInt();
        flags = i.readInt();
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput o, int parcelableFlags) {
        o.write(poiId);
        o.write(flags);
    }

    /**
     * Factory the API data layer uses to rebuild instances from a stream or to allocate typed
     * arrays.
     */
    public static final ApiBase$ApiCreator<CmnPlaces$GroupPoiId> CREATOR = new ApiBase$ApiCreator<CmnPlaces$GroupPoiId>() {
        @Override
        public CmnPlaces$GroupPoiId create(ApiDataIO$ApiDataInput i) {
            return new CmnPlaces$GroupPoiId(i);
        }
        @Override
        public CmnPlaces$GroupPoiId[] newArray(int size) {
            return new CmnPlaces$GroupPoiId[size];
        }
    };

    @Override
    public int getPoiId() {
        return poiId;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public CmnPlaces$PlaceType getPlaceType() {
        return CmnPlaces$PlaceType.GROUP_POI;
    }

    /**
     * Builds the analytics label from flag bits: bit 1 adds Station and bit 2 adds Stop, e.g.
     * flags 3 gives GroupPoiStationStop and flags 0 gives GroupPoi.
     */
    @Override
    public String getGoogleAnalyticsId() {
        String str = "GroupPoi";

        if ((flags & 1) != 0) {
            str += "Station";
        }
        if ((flags & 2) != 0) {
            str += "Stop";
        }

        return str;
    }

    @Override
    public String getStringId() {
        // Carries only poiId, so ids that differ only in flags share this string.
        return "poiId:" + poiId;
    }

    @Override
    public int hashCode() {
        // Mixes both fields with multiplier 29; e.g. poiId 5, flags 1 gives (17*29+5)*29+1 =
        // 14443.
        int sum = 17;
        sum = 29 * sum + poiId;
        sum = 29 * sum + flags;
        return sum;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof CmnPlaces$GroupPoiId) {
            CmnPlaces$GroupPoiId other = (CmnPlaces$GroupPoiId) o;
            result = other != null && poiId == other.poiId && flags == other.flags;
        }
        return result;
    }

    @Override
    public String toString() {
        // Like getStringId, omits flags.
        return "PoiId:" + poiId;
    }
}
