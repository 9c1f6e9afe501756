/*
 * Carries the request for details of one trip section in a group: group id, trip section id,
 * current location point and the mustBeFirstAndLastStop flag. The fields are stored in a fixed
 * order with the flag last. Data that lacks the flag is read with the flag false. equals and
 * hashCode compare all four fields. createErrorResult pairs the request with an error and gives no
 * detail.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnGroupFunc$GetTripDetailParam extends CmnFuncBase$Param {

	private final CmnClasses$IGroupId groupId;
	private final CmnTrips$ITripSectionIdSingle tripSectionId;
	private final LocPoint currentLocPoint;
	private final boolean mustBeFirstAndLastStop;

	public CmnGroupFunc$GetTripDetailParam(CmnClasses$IGroupId groupId, CmnTrips$ITripSectionIdSingle tripSectionId, final LocPoint currentLocPoint, final boolean mustBeFirstAndLastStop) {
		this.groupId = groupId;
		this.tripSectionId = tripSectionId;
		this.currentLocPoint = currentLocPoint;
		this.mustBeFirstAndLastStop = mustBeFirstAndLastStop;
	}
	public CmnGroupFunc$GetTripDetailParam(ApiDataIO$ApiDataInput input) {
		groupId = input.readParcelableWithName();
		tripSectionId = input.readParcelableWithName();
		currentLocPoint = input.readObject(LocPoint.CREATOR);
		// data saved by older app versions do not contain this flag
		if (input.getDataAppVersionCode() < 53) {
			mustBeFirstAndLastStop = false;
		} else {
			mustBeFirstAndLastStop = input.readBoolean();
		}
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(groupId, flags);
		output.writeWithName(tripSectionId, flags);
		output.write(currentLocPoint, flags);
		// The flag goes last, so the three earlier fields keep the same layout as data without it.
		// The version check in the stream constructor can then simply stop after the location.
		output.write(mustBeFirstAndLastStop);
	}


	public CmnClasses$IGroupId getGroupId() {
		return groupId;
	}
	public CmnTrips$ITripSectionIdSingle getTripSectionId() {
		return tripSectionId;
	}
	public LocPoint getCurrentLocPoint() {
		return currentLocPoint;
	}
	public boolean getMustBeFirstAndLastStop() {
		return mustBeFirstAndLastStop;
	}


	public int hashCode() {
		int hash = 17;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(tripSectionId);
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(currentLocPoint);
		// The flag adds 1 or 0 after three rounds of multiply-by-29 (17, then 493 + h(groupId),
		// and so on). Two requests that differ only in the flag therefore hash one apart.
		hash = 29 * hash + (mustBeFirstAndLastStop ? 1 : 0);
		return hash;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		else if (!(o instanceof CmnGroupFunc$GetTripDetailParam)) return false;
		else {
			CmnGroupFunc$GetTripDetailParam other = (CmnGroupFunc$GetTripDetailParam)o;
			return ((other != null) && (
					EqualsUtils.equalsCheckNull(this.groupId, other.groupId) &&
					EqualsUtils.equalsCheckNull(this.tripSectionId, other.tripSectionId) &&
					EqualsUtils.equalsCheckNull(this.currentLocPoint, other.currentLocPoint) &&
					this.mustBeFirstAndLastStop == other.mustBeFirstAndLastStop
					));
		}
	}

	@Override public CmnGroupFunc$GetTripDetailResult createErrorResult(TaskErrors$ITaskError error) {
		return new CmnGroupFunc$GetTripDetailResult(this, error, null);
	}


}
