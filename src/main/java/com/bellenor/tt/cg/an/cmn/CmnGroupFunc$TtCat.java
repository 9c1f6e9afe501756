/*
 * Holds one immutable category record: an int id, a name and five boolean search flags, all fixed
 * at construction. An instance is built either from all seven values or from an
 * ApiDataIO$ApiDataInput stream. save writes the same seven values in the same order the stream
 * constructor reads them, so a saved instance read back through CREATOR gives an equal object.
 * Equality and hashing cover every field.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

public class CmnGroupFunc$TtCat extends ApiBase$ApiParcelable {

    /**
     * Factory for rebuilding instances from a stream; create hands the stream to the reading
     * constructor, and newArray only allocates an empty typed array of the requested size.
     */
    public static final ApiBase$ApiCreator<CmnGroupFunc$TtCat> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$TtCat>() {
        @Override
        public CmnGroupFunc$TtCat create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$TtCat(source);
        }

        @Override
        public CmnGroupFunc$TtCat[] newArray(final int size) {
            return new CmnGroupFunc$TtCat[size];
        }
    };

    private final int id;
    private final String name;
    private final boolean canSearchBarrierFreeTrips;
    private final boolean canSearchBarrierFreeStops;
    private final boolean canSearchWheelchairTransport;
    private final boolean canSearchChildrenTransport;
    private final boolean canSearchBikeTransport;

    public CmnGroupFunc$TtCat(int id, String name, boolean canSearchBarrierFreeTrips, boolean canSearchBarrierFreeStops, boolean canSearchWheelchairTransport, boolean canSearchChildrenTransport, boolean canSearchBikeTransport) {
        this.id = id;
        this.name = name;
        this.canSearchBarrierFreeTrips = canSearchBarrierFreeTrips;
        this.canSearchBarrierFreeStops = canSearchBarrierFreeStops;
        this.canSearchWheelchairTransport = canSearchWheelchairTransport;
        this.canSearchChildrenTransport = canSearchChildrenTransport;
        this.canSearchBikeTransport = canSearchBikeTransport;
    }


    /**
     * Reads in exactly the order save writes: int, string, then the five flags. The stream holds
     * no field names, so reordering one side silently shifts later values; swapping two flag reads
     * would restore those flags with their values exchanged.
     */
    public CmnGroupFunc$TtCat(ApiDataIO$ApiDataInput in) {
        id = in.readInt();
        name = in.readString();
        canSearchBarrierFreeTrips = in.readBoolean();
        canSearchBarrierFreeStops = in.readBoolean();
        canSearchWheelchairTransport = in.readBoolean();
        canSearchChildrenTransport = in.readBoolean();
        canSearchBikeTransport = in.readBoolean();
    }

    /**
     * parcelableFlags goes unused here because every field is a primitive or a string written
     * without flags.
     */
    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        out.write(id);
        out.write(name);
        out.write(canSearchBarrierFreeTrips);
        out.write(canSearchBarrierFreeStops);
        out.write(canSearchWheelchairTransport);
        out.write(canSearchChildrenTransport);
        out.write(canSearchBikeTransport);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getCanSearchBarrierFreeTrips() {
        return canSearchBarrierFreeTrips;
    }

    public boolean getCanSearchBarrierFreeStops() {
        return canSearchBarrierFreeStops;
    }

    public boolean getCanSearchWheelchairTransport() {
        return canSearchWheelchairTransport;
    }

    public boolean getCanSearchChildrenTransport() {
        return canSearchChildrenTransport;
    }

    public boolean getCanSearchBikeTransport() {
        return canSearchBikeTransport;
    }

    @Override
    public int hashCode() {
        // Folds fields with multiplier 29 from seed 17 in int arithmetic, which wraps on overflow.
        // For id 3 the first step gives 29*17+3 = 496. The name step then gives 29*496 = 14384
        // plus the name's contribution. Each flag then multiplies by 29 again and adds 1 if set or
        // 0 if not.
        int hash = 17;
        hash = 29 * hash + this.id;
        hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.name);
        hash = 29 * hash + (this.canSearchBarrierFreeTrips ? 1 : 0);
        hash = 29 * hash + (this.canSearchBarrierFreeStops ? 1 : 0);
        hash = 29 * hash + (this.canSearchWheelchairTransport ? 1 : 0);
        hash = 29 * hash + (this.canSearchChildrenTransport ? 1 : 0);
        hash = 29 * hash + (this.canSearchBikeTransport ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any argument that is not a CmnGroupFunc$TtCat returns false here, including null, since
        // instanceof is false for null.
        if (!(obj instanceof CmnGroupFunc$TtCat)) {
            return false;
        }
        CmnGroupFunc$TtCat other = (CmnGroupFunc$TtCat)obj;
        // Compares the same seven fields hashCode uses, so equal objects always hash equally; the
        // cheap boolean and int checks run before the name comparison.
        return other != null
                && this.canSearchBarrierFreeTrips == other.canSearchBarrierFreeTrips
                && this.canSearchBarrierFreeStops == other.canSearchBarrierFreeStops
                && this.canSearchWheelchairTransport == other.canSearchWheelchairTransport
                && this.canSearchChildrenTransport == other.canSearchChildrenTransport
                && this.canSearchBikeTransport == other.canSearchBikeTransport
                && this.id == other.id
                && EqualsUtils.equalsCheckNull(this.name, other.name)
                ;
    }
}
