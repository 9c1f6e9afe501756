/*
 * Holds the inputs of a path-stops request: a group id, the path as a list of place lists, the
 * current location, group-level algorithm parameters, a per-category parameter list and a flag.
 * The object is written and read field by field in one fixed order, and equals and a cached hash
 * cover all six fields. When the request fails, createErrorResult builds the matching
 * FjFindPathStopsResult carrying the error and no stops.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.google.common.collect.ImmutableList;

abstract public class CmxFindJourneysAlg$FjFindPathStopsParam extends CmnFuncBase$Param
{
	private final ImmutableList<CmnFindJourneysAlg$FjPlaceList> path;
	private final LocPoint currentLocPoint;
	private final CmnFindJourneysAlg$FjAlgParams groupFjAlgParams;
	/**
	 * Each entry pairs a category id with its own algorithm parameters. The list is compared and
	 * hashed element by element.
	 */
	private final ImmutableList<CmxFindJourneysAlg$FjPathStopsParamsTtCat> paramsTtCats;
	private final boolean useMultForInaccBeginEndTransfers;
	/**
	 * Unlike the other object fields, it is not read through a CREATOR. It is saved with
	 * writeWithName and read back with readParcelableWithName plus a cast.
	 */
	private final CmnClasses$IGroupId groupId;
	
	
	/**
	 * Lazily computed hash. HASHCODE_INVALID marks it as not yet computed, and the final fields
	 * keep the cached value consistent with equals.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;


	public CmxFindJourneysAlg$FjFindPathStopsParam(CmnClasses$IGroupId groupId, ImmutableList<CmnFindJourneysAlg$FjPlaceList> path,
		LocPoint currentLocPoint, CmnFindJourneysAlg$FjAlgParams groupFjAlgParams, ImmutableList<CmxFindJourneysAlg$FjPathStopsParamsTtCat> paramsTtCats,
		boolean useMultForInaccBeginEndTransfers)
	{		
		this.groupId = groupId;
		this.path = path;
		this.currentLocPoint = currentLocPoint;
		this.groupFjAlgParams = groupFjAlgParams;
		this.paramsTtCats = paramsTtCats;
		this.useMultForInaccBeginEndTransfers = useMultForInaccBeginEndTransfers;
	}
	public CmxFindJourneysAlg$FjFindPathStopsParam(ApiDataIO$ApiDataInput in)
	{
		// Fields are read in exactly the order save() writes them. A new field has to be added at
		// the same position in both places, or every later field is read from the wrong bytes.
		this.groupId = (CmnClasses$IGroupId) in.readParcelableWithName();
		this.path = in.readImmutableList(CmnFindJourneysAlg$FjPlaceList.CREATOR);
		this.currentLocPoint = in.readObject(LocPoint.CREATOR);
		this.groupFjAlgParams = in.readObject(CmnFindJourneysAlg$FjAlgParams.CREATOR);
		this.paramsTtCats = in.readImmutableList(CmxFindJourneysAlg$FjPathStopsParamsTtCat.CREATOR);
		this.useMultForInaccBeginEndTransfers = in.readBoolean();
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.writeWithName(groupId, flags);
		out.write(path, flags);
		out.write(currentLocPoint, flags);
		out.write(groupFjAlgParams, flags);
		out.write(paramsTtCats, flags);
		out.write(useMultForInaccBeginEndTransfers);
	}

	public CmnClasses$IGroupId getGroupId()
	{
		return groupId;
	}
	public ImmutableList<CmnFindJourneysAlg$FjPlaceList> getPath()
	{
		return path;
	}
	public LocPoint getCurrentLocPoint()
	{
		return currentLocPoint;
	}
	public CmnFindJourneysAlg$FjAlgParams getGroupFjAlgParams()
	{
		return groupFjAlgParams;
	}
	public ImmutableList<CmxFindJourneysAlg$FjPathStopsParamsTtCat> getParamsTtCats()
	{
		return paramsTtCats;
	}
	public boolean getUseMultForInaccBeginEndTransfers()
	{
		return useMultForInaccBeginEndTransfers;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof CmxFindJourneysAlg$FjFindPathStopsParam))
			return false;
		CmxFindJourneysAlg$FjFindPathStopsParam o = (CmxFindJourneysAlg$FjFindPathStopsParam) obj;
		// Object fields use EqualsUtils null-checking helpers, lists use itemsEqual, and the flag
		// uses ==. Each of the six saved fields takes part.
		return EqualsUtils.equalsCheckNull(groupId, o.groupId) && EqualsUtils.itemsEqual(path, o.path) && EqualsUtils.equalsCheckNull(currentLocPoint, o.currentLocPoint)
			&& EqualsUtils.equalsCheckNull(groupFjAlgParams, o.groupFjAlgParams) && EqualsUtils.itemsEqual(paramsTtCats, o.paramsTtCats)
			&& (useMultForInaccBeginEndTransfers == o.useMultForInaccBeginEndTransfers);
		
	}
	@Override public int hashCode()
	{
		if (_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int hashCode = 17;
			hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(groupId);
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(path);
			hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(groupFjAlgParams);
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(paramsTtCats);
			hashCode = hashCode * 29 + (useMultForInaccBeginEndTransfers ? 1 : 0);
			// Each field is folded in as hash * 29 + part, starting from 17. For example, if the
			// groupId hash is 1 and every other part is 0, the first step gives 17 * 29 + 1 = 494,
			// and each later step multiplies by 29 again. A result equal to the sentinel is
			// replaced so the cache is not recomputed.
			_hash = hashCode != EqualsUtils.HASHCODE_INVALID ? hashCode : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
		}
		return _hash;
	}


	@Override public CmxFindJourneysAlg$FjFindPathStopsResult createErrorResult(TaskErrors$ITaskError error)
	{
		// The error result keeps this param and the error, and passes null for pathStops.
		return new CmxFindJourneysAlg$FjFindPathStopsResult(this, error, null);
	}
}
