/*
 * Value holding, in final fields, one stop with a transfer: an id, two identifier strings, a
 * region flag, a priority, a location, a time span, a distance and an accuracy flag. The stream
 * constructor and save move these nine values in one fixed order, and CREATOR lets the list
 * readers in the parameter and result classes rebuild each item. clone keeps the stop's identity
 * fields and swaps in a new time, distance and accuracy.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IStopWithTransfer;

import org.joda.time.Duration;

public class CmxFindDeparturesAlg$FdStopWithTransfer extends ApiBase$ApiParcelable implements CmnPlaces$IStopWithTransfer {
	private final String stopWithTransferId;
	private final String ttIdent;
	private final String ttIdentGroup;
	private final boolean outsidePrimRegion;
	private final int stopPriority;
	private final LocPoint locPoint;
	private final Duration timeSpan;
	private final int distance;
	private final boolean isAccurate;
	
	/**
	 * Stores all nine values as given; no field is checked.
	 */
	public CmxFindDeparturesAlg$FdStopWithTransfer(String stopWithTransferId, String ttIdent, String ttIdentGroup, boolean outsidePrimRegion, int stopPriority, LocPoint locPoint, Duration timeSpan, int distance, boolean isAccurate) {
		this.stopWithTransferId = stopWithTransferId;
		this.ttIdent = ttIdent;
		this.ttIdentGroup = ttIdentGroup;
		this.outsidePrimRegion = outsidePrimRegion;
		this.stopPriority = stopPriority;
		this.locPoint = locPoint;
		this.timeSpan = timeSpan;
		this.distance = distance;
		this.isAccurate = isAccurate;
	}
	
	public CmxFindDeparturesAlg$FdStopWithTransfer(ApiDataIO$ApiDataInput in) {
		// The field order here is the wire format and must equal the order in save; reading one
		// field out of place shifts every field after it.
		stopWithTransferId = in.readString();
		ttIdent = in.readString();
		ttIdentGroup = in.readString();
		outsidePrimRegion = in.readBoolean();
		stopPriority = in.readInt();
		locPoint = in.readObject(LocPoint.CREATOR);
		timeSpan = in.readDuration();
		distance = in.readInt();
		isAccurate = in.readBoolean();
	}

	@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(stopWithTransferId);
		out.write(ttIdent);
		out.write(ttIdentGroup);
		out.write(outsidePrimRegion);
		out.write(stopPriority);
		out.write(locPoint, flags);
		out.write(timeSpan);
		out.write(distance);
		out.write(isAccurate);
	}
	
	public String getStopWithTransferId() { return stopWithTransferId; }
	public String getTtIdent() { return ttIdent; }
	public boolean getOutsidePrimRegion() { return outsidePrimRegion; }
	@Override public LocPoint getLocPoint() { return locPoint; }
	@Override public Duration getTimeSpan() { return timeSpan; }
	@Override public int getDistance() { return distance; }
	
	

	/**
	 * Recomputed on each call, starting at 17 and multiplying by 29 before each field. Booleans
	 * add 1 or 0 and ints add themselves, so a distance of 400 versus 401 changes the final hash
	 * by 29.
	 */
	@Override public int hashCode() {
		int hashCode = 17;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(stopWithTransferId);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(ttIdent);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(ttIdentGroup);
		hashCode = hashCode * 29 + (outsidePrimRegion ? 1 : 0);
		hashCode = hashCode * 29 + stopPriority;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(timeSpan);
		hashCode = hashCode * 29 + distance;
		hashCode = hashCode * 29 + (isAccurate ? 1 : 0);
		return hashCode;
	}
	
	/**
	 * Compares all nine fields, the same set hashCode uses, so objects that are equal here also
	 * share a hash code.
	 */
	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof CmxFindDeparturesAlg$FdStopWithTransfer == false) return false;
		CmxFindDeparturesAlg$FdStopWithTransfer p = (CmxFindDeparturesAlg$FdStopWithTransfer)obj;
		
		return
			EqualsUtils.equalsCheckNull(stopWithTransferId, p.stopWithTransferId) &&
			EqualsUtils.equalsCheckNull(ttIdent, p.ttIdent) &&
			EqualsUtils.equalsCheckNull(ttIdentGroup, p.ttIdentGroup) &&
			outsidePrimRegion == p.outsidePrimRegion &&
			stopPriority == p.stopPriority &&
			EqualsUtils.equalsCheckNull(locPoint, p.locPoint) &&
			EqualsUtils.equalsCheckNull(timeSpan, p.timeSpan) &&
			distance == p.distance &&
			isAccurate == p.isAccurate;
	}

	/**
	 * Returns a new instance and leaves this one unchanged, since every field is final. The id,
	 * both identifiers, the region flag, the priority and the location carry over, while the time
	 * span, distance and accuracy come from the arguments, so clone(t, 400, true) keeps the stop
	 * but reports distance 400.
	 */
	@Override public CmxFindDeparturesAlg$FdStopWithTransfer clone(Duration time, int distance, boolean isAccurate) {
		return new CmxFindDeparturesAlg$FdStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion, stopPriority, locPoint, time, distance, isAccurate);
	}
	
	/**
	 * Used by readImmutableList in the param and result classes to rebuild each list item from the
	 * stream.
	 */
	public static final ApiBase$ApiCreator<CmxFindDeparturesAlg$FdStopWithTransfer> CREATOR = new ApiBase$ApiCreator<CmxFindDeparturesAlg$FdStopWithTransfer>() {
		@Override public CmxFindDeparturesAlg$FdStopWithTransfer create(ApiDataIO$ApiDataInput in) {
			return new CmxFindDeparturesAlg$FdStopWithTransfer(in);
		}

		@Override public CmxFindDeparturesAlg$FdStopWithTransfer[] newArray(int size) {
			return new CmxFindDeparturesAlg$FdStopWithTransfer[size];
		}
	};	
}
