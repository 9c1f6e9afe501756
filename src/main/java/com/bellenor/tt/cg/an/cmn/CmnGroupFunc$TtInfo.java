/*
 * Carries the descriptive record for one dataset: a CommonClasses$LargeHash and ident string for
 * identity, display names, a Joda-Time version timestamp and date range, a map point and zoom, an
 * icon, sizes, a compatibility type with message, and a data provider string. Instances are
 * immutable. They are built from all seventeen values or restored from a stream in the order save
 * writes them. equals and hashCode rest only on hash and ident, so two records sharing those
 * compare equal even when their dates, names or sizes differ.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.CommonClasses$LargeHash;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CmnGroupFunc$TtInfo extends ApiBase$ApiParcelable {

    /**
     * Factory for rebuilding instances from a stream; create delegates to the reading constructor
     * and newArray only allocates an empty typed array.
     */
    public static final ApiBase$ApiCreator<CmnGroupFunc$TtInfo> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$TtInfo>() {
        @Override
        public CmnGroupFunc$TtInfo create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$TtInfo(source);
        }

        @Override
        public CmnGroupFunc$TtInfo[] newArray(final int size) {
            return new CmnGroupFunc$TtInfo[size];
        }
    };

    private final CommonClasses$LargeHash hash;
    private final String ident;
    private final String abbrev;
    private final String name;
    private final DateTime versionDateTime;
    private final DateMidnight firstDate;
    private final DateMidnight lastDate;
    private final DateMidnight lastDateBeforeChange;
    private final String productId;
    private final LocPoint ttLocPoint;
    private final int ttZoomLevel;
    /**
     * Written with writeOpt and read with readOptObject, unlike the other object fields;
     * dataProvider likewise pairs writeOpt with readOptString, and each pair must stay matched.
     */
    private final CmnClasses$CmnIcon optTtIcon;
    private final int memBytesCount;
    private final CmnGroupFunc$DataCompatibilityType dataCompatibilityType;
    private final String dataCompatibilityMessage;
    private final long fileSize;
    private final String dataProvider;

    public CmnGroupFunc$TtInfo(CommonClasses$LargeHash hash, String ident, String abbrev, String name, DateTime versionDateTime, DateMidnight firstDate, DateMidnight lastDate, DateMidnight lastDateBeforeChange, String productId, LocPoint ttLocPoint, int ttZoomLevel, CmnClasses$CmnIcon optTtIcon, int memBytesCount, CmnGroupFunc$DataCompatibilityType dataCompatibilityType, String dataCompatibilityMessage, long fileSize, String dataProvider) {
        this.hash = hash;
        this.ident = ident;
        this.abbrev = abbrev;
        this.name = name;
        this.versionDateTime = versionDateTime;
        this.firstDate = firstDate;
        this.lastDate = lastDate;
        this.lastDateBeforeChange = lastDateBeforeChange;
        this.productId = productId;
        this.ttLocPoint = ttLocPoint;
        this.ttZoomLevel = ttZoomLevel;
        this.optTtIcon = optTtIcon;
        this.memBytesCount = memBytesCount;
        this.dataCompatibilityType = dataCompatibilityType;
        this.dataCompatibilityMessage = dataCompatibilityMessage;
        this.fileSize = fileSize;
        this.dataProvider = dataProvider;
    }

    /**
     * Mirrors save field for field, with nested objects rebuilt through their own CREATOR. Order
     * matters because the stream carries no names; moving lastDate before firstDate on one side
     * only would swap the two dates.
     */
    public CmnGroupFunc$TtInfo(ApiDataIO$ApiDataInput in) {
        hash = in.readObject(CommonClasses$LargeHash.CREATOR);
        ident = in.readString();
        abbrev = in.readString();
        name = in.readString();
        versionDateTime = in.readDateTime();
        firstDate = in.readDateMidnight();
        lastDate = in.readDateMidnight();
        lastDateBeforeChange = in.readDateMidnight();
        productId = in.readString();
        ttLocPoint = in.readObject(LocPoint.CREATOR);
        ttZoomLevel = in.readInt();
        optTtIcon = in.readOptObject(CmnClasses$CmnIcon.CREATOR);
        memBytesCount = in.readInt();
        dataCompatibilityType = in.readObject(CmnGroupFunc$DataCompatibilityType.CREATOR);
        dataCompatibilityMessage = in.readString();
        fileSize = in.readLong();
        dataProvider = in.readOptString();
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        // parcelableFlags is passed along with each nested object (hash, ttLocPoint, optTtIcon,
        // dataCompatibilityType) but not with the strings, dates and numbers.
        out.write(hash, parcelableFlags);
        out.write(ident);
        out.write(abbrev);
        out.write(name);
        out.write(versionDateTime);
        out.write(firstDate);
        out.write(lastDate);
        out.write(lastDateBeforeChange);
        out.write(productId);
        out.write(ttLocPoint, parcelableFlags);
        out.write(ttZoomLevel);
        out.writeOpt(optTtIcon, parcelableFlags);
        out.write(memBytesCount);
        out.write(dataCompatibilityType, parcelableFlags);
        out.write(dataCompatibilityMessage);
        out.write(fileSize);
        out.writeOpt(dataProvider);
    }

    public CommonClasses$LargeHash getHash() {
        return hash;
    }

    public String getIdent() {
        return ident;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public String getName() {
        return name;
    }

    public DateTime getVersionDateTime() {
        return versionDateTime;
    }

    public DateMidnight getFirstDate() {
        return firstDate;
    }

    public DateMidnight getLastDate() {
        return lastDate;
    }

    public CmnClasses$CmnIcon getOptTtIcon() {
        return optTtIcon;
    }

    public String getDataProvider() {
        return dataProvider;
    }

    @Override
    public int hashCode() {
        // Seed 17, multiplier 29, over the two identity fields only: with contributions h for hash
        // and i for ident the result is 29*(29*17+h)+i = 14297+29h+i, in wrapping int arithmetic.
        int hash = 17;
        hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.hash);
        hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.ident);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CmnGroupFunc$TtInfo)) {
            return false;
        }
        CmnGroupFunc$TtInfo other = (CmnGroupFunc$TtInfo)o;
        // Checks exactly the fields hashCode uses, keeping the two consistent. A record rebuilt
        // with a new name or date range but the same hash and ident still equals the old one, so
        // sets and maps treat the two as one key.
        return other != null
                && EqualsUtils.equalsCheckNull(this.hash, other.hash)
                && EqualsUtils.equalsCheckNull(this.ident, other.ident)
                ;
    }
}
