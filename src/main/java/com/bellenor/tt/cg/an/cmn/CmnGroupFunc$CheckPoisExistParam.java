/*
 * Carries the request for checking whether places of a group exist: a group id and a list of group
 * place ids. The fields are saved and restored in one fixed order, and requests are compared by
 * value. The stream constructor reads exactly what save writes, so the two must change together.
 * createErrorResult pairs this request with an error and gives no answer list.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public abstract class CmnGroupFunc$CheckPoisExistParam extends CmnFuncBase$Param {

	private final CmnClasses$IGroupId groupId;
	private final ImmutableList<CmnPlaces$IGroupPoiId> groupPoiIds;

	public CmnGroupFunc$CheckPoisExistParam(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IGroupPoiId> groupPoiIds) {
		this.groupId = groupId;
		this.groupPoiIds = groupPoiIds;
	}
	/**
	 * Reads the group id and then the list, the same order save writes them; swapping either side
	 * misreads every later field.
	 */
	public CmnGroupFunc$CheckPoisExistParam(ApiDataIO$ApiDataInput input) {
		groupId = input.readParcelableWithName();
		groupPoiIds = input.readImmutableListWithNames();
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(groupId, flags);
		output.writeWithNames(groupPoiIds, flags);
	}


	public CmnClasses$IGroupId getGroupId() {
		return groupId;
	}
	public ImmutableList<CmnPlaces$IGroupPoiId> getGroupPoiIds() {
		return groupPoiIds;
	}


	/**
	 * Cached hash, where the HASHCODE_INVALID sentinel means it is not yet computed; both fields
	 * are final, so one computation stays valid.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			// Starting from 17, the first step gives 29 * 17 + h(groupId) = 493 + h(groupId), and
			// the list hash is then folded in the same way. A result equal to the sentinel is
			// swapped for the replacement value, so it is cached instead of being recomputed on
			// every call.
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			hash = 29 * hash + EqualsUtils.itemsHashCode(groupPoiIds);
			if (hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			else _hash = hash;
		}
		return _hash;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		else if (!(o instanceof CmnGroupFunc$CheckPoisExistParam)) return false;
		else {
			CmnGroupFunc$CheckPoisExistParam other = (CmnGroupFunc$CheckPoisExistParam)o;
			return ((other != null) && (
					EqualsUtils.equalsCheckNull(this.groupId, other.groupId) &&
					EqualsUtils.itemsEqual(this.groupPoiIds, other.groupPoiIds)
					));
		}
	}

	@Override public CmnGroupFunc$CheckPoisExistResult createErrorResult(TaskErrors$ITaskError error) {
		return new CmnGroupFunc$CheckPoisExistResult(this, error, null);
	}


}
