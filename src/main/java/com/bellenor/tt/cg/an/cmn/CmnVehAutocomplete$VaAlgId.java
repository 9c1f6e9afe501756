/*
 * Identifies a vehicle autocomplete setup by a group id and a current location point. It is
 * serialized as a name-tagged group id followed by a LocPoint, read back in the same order.
 * Equality and hashing use both fields, and the hash is recomputed on every call.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnVehAutocomplete$VaAlgId extends ApiBase$ApiParcelable {
	private final CmnClasses$IGroupId groupId;
	private final LocPoint currentLocPoint;
	
	/**
	 * As far as equals and hashCode are concerned, either field may be null, since both go through
	 * the null-checking helpers.
	 */
	public CmnVehAutocomplete$VaAlgId(final CmnClasses$IGroupId groupId, final LocPoint currentLocPoint) {
		this.groupId = groupId;
		this.currentLocPoint = currentLocPoint;
	}
	
	public CmnVehAutocomplete$VaAlgId(final ApiDataIO$ApiDataInput in) {
		groupId = in.readParcelableWithName();
		currentLocPoint = in.readObject(LocPoint.CREATOR);
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.writeWithName(groupId, flags);
		out.write(currentLocPoint, flags);
	}
	
	public CmnClasses$IGroupId getGroupId() { return groupId; }
	public LocPoint getCurrentLocPoint() { return currentLocPoint; }

	/**
	 * With field hashes 5 and 7, the result is (17*29+5)*29+7 = 14449.
	 */
	@Override
	public int hashCode() {
		int p = 17;
		p = p * 29 + EqualsUtils.hashCodeCheckNull(groupId);
		p = p * 29 + EqualsUtils.hashCodeCheckNull(currentLocPoint);
		return p;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof CmnVehAutocomplete$VaAlgId)) return false;
		
		final CmnVehAutocomplete$VaAlgId d = (CmnVehAutocomplete$VaAlgId) o;
		return d != null &&
			EqualsUtils.equalsCheckNull(groupId, d.groupId) &&
			EqualsUtils.equalsCheckNull(currentLocPoint, d.currentLocPoint);
	}
}
