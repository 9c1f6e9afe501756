/*
 * Carries the request for a description of one place within a group: group id, place id and
 * current location point. save and the stream constructor handle the fields in the same order.
 * equals and hashCode compare all three. createErrorResult pairs the request with an error and
 * gives no description.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnGroupFunc$GetPlaceDescParam extends CmnFuncBase$Param {

	private final CmnClasses$IGroupId groupId;
	private final CmnPlaces$IPlaceId placeId;
	private final LocPoint currentLocPoint;

	public CmnGroupFunc$GetPlaceDescParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, final LocPoint currentLocPoint) {
		this.groupId = groupId;
		this.placeId = placeId;
		this.currentLocPoint = currentLocPoint;
	}
	/**
	 * Reads in the order save writes: group id, place id, then location. A change on one side has
	 * to be made on the other.
	 */
	public CmnGroupFunc$GetPlaceDescParam(ApiDataIO$ApiDataInput input) {
		groupId = input.readParcelableWithName();
		placeId = input.readParcelableWithName();
		currentLocPoint = input.readObject(LocPoint.CREATOR);
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(groupId, flags);
		output.writeWithName(placeId, flags);
		output.write(currentLocPoint, flags);
	}


	public CmnClasses$IGroupId getGroupId() {
		return groupId;
	}
	public CmnPlaces$IPlaceId getPlaceId() {
		return placeId;
	}


	/**
	 * Computed on every call: from 17, to 29 * 17 + h(groupId) = 493 + h(groupId), then folded
	 * with the place hash and the location hash. These are the same three fields equals compares,
	 * so equal requests hash equally.
	 */
	public int hashCode() {
		int hash = 17;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(placeId);
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(currentLocPoint);
		return hash;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		else if (!(o instanceof CmnGroupFunc$GetPlaceDescParam)) return false;
		else {
			CmnGroupFunc$GetPlaceDescParam other = (CmnGroupFunc$GetPlaceDescParam)o;
			return ((other != null) && (
					EqualsUtils.equalsCheckNull(this.groupId, other.groupId) &&
					EqualsUtils.equalsCheckNull(this.placeId, other.placeId) &&
					EqualsUtils.equalsCheckNull(this.currentLocPoint, other.currentLocPoint)
					));
		}
	}

	@Override public CmnGroupFunc$GetPlaceDescResult createErrorResult(TaskErrors$ITaskError error) {
		return new CmnGroupFunc$GetPlaceDescResult(this, error, null);
	}


}
