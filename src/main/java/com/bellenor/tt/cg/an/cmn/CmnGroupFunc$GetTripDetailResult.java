/*
 * Holds the answer to a trip detail request: the base result with the request and any error, plus
 * a trip detail on success. The detail is written after the base part and read back through
 * CmnGroupFunc$TripDetail.CREATOR only when isValidResult() holds. Error results, such as the one
 * createErrorResult builds, keep it null. CREATOR rebuilds instances.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;

public class CmnGroupFunc$GetTripDetailResult extends CmnFuncBase$Result<CmnGroupFunc$GetTripDetailParam> {
	private final CmnGroupFunc$TripDetail detail;
	public CmnGroupFunc$GetTripDetailResult(CmnGroupFunc$GetTripDetailParam param, TaskErrors$ITaskError error, CmnGroupFunc$TripDetail detail) {
		super(param, error);
		this.detail = detail;
	}
	public CmnGroupFunc$GetTripDetailResult(ApiDataIO$ApiDataInput input) {
		super(input);
		if (isValidResult()) {
			// Naming the TripDetail creator fixes the type read here, so it must stay in step with
			// write(detail, flags) in save.
			detail = input.readObject(CmnGroupFunc$TripDetail.CREATOR);
		} else {
			detail = null;
		}
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		super.save(output, flags);
		if (isValidResult()) {
			output.write(detail, flags);
		}
	}


	public CmnGroupFunc$TripDetail getDetail() {
		return detail;
	}



	public static final ApiBase$ApiCreator<CmnGroupFunc$GetTripDetailResult> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$GetTripDetailResult>() {
		public CmnGroupFunc$GetTripDetailResult create(ApiDataIO$ApiDataInput input) {
			return new CmnGroupFunc$GetTripDetailResult(input);
		}
		public CmnGroupFunc$GetTripDetailResult[] newArray(int size) {
			return new CmnGroupFunc$GetTripDetailResult[size];
		}
	};
}
