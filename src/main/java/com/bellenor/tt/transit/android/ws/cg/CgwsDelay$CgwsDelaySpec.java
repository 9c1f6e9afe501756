/*
 * Identifies one trip whose delay can be requested, by trip name, timetable identifier and
 * scheduled departure and arrival, and serves as the key that delay infos point back to. equals
 * and hashCode cover the same four fields, so specs work in hashed collections and still compare
 * equal after a parcel round trip. retrieveInfosUncached batches several specs into one request
 * parameter and turns its result into one delay info per spec.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;

public class CgwsDelay$CgwsDelaySpec extends ApiBase$ApiParcelable implements CmnOnlineInfo$IDelaySpec {

	public final static ApiBase$ApiCreator<CgwsDelay$CgwsDelaySpec> CREATOR = new ApiBase$ApiCreator<CgwsDelay$CgwsDelaySpec>() {
		@Override
		public CgwsDelay$CgwsDelaySpec create(ApiDataIO$ApiDataInput in) { return new CgwsDelay$CgwsDelaySpec(in); }
		@Override 
		public CgwsDelay$CgwsDelaySpec[] newArray(int size) { return new CgwsDelay$CgwsDelaySpec[size]; }
	};

	
	private final String tripName;
	private final String ttIdent;
	private final DateTime tripDepDateTime;
	private final DateTime tripArrDateTime;
	
	/**
	 * Cached loading placeholder, built on first use; it is not part of the parcel or of equals.
	 */
	private CgwsDelay$CgwsDelayInfo delayInfoLoading;
	
	public CgwsDelay$CgwsDelaySpec(String tripName, String ttIdent, DateTime tripDepDateTime, DateTime tripArrDateTime) {
		this.tripName = tripName;
		this.ttIdent = ttIdent;
		this.tripDepDateTime = tripDepDateTime;
		this.tripArrDateTime = tripArrDateTime;
	}
	
	
	public CgwsDelay$CgwsDelaySpec(ApiDataIO$ApiDataInput in) {
		this.tripName = in.readString();
		this.ttIdent = in.readString();
		this.tripDepDateTime = in.readDateTime();
		this.tripArrDateTime = in.readDateTime();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(tripName);
		out.write(ttIdent);
		out.write(tripDepDateTime);
		out.write(tripArrDateTime);
	}
	
	
	public String getTripName() { return tripName; }
	public String getTtIdent() { return ttIdent; }
	
	
	@Override
	public int hashCode() {
		// Standard 17/29 accumulation over the same fields that equals compares, with null fields
		// handled by EqualsUtils.
		return (((17 * 29
			+ EqualsUtils.hashCodeCheckNull(tripName)) * 29
			+ EqualsUtils.hashCodeCheckNull(ttIdent)) * 29
			+ EqualsUtils.hashCodeCheckNull(tripDepDateTime)) * 29
			+ EqualsUtils.hashCodeCheckNull(tripArrDateTime);
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CgwsDelay$CgwsDelaySpec)) return false;
		CgwsDelay$CgwsDelaySpec x = (CgwsDelay$CgwsDelaySpec)o;
		
		return x != null &&
				EqualsUtils.equalsCheckNull(tripName, x.tripName) &&
				EqualsUtils.equalsCheckNull(ttIdent, x.ttIdent) &&
				EqualsUtils.equalsCheckNull(tripDepDateTime, x.tripDepDateTime) &&
				EqualsUtils.equalsCheckNull(tripArrDateTime, x.tripArrDateTime);
	}

	@Override
	public boolean canShowDelayNow(CmnClasses$IContext context, DateTime inHeader) {
		return true;
	}
	
	
	@Override
	public boolean canGetDelayNow(CmnClasses$IContext context) {
		// The request window opens 5 minutes before departure and closes 1 hour after arrival. For
		// a 10:00 departure and an 11:30 arrival, that window runs from 09:55 to 12:30.
		if (!context.isGetDelayInfoEnabled()) return false;
		return tripDepDateTime.minusMinutes(5).isBeforeNow() && tripArrDateTime.plusHours(1).isAfterNow();
	}
	
	
	@Override
	public String getClassId() {
		return CgwsDelay$CgwsDelaySpec.class.getSimpleName();
	}
	
	
	@Override
	public CgwsDelay$CgwsDelayInfo getDelayInfoLoading() {
		if (delayInfoLoading == null)
			delayInfoLoading = CgwsDelay$CgwsDelayInfo.createStatusLoading(this);
		return delayInfoLoading;
	}


	@Override
	public ImmutableList<CmnOnlineInfo$IDelayInfo> retrieveInfosUncached(CmnClasses$IContext context, TaskInterfaces$ITask task, List<? extends CmnOnlineInfo$IDelaySpec> delaySpecs) {
		
		ImmutableList.Builder<CgwsDelay$CgwsDelaySpec> dlSpecList2Builder = ImmutableList.builder();
		for (CmnOnlineInfo$IDelaySpec dlSpec : delaySpecs) 
			dlSpecList2Builder.add((CgwsDelay$CgwsDelaySpec)dlSpec);
		
		CgwsDelay$CgwsGetDelayInfoTtwsParam pp = new CgwsDelay$CgwsGetDelayInfoTtwsParam(dlSpecList2Builder.build());
		CgwsDelay$CgwsGetDelayInfoTtwsResult r = (CgwsDelay$CgwsGetDelayInfoTtwsResult)pp.createResult(context, task);
		
		// On success the infos come back in the result's order, which follows the specs of the
		// request parameter.
		if (r.isValidResult()) 
			return ImmutableList.copyOf(r.getDelayInfos());
		else {
			// on failure, every requested spec gets an error info
			ImmutableList.Builder<CmnOnlineInfo$IDelayInfo> lb = ImmutableList.builder();
			for (CgwsDelay$CgwsDelaySpec dlSpec : pp.getDelaySpecs())
				lb.add(CgwsDelay$CgwsDelayInfo.createStatusError(dlSpec, r.getError()));
			return lb.build();
		}
	}
	
}
