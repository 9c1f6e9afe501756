/*
 * Pairs a list of place ids with a flag telling whether they form a place of interchange. It saves
 * and restores both values, and defines value equality and a lazily cached hash over those two
 * fields.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public class CmnFindJourneysAlg$FjPlaceList extends ApiBase$ApiParcelable {

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjPlaceList> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjPlaceList>() {
		@Override
		public CmnFindJourneysAlg$FjPlaceList create(final ApiDataIO$ApiDataInput data) { return new CmnFindJourneysAlg$FjPlaceList(data); }
		@Override
		public CmnFindJourneysAlg$FjPlaceList[] newArray(final int size) { return new CmnFindJourneysAlg$FjPlaceList[size];}
	};

	private final ImmutableList<CmnPlaces$IPlaceId> places;
	private final boolean isPlaceOfinterchange;

	public CmnFindJourneysAlg$FjPlaceList(ImmutableList<CmnPlaces$IPlaceId> places, boolean isPlaceOfinterchange) {
		this.places = places;
		this.isPlaceOfinterchange = isPlaceOfinterchange;
	}

	public CmnFindJourneysAlg$FjPlaceList(ApiDataIO$ApiDataInput data) {
		places = data.readImmutableListWithNames();
		isPlaceOfinterchange = data.readBoolean();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput data, int flags) {
		data.writeWithNames(places, flags);
		data.write(isPlaceOfinterchange);
	}


	public ImmutableList<CmnPlaces$IPlaceId> getPlaces() { return places; }
	public boolean getIsPlaceOfinterchange() { return isPlaceOfinterchange; }
	
	/**
	 * Lazily filled hash cache in which HASHCODE_INVALID means not yet computed; it is not saved,
	 * so a deserialized copy starts uncomputed and fills it on first use.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	@Override
	public int hashCode() {
		if(_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17;
			hash = hash * 29 + EqualsUtils.itemsHashCode(places);
			hash = hash * 29 + (isPlaceOfinterchange ? 1 : 0);
			// If the computed value happens to equal the sentinel it is swapped for
			// HASHCODE_INVALID_REPLACEMENT, since otherwise the cache would look empty and be
			// recomputed on every call. Example: with an items hash of 7 and the flag set,
			// (17*29+7)*29+1 = 500*29+1 = 14501.
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		
		return _hash;		
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof CmnFindJourneysAlg$FjPlaceList)) return false;
		
		final CmnFindJourneysAlg$FjPlaceList that = (CmnFindJourneysAlg$FjPlaceList)o;
		
		if(that == null) return false;
		
		// Compares the same two fields that hashCode combines, with places compared first through
		// EqualsUtils.itemsEqual.
		if(!EqualsUtils.itemsEqual(this.places, that.places)) return false;
		if(this.isPlaceOfinterchange != that.isPlaceOfinterchange) return false;

		return true;
	}

}
