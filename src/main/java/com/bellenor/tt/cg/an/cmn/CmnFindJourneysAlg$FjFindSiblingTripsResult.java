/*
 * Holds the result of a sibling-trip search: the inherited parameter and error data, plus a list
 * of trip sections for a valid result. The list is serialized only when isValidResult() holds, and
 * the stream constructor checks the same condition before reading, so the two stay aligned. The
 * CREATOR rebuilds instances from ApiDataInput.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnFindJourneysAlg$FjFindSiblingTripsResult extends CmnFuncBase$Result<CmnFindJourneysAlg$FjFindSiblingTripsParam>
{
	/**
	 * Deserialization hook; create() uses the stream constructor.
	 */
	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjFindSiblingTripsResult> CREATOR =
    	new ApiBase$ApiCreator<CmnFindJourneysAlg$FjFindSiblingTripsResult>()
    	{
    	    @Override
    	    public CmnFindJourneysAlg$FjFindSiblingTripsResult create(ApiDataIO$ApiDataInput in)
    	    {
    	        return new CmnFindJourneysAlg$FjFindSiblingTripsResult(in);
    	    }
    	    
    	    @Override
    	    public CmnFindJourneysAlg$FjFindSiblingTripsResult[] newArray(int size)
    	    {
    	        return new CmnFindJourneysAlg$FjFindSiblingTripsResult[size];
    	    }
    	};
	
	private final ImmutableList<CmnFindJourneysAlg$FjTripSection> trips;
	
	public CmnFindJourneysAlg$FjFindSiblingTripsResult(CmnFindJourneysAlg$FjFindSiblingTripsParam param, TaskErrors$ITaskError error, ImmutableList<CmnFindJourneysAlg$FjTripSection> trips)
	{
		super(param, error);
		this.trips = trips;
	}
	
	public CmnFindJourneysAlg$FjFindSiblingTripsResult(ApiDataIO$ApiDataInput in)
	{
		super(in);
		// trips is read with the FjTripSection creator only for valid results; an invalid result
		// gets null.
		if(isValidResult())
			trips = in.readImmutableList(CmnFindJourneysAlg$FjTripSection.CREATOR);
		else
			trips = null;
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		super.save(out, flags);
		
		// The trips list is written only for valid results, which matches the read condition in
		// the stream constructor.
		if(isValidResult())
		{
			out.write(trips, flags);
		}
	}

	/**
	 * Returns null for error results, so callers must check validity before iterating.
	 */
	public ImmutableList<CmnFindJourneysAlg$FjTripSection> getTrips()
	{
		return trips;
	}
}
