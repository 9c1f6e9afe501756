/*
 * Describes a request for sibling trips of a given trip section. It holds a departures-algorithm
 * id, the section id, a direction flag, a maximum trip count and a list of forbidden vehicle
 * category ids. The stream constructor must read the fields in the same order that save() writes
 * them. equals compares all five fields, with the list compared item by item. hashCode computes
 * once and caches, which relies on the fields being final.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public abstract class CmnFindJourneysAlg$FjFindSiblingTripsParam extends CmnFuncBase$Param
{
	private final CmnFindDeparturesAlg$FdAlgId fdAlgId;
	private final CmnTrips$ITripSectionIdMult tripSectionId;
	private final boolean forwards;
	private final int maxTripsCount;
	private final ImmutableList<Integer> forbiddenVehCatIds;
	
	/**
	 * Cache for hashCode(); the HASHCODE_INVALID sentinel means the hash has not been computed
	 * yet.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;

	public CmnFindJourneysAlg$FjFindSiblingTripsParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnTrips$ITripSectionIdMult tripSectionId,
			boolean forwards, int maxTripsCount, ImmutableList<Integer> forbiddenVehCatIds)
	{
		this.fdAlgId = fdAlgId;
		this.tripSectionId = tripSectionId;
		this.forwards = forwards;
		this.maxTripsCount = maxTripsCount;
		this.forbiddenVehCatIds = forbiddenVehCatIds;
	}
	
	/**
	 * The order here must match save(): both ids with their names, then the boolean, then the
	 * count, then the integer list.
	 */
	public CmnFindJourneysAlg$FjFindSiblingTripsParam(ApiDataIO$ApiDataInput in)
	{
		fdAlgId = in.readParcelableWithName();
		tripSectionId = in.readParcelableWithName();
		forwards = in.readBoolean();
		maxTripsCount = in.readInt();
		forbiddenVehCatIds = in.readIntegers();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.writeWithName(fdAlgId, flags);
		out.writeWithName(tripSectionId, flags);
		out.write(forwards);
		out.write(maxTripsCount);
		// The integer list is written with the dedicated writeIntegers so that readIntegers can
		// restore it.
		out.writeIntegers(forbiddenVehCatIds);
	}
	
	public CmnFindDeparturesAlg$FdAlgId getFdAlgId()
	{
		return fdAlgId;
	}
	
	public CmnTrips$ITripSectionIdMult getTripSectionId()
	{
		return tripSectionId;
	}
	
	public boolean getForwards()
	{
		return forwards;
	}
	
	public int getMaxTripsCount()
	{
		return maxTripsCount;
	}
	
	public ImmutableList<Integer> getForbiddenVehCatIds()
	{
		return forbiddenVehCatIds;
	}

	@Override
	public int hashCode()
	{
		// Computes the hash only on the first call. Because every field is final, the cached value
		// stays valid for the object's lifetime.
		if(_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int r = 17;
			r = r * 29 + EqualsUtils.hashCodeCheckNull(fdAlgId);
			r = r * 29 + EqualsUtils.hashCodeCheckNull(tripSectionId);
			r = r * 29 + (forwards ? 1 : 0);
			r = r * 29 + maxTripsCount;
			// The list contributes through itemsHashCode, which matches the itemsEqual comparison
			// used in equals.
			r = r * 29 + EqualsUtils.itemsHashCode(forbiddenVehCatIds);
			
			// If the computed value happens to equal the sentinel, it is swapped for the
			// replacement constant so that the cache never stores the sentinel as a real hash.
			_hash = r == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : r;
		}
		
		return _hash;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return true;
		if((obj instanceof CmnFindJourneysAlg$FjFindSiblingTripsParam) == false) return false;
		
		CmnFindJourneysAlg$FjFindSiblingTripsParam other = (CmnFindJourneysAlg$FjFindSiblingTripsParam)obj;
		// The direction and count fields are compared as primitives, and forbiddenVehCatIds is
		// compared item by item.
		return (other != null
				&& EqualsUtils.equalsCheckNull(fdAlgId, other.fdAlgId)
				&& EqualsUtils.equalsCheckNull(tripSectionId, other.tripSectionId)
				&& forwards == other.forwards
				&& maxTripsCount == other.maxTripsCount
				&& EqualsUtils.itemsEqual(forbiddenVehCatIds, other.forbiddenVehCatIds));
	}

	/**
	 * An error result carries a null trips list, and save() does not write it because the result
	 * is invalid.
	 */
	@Override
	public CmnFindJourneysAlg$FjFindSiblingTripsResult createErrorResult(TaskErrors$ITaskError error)
	{
		return new CmnFindJourneysAlg$FjFindSiblingTripsResult(this, error, null);
	}
}
