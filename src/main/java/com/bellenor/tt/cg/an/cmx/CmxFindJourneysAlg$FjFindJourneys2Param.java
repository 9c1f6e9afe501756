/*
 * Extends the common find-journeys parameter with a list of stop lists and adds that list to
 * serialization, equality and hashing. The reading constructor and save() handle the base fields
 * first and then pathStops, and the two must stay in that order for a saved stream to read back.
 * The hash is computed once and then cached.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysParam;
import com.google.common.collect.ImmutableList;

abstract public class CmxFindJourneysAlg$FjFindJourneys2Param extends CmnFindJourneysAlg$FjFindJourneysParam
{
	/**
	 * Compared element by element in equals() and folded into the hash after the base hash.
	 */
	private final ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops;
	

	private int _hash = EqualsUtils.HASHCODE_INVALID;


	public CmxFindJourneysAlg$FjFindJourneys2Param(CmnFindJourneysAlg$FjAlgId fjAlgId, CmnFindJourneysAlg$FjCommonParams fjCommonParams,
		ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops)
	{
		super(fjAlgId, fjCommonParams);
		this.pathStops = pathStops;
	}
	public CmxFindJourneysAlg$FjFindJourneys2Param(ApiDataIO$ApiDataInput in)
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
		if (!(obj instanceof CmxFindJourneysAlg$FjFindJourneys2Param))
			return false;
		CmxFindJourneysAlg$FjFindJourneys2Param o = (CmxFindJourneysAlg$FjFindJourneys2Param) obj;
		return super.equals(o) && EqualsUtils.itemsEqual(pathStops, o.pathStops);
	}
	@Override public int hashCode()
	{
		if (_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int hashCode = super.hashCode();
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(pathStops);
			// A result equal to the HASHCODE_INVALID sentinel is swapped for
			// HASHCODE_INVALID_REPLACEMENT, so the cache never looks empty. For example, a base
			// hash of 5 and a list hash of 3 give 5 * 29 + 3 = 148.
			_hash = hashCode != EqualsUtils.HASHCODE_INVALID ? hashCode : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
	    }
		return _hash;
	}
}
