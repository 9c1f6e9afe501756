/*
 * Carries the outcome of a journey search: the algorithm id, and for a valid result a path error
 * index, two start-time offsets and the list of journeys. Whether the payload is present depends
 * on the inherited isValidResult(), so save() and the stream constructor branch on it in the same
 * way. Subclasses fix the journey type and pass the matching creator for reading the list. The two
 * time helpers scan the journeys to find the earliest out time and the latest in time.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public abstract class CmnFindJourneysAlg$FjFindJourneysBaseResult<TParam extends CmnFindJourneysAlg$FjFindJourneysBaseParam,
	TJourney extends CmnTrips$IJourneyWtDepArr> extends CmnFuncBase$Result<TParam>
{
	private final CmnFindJourneysAlg$FjAlgId fjAlgId;
	private final int pathErrorInd;
	private final int nextUsableJourneysStartTimeOffset;
	private final int prevUsableJourneysStartTimeOffset;
	private final ImmutableList<TJourney> journeys;
	
	public CmnFindJourneysAlg$FjFindJourneysBaseResult(TParam param, TaskErrors$ITaskError error, CmnFindJourneysAlg$FjAlgId fjAlgId, int pathErrorInd,
			int nextUsableJourneysStartTimeOffset, int prevUsableJourneysStartTimeOffset, ImmutableList<TJourney> journeys)
	{
		super(param, error);
		this.fjAlgId = fjAlgId;
		this.pathErrorInd = pathErrorInd;
		this.nextUsableJourneysStartTimeOffset = nextUsableJourneysStartTimeOffset;
		this.prevUsableJourneysStartTimeOffset = prevUsableJourneysStartTimeOffset;
		this.journeys = journeys;
	}
	
	/**
	 * journeyApiCreator builds each list element when the journeys are read, which lets a subclass
	 * choose the concrete journey type.
	 */
	public CmnFindJourneysAlg$FjFindJourneysBaseResult(ApiDataIO$ApiDataInput in, ApiBase$ApiCreator<TJourney> journeyApiCreator)
	{
		super(in);
		fjAlgId = in.readParcelableWithName();
		// Only valid results carry the payload in the stream; otherwise the numeric fields default
		// to 0 and journeys to null, which mirrors what save() writes.
		if(isValidResult())
		{
			pathErrorInd = in.readInt();
			nextUsableJourneysStartTimeOffset = in.readInt();
			prevUsableJourneysStartTimeOffset = in.readInt();
			journeys = in.readImmutableList(journeyApiCreator);
		}
		else
		{
			pathErrorInd = 0;
			nextUsableJourneysStartTimeOffset = 0;
			prevUsableJourneysStartTimeOffset = 0;
			journeys = null;
		}
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		super.save(out, flags);
		out.writeWithName(fjAlgId, flags);
		// The payload is skipped for invalid results, so the stream constructor must make the same
		// isValidResult() decision or the fields that follow will be read out of place.
		if(isValidResult())
		{
			out.write(pathErrorInd);
			out.write(nextUsableJourneysStartTimeOffset);
			out.write(prevUsableJourneysStartTimeOffset);
			out.write(journeys, flags);
		}
	}
	
	public CmnFindJourneysAlg$FjAlgId getFjAlgId()
	{
		return fjAlgId;
	}
	
	public int getPathErrorInd()
	{
		return pathErrorInd;
	}
	
	public int getNextUsableJourneysStartTimeOffset()
	{
		return nextUsableJourneysStartTimeOffset;
	}
	
	public int getPrevUsableJourneysStartTimeOffset()
	{
		return prevUsableJourneysStartTimeOffset;
	}
	
	/**
	 * Returns the earliest getOutDateTime() over all journeys, starting from the maximum UTC
	 * constant; for out times 10:00 and 09:30 it returns 09:30, and with an empty list it returns
	 * the constant itself. If journeys is null, as it is for invalid results, the loop throws
	 * NullPointerException.
	 */
	public DateTime getMinJourneyArrTime()
	{
		DateTime res = CmnUtils$CmnConstants.MAX_VALUE_DATE_TIME_UTC;
		for(CmnTrips$IJourneyWtDepArr j : journeys)
			if(j.getOutDateTime().isBefore(res))
				res = j.getOutDateTime();
		
		return res;
	}
	
	/**
	 * Returns the latest getInDateTime() over all journeys, starting from the minimum UTC
	 * constant; an empty list yields that constant, and a null list throws NullPointerException.
	 */
	public DateTime getMaxJourneyDepTime()
	{
		DateTime res = CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC;
		for(CmnTrips$IJourneyWtDepArr j : journeys)
			if(j.getInDateTime().isAfter(res))
				res = j.getInDateTime();
		
		return res;
	}

	public ImmutableList<TJourney> getJourneys()
	{
		return journeys;
	}
}
