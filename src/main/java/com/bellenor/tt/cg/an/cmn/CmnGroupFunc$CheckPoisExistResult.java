/*
 * Holds the answer to the place-existence check. The base result carries the request and any
 * error, and a successful result adds a list of flags. The flags are written and read only when
 * isValidResult() holds, so an error result stores just the base part. CREATOR rebuilds instances
 * from the stream.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnGroupFunc$CheckPoisExistResult extends CmnFuncBase$Result<CmnGroupFunc$CheckPoisExistParam> {
	private final ImmutableList<Boolean> poisExist;
	public CmnGroupFunc$CheckPoisExistResult(CmnGroupFunc$CheckPoisExistParam param, TaskErrors$ITaskError error, ImmutableList<Boolean> poisExist) {
		super(param, error);
		this.poisExist = poisExist;
	}
	public CmnGroupFunc$CheckPoisExistResult(ApiDataIO$ApiDataInput input) {
		super(input);
		// Mirrors save: the flags are in the stream only for a valid result, so reading them
		// unconditionally would take data that an error result never wrote.
		if (isValidResult()) {
			poisExist = input.readBooleans();
		} else {
			poisExist = null;
		}
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		super.save(output, flags);
		if (isValidResult()) {
			output.writeBooleans(poisExist);
		}
	}

	public ImmutableList<Boolean> getPoisExist() {
		return poisExist;
	}

	public static final ApiBase$ApiCreator<CmnGroupFunc$CheckPoisExistResult> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$CheckPoisExistResult>() {
		public CmnGroupFunc$CheckPoisExistResult create(ApiDataIO$ApiDataInput input) {
			return new CmnGroupFunc$CheckPoisExistResult(input);
		}
		public CmnGroupFunc$CheckPoisExistResult[] newArray(int size) {
			return new CmnGroupFunc$CheckPoisExistResult[size];
		}
	};
}
