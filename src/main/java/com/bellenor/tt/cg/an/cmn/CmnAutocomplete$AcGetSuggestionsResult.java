/*
 * Result of a suggestions request, holding the suggestion list and a more-results flag on top of
 * the query and error the base result is built with. The list and flag are written and read only
 * when isValidResult holds. An error result therefore carries neither on the stream and comes back
 * with a null list and false.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnAutocomplete$AcGetSuggestionsResult extends CmnFuncBase$Result<CmnAutocomplete$AcGetSuggestionsParam> {
	public static final ApiBase$ApiCreator<CmnAutocomplete$AcGetSuggestionsResult> CREATOR = new ApiBase$ApiCreator<CmnAutocomplete$AcGetSuggestionsResult>() {
		@Override public CmnAutocomplete$AcGetSuggestionsResult create(ApiDataIO$ApiDataInput input) { return new CmnAutocomplete$AcGetSuggestionsResult(input); }
		@Override public CmnAutocomplete$AcGetSuggestionsResult[] newArray(int size) { return new CmnAutocomplete$AcGetSuggestionsResult[size]; }
	};

	public CmnAutocomplete$AcGetSuggestionsResult(CmnAutocomplete$AcGetSuggestionsParam param, TaskErrors$ITaskError error, ImmutableList<CmnAutocomplete$AcSuggestion> suggestions, boolean moreResults)		{
		super(param, error);
		this.suggestions = suggestions;
		this.moreResults = moreResults;
	}

	/**
	 * super reads the base part first. The isValidResult branch here mirrors the one in save, so
	 * both sides agree on whether the two extra fields are present.
	 */
	public CmnAutocomplete$AcGetSuggestionsResult(ApiDataIO$ApiDataInput input) {
		super(input);

		if (isValidResult()) {
			suggestions = input.readImmutableList(CmnAutocomplete$AcSuggestion.CREATOR);
			moreResults = input.readBoolean();
		} else {
			suggestions = null;
			moreResults = false;
		}
	}

	/**
	 * Writes the base part, then the list and flag only for a valid result, matching the reading
	 * constructor.
	 */
	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		super.save(output, flags);

		if (isValidResult()) {
			output.write(suggestions, flags);
			output.write(moreResults);
		}
	}

	public ImmutableList<CmnAutocomplete$AcSuggestion> getSuggestions()	{ return suggestions; }
	public boolean getMoreResults()	{ return moreResults; }

	private final ImmutableList<CmnAutocomplete$AcSuggestion> suggestions;
	private final boolean moreResults;
}
