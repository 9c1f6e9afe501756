/*
 * Makes the plain variant of the journey-search request, which mirrors the on-map variant method
 * for method. Each clone method changes one aspect of the common parameters through their own
 * clone methods. It then passes the copy with the unchanged algorithm id to the factory's
 * plain-request constructor. createErrorResult gives the matching plain result type.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskErrors$ITaskError;

import org.joda.time.DateTime;

public abstract class CmnFindJourneysAlg$FjFindJourneysParam extends CmnFindJourneysAlg$FjFindJourneysBaseParam
{
	public CmnFindJourneysAlg$FjFindJourneysParam(CmnFindJourneysAlg$FjAlgId fjAlgId,
			CmnFindJourneysAlg$FjCommonParams commonParams)
	{
		super(fjAlgId, commonParams);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysParam(ApiDataIO$ApiDataInput in)
	{
		super(in);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The type check keeps plain and on-map requests from comparing equal even when their
		// fields match.
		return (obj instanceof CmnFindJourneysAlg$FjFindJourneysParam) && super.equals(obj);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysParam cloneWithSwitchedDir(CmnFuncBase$IFuncClassesFactory clsFct)
	{
		return clsFct.createFjFindJourneysParam(getFjAlgId(),
				getCommonParams().cloneWithSwitchedDir());
	}
	
	public CmnFindJourneysAlg$FjFindJourneysParam cloneWithDiffTimeAndByArrival(CmnFuncBase$IFuncClassesFactory clsFct, DateTime diffTimeOu, int diffTimeTolMinutes, boolean isArrTime)
	{
		return clsFct.createFjFindJourneysParam(getFjAlgId(),
				getCommonParams().cloneWithDiffTimeAndByArrival(diffTimeOu, diffTimeTolMinutes, isArrTime));
	}
	
	/**
	 * Shifts the reference time forward by interval minus one and searches by arrival. With 08:00
	 * and an interval of 60, the search uses 08:59, a tolerance of 60 and isArrTime true.
	 */
	public CmnFindJourneysAlg$FjFindJourneysParam cloneForPrevJourneys(CmnFuncBase$IFuncClassesFactory clsFct, DateTime newOutTime, int minutesInterval)
	{
		return clsFct.createFjFindJourneysParam(getFjAlgId(),
				getCommonParams().cloneWithDiffTimeAndByArrival(newOutTime.plusMinutes(minutesInterval - 1), minutesInterval, true));
	}
	
	/**
	 * Shifts the reference time back by interval minus one and searches by departure. With 08:00
	 * and an interval of 60, the search uses 07:01, a tolerance of 60 and isArrTime false.
	 */
	public CmnFindJourneysAlg$FjFindJourneysParam cloneForNextJourneys(CmnFuncBase$IFuncClassesFactory clsFct, DateTime newOutTime, int minutesInterval)
	{
		return clsFct.createFjFindJourneysParam(getFjAlgId(),
				getCommonParams().cloneWithDiffTimeAndByArrival(newOutTime.plusMinutes(-minutesInterval + 1), minutesInterval, false));
	}
	
	public CmnFindJourneysAlg$FjFindJourneysParam cloneWithIgnoreLicense(CmnFuncBase$IFuncClassesFactory clsFct, boolean ignoreLicense)
	{
		return clsFct.createFjFindJourneysParam(getFjAlgId(),
				getCommonParams().cloneWithIgnoreLicense(ignoreLicense));
	}
	
	/**
	 * Builds an invalid result with path error index -1, zero offsets and null journeys.
	 */
	@Override
	public CmnFindJourneysAlg$FjFindJourneysResult createErrorResult(TaskErrors$ITaskError error)
	{
		return new CmnFindJourneysAlg$FjFindJourneysResult(this, error, getFjAlgId(), -1, 0, 0, null);
	}
}
