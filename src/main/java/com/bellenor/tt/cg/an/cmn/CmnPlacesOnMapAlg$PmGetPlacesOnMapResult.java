/*
 * Result of a places-on-map request: the base result holds the parameter and any task error, and
 * this class adds the list of place descriptions. The list is written and read only when
 * isValidResult() holds, after the base fields. A failed result therefore carries no list on the
 * wire and comes back with null places.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnPlacesOnMapAlg$PmGetPlacesOnMapResult extends CmnFuncBase$Result<CmnPlacesOnMapAlg$PmGetPlacesOnMapParam> {
	/**
	 * Factory used to rebuild instances from an ApiDataIO stream and to size typed arrays.
	 */
	public static final ApiBase$ApiCreator<CmnPlacesOnMapAlg$PmGetPlacesOnMapResult> CREATOR = new ApiBase$ApiCreator<CmnPlacesOnMapAlg$PmGetPlacesOnMapResult>() {
		@Override
        public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult create(final ApiDataIO$ApiDataInput in) { return new CmnPlacesOnMapAlg$PmGetPlacesOnMapResult(in); }
		@Override
        public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult[] newArray(final int size) { return new CmnPlacesOnMapAlg$PmGetPlacesOnMapResult[size]; }
	};

	private final ImmutableList<CmnPlaces$IPlaceDesc> places;
	
	public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult(final CmnPlacesOnMapAlg$PmGetPlacesOnMapParam param,
            final TaskErrors$ITaskError taskError, final ImmutableList<CmnPlaces$IPlaceDesc> places) {
		super(param, taskError);
		this.places = places;
	}
	
	/**
	 * super(in) must run first, so that isValidResult() reflects the decoded base state before
	 * deciding whether a list follows in the stream.
	 */
	public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult(final ApiDataIO$ApiDataInput in) {
		super(in);
		if (isValidResult()) {
			places = in.readImmutableListWithNames();
		} else {
			places = null;
		}
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		super.save(out, flags);
		if (isValidResult()) out.writeWithNames(places, flags);
	}
	
	public ImmutableList<CmnPlaces$IPlaceDesc> getPlaces() { return places; }
}
