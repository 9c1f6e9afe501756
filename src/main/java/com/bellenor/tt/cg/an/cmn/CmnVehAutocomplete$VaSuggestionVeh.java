/*
 * Vehicle variant of the suggestion. It adds no fields and shares the base stream layout, and its
 * CREATOR rebuilds it through the input constructor.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.google.common.collect.ImmutableList;

public class CmnVehAutocomplete$VaSuggestionVeh extends CmnVehAutocomplete$VaSuggestion {
	public static final ApiBase$ApiCreator<CmnVehAutocomplete$VaSuggestionVeh> CREATOR = new ApiBase$ApiCreator<CmnVehAutocomplete$VaSuggestionVeh>() {
		@Override
        public CmnVehAutocomplete$VaSuggestionVeh create(final ApiDataIO$ApiDataInput in) { return new CmnVehAutocomplete$VaSuggestionVeh(in); }
		@Override
        public CmnVehAutocomplete$VaSuggestionVeh[] newArray(final int size) { return new CmnVehAutocomplete$VaSuggestionVeh[size]; }
	};
	
	public CmnVehAutocomplete$VaSuggestionVeh(final CmnTrips$IVehicleId id, final CmnTrips$TripNameStyle style, 
			final CmnTrips$TripName name, final String desc, final String locName, final ImmutableList<CmnGroupFunc$Note> symbolNotes) {
		super(id, style, name, desc, locName, symbolNotes);
	}
	
	public CmnVehAutocomplete$VaSuggestionVeh(final ApiDataIO$ApiDataInput in) {
		super(in);
	}
	
	/**
	 * Narrowed getter: instances built directly always hold an IVehicleId. A decoded instance
	 * holds one only if the stream's named id was of that type; otherwise the cast fails with
	 * ClassCastException.
	 */
	@Override
	public CmnTrips$IVehicleId getId() { return (CmnTrips$IVehicleId) super.getId(); }
}
