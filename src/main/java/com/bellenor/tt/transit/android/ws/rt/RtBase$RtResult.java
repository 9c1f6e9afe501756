/*
 * Base result for RT web-service calls. Its error comes from the response's ErrorCode and ErrorMsg
 * fields, and the server timestamp is kept only when that error counts as valid. The save method
 * and the ApiDataInput constructor must stay in step: param, named error, then the timestamp only
 * for valid results. RT results are never cacheable.
 */
package com.bellenor.tt.transit.android.ws.rt;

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
import com.bellenor.liban.ws.WsBase$IWsResult;
import com.bellenor.liban.ws.WsBase$WsResult;
import com.bellenor.tt.cg.an.app.cmn.R$string;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RtBase$RtResult<TRtParam extends RtBase$IRtParam> extends WsBase$WsResult<TRtParam> implements WsBase$IWsResult, ApiBase$IApiParcelable
{
	/**
	 * Zero whenever the result is not valid.
	 */
	private final long serverTimeUtc;

	public RtBase$RtResult(TRtParam param, TaskErrors$ITaskError error)
	{
		super(param, error);
		this.serverTimeUtc = 0;
	}

	public RtBase$RtResult(TRtParam param, TaskInterfaces$ITask task, RtBase$IRtContext rtContext, JSONObject json) throws JSONException
	{
		// The error has to be computed before super, because isValidResult below depends on it.
		super(param, getErrorFromJSON(rtContext, param, task, json));

		if (isValidResult())
		{
			// Throws JSONException if a successful response lacks ServerTimeUtc.
			this.serverTimeUtc = json.getLong("ServerTimeUtc");
		}
		else
		{
			this.serverTimeUtc = 0;
		}
	}

	public RtBase$RtResult(ApiDataIO$ApiDataInput in, ApiBase$ApiCreator<TRtParam> paramCreator)
	{
		// The error is read before the timestamp, because isValidResult decides whether a long
		// follows, mirroring save.
		super(in.readObject(paramCreator), (TaskErrors$ITaskError)in.readParcelableWithName());

		if (isValidResult())
		{
			this.serverTimeUtc = in.readLong();
		}
		else
		{
			this.serverTimeUtc = 0;
		}
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write((ApiBase$IApiParcelable)getParam(), flags);
		out.writeWithName(getError(), flags);

		if (isValidResult())
		{
			out.write(serverTimeUtc);
		}
	}

	public long getServerTimeUtc() { return serverTimeUtc; }

	private static TaskErrors$ITaskError getErrorFromJSON(RtBase$IRtContext rtContext, RtBase$IRtParam rtParam, TaskInterfaces$ITask task, JSONObject json)
	{
		int errorCode = json.optInt("ErrorCode");
		String errorMsg = json.optString("ErrorMsg");

		// A missing ErrorCode reads as 0 and a missing ErrorMsg as "", so a response with neither
		// field is treated as OK.
		if (errorCode == 0 && errorMsg.length() <= 0)
		{
			return TaskErrors$BaseError.createOk(rtParam, task);
		}
		else
		{
			String errorMsgAddon = JSONUtils.optStringNotNull(json, "ErrorMsg");
			// For code 5 and message "Bad stop", the text is the localized server-error string +
			// "\nBad stop"; an empty message adds nothing.
			String errorMsgAddonAddon = TextUtils.isEmpty(errorMsgAddon) ? "" : "\n" + errorMsgAddon;

			return new TaskErrors$ErrCodeMsgError(TaskErrors$TaskErrorDebugInfo.createErr(rtParam, task), errorCode, rtContext.getAndroidContext().getString(R$string.err_server_error) + errorMsgAddonAddon);
		}
	}

	@Override
	public boolean isCacheableResult()
	{
		// Every RT result opts out of caching.
		return false;
	}

	@Override
	public int describeContents()
	{
		return ApiBase$ApiParcelable.baseDescribeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ApiBase$ApiParcelable.baseWriteToParcel(this, dest, flags);
	}
}
