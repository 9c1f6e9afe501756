/*
 * Holds the inputs shared by both journey-search requests: the algorithm id and the common search
 * parameters. The constructor that reads from ApiDataInput and save() must use the same field
 * order. Equality and hashing cover only those two fields. The two create methods pass the same
 * pair to a caller-supplied factory to build either the plain request or the on-map request.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnFindJourneysAlg$FjFindJourneysBaseParam extends CmnFuncBase$Param
{
	private final CmnFindJourneysAlg$FjAlgId fjAlgId;	
	private final CmnFindJourneysAlg$FjCommonParams commonParams;	
	
	public CmnFindJourneysAlg$FjFindJourneysBaseParam(CmnFindJourneysAlg$FjAlgId fjAlgId, CmnFindJourneysAlg$FjCommonParams commonParams)
	{
		this.fjAlgId = fjAlgId;
		this.commonParams = commonParams;
	}
	
	/**
	 * Reads fields in the order save() writes them: the named algorithm id first, then the common
	 * parameters through their CREATOR.
	 */
	public CmnFindJourneysAlg$FjFindJourneysBaseParam(ApiDataIO$ApiDataInput in)
	{
		fjAlgId = in.readParcelableWithName();
		commonParams = in.readObject(CmnFindJourneysAlg$FjCommonParams.CREATOR);
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		// The algorithm id is written with its name so the reader can rebuild the right concrete
		// type, while commonParams is written plainly because the reader knows its class.
		out.writeWithName(fjAlgId, flags);
		out.write(commonParams, flags);
	}

	public CmnFindJourneysAlg$FjAlgId getFjAlgId()
	{
		return fjAlgId;
	}
	
	public CmnFindJourneysAlg$FjCommonParams getCommonParams()
	{
		return commonParams;
	}
	
	@Override
	public int hashCode()
	{
		// The hash mixes the two fields with multiplier 29 from seed 17, so it stays consistent
		// with equals, which compares exactly the same two fields.
		int r = 17;
		r = r * 29 + EqualsUtils.hashCodeCheckNull(fjAlgId);
		r = r * 29 + EqualsUtils.hashCodeCheckNull(commonParams);
		return r;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return true;
		// The check accepts any subclass here; the direct subclasses add their own instanceof
		// check on top of this comparison.
		if((obj instanceof CmnFindJourneysAlg$FjFindJourneysBaseParam) == false) return false;
		
		CmnFindJourneysAlg$FjFindJourneysBaseParam other = (CmnFindJourneysAlg$FjFindJourneysBaseParam)obj;
		return (other != null
				&& EqualsUtils.equalsCheckNull(fjAlgId, other.fjAlgId)
				&& EqualsUtils.equalsCheckNull(commonParams, other.commonParams));
	}
	
	/**
	 * Converts this parameter set into the concrete request type chosen by the factory, reusing
	 * both fields unchanged.
	 */
	public CmnFindJourneysAlg$FjFindJourneysParam createFindJourneysParam(CmnFuncBase$IFuncClassesFactory clsFct)
	{
		return clsFct.createFjFindJourneysParam(fjAlgId, commonParams);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam createFindJourneysOnMapParam(CmnFuncBase$IFuncClassesFactory clsFct)
	{
		return clsFct.createFjFindJourneysOnMapParam(fjAlgId, commonParams);
	}
	
}
