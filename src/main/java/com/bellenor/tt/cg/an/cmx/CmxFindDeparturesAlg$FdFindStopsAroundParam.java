/*
 * Parameter for finding stops around a place: a group id, a place id, a current location and a
 * departs flag. Both ids go through the with-name write and read calls, while the location goes
 * through LocPoint.CREATOR. Unlike the departure parameters, hashCode is recomputed on every call.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;

public abstract class CmxFindDeparturesAlg$FdFindStopsAroundParam extends CmnFuncBase$Param {
	private final CmnClasses$IGroupId groupId;
	private final CmnPlaces$IPlaceId placeId;
	private final LocPoint currentLocPoint;
	private final boolean departs;
	
	public CmxFindDeparturesAlg$FdFindStopsAroundParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint currentLocPoint, boolean departs) {
		this.groupId = groupId;
		this.placeId = placeId;
		this.currentLocPoint = currentLocPoint;
		this.departs = departs;
	}

	/**
	 * Reads the fields in exactly the order save writes them: group id, place id, location, flag.
	 * A change to one side needs the same change to the other.
	 */
	public CmxFindDeparturesAlg$FdFindStopsAroundParam(ApiDataIO$ApiDataInput in) {
		groupId = in.readParcelableWithName();
		placeId = in.readParcelableWithName();
		
		currentLocPoint = in.readObject(LocPoint.CREATOR);
		
		departs = in.readBoolean();
	}

	@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.writeWithName(groupId, flags);
		out.writeWithName(placeId, flags);
		
		out.write(currentLocPoint, flags);

		out.write(departs);
	}
	
	public CmnClasses$IGroupId getGroupId() { return groupId; }
	public CmnPlaces$IPlaceId getPlaceId() { return placeId; }
	public LocPoint getCurrentLocPoint() { return currentLocPoint; }
	public boolean getDeparts() { return departs; }

	/**
	 * Starts at 17 and folds in each field with a factor of 29. The flag comes last and adds 1 or
	 * 0, so two params that differ only in departs differ by exactly 1 in hash.
	 */
	@Override public int hashCode() {
		int hashCode = 17;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(groupId);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(placeId);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(currentLocPoint);
		hashCode = hashCode * 29 + (departs ? 1 : 0);
		
		return hashCode;
	}
	
	/**
	 * Compares the same four fields hashCode uses, null-tolerant for the three objects, so equal
	 * params hash alike.
	 */
	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof CmxFindDeparturesAlg$FdFindStopsAroundParam == false) return false;
		CmxFindDeparturesAlg$FdFindStopsAroundParam p = (CmxFindDeparturesAlg$FdFindStopsAroundParam)obj;
		
		return
			EqualsUtils.equalsCheckNull(groupId, p.groupId) &&
			EqualsUtils.equalsCheckNull(placeId, p.placeId) &&
			EqualsUtils.equalsCheckNull(currentLocPoint, p.currentLocPoint) &&
			departs == p.departs;
	}

	/**
	 * Builds a failure result tied to this param, with the given error and a null stop list.
	 */
	@Override public CmxFindDeparturesAlg$FdFindStopsAroundResult createErrorResult(TaskErrors$ITaskError e) {
		return new CmxFindDeparturesAlg$FdFindStopsAroundResult(this, e, null);
	}
}
