/*
 * Wraps one ordered list of FjStopWithTransfer entries, so that a list of such lists can be held
 * as pathStops by the find-journeys params and the path-stops result. It saves and reads only that
 * list. Equality and a cached hash are based on the list's elements in order.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public class CmxFindJourneysAlg$FjStopList extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CmxFindJourneysAlg$FjStopList> CREATOR = new ApiBase$ApiCreator<CmxFindJourneysAlg$FjStopList>()
	{
		@Override public CmxFindJourneysAlg$FjStopList create(ApiDataIO$ApiDataInput in)
		{
			return new CmxFindJourneysAlg$FjStopList(in);
		}
		@Override public CmxFindJourneysAlg$FjStopList[] newArray(int size)
		{
			return new CmxFindJourneysAlg$FjStopList[size];
		}
	};
	
	
	private final ImmutableList<CmxFindJourneysAlg$FjStopWithTransfer> stopWithTransfers;
	

	/**
	 * Cached hash. HASHCODE_INVALID marks it as not yet computed.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	
	public CmxFindJourneysAlg$FjStopList(ImmutableList<CmxFindJourneysAlg$FjStopWithTransfer> stopWithTransfers)
	{
		this.stopWithTransfers = stopWithTransfers;
	}
	public CmxFindJourneysAlg$FjStopList(ApiDataIO$ApiDataInput in)
	{
		// The stream holds only the list, so this must mirror save() exactly.
		this.stopWithTransfers = in.readImmutableList(CmxFindJourneysAlg$FjStopWithTransfer.CREATOR);
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write(stopWithTransfers, flags);		
	}

	public ImmutableList<CmxFindJourneysAlg$FjStopWithTransfer> getStopWithTransfers()
	{
		return stopWithTransfers;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof CmxFindJourneysAlg$FjStopList))
			return false;
		CmxFindJourneysAlg$FjStopList o = (CmxFindJourneysAlg$FjStopList) obj;
		return EqualsUtils.itemsEqual(stopWithTransfers, o.stopWithTransfers);
	}
	@Override public int hashCode()
	{
		if (_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int hashCode = 17;
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(stopWithTransfers);
			// With a list hash of 0, the value is 17 * 29 + 0 = 493. Only a result that equals the
			// sentinel is replaced, which keeps the cache from being recomputed on every call.
			_hash = hashCode != EqualsUtils.HASHCODE_INVALID ? hashCode : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
	    }
		return _hash;
	}
}
