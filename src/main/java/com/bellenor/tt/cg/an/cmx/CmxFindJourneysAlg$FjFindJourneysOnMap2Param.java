/*
 * Adds a list of stop lists to the common on-map find-journeys parameter and covers that list in
 * saving, reading, equality and hashing. The base state is always handled before pathStops, on
 * both the write side and the read side. Because the hash depends on the base hash as well as the
 * list, equal objects need equal base state and element-wise equal lists.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapParam;
import com.google.common.collect.ImmutableList;

abstract public class CmxFindJourneysAlg$FjFindJourneysOnMap2Param extends CmnFindJourneysAlg$FjFindJourneysOnMapParam
{
	private final ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops;


	/**
	 * Holds the cached hash; HASHCODE_INVALID means it has not been computed yet.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;


	public CmxFindJourneysAlg$FjFindJourneysOnMap2Param(CmnFindJourneysAlg$FjAlgId fjAlgId, CmnFindJourneysAlg$FjCommonParams fjCommonParams,
		ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops)
	{
		super(fjAlgId, fjCommonParams);
		this.pathStops = pathStops;
	}
	public CmxFindJourneysAlg$FjFindJourneysOnMap2Param(ApiDataIO$ApiDataInput in)
	{
		super(in);
		this.pathStops = in.readImmutableList(CmxFindJourneysAlg$FjStopList.CREATOR);
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		super.save(out, flags);
		out.write(pathStops, flags);
	}

	public ImmutableList<CmxFindJourneysAlg$FjStopList> getPathStops()
	{
		return pathStops;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof CmxFindJourneysAlg$FjFindJourneysOnMap2Param))
			return false;
		CmxFindJourneysAlg$FjFindJourneysOnMap2Param o = (CmxFindJourneysAlg$FjFindJourneysOnMap2Param) obj;
		return super.equals(o) && EqualsUtils.itemsEqual(pathStops, o.pathStops);
	}
	@Override public int hashCode()
	{
		if (_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int hashCode = super.hashCode();
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(pathStops);
			// If the hash lands exactly on the sentinel, it is stored as
			// HASHCODE_INVALID_REPLACEMENT instead, so later calls reuse it. For example, a base
			// hash of 10 and a list hash of 1 give 10 * 29 + 1 = 291.
			_hash = hashCode != EqualsUtils.HASHCODE_INVALID ? hashCode : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
	    }
		return _hash;
	}
}
