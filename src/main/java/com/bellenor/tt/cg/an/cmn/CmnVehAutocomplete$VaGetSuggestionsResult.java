/*
 * Result of a suggestion request: the base result holds the parameter and any task error, and this
 * class adds the suggestion list plus a flag for further results. Both extra fields go on the wire
 * after the base fields, and only when isValidResult() holds. Otherwise the reader sets null and
 * false without consuming anything more from the stream.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnVehAutocomplete$VaGetSuggestionsResult extends CmnFuncBase$Result<CmnVehAutocomplete$VaGetSuggestionsParam> {
	public static final ApiBase$ApiCreator<CmnVehAutocomplete$VaGetSuggestionsResult> CREATOR = new ApiBase$ApiCreator<CmnVehAutocomplete$VaGetSuggestionsResult>() {
		@Override
        public CmnVehAutocomplete$VaGetSuggestionsResult create(final ApiDataIO$ApiDataInput in) { return new CmnVehAutocomplete$VaGetSuggestionsResult(in); }
		@Override
        public CmnVehAutocomplete$VaGetSuggestionsResult[] newArray(final int size) { return new CmnVehAutocomplete$VaGetSuggestionsResult[size]; }
	};
	
	private final ImmutableList<CmnVehAutocomplete$VaSuggestion> suggestions;
	/**
	 * Flag paired with the suggestion list; it is forced to false whenever the result is invalid.
	 */
	private final boolean moreResults;
	
	public CmnVehAutocomplete$VaGetSuggestionsResult(final CmnVehAutocomplete$VaGetSuggestionsParam param, final TaskErrors$ITaskError taskError, final ImmutableList<CmnVehAutocomplete$VaSuggestion> suggestions, 
			final boolean moreResults) {
		super(param, taskError);
		this.suggestions = suggestions;
		this.moreResults = moreResults;
	}
	
	/**
	 * super(in) must consume the base fields first. Reading the list before the boolean mirrors
	 * the write order in save.
	 */
	public CmnVehAutocomplete$VaGetSuggestionsResult(final ApiDataIO$ApiDataInput in) {
		super(in);
		if (isValidResult()) {
			suggestions = in.readImmutableListWithNames();
			moreResults = in.readBoolean();
		} else {
			suggestions = null;
			moreResults = false;
		}
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		super.save(out, flags);
		if (isValidResult()) {
			out.writeWithNames(suggestions, flags);
			out.write(moreResults);
		}
	}
	
	public ImmutableList<CmnVehAutocomplete$VaSuggestion> getSuggestions() { return suggestions; }
	public boolean getMoreResults() { return moreResults; }
}
