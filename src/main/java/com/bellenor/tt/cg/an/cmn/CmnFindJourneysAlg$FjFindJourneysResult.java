/*
 * Gives the journey-search result a concrete plain form, typed to the plain request and FjJourney
 * elements. It has a CREATOR for deserialization and a stream constructor that hands the journey
 * creator to the base reader.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnFindJourneysAlg$FjFindJourneysResult extends CmnFindJourneysAlg$FjFindJourneysBaseResult<
	CmnFindJourneysAlg$FjFindJourneysParam, CmnFindJourneysAlg$FjJourney>
{
	/**
	 * Deserialization hook for this result; create() uses the stream constructor.
	 */
	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjFindJourneysResult> CREATOR =
    	new ApiBase$ApiCreator<CmnFindJourneysAlg$FjFindJourneysResult>()
    	{
    	    @Override
    	    public CmnFindJourneysAlg$FjFindJourneysResult create(ApiDataIO$ApiDataInput in)
    	    {
    	        return new CmnFindJourneysAlg$FjFindJourneysResult(in);
    	    }
    	    
    	    @Override
    	    public CmnFindJourneysAlg$FjFindJourneysResult[] newArray(int size)
    	    {
    	        return new CmnFindJourneysAlg$FjFindJourneysResult[size];
    	    }
    	};

	public CmnFindJourneysAlg$FjFindJourneysResult(CmnFindJourneysAlg$FjFindJourneysParam param, TaskErrors$ITaskError error,
			CmnFindJourneysAlg$FjAlgId fjAlgId, int pathErrorInd, int nextUsableJourneysStartTimeOffset, int prevUsableJourneysStartTimeOffset,
			ImmutableList<CmnFindJourneysAlg$FjJourney> journeys)
	{
		super(param, error, fjAlgId, pathErrorInd, nextUsableJourneysStartTimeOffset, prevUsableJourneysStartTimeOffset, journeys);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysResult(ApiDataIO$ApiDataInput in)
	{
		// The base reads the journeys list with the FjJourney creator, and only for valid results.
		super(in, CmnFindJourneysAlg$FjJourney.CREATOR);
	}
}
