/*
 * Pairs the int ttCatId with the FjAlgParams that belong to it, forming one entry of
 * FjFindPathStopsParam's paramsTtCats list. It is saved as the int followed by the params object
 * and read back in that order. Equality and hashing cover both fields.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgParams;

public class CmxFindJourneysAlg$FjPathStopsParamsTtCat extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CmxFindJourneysAlg$FjPathStopsParamsTtCat> CREATOR = new ApiBase$ApiCreator<CmxFindJourneysAlg$FjPathStopsParamsTtCat>()
	{
		@Override public CmxFindJourneysAlg$FjPathStopsParamsTtCat create(ApiDataIO$ApiDataInput in)
		{
			return new CmxFindJourneysAlg$FjPathStopsParamsTtCat(in);
		}
		@Override public CmxFindJourneysAlg$FjPathStopsParamsTtCat[] newArray(int size)
		{
			return new CmxFindJourneysAlg$FjPathStopsParamsTtCat[size];
		}
	};
	
	
	private final int ttCatId;
	private final CmnFindJourneysAlg$FjAlgParams ttFjAlgParams;
	
	
	public CmxFindJourneysAlg$FjPathStopsParamsTtCat(int ttCatId, CmnFindJourneysAlg$FjAlgParams ttFjAlgParams)
	{
		this.ttCatId = ttCatId;
		this.ttFjAlgParams = ttFjAlgParams;
	}
	public CmxFindJourneysAlg$FjPathStopsParamsTtCat(ApiDataIO$ApiDataInput in)
	{
		this.ttCatId = in.readInt();
		// Read order matches save(): the int first, then the params object through its CREATOR.
		this.ttFjAlgParams = in.readObject(CmnFindJourneysAlg$FjAlgParams.CREATOR);
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write(ttCatId);
		out.write(ttFjAlgParams, flags);
	}

	public int getTtCatId()
	{
		return ttCatId;
	}
	public CmnFindJourneysAlg$FjAlgParams getTtFjAlgParams()
	{
		return ttFjAlgParams;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof CmxFindJourneysAlg$FjPathStopsParamsTtCat))
			return false;
		CmxFindJourneysAlg$FjPathStopsParamsTtCat o = (CmxFindJourneysAlg$FjPathStopsParamsTtCat) obj;
		return ttCatId == o.ttCatId && EqualsUtils.equalsCheckNull(ttFjAlgParams, o.ttFjAlgParams);		
	}
	@Override public int hashCode()
	{
		// The hash is recomputed on every call rather than cached. For example, ttCatId 2 and a
		// params hash of 10 give (17 * 29 + 2) * 29 + 10 = 495 * 29 + 10 = 14365.
		int hashCode = 17;
		hashCode = hashCode * 29 + ttCatId;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(ttFjAlgParams);
		return hashCode;
	}
}
