/*
 * Describes an autocomplete algorithm setup as a group id, four lists of place ids and two int
 * flag masks, and can write itself to and rebuild itself from the library's data streams. The
 * stream constructor reads the fields in exactly the order save writes them, with the group id and
 * list entries going through the name-tagged write and read calls. All fields are final, which
 * lets hashCode compute once and cache the value, and equals and hashCode cover the same seven
 * fields so two separately built ids with equal contents behave as one value.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public abstract class CmnAutocomplete$AcAlgId extends ApiBase$ApiParcelable {
	/**
	 * Cached hash, left at the HASHCODE_INVALID marker until hashCode first runs.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;

	public CmnAutocomplete$AcAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IPlaceId> favPlaces, ImmutableList<CmnPlaces$IPlaceId> histPlaces, ImmutableList<CmnPlaces$IPlaceId> userPlaces, ImmutableList<CmnPlaces$IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone)	{
		this.groupId = groupId;
		this.favPlaces = favPlaces;
		this.histPlaces = histPlaces;
		this.userPlaces = userPlaces;
		this.specPlaces = specPlaces;
		this.poiCatFlagsAny = poiCatFlagsAny;
		this.poiCatFlagsNone = poiCatFlagsNone;
	}

	/**
	 * Reads in save's order: group id, the four lists in fav, hist, user, spec order, then the two
	 * ints. Changing one method without the other shifts every later field onto the wrong data.
	 */
	public CmnAutocomplete$AcAlgId(ApiDataIO$ApiDataInput input)	{
		groupId = input.readParcelableWithName();

		favPlaces = input.readImmutableListWithNames();
		histPlaces = input.readImmutableListWithNames();
		userPlaces = input.readImmutableListWithNames();
		specPlaces = input.readImmutableListWithNames();

		poiCatFlagsAny = input.readInt();
		poiCatFlagsNone = input.readInt();
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(groupId, flags);

		output.writeWithNames(favPlaces, flags);
		output.writeWithNames(histPlaces, flags);
		output.writeWithNames(userPlaces, flags);
		output.writeWithNames(specPlaces, flags);

		output.write(poiCatFlagsAny);
		output.write(poiCatFlagsNone);
	}

	public CmnClasses$IGroupId getGroupId()		{ return groupId; }
	public ImmutableList<CmnPlaces$IPlaceId> getFavPlaces() { return favPlaces; }
	public ImmutableList<CmnPlaces$IPlaceId> getHistPlaces() { return histPlaces; }
	public ImmutableList<CmnPlaces$IPlaceId> getUserPlaces() { return userPlaces; }
	public ImmutableList<CmnPlaces$IPlaceId> getSpecPlaces() { return specPlaces; }
	public int getPoiCatFlagsAny()	{ return poiCatFlagsAny; }
	public int getPoiCatFlagsNone()	{ return poiCatFlagsNone; }

	/**
	 * Folds each field into a 17/29 polynomial; lists contribute through their items, so equal
	 * lists hash alike. The cache stays valid because no field can change after construction.
	 */
	@Override public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17;

			hash = hash*29 + EqualsUtils.hashCodeCheckNull(groupId);

			hash = hash*29 + EqualsUtils.itemsHashCode(favPlaces);
			hash = hash*29 + EqualsUtils.itemsHashCode(histPlaces);
			hash = hash*29 + EqualsUtils.itemsHashCode(userPlaces);
			hash = hash*29 + EqualsUtils.itemsHashCode(specPlaces);

			hash = hash*29 + poiCatFlagsAny;
			hash = hash*29 + poiCatFlagsNone;

			// If the computed hash happens to equal the invalid marker, a replacement is stored
			// instead; otherwise the cache would look empty and be recomputed on every call.
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}

		return _hash;
	}

	/**
	 * The type test is against this abstract class, so instances of different subclasses with
	 * equal fields compare equal. Lists are compared item by item, matching how hashCode treats
	 * them.
	 */
	@Override public boolean equals(Object _param) {
		if (this == _param)
			return true;

		if (!(_param instanceof CmnAutocomplete$AcAlgId))
			return false;

		CmnAutocomplete$AcAlgId param = (CmnAutocomplete$AcAlgId)_param;

		if (param == null)
			return false;

		if (!EqualsUtils.equalsCheckNull(groupId, param.groupId))
			return false;

		if (!EqualsUtils.itemsEqual(favPlaces, param.favPlaces))
			return false;

		if (!EqualsUtils.itemsEqual(histPlaces, param.histPlaces))
			return false;

		if (!EqualsUtils.itemsEqual(userPlaces, param.userPlaces))
			return false;

		if (!EqualsUtils.itemsEqual(specPlaces, param.specPlaces))
			return false;

		if (poiCatFlagsAny != param.poiCatFlagsAny)
			return false;

		if (poiCatFlagsNone != param.poiCatFlagsNone)
			return false;

		return true;
	}

	private final CmnClasses$IGroupId groupId;

	private final ImmutableList<CmnPlaces$IPlaceId> favPlaces;
	private final ImmutableList<CmnPlaces$IPlaceId> histPlaces;
	private final ImmutableList<CmnPlaces$IPlaceId> userPlaces;
	private final ImmutableList<CmnPlaces$IPlaceId> specPlaces;

	private final int poiCatFlagsAny;
	private final int poiCatFlagsNone;
}
