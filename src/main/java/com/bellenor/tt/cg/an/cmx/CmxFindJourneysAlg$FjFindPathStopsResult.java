/*
 * Carries the outcome of a path-stops request: the base result holds the param and error, and this
 * class adds the found stop lists. pathStops is written and read only when isValidResult() holds,
 * so the writer and the reader must agree on that check for the stream to line up.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Result;
import com.google.common.collect.ImmutableList;

public class CmxFindJourneysAlg$FjFindPathStopsResult extends CmnFuncBase$Result<CmxFindJourneysAlg$FjFindPathStopsParam>
{
	/**
	 * Factory that readers use to rebuild this result from a stream.
	 */
	public static final ApiBase$ApiCreator<CmxFindJourneysAlg$FjFindPathStopsResult> CREATOR = new ApiBase$ApiCreator<CmxFindJourneysAlg$FjFindPathStopsResult>()
	{
		@Override public CmxFindJourneysAlg$FjFindPathStopsResult create(ApiDataIO$ApiDataInput in)
		{
			return new CmxFindJourneysAlg$FjFindPathStopsResult(in);
		}
		@Override public CmxFindJourneysAlg$FjFindPathStopsResult[] newArray(int size)
		{
			return new CmxFindJourneysAlg$FjFindPathStopsResult[size];
		}
	};
	
	
	private final ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops;


	public CmxFindJourneysAlg$FjFindPathStopsResult(CmxFindJourneysAlg$FjFindPathStopsParam param, TaskErrors$ITaskError error, ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops)
	{
		super(param, error);		
		this.pathStops = pathStops;
	}
	public CmxFindJourneysAlg$FjFindPathStopsResult(ApiDataIO$ApiDataInput in)
	{
		super(in);
		// super(in) has already read the base state, so isValidResult() gives the same answer here
		// that it gave in save(). When it is false, nothing more was written, and pathStops is
		// left null.
		if (isValidResult())
		{
			this.pathStops = in.readImmutableList(CmxFindJourneysAlg$FjStopList.CREATOR);
		}
		else
		{
			this.pathStops = null;
		}
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		super.save(out, flags);
		if (isValidResult())
		{
			out.write(pathStops, flags);
		}
	}

	public ImmutableList<CmxFindJourneysAlg$FjStopList> getPathStops()
	{
		return pathStops;
	}
}
