/*
 * Holds one autocomplete suggestion: a place description plus a display name and a description
 * string. save writes the place through the name-tagged call and then the two strings, and the
 * stream constructor reads them back in that same order. CREATOR lets list readers, such as the
 * suggestions result, rebuild each entry.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

public class CmnAutocomplete$AcSuggestion extends ApiBase$ApiParcelable {
	public static final ApiBase$ApiCreator<CmnAutocomplete$AcSuggestion> CREATOR = new ApiBase$ApiCreator<CmnAutocomplete$AcSuggestion>() {
		@Override public CmnAutocomplete$AcSuggestion create(ApiDataIO$ApiDataInput input) { return new CmnAutocomplete$AcSuggestion(input); }
		@Override public CmnAutocomplete$AcSuggestion[] newArray(int size) { return new CmnAutocomplete$AcSuggestion[size]; }
	};

	public CmnAutocomplete$AcSuggestion(CmnPlaces$IPlaceDesc placeDesc, String formattedName, String formattedDesc) {
		this.placeDesc = placeDesc;
		this.formattedName = formattedName;
		this.formattedDesc = formattedDesc;
	}

	public CmnAutocomplete$AcSuggestion(ApiDataIO$ApiDataInput input) {
		placeDesc = input.readParcelableWithName();
		formattedName = input.readString();
		formattedDesc = input.readString();
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeWithName(placeDesc, flags);
		output.write(formattedName);
		output.write(formattedDesc);
	}

	public CmnPlaces$IPlaceDesc getPlaceDesc() { return placeDesc; }
	public String getFormattedName() { return formattedName; }
	public String getFormattedDesc() { return formattedDesc; }

	/**
	 * Returns only formattedName, so code that renders items through toString shows the name
	 * without the description, and gets null when the name is null.
	 */
	@Override public String toString() {
		return formattedName;
	}

	private final CmnPlaces$IPlaceDesc placeDesc;
	private final String formattedName;
	private final String formattedDesc;
}
