/*
 * Carries one autocomplete query: the algorithm setup, the typed text, a location, two flags, a
 * list of priority identifiers and paging values. It serialises field by field in a fixed order
 * that its stream constructor replays. createErrorResult turns a task error into a suggestions
 * result that has no list. Like the algorithm id, it caches its hash and compares by value over
 * all eight fields, so equal queries built separately are interchangeable.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public abstract class CmnAutocomplete$AcGetSuggestionsParam extends CmnFuncBase$Param {
	private int _hash = EqualsUtils.HASHCODE_INVALID;

	public CmnAutocomplete$AcGetSuggestionsParam(CmnAutocomplete$AcAlgId acAlgId, String text, LocPoint locPoint, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority, int pageSize, int pageInd) {
		this.acAlgId = acAlgId;
		this.text = text;
		this.locPoint = locPoint;
		this.priorityForNearbyPois = priorityForNearbyPois;
		this.onlyPrivilPoisIfNoText = onlyPrivilPoisIfNoText;
		this.ttIdentsWithPriority = ttIdentsWithPriority;
		this.pageSize = pageSize;
		this.pageInd = pageInd;
	}

	/**
	 * Same order as save: name-tagged algorithm id, text, location via LocPoint.CREATOR, the two
	 * booleans, the string list, then page size and page index. A field added to only one side
	 * makes every field after it read the wrong data.
	 */
	public CmnAutocomplete$AcGetSuggestionsParam(ApiDataIO$ApiDataInput input) {
		acAlgId = input.readParcelableWithName();

		text = input.readString();
		locPoint = input.readObject(LocPoint.CREATOR);
		priorityForNearbyPois = input.readBoolean();
		onlyPrivilPoisIfNoText = input.readBoolean();
		ttIdentsWithPriority = input.readStrings();

		pageSize = input.readInt();
		pageInd = input.readInt();
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(acAlgId, flags);

		output.write(text);
		output.write(locPoint, flags);
		output.write(priorityForNearbyPois);
		output.write(onlyPrivilPoisIfNoText);
		output.writeStrings(ttIdentsWithPriority);

		output.write(pageSize);
		output.write(pageInd);
	}

	public CmnAutocomplete$AcAlgId getAcAlgId()		{ return acAlgId; }
	public String getText()			{ return text; }
	public LocPoint getLocPoint()	{ return locPoint; }
	public boolean getPriorityForNearbyPois()	{ return priorityForNearbyPois; }
	public boolean getOnlyPrivilPoisIfNoText()	{ return onlyPrivilPoisIfNoText; }
	public ImmutableList<String> getTtIdentsWithPriority()	{ return ttIdentsWithPriority; }
	public int getPageSize()		{ return pageSize; }
	public int getPageInd()			{ return pageInd; }

	/**
	 * Gives the result a reference to this query, null suggestions and false for moreResults, the
	 * same state the result's stream constructor sets when the result is not valid.
	 */
	@Override protected CmnAutocomplete$AcGetSuggestionsResult createErrorResult(TaskErrors$ITaskError error) {
		return new CmnAutocomplete$AcGetSuggestionsResult(this, error, null, false);
	}

	/**
	 * Booleans enter as 1 or 0. Example: two queries differing only in priorityForNearbyPois pass
	 * through four more multiplications by 29 afterwards, so their hashes differ by 29^4 = 707281
	 * (within int wraparound).
	 */
	@Override public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17;

			hash = hash*29 + EqualsUtils.hashCodeCheckNull(acAlgId);

			hash = hash*29 + EqualsUtils.hashCodeCheckNull(text);
			hash = hash*29 + EqualsUtils.hashCodeCheckNull(locPoint);
			hash = hash*29 + (priorityForNearbyPois ? 1 : 0);
			hash = hash*29 + (onlyPrivilPoisIfNoText ? 1 : 0);
			hash = hash*29 + EqualsUtils.itemsHashCode(ttIdentsWithPriority);

			hash = hash*29 + pageSize;
			hash = hash*29 + pageInd;

			// Same marker guard as in the algorithm id, so a computed hash is never mistaken for
			// an empty cache.
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}

		return _hash;
	}

	/**
	 * Any subclass instance passes the type test, so queries from different subclasses with equal
	 * fields compare equal.
	 */
	@Override public boolean equals(Object _param) {
		if (this == _param)
			return true;

		if (!(_param instanceof CmnAutocomplete$AcGetSuggestionsParam))
			return false;

		CmnAutocomplete$AcGetSuggestionsParam param = (CmnAutocomplete$AcGetSuggestionsParam)_param;

		if (param == null)
			return false;

		if (!EqualsUtils.equalsCheckNull(acAlgId, param.acAlgId))
			return false;

		if (!EqualsUtils.equalsCheckNull(text, param.text))
			return false;

		if (!EqualsUtils.equalsCheckNull(locPoint, param.locPoint))
			return false;

		if (priorityForNearbyPois != param.priorityForNearbyPois)
			return false;

		if (onlyPrivilPoisIfNoText != param.onlyPrivilPoisIfNoText)
			return false;

		if (!EqualsUtils.itemsEqual(ttIdentsWithPriority, param.ttIdentsWithPriority))
			return false;

		if (pageSize != param.pageSize)
			return false;

		if (pageInd != param.pageInd)
			return false;

		return true;
	}

	private final CmnAutocomplete$AcAlgId acAlgId;
	private final String text;
	private final LocPoint locPoint;
	private final boolean priorityForNearbyPois;
	private final boolean onlyPrivilPoisIfNoText;
	private final ImmutableList<String> ttIdentsWithPriority;
	/**
	 * Both paging values take part in equality and hashing, so the same text at another page index
	 * or page size is a distinct query.
	 */
	private final int pageSize;
	private final int pageInd;
}
