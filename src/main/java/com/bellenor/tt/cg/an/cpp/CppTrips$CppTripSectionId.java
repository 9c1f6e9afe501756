/*
 * Identifies a trip section by values that stand apart from native pointers: the timetable ident,
 * a route short name, and a stop ID with a date-time at each end. Instances are written to and
 * read from the Api data stream, so the stream constructor must read fields in the same order that
 * save writes them: string, string, int, date-time, int, date-time. Equality and hashing cover all
 * six fields and accept null for the object fields through EqualsUtils.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;

import org.joda.time.DateTime;

public class CppTrips$CppTripSectionId extends ApiBase$ApiParcelable implements CmnTrips$ITripSectionIdSingle, CmnTrips$ITripSectionIdMult {
	/**
	 * Lets the parcel framework rebuild single instances and arrays from a data input.
	 */
	public static final ApiBase$ApiCreator<CppTrips$CppTripSectionId> CREATOR = new ApiBase$ApiCreator<CppTrips$CppTripSectionId>() {
		@Override
		public CppTrips$CppTripSectionId create(ApiDataIO$ApiDataInput in) {
			return new CppTrips$CppTripSectionId(in);
		}
		@Override
		public CppTrips$CppTripSectionId[] newArray(int size) {
			return new CppTrips$CppTripSectionId[size];
		}
	};

	private final String ttIdent;
	private final String routeShortName;
	private final int stopIdDep;
	private final DateTime stopDateTimeDep;
	private final int stopIdArr;
	private final DateTime stopDateTimeArr;

	public CppTrips$CppTripSectionId(String ttIdent, String routeShortName, int stopIdDep, DateTime stopDateTimeDep, int stopIdArr, DateTime stopDateTimeArr) {
		this.ttIdent = ttIdent;
		this.routeShortName = routeShortName;
		this.stopIdDep = stopIdDep;
		this.stopDateTimeDep = stopDateTimeDep;
		this.stopIdArr = stopIdArr;
		this.stopDateTimeArr = stopDateTimeArr;
	}
	/**
	 * Reads in exactly the order that save writes; changing the order on either side breaks
	 * reading of saved data.
	 */
	public CppTrips$CppTripSectionId(ApiDataIO$ApiDataInput in) {
		ttIdent = in.readString();
		routeShortName = in.readString();
		stopIdDep = in.readInt();
		stopDateTimeDep = in.readDateTime();
		stopIdArr = in.readInt();
		stopDateTimeArr = in.readDateTime();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(ttIdent);
		out.write(routeShortName);
		out.write(stopIdDep);
		out.write(stopDateTimeDep);
		out.write(stopIdArr);
		out.write(stopDateTimeArr);
	}
	
	@Override
	public String getTtIdent() {
		return ttIdent;
	}
	@Override
	public String getRouteShortName() {
		return routeShortName;
	}
	@Override
	public int getStopIdDep() {
		return stopIdDep;
	}
	@Override
	public DateTime getStopDateTimeDep() {
		return stopDateTimeDep;
	}
	@Override
	public int getStopIdArr() {
		return stopIdArr;
	}
	@Override
	public DateTime getStopDateTimeArr() {
		return stopDateTimeArr;
	}

	/**
	 * Folds the six fields in order, starting from seed 17 with factor 29. These are the same
	 * fields that equals compares, so equal ids hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 17;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.ttIdent);
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.routeShortName);
		hash = 29 * hash + this.stopIdDep;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.stopDateTimeDep);
		hash = 29 * hash + this.stopIdArr;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.stopDateTimeArr);
		return hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof CppTrips$CppTripSectionId))
			return false;

		CppTrips$CppTripSectionId other = (CppTrips$CppTripSectionId) obj;
		if (other == null)
			return false;

		return EqualsUtils.equalsCheckNull(this.ttIdent, other.ttIdent)
				&& EqualsUtils.equalsCheckNull(this.routeShortName, other.routeShortName)
				&& this.stopIdDep == other.stopIdDep
				&& EqualsUtils.equalsCheckNull(this.stopDateTimeDep, other.stopDateTimeDep)
				&& this.stopIdArr == other.stopIdArr
				&& EqualsUtils.equalsCheckNull(this.stopDateTimeArr, other.stopDateTimeArr);
	}
}
