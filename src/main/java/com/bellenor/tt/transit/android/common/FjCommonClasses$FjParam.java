/*
 * A serializable journey query made of a place path, a departure/arrival flag, a start time and
 * extended params, written and read in that field order. createCommonParams flattens the query
 * into the algorithm's FjCommonParams, producing one place list per group in the order from, vias,
 * to. Both factory methods wrap that result with an algorithm id built from a group id through the
 * context's factory. The min-value UTC date time marks "now": cloneWithDefaultTime sets it, and
 * createCommonParams replaces it with the current time when it is called.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class FjCommonClasses$FjParam extends ApiBase$ApiParcelable
{
	private final FjCommonClasses$FjPathInfo pathInfo;
	private final boolean departure;
	private final DateTime startDateTime;
	private final FjCommonClasses$FjExtParams extParams;

	public FjCommonClasses$FjParam(FjCommonClasses$FjPathInfo pathInfo, boolean departure, DateTime startDateTime, FjCommonClasses$FjExtParams extParams)
	{
		this.pathInfo = pathInfo;
		this.departure = departure;
		this.startDateTime = startDateTime;
		this.extParams = extParams;
	}

	/**
	 * Reads the fields in the same order save writes them.
	 */
	public FjCommonClasses$FjParam(ApiDataIO$ApiDataInput in)
	{
		this.pathInfo = in.readObject(FjCommonClasses$FjPathInfo.CREATOR);
		this.departure = in.readBoolean();
		this.startDateTime = in.readDateTime();
		this.extParams = in.readObject(FjCommonClasses$FjExtParams.CREATOR);
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write(pathInfo, flags);
		out.write(departure);
		out.write(startDateTime);
		out.write(extParams, flags);
	}

	public static final ApiBase$ApiCreator<FjCommonClasses$FjParam> CREATOR = new ApiBase$ApiCreator<FjCommonClasses$FjParam>() {
		@Override public FjCommonClasses$FjParam create(ApiDataIO$ApiDataInput in) { return new FjCommonClasses$FjParam(in); }
		@Override public FjCommonClasses$FjParam[] newArray(int size) { return new FjCommonClasses$FjParam[size]; }
	};

	public FjCommonClasses$FjPathInfo getPathInfo() { return pathInfo; }
	public boolean getDeparture() { return departure; }
	public DateTime getStartDateTime() { return startDateTime; }
	public FjCommonClasses$FjExtParams getExtParams() { return extParams; }

    public FjCommonClasses$FjParam clone(FjCommonClasses$FjPathInfo newPathInfo)
	{
		return new FjCommonClasses$FjParam(newPathInfo, departure, startDateTime, extParams);
	}

	/**
	 * Setting the min-value time makes each later createCommonParams call search from the moment
	 * it runs, instead of from a fixed time.
	 */
	public FjCommonClasses$FjParam cloneWithDefaultTime()
	{
		return new FjCommonClasses$FjParam(pathInfo, departure, CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC, extParams);
	}

	/**
	 * Only the path is converted. The extended params and the time are shared with this instance.
	 */
	public FjCommonClasses$FjParam cloneAsPortable(CmnClasses$IContext ctx)
	{
		return new FjCommonClasses$FjParam(pathInfo.cloneAsPortable(ctx), departure, startDateTime, extParams);
	}

	/**
	 * This method and the on-map variant build the same common params and differ only in which
	 * factory method wraps them.
	 */
	public CmnFindJourneysAlg$FjFindJourneysParam createFjFindJourneysParam(GlobalContextBaseCommon ctx, CmnClasses$IGroupId groupId, LocPoint currentLoc, boolean getMapPaths, boolean getComplete)
	{
		return ctx.getFactory().createFjFindJourneysParam(ctx.getFactory().createFjAlgId(groupId), createCommonParams(currentLoc, getMapPaths, getComplete));
	}

	public CmnFindJourneysAlg$FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(GlobalContextBaseCommon ctx, CmnClasses$IGroupId groupId, LocPoint currentLoc, boolean getMapPaths, boolean getComplete)
	{
		return ctx.getFactory().createFjFindJourneysOnMapParam(ctx.getFactory().createFjAlgId(groupId), createCommonParams(currentLoc, getMapPaths, getComplete));
	}
	
	public CmnFindJourneysAlg$FjCommonParams createCommonParams(LocPoint currentLoc, boolean getMapPaths, boolean getComplete)
	{
		FjCommonClasses$FjPathInfo pi = pathInfo;
		ImmutableList.Builder<CmnFindJourneysAlg$FjPlaceList> placesBuilder = ImmutableList.builder();
		// The lists are added as from, then each via, then to, the same order as
		// FjPathInfo.getPlaceGroupAt. So place list i matches group index i: with two vias, list 3
		// is the destination.
		placesBuilder.add(new CmnFindJourneysAlg$FjPlaceList(pi.getPlaceGroupFrom().generatePlaceIds(), pi.getPlaceGroupFrom().getIsPlaceOfinterchange()));
		for (int i = 0; i < pi.getPlaceGroupsVia().size(); i++)
			placesBuilder.add(new CmnFindJourneysAlg$FjPlaceList(pi.getPlaceGroupsVia().get(i).generatePlaceIds(), pi.getPlaceGroupsVia().get(i).getIsPlaceOfinterchange()));
		placesBuilder.add(new CmnFindJourneysAlg$FjPlaceList(pi.getPlaceGroupTo().generatePlaceIds(), pi.getPlaceGroupTo().getIsPlaceOfinterchange()));

		// the default time stands for "now"
		DateTime dateTime = CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime) ? new DateTime() : startDateTime;
		// The boolean after the 0 is the negation of departure, so an arrival query passes true.
		// Forbidden ids come from the disabled vehicle categories, and the timetable-category
		// params pass through unchanged.
		return new CmnFindJourneysAlg$FjCommonParams(placesBuilder.build(), dateTime, 0, !departure,
				extParams.generateForbiddenVehCatIds(), extParams.getGroupAlgParams(), extParams.getParamsTtCats(),
				currentLoc, getMapPaths, getComplete);
	}
}
