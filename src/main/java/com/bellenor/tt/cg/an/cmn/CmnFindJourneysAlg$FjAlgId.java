/*
 * Abstract algorithm identifier that holds one group id. The id is written and read back by name
 * through the parcel stream. Equality and hashing look only at that group id and test the base
 * type, so instances of different subclasses with equal group ids compare equal.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnFindJourneysAlg$FjAlgId extends ApiBase$ApiParcelable {
	private final CmnClasses$IGroupId groupId;
	
	public CmnFindJourneysAlg$FjAlgId(CmnClasses$IGroupId groupId) {
		this.groupId = groupId;
	}

	/**
	 * Reads back exactly the single named parcelable that save writes, so both sides must stay in
	 * step.
	 */
	public CmnFindJourneysAlg$FjAlgId(ApiDataIO$ApiDataInput in) {
		groupId = in.readParcelableWithName();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.writeWithName(groupId, flags);
	}
	
	public CmnClasses$IGroupId getGroupId() { return groupId; }
	
	@Override
	public int hashCode() {
		return 17*29 + EqualsUtils.hashCodeCheckNull(groupId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CmnFindJourneysAlg$FjAlgId)) return false;

		final CmnFindJourneysAlg$FjAlgId other = (CmnFindJourneysAlg$FjAlgId) obj;
		return !(other == null || !EqualsUtils.equalsCheckNull(this.groupId, other.groupId));
	}
	
}
