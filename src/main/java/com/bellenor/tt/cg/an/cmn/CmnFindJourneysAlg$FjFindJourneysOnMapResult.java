/*
 * Gives the journey-search result a concrete on-map form, fixing its types to the on-map request
 * and FjJourneyOnMap journeys. The CREATOR rebuilds instances from ApiDataInput. The stream
 * constructor passes the on-map journey creator to the base class so the journeys list is read
 * with the right element type.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnFindJourneysAlg$FjFindJourneysOnMapResult extends CmnFindJourneysAlg$FjFindJourneysBaseResult<
	CmnFindJourneysAlg$FjFindJourneysOnMapParam, CmnFindJourneysAlg$FjJourneyOnMap>
{
	/**
	 * Entry point used to deserialize this result type; create() delegates to the stream
	 * constructor.
	 */
	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjFindJourneysOnMapResult> CREATOR =
    	new ApiBase$ApiCreator<CmnFindJourneysAlg$FjFindJourneysOnMapResult>()
    	{
    	    @Override
    	    public CmnFindJourneysAlg$FjFindJourneysOnMapResult create(ApiDataIO$ApiDataInput in)
    	    {
    	        return new CmnFindJourneysAlg$FjFindJourneysOnMapResult(in);
    	    }
    	    
    	    @Override
    	    public CmnFindJourneysAlg$FjFindJourneysOnMapResult[] newArray(int size)
    	    {
    	        return new CmnFindJourneysAlg$FjFindJourneysOnMapResult[size];
    	    }
    	};

	public CmnFindJourneysAlg$FjFindJourneysOnMapResult(CmnFindJourneysAlg$FjFindJourneysOnMapParam param, TaskErrors$ITaskError error,
			CmnFindJourneysAlg$FjAlgId fjAlgId, int pathErrorInd, int nextUsableJourneysStartTimeOffset, int prevUsableJourneysStartTimeOffset,
			ImmutableList<CmnFindJourneysAlg$FjJourneyOnMap> journeysOnMap)
	{
		super(param, error, fjAlgId, pathErrorInd, nextUsableJourneysStartTimeOffset, prevUsableJourneysStartTimeOffset, journeysOnMap);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysOnMapResult(ApiDataIO$ApiDataInput in)
	{
		// The base constructor uses this creator for every journey element, but only when the
		// result is valid.
		super(in, CmnFindJourneysAlg$FjJourneyOnMap.CREATOR);
	}
}
