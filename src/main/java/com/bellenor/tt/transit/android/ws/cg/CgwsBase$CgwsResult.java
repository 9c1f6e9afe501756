/*
 * Base for results of the JSON web-service calls: each result holds its parameter and an error,
 * which is either OK or built from the server's ErrorCode and ErrorMsg fields. Results are saved
 * and restored through the API data streams, are never cacheable, and parcel through the shared
 * base helpers.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.os.Parcel;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ErrCodeMsgError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.liban.ws.WsBase$WsResult;
import com.bellenor.tt.cg.an.app.cmn.R$string;

import org.json.JSONObject;

public abstract class CgwsBase$CgwsResult<TCgwsParam extends CgwsBase$ICgwsParam> extends WsBase$WsResult<TCgwsParam> implements CgwsBase$ICgwsResult {
	
	public CgwsBase$CgwsResult(TCgwsParam param, TaskErrors$ITaskError error) {
		super(param, error);
	}
	
	public CgwsBase$CgwsResult(TCgwsParam param, TaskInterfaces$ITask task, CgwsBase$ICgwsContext context, JSONObject decodedRes) {
		super(param, getErrorFromJSON(context, param, task, decodedRes));
	}

	/**
	 * Reads in the same order that save writes: the parameter object first, then the named error.
	 */
	public CgwsBase$CgwsResult(ApiDataIO$ApiDataInput in, ApiBase$ApiCreator<TCgwsParam> creator) {
		super(in.readObject(creator),
				(TaskErrors$ITaskError)in.readParcelableWithName());
	}
	
	@Override
	public boolean isCacheableResult() {
		return false;
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write((ApiBase$IApiParcelable)getParam(), flags);
		out.writeWithName(getError(), flags);
	}
	
	
	
	private static TaskErrors$ITaskError getErrorFromJSON(CgwsBase$ICgwsContext context, CgwsBase$ICgwsParam param, TaskInterfaces$ITask task, JSONObject decodedRes) {
		int errCode = decodedRes.optInt("ErrorCode", -1); // -1 if the code is missing
		String errMsg = JSONUtils.optStringNotNull(decodedRes, "ErrorMsg");
		// Success needs both a code of exactly 0 and an empty message; e.g. code 0 with a nonempty
		// message, or a missing code read as -1, both give an error.
		if (errCode == 0 && errMsg.length() <= 0) { // no error
			return TaskErrors$BaseError.createOk(param, task);
		} else {
			String serverErrMsg = JSONUtils.optStringNotNull(decodedRes, "ErrorMsg");
			// The shown message is the localized server-error text, followed by a newline and the
			// server's text only when that text is nonempty.
			return new TaskErrors$ErrCodeMsgError(TaskErrors$TaskErrorDebugInfo.createErr(param, task), errCode, 
					context.getAndroidContext().getString(R$string.err_server_error)
						+ (TextUtils.isEmpty(serverErrMsg) ? "" : "\n" + serverErrMsg)
					);
		}
	}
	
	
	
	// PARCELABLE =======================================================================================================
	@Override
	public int describeContents() {
		return ApiBase$ApiParcelable.baseDescribeContents();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ApiBase$ApiParcelable.baseWriteToParcel(this, dest, flags);
	}
	
}
