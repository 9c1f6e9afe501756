/*
 * Holds the answer to a place description request: the base result with the request and any error,
 * plus a description on success. save writes the description after the base part only for a valid
 * result, and the stream constructor reads it under the same test. An error result therefore has
 * placeDesc null. CREATOR rebuilds instances.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;

public class CmnGroupFunc$GetPlaceDescResult extends CmnFuncBase$Result<CmnGroupFunc$GetPlaceDescParam> {
	private final CmnPlaces$IPlaceDesc placeDesc;
	public CmnGroupFunc$GetPlaceDescResult(CmnGroupFunc$GetPlaceDescParam param, TaskErrors$ITaskError error, CmnPlaces$IPlaceDesc placeDesc) {
		super(param, error);
		this.placeDesc = placeDesc;
	}
	public CmnGroupFunc$GetPlaceDescResult(ApiDataIO$ApiDataInput input) {
		super(input);
		// Only a valid result has the description in the stream; otherwise the field stays null,
		// matching what createErrorResult builds.
		if (isValidResult()) {
			placeDesc = input.readParcelableWithName();
		} else {
			placeDesc = null;
		}
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		super.save(output, flags);
		if (isValidResult()) {
			output.writeWithName(placeDesc, flags);
		}
	}


	public CmnPlaces$IPlaceDesc getPlaceDesc() {
		return placeDesc;
	}



	public static final ApiBase$ApiCreator<CmnGroupFunc$GetPlaceDescResult> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$GetPlaceDescResult>() {
		public CmnGroupFunc$GetPlaceDescResult create(ApiDataIO$ApiDataInput input) {
			return new CmnGroupFunc$GetPlaceDescResult(input);
		}
		public CmnGroupFunc$GetPlaceDescResult[] newArray(int size) {
			return new CmnGroupFunc$GetPlaceDescResult[size];
		}
	};
}
