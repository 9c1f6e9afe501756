/*
 * Base class for RT web-service parameters. It builds a JSON POST request to a path taken from the
 * subclass's getSubPath, nesting the subclass's body under "param" and adding a "CommonParam"
 * object with app and device details. When the response comes back, it reads the JSON and passes
 * it to the subclass's createResult. The task context must implement RtBase$IRtContext, because
 * both request and result code cast to it. Parcelling is delegated to the ApiBase$ApiParcelable
 * helpers.
 */
package com.bellenor.tt.transit.android.ws.rt;

import android.net.Uri;
import android.os.Parcel;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.ws.WsBase$IWsResult;
import com.bellenor.liban.ws.WsBase$WsParam;
import com.bellenor.liban.ws.WsUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RtBase$RtParam extends WsBase$WsParam implements RtBase$IRtParam
{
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

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context)
	{
		// Every subclass shares one settings instance unless it overrides this method.
		return RtBase$IRtParam.EXECUTION_SETTINGS_CG_RT;
	}

	@Override
	public Request.Builder createRequest(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task)
	{
		// Throws ClassCastException if the caller passes a context that is not an
		// RtBase$IRtContext.
		RtBase$IRtContext rtContext = (RtBase$IRtContext)context;

		String apiLink = new Uri.Builder()
		.scheme("https")
		.authority("rt-service.example")
		.path("RtService.svc/" + getSubPath())
		.toString();

		try
		{
			// The subclass body is built first, so CommonParam is added to that same object and
			// overwrites any CommonParam key the subclass set.
			JSONObject postContentParam = getPostContentParam(rtContext, task);

			String packageName = context.getAndroidContext().getPackageName();
			// Drops a trailing ".debug" so debug builds report the release package name, e.g.
			// "a.b.debug" becomes "a.b".
			if (packageName.endsWith(".debug")) { packageName = packageName.substring(0, packageName.length() - ".debug".length()); }

			JSONObject commonParam = new JSONObject();
			commonParam.put("AppVersion", String.valueOf(AppUtils.getAppVersionCodeRaw()));
			commonParam.put("AppId", packageName);
			commonParam.put("Lang", context.getAppCurrentLangAbbrev());
			commonParam.put("Country", context.getPrimaryCountryAbbrev());
			commonParam.put("DensityDpi", ViewUtils.getScaledDensityDpi(context.getAndroidContext()));
			postContentParam.put("CommonParam", commonParam);

			JSONObject postContent = new JSONObject();
			// The final body has the shape {"param": {...subclass fields..., "CommonParam":
			// {...}}}.
			postContent.put("param", postContentParam);

			return WsUtils.createRequestAcceptingJsonResponse(apiLink, postContent);
		}
		catch (JSONException e)
		{
			// A JSON build failure is logged and rethrown unchecked, so it is not turned into an
			// error result.
			LogUtils.e(getLogTag(), "", e);
			throw new RuntimeException(e);
		}
	}

	protected abstract String getSubPath();
	protected abstract JSONObject getPostContentParam(RtBase$IRtContext rtContext, TaskInterfaces$ITask task) throws JSONException;

	@Override
	protected WsBase$IWsResult createResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, Response response) throws TaskErrors$TaskException, IOException
	{
		RtBase$IRtContext rtContext = (RtBase$IRtContext)context;

		try
		{
			// A malformed response body becomes an error result instead of an exception;
			// IOException from reading still propagates.
			JSONObject json = WsUtils.readResponseJson(response);
			return createResult(rtContext, task, json);
		}
		catch (JSONException e)
		{
			return createErrorResult(context, task, TaskErrors$BaseError.createConnectionUnexpectedRes(TaskErrors$TaskErrorDebugInfo.createErr(this, task, e, "JSONException thrown while parsing result from the server")));
		}
	}

	protected abstract WsBase$IWsResult createResult(RtBase$IRtContext rtContext, TaskInterfaces$ITask runningTask, JSONObject json) throws JSONException;

	@Override
	protected int getRetries(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task)
	{
		// Fixed at 1 for every RT request, whatever the context or task.
		return 1;
	}
}
