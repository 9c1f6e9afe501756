/*
 * Carries the request for details of journey sections in a group: the group id, the section ids
 * and the current location point. save and the stream constructor handle the three fields in one
 * fixed order. equals and a cached hashCode compare the fields by value. createErrorResult builds
 * a result holding the error, with null details, combination id and legends.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public abstract class CmnGroupFunc$GetJourneySectionDetailsParam extends CmnFuncBase$Param {

	private final CmnClasses$IGroupId groupId;
	private final ImmutableList<CmnTrips$IJourneySectionIdMult> sectionsIds;
	private final LocPoint currentLocPoint;

	public CmnGroupFunc$GetJourneySectionDetailsParam(CmnClasses$IGroupId groupId, ImmutableList<CmnTrips$IJourneySectionIdMult> sectionsIds, final LocPoint currentLocPoint) {
		this.groupId = groupId;
		this.sectionsIds = sectionsIds;
		this.currentLocPoint = currentLocPoint;
	}
	/**
	 * Must match save: group id, then the section id list, then the location read through
	 * LocPoint.CREATOR. The location is written with plain write, not the named form, so the
	 * reader states its type.
	 */
	public CmnGroupFunc$GetJourneySectionDetailsParam(ApiDataIO$ApiDataInput input) {
		groupId = input.readParcelableWithName();
		sectionsIds = input.readImmutableListWithNames();
		currentLocPoint = input.readObject(LocPoint.CREATOR);
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(groupId, flags);
		output.writeWithNames(sectionsIds, flags);
		output.write(currentLocPoint, flags);
	}


	public CmnClasses$IGroupId getGroupId() {
		return groupId;
	}
	public ImmutableList<CmnTrips$IJourneySectionIdMult> getSectionsIds() {
		return sectionsIds;
	}
	public LocPoint getCurrentLocPoint() {
		return currentLocPoint;
	}


	/**
	 * Same caching scheme as the other params: the sentinel marks an uncomputed hash, and the
	 * final fields keep a computed one valid.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			// Folds three fields with factor 29: from 17, to 493 + h(groupId), then times 29 plus
			// the list hash, then times 29 plus the location hash. A value equal to the sentinel
			// is replaced, so the cache still holds.
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			hash = 29 * hash + EqualsUtils.itemsHashCode(sectionsIds);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			if (hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			else _hash = hash;
		}
		return _hash;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		else if (!(o instanceof CmnGroupFunc$GetJourneySectionDetailsParam)) return false;
		else {
			CmnGroupFunc$GetJourneySectionDetailsParam other = (CmnGroupFunc$GetJourneySectionDetailsParam)o;
			// The location takes part in equality, so two requests for the same sections made from
			// different points are not equal.
			return ((other != null) && (
					EqualsUtils.equalsCheckNull(this.groupId, other.groupId) &&
					EqualsUtils.itemsEqual(this.sectionsIds, other.sectionsIds) &&
					EqualsUtils.equalsCheckNull(this.currentLocPoint, other.currentLocPoint)
					));
		}
	}

	@Override public CmnGroupFunc$GetJourneySectionDetailsResult createErrorResult(TaskErrors$ITaskError error) {
		return new CmnGroupFunc$GetJourneySectionDetailsResult(this, error, null, null, null);
	}


}
