/*
 * Suggestion whose id is a single trip section id. It adds no fields, so its stream layout is
 * exactly the base layout, and its CREATOR just delegates to the input constructor.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.google.common.collect.ImmutableList;

public class CmnVehAutocomplete$VaSuggestionTrip extends CmnVehAutocomplete$VaSuggestion {
	public static final ApiBase$ApiCreator<CmnVehAutocomplete$VaSuggestionTrip> CREATOR = new ApiBase$ApiCreator<CmnVehAutocomplete$VaSuggestionTrip>() {
		@Override
        public CmnVehAutocomplete$VaSuggestionTrip create(final ApiDataIO$ApiDataInput in) { return new CmnVehAutocomplete$VaSuggestionTrip(in); }
		@Override
        public CmnVehAutocomplete$VaSuggestionTrip[] newArray(final int size) { return new CmnVehAutocomplete$VaSuggestionTrip[size]; }
	};
	
	public CmnVehAutocomplete$VaSuggestionTrip(final CmnTrips$ITripSectionIdSingle id, final CmnTrips$TripNameStyle style, 
			final CmnTrips$TripName name, final String desc, final String locName, final ImmutableList<CmnGroupFunc$Note> symbolNotes) {
		super(id, style, name, desc, locName, symbolNotes);
	}
	
	public CmnVehAutocomplete$VaSuggestionTrip(final ApiDataIO$ApiDataInput in) {
		super(in);
	}
	
	/**
	 * The cast holds for instances built from values, because that constructor accepts only
	 * ITripSectionIdSingle. An instance read from a stream relies on the named id decoding to that
	 * type; otherwise the cast throws ClassCastException.
	 */
	@Override
	public CmnTrips$ITripSectionIdSingle getId() { return (CmnTrips$ITripSectionIdSingle) super.getId(); }
}
