/*
 * Identifies a places-on-map algorithm setup by a group id plus a list of custom places, and
 * carries it through the ApiDataIO stream format. The input constructor reads the fields in the
 * same order that save writes them. Equality and hashing cover exactly these two fields, and the
 * hash is computed once and then cached.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public abstract class CmnPlacesOnMapAlg$PmAlgId extends ApiBase$ApiParcelable {
	private final CmnClasses$IGroupId groupId;
	private final ImmutableList<CmnPlaces$ICustomPlace> customPlaces;
	
	/**
	 * Cache for hashCode; the sentinel value means the hash has not been computed yet.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	
	public CmnPlacesOnMapAlg$PmAlgId(final CmnClasses$IGroupId groupId, final ImmutableList<CmnPlaces$ICustomPlace> customPlaces) {
		this.groupId = groupId;
		this.customPlaces = customPlaces;
	}
	
	public CmnPlacesOnMapAlg$PmAlgId(final ApiDataIO$ApiDataInput in) {
		groupId = in.readParcelableWithName();
		customPlaces = in.readImmutableListWithNames();
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.writeWithName(groupId, flags);
		out.writeWithNames(customPlaces, flags);
	}
	
	public CmnClasses$IGroupId getGroupId() { return groupId; }
	public ImmutableList<CmnPlaces$ICustomPlace> getCustomPlaces() { return customPlaces; }


	/**
	 * The hash is built lazily: with field hashes 1 and 2 it is (17*29+1)*29+2 = 14328. A result
	 * that equals the sentinel is swapped for the replacement value, so later calls do not mistake
	 * it for "not computed" and recompute it.
	 */
	@Override
	public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int p = 17;
			p = p * 29 + EqualsUtils.hashCodeCheckNull(groupId);
			p = p * 29 + EqualsUtils.itemsHashCode(customPlaces);
			
			_hash = (p == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : p);
		}
		return _hash;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof CmnPlacesOnMapAlg$PmAlgId)) return false;
		
		final CmnPlacesOnMapAlg$PmAlgId d = (CmnPlacesOnMapAlg$PmAlgId) o;
		return d != null &&
			EqualsUtils.equalsCheckNull(groupId, d.groupId) &&
			EqualsUtils.itemsEqual(customPlaces, d.customPlaces);
	}
}
