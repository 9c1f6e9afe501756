/*
 * Base for parameters of the app's JSON web-service calls: subclasses supply a sub path and
 * request fields, and this class turns them into an HTTPS POST and turns the JSON reply into a
 * result. createRequest adds common app and device fields to the subclass content and wraps it
 * under a "param" key. createResult(Response) parses the reply and passes it to the subclass's
 * createResult. Every call uses the CG execution settings and up to three retries, and does not
 * depend on local CG files.
 */
package com.bellenor.tt.transit.android.ws.cg;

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
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CgwsBase$CgwsParam extends WsBase$WsParam implements CgwsBase$ICgwsParam {

	/**
	 * Last path segment of the endpoint; it follows the service contract segment and is followed
	 * by a slash.
	 */
	public abstract String getSubPath();
	
	public abstract JSONObject getPostContent(CgwsBase$ICgwsContext context) throws JSONException;
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}
	
	@Override
	public boolean dependsOnLocalCgFiles() {
		return false;
	}
	
	@Override
	public int getRetries(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task) {
		// Fixed at 3 regardless of context or task.
		return 3;
	}
	
	@Override
	protected Request.Builder createRequest(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task) {
		Uri uri = new Uri.Builder().scheme("https")
				.authority("wsandroid.example")
				.path("ServiceContractV7.svc/" + getSubPath() + "/")
				.build();
		
		try {
			
			// retrieve content of the POST
			String appPackage = context.getAndroidContext().getPackageName();
			// A package name ending in ".debug" is sent without that 6-character suffix, so debug
			// builds report the same AppId as release builds; e.g. "a.b.debug" becomes "a.b".
			if (appPackage.endsWith(".debug"))
				appPackage = appPackage.substring(0, appPackage.length() - 6);
			
			JSONObject content = getPostContent((CgwsBase$ICgwsContext)context);
			// Common keys are put after the subclass content, so they overwrite any subclass entry
			// with the same name.
			content.put("ServiceVersion", "1");
			content.put("AppVersion", Integer.toString(AppUtils.getAppVersionCodeRaw()));
			content.put("AppId", appPackage);
			content.put("Lang", context.getAppCurrentLangAbbrev());
			content.put("Country", context.getPrimaryCountryAbbrev());
			content.put("DensityDpi", ViewUtils.getScaledDensityDpi(context.getAndroidContext()));
			
			JSONObject post = new JSONObject();
			post.put("param", content);
			
			return WsUtils.createRequestAcceptingJsonResponse(uri.toString(), post);
		} catch (JSONException e) {
			LogUtils.e(getLogTag(), "", e);
			// A JSON building failure is logged and rethrown unchecked, since createRequest
			// declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected WsBase$IWsResult createResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, Response response)
			throws TaskErrors$TaskException, IOException {
		try {
			JSONObject decodedRes = WsUtils.readResponseJson(response);
			return createResult((CgwsBase$ICgwsContext)context, task, decodedRes);
		} catch (JSONException e) {
			// Malformed JSON becomes an unexpected-response error result instead of an exception;
			// an IOException from reading the body still propagates.
			return createErrorResult(context, task, TaskErrors$BaseError.createConnectionUnexpectedRes(
					TaskErrors$TaskErrorDebugInfo.createErr(this, task, e, "Exception while parsing result json from the server")));
		}
	}
	
	public abstract CgwsBase$ICgwsResult createResult(CgwsBase$ICgwsContext context, TaskInterfaces$ITask task, JSONObject decodedRes) throws JSONException;
	
	@Override
	public final CgwsBase$ICgwsResult createResultUncached(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		// Narrows the inherited result to the CG result type; final so subclasses cannot change
		// it.
		return (CgwsBase$ICgwsResult)super.createResultUncached(context, task);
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
