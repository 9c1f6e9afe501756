/*
 * Makes the on-map variant of the journey-search request, which keeps the base fields and adds
 * derived copies. Each clone method takes a copy of the common parameters with one aspect changed.
 * It then passes that copy with the same algorithm id to the factory's on-map constructor, so the
 * factory decides the concrete class. createErrorResult builds the matching on-map result type.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskErrors$ITaskError;

import org.joda.time.DateTime;

public abstract class CmnFindJourneysAlg$FjFindJourneysOnMapParam extends CmnFindJourneysAlg$FjFindJourneysBaseParam
{
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam(CmnFindJourneysAlg$FjAlgId fjAlgId,
			CmnFindJourneysAlg$FjCommonParams commonParams)
	{
		super(fjAlgId, commonParams);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam(ApiDataIO$ApiDataInput in)
	{
		super(in);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Requires the other object to be an on-map request as well, so it is never equal to a
		// plain request that has the same fields.
		return (obj instanceof CmnFindJourneysAlg$FjFindJourneysOnMapParam) && super.equals(obj);
	}
	
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam cloneWithSwitchedDir(CmnFuncBase$IFuncClassesFactory clsFct)
	{
		return clsFct.createFjFindJourneysOnMapParam(getFjAlgId(),
				getCommonParams().cloneWithSwitchedDir());
	}
	
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam cloneWithDiffTimeAndByArrival(CmnFuncBase$IFuncClassesFactory clsFct, DateTime diffTimeOu, int diffTimeTolMinutes, boolean isArrTime)
	{
		return clsFct.createFjFindJourneysOnMapParam(getFjAlgId(),
				getCommonParams().cloneWithDiffTimeAndByArrival(diffTimeOu, diffTimeTolMinutes, isArrTime));
	}
	
	/**
	 * Builds an arrival-time search whose reference time is shifted forward by interval minus one.
	 * For newOutTime 12:00 and an interval of 30, that gives 12:29 with a tolerance of 30 minutes
	 * and isArrTime true.
	 */
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam cloneForPrevJourneys(CmnFuncBase$IFuncClassesFactory clsFct, DateTime newOutTime, int minutesInterval)
	{
		return clsFct.createFjFindJourneysOnMapParam(getFjAlgId(),
				getCommonParams().cloneWithDiffTimeAndByArrival(newOutTime.plusMinutes(minutesInterval - 1), minutesInterval, true));
	}
	
	/**
	 * Builds a departure-time search whose reference time is shifted back by interval minus one.
	 * For newOutTime 12:00 and an interval of 30, that gives 11:31 with a tolerance of 30 minutes
	 * and isArrTime false.
	 */
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam cloneForNextJourneys(CmnFuncBase$IFuncClassesFactory clsFct, DateTime newOutTime, int minutesInterval)
	{
		return clsFct.createFjFindJourneysOnMapParam(getFjAlgId(),
				getCommonParams().cloneWithDiffTimeAndByArrival(newOutTime.plusMinutes(-minutesInterval + 1), minutesInterval, false));
	}
	
	public CmnFindJourneysAlg$FjFindJourneysOnMapParam cloneWithIgnoreLicense(CmnFuncBase$IFuncClassesFactory clsFct, boolean ignoreLicense)
	{
		return clsFct.createFjFindJourneysOnMapParam(getFjAlgId(),
				getCommonParams().cloneWithIgnoreLicense(ignoreLicense));
	}
	
	/**
	 * An error result gets path error index -1, zero offsets and null journeys; because it is
	 * invalid, save() writes none of these values.
	 */
	@Override
	public CmnFindJourneysAlg$FjFindJourneysOnMapResult createErrorResult(TaskErrors$ITaskError error)
	{
		return new CmnFindJourneysAlg$FjFindJourneysOnMapResult(this, error, getFjAlgId(), -1, 0, 0, null);
	}
}
