/*
 * Holds the extra journey-search options: an on/off state per vehicle category, parameters per
 * timetable category, and one set of algorithm params, all immutable. save and the stream
 * constructor use the same field order. merge combines two instances, and the argument's entries
 * override by id. equals/hashCode compare the lists item by item, while isEqualTo is looser and
 * treats a missing entry as equal to one holding default values. generateForbiddenVehCatIds turns
 * disabled categories into the id list that FjParam.createCommonParams passes to the search.
 */
package com.bellenor.tt.transit.android.common;

import android.annotation.SuppressLint;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.ComparableUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParamsTtCat;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FjCommonClasses$FjExtParams extends ApiBase$ApiParcelable
{
	public final static FjCommonClasses$FjExtParams DEFAULT = new FjCommonClasses$FjExtParams(
			ImmutableList.<FjCommonClasses$VehCatIdWithState> of(),
			ImmutableList.<CmnFindJourneysAlg$FjCommonParamsTtCat> of(),
			CmnFindJourneysAlg$FjAlgParams.DEFAULT);

	private final ImmutableList<FjCommonClasses$VehCatIdWithState> vehCatIdWithStates;
	private final ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> paramsTtCats;
	private final CmnFindJourneysAlg$FjAlgParams groupAlgParams;

	/**
	 * Both lists must already be sorted by their natural order; merge sorts its results before
	 * calling this. The stream constructor below does not check, and relies on the stored order.
	 */
	public FjCommonClasses$FjExtParams(ImmutableList<FjCommonClasses$VehCatIdWithState> vehCatIdWithStates, ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> paramsTtCats, 
			CmnFindJourneysAlg$FjAlgParams groupAlgParams)
	{
		ComparableUtils.assertSorted(vehCatIdWithStates, true);
		ComparableUtils.assertSorted(paramsTtCats, true);
		this.vehCatIdWithStates = vehCatIdWithStates;
		this.paramsTtCats = paramsTtCats;
		this.groupAlgParams = groupAlgParams;
	}

	/**
	 * The write order must match the stream constructor: vehicle states, timetable-category
	 * params, then algorithm params.
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write(vehCatIdWithStates, flags);
		out.write(paramsTtCats, flags);
		out.write(groupAlgParams, flags);
	}

	public static final ApiBase$ApiCreator<FjCommonClasses$FjExtParams> CREATOR = new ApiBase$ApiCreator<FjCommonClasses$FjExtParams>() {
		@Override public FjCommonClasses$FjExtParams create(ApiDataIO$ApiDataInput in) { return new FjCommonClasses$FjExtParams(in); }
		@Override public FjCommonClasses$FjExtParams[] newArray(int size) { return new FjCommonClasses$FjExtParams[size]; }
	};

	/**
	 * Reads fields in the order save writes them, except for data older than app version 34, which
	 * has a different layout.
	 */
	public FjCommonClasses$FjExtParams(ApiDataIO$ApiDataInput in)
	{
		// older data stored a group id instead of the group alg params
		boolean compatMode = in.getDataAppVersionCode() < 34;
		this.vehCatIdWithStates = in.readImmutableList(FjCommonClasses$VehCatIdWithState.CREATOR);
		// In old data an int group id sits between the two lists, so it has to be read at exactly
		// this point. The -1 is never used, because the branch that would need it reads an object
		// instead.
		int grpId = compatMode ? in.readInt() : -1;
		this.paramsTtCats = in.readImmutableList(CmnFindJourneysAlg$FjCommonParamsTtCat.CREATOR);
		// Old data (for example version 33) rebuilds the params from that group id via
		// createForGroup. From version 34 on, the params object itself is read.
		this.groupAlgParams = compatMode ? CmnFindJourneysAlg$FjAlgParams.createForGroup(grpId) : in.readObject(CmnFindJourneysAlg$FjAlgParams.CREATOR);
	}

	public ImmutableList<FjCommonClasses$VehCatIdWithState> getVehCatIdWithStates() { return vehCatIdWithStates; }
	public ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> getParamsTtCats() { return paramsTtCats; }
	public CmnFindJourneysAlg$FjAlgParams getGroupAlgParams() { return groupAlgParams; }

	/**
	 * Cached hash. HASHCODE_INVALID means "not computed yet", so a computed hash that happens to
	 * equal it is stored as HASHCODE_INVALID_REPLACEMENT; otherwise it would be recomputed on
	 * every call.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;

	@Override
	public int hashCode()
	{
		if (_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int hash = 17;
			hash = hash * 29 + EqualsUtils.itemsHashCode(vehCatIdWithStates);
			hash = hash * 29 + EqualsUtils.itemsHashCode(paramsTtCats);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(groupAlgParams);
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		return _hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || o instanceof FjCommonClasses$FjExtParams == false)
		{
			return false;
		}
		
		FjCommonClasses$FjExtParams other = (FjCommonClasses$FjExtParams)o;
		// Compares strictly, item by item. A category missing here differs from the same category
		// present with default values, unlike isEqualTo.
		return EqualsUtils.itemsEqual(vehCatIdWithStates, other.vehCatIdWithStates) &&
				EqualsUtils.itemsEqual(paramsTtCats, other.paramsTtCats) &&
				EqualsUtils.equalsCheckNull(groupAlgParams, other.groupAlgParams);
	}

	/**
	 * Keeps both lists and replaces only the algorithm params.
	 */
	public FjCommonClasses$FjExtParams clone(CmnFindJourneysAlg$FjAlgParams p)
	{
		return new FjCommonClasses$FjExtParams(vehCatIdWithStates, paramsTtCats, p);
	}

	/**
	 * Builds id-keyed maps, putting this object's entries first and then o's, so o wins whenever
	 * the ids match. Example: this {1:on, 3:off} merged with o {3:on, 5:off} gives {1:on, 3:on,
	 * 5:off}. The algorithm params come from o alone.
	 */
	@SuppressLint("UseSparseArrays")
	public FjCommonClasses$FjExtParams merge(FjCommonClasses$FjExtParams o)
	{
		Map<Integer, FjCommonClasses$VehCatIdWithState> vehCatStatesMap = new HashMap<Integer, FjCommonClasses$VehCatIdWithState>();
		for (FjCommonClasses$VehCatIdWithState vcid : vehCatIdWithStates)
			vehCatStatesMap.put(vcid.getVehCatId(), vcid);
		for (FjCommonClasses$VehCatIdWithState vcid : o.vehCatIdWithStates)
			vehCatStatesMap.put(vcid.getVehCatId(), vcid);

		Map<Integer, CmnFindJourneysAlg$FjCommonParamsTtCat> paramTtCatsMap = new HashMap<Integer, CmnFindJourneysAlg$FjCommonParamsTtCat>();
		for (CmnFindJourneysAlg$FjCommonParamsTtCat ptc : paramsTtCats)
			paramTtCatsMap.put(ptc.getTtCatId(), ptc);
		for (CmnFindJourneysAlg$FjCommonParamsTtCat ptc : o.paramsTtCats)
			paramTtCatsMap.put(ptc.getTtCatId(), ptc);

		ArrayList<FjCommonClasses$VehCatIdWithState> newVehCatStates = new ArrayList<FjCommonClasses$VehCatIdWithState>(vehCatStatesMap.values());
		ArrayList<CmnFindJourneysAlg$FjCommonParamsTtCat> newParamTtCats = new ArrayList<CmnFindJourneysAlg$FjCommonParamsTtCat>(paramTtCatsMap.values());
		// HashMap values come out in no defined order, so both lists are sorted here to satisfy
		// the constructor's sortedness check.
		Collections.sort(newVehCatStates);
		Collections.sort(newParamTtCats);

		return new FjCommonClasses$FjExtParams(ImmutableList.copyOf(newVehCatStates), ImmutableList.copyOf(newParamTtCats), o.getGroupAlgParams());
	}

	/**
	 * Collects the ids of disabled categories in list order. For example, {2:on, 4:off, 7:off}
	 * yields [4, 7].
	 */
	public ImmutableList<Integer> generateForbiddenVehCatIds()
	{
		ImmutableList.Builder<Integer> rv = ImmutableList.builder();
		for (FjCommonClasses$VehCatIdWithState v : vehCatIdWithStates)
			if (!v.getEnabled())
				rv.add(v.getVehCatId());
		return rv.build();
	}

	/**
	 * A loose equality check that requires each side to be a "subset" of the other. An entry that
	 * exists on only one side is accepted if it holds default values, so {2:on} equals {} but
	 * {2:off} does not.
	 */
	public boolean isEqualTo(FjCommonClasses$FjExtParams o)
	{
		if (this == o)
		{
			return true;
		}
		else
		{
			return getVehCatStateSubsetOf(o.vehCatIdWithStates) &&
					o.getVehCatStateSubsetOf(vehCatIdWithStates) &&
					getParamTtCatsSubsetOf(o.paramsTtCats) &&
					o.getParamTtCatsSubsetOf(paramsTtCats) &&
					groupAlgParams.equals(o.groupAlgParams);
		}
	}

	/**
	 * Every entry here must either have an equal entry with the same id in s, or have no entry in
	 * s while itself holding defaults (enabled). If s repeats an id, the last entry with that id
	 * is the one compared.
	 */
	@SuppressLint("UseSparseArrays")
    private boolean getVehCatStateSubsetOf(ImmutableList<FjCommonClasses$VehCatIdWithState> s)
	{
		Map<Integer, FjCommonClasses$VehCatIdWithState> map = new HashMap<Integer, FjCommonClasses$VehCatIdWithState>();
		for (FjCommonClasses$VehCatIdWithState vcid : s)
			map.put(vcid.getVehCatId(), vcid);

		for (FjCommonClasses$VehCatIdWithState vcid : vehCatIdWithStates)
		{
			FjCommonClasses$VehCatIdWithState sVal = map.get(vcid.getVehCatId());
			if (vcid.equals(sVal) || (sVal == null && vcid.hasDefaultValues()))
				; // OK
			else
				return false;
		}
		return true;
	}

	/**
	 * Applies the same rule to timetable-category params. An entry missing from s counts as equal
	 * when its getTtAlgParams() has default values.
	 */
	@SuppressLint("UseSparseArrays")
    private boolean getParamTtCatsSubsetOf(ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> s)
	{
		Map<Integer, CmnFindJourneysAlg$FjCommonParamsTtCat> map = new HashMap<Integer, CmnFindJourneysAlg$FjCommonParamsTtCat>();
		for (CmnFindJourneysAlg$FjCommonParamsTtCat ttCat : s)
			map.put(ttCat.getTtCatId(), ttCat);

		for (CmnFindJourneysAlg$FjCommonParamsTtCat ttCat : paramsTtCats)
		{
			CmnFindJourneysAlg$FjCommonParamsTtCat sVal = map.get(ttCat.getTtCatId());
			if (ttCat.equals(sVal) || (sVal == null && ttCat.getTtAlgParams().hasDefaultValues()))
				; // OK
			else
				return false;
		}
		return true;
	}
}
