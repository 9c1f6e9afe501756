/*
 * Request for one page of vehicle autocomplete suggestions: an algorithm id, the typed text and a
 * page index. It serializes as a name-tagged id, a string and an int, read back in that order, and
 * it compares on all three fields. createErrorResult pairs it with VaGetSuggestionsResult.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnVehAutocomplete$VaGetSuggestionsParam extends CmnFuncBase$Param {
	private final CmnVehAutocomplete$VaAlgId vaAlgId;
	private final String text;
	private final int pageInd;
	
	public CmnVehAutocomplete$VaGetSuggestionsParam(final CmnVehAutocomplete$VaAlgId vaAlgId, final String text, final int pageInd) {
		this.vaAlgId = vaAlgId;
		this.text = text;
		this.pageInd = pageInd;
	}
	
	/**
	 * Reads must follow save's order exactly; swapping text and pageInd would misalign every later
	 * field in the stream.
	 */
	public CmnVehAutocomplete$VaGetSuggestionsParam(final ApiDataIO$ApiDataInput in) {
		vaAlgId = in.readParcelableWithName();
		text = in.readString();
		pageInd = in.readInt();
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.writeWithName(vaAlgId, flags);
		out.write(text);
		out.write(pageInd);
	}
	
	public CmnVehAutocomplete$VaAlgId getVaAlgId() { return vaAlgId; }
	public String getText() { return text; }
	public int getPageInd() { return pageInd; }

	/**
	 * Uses the same 17/29 scheme as VaAlgId; a null text goes through the null-checking helper.
	 */
	@Override
	public int hashCode() {
		int p = 17;
		p = p * 29 + EqualsUtils.hashCodeCheckNull(vaAlgId);
		p = p * 29 + EqualsUtils.hashCodeCheckNull(text);
		p = p * 29 + pageInd;
		return p;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof CmnVehAutocomplete$VaGetSuggestionsParam)) return false;
		
		final CmnVehAutocomplete$VaGetSuggestionsParam d = (CmnVehAutocomplete$VaGetSuggestionsParam) o;
		return d != null &&
			EqualsUtils.equalsCheckNull(vaAlgId, d.vaAlgId) &&
			EqualsUtils.equalsCheckNull(text, d.text) &&
			pageInd == d.pageInd;
	}

	/**
	 * A failed result carries null suggestions and has moreResults set to false.
	 */
	@Override
	public CmnVehAutocomplete$VaGetSuggestionsResult createErrorResult(TaskErrors$ITaskError taskError) {
		return new CmnVehAutocomplete$VaGetSuggestionsResult(this, taskError, null, false);
	}
}
