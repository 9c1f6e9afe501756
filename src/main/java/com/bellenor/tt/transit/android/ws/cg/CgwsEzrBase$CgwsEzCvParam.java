/*
 * Holds the request data for the ezcheckversions call, a ttIdents list and a last notification id,
 * and turns it into a JSON body and into results. The ApiDataInput constructor and save use one
 * field order, the strings list first and then the single string, so a change to one needs the
 * same change in the other. getPostContentAuth builds the body, createResult parses the server
 * reply into a CgwsEzCvResult, and createErrorResult wraps a task error in a result with no data.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrBase$CgwsEzCvParam extends CgwsBaseAuth.CgwsAuthParam implements CgwsCheckVersionsBase$ICgwsCvParam
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzCvParam> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzCvParam>() {
		public CgwsEzrBase$CgwsEzCvParam create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzCvParam(source); }
		public CgwsEzrBase$CgwsEzCvParam[] newArray(int size) { return new CgwsEzrBase$CgwsEzCvParam[size]; }
	};
	
	
	private final ImmutableList<String> ttIdents;
	private final String lastNotificationId;
	
	
	public CgwsEzrBase$CgwsEzCvParam(ImmutableList<String> ttIdents, String lastNotificationId) {
		this.ttIdents = ttIdents;
		this.lastNotificationId = lastNotificationId;
	}

	public CgwsEzrBase$CgwsEzCvParam(ApiDataIO$ApiDataInput source) {
		this.ttIdents = source.readStrings();
		this.lastNotificationId = source.readString();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.writeStrings(ttIdents);
		output.write(lastNotificationId);
	}
	
	@Override
	public ImmutableList<String> getTtIdents() { return ttIdents; }

	
	@Override
	public JSONObject getPostContentAuth(CgwsBase$ICgwsContext context) throws JSONException {
		JSONObject json = new JSONObject();

		// ttIdents must not be null because the loop iterates over it; an empty list yields an
		// empty TtIdents array.
		JSONArray ttIdents = new JSONArray();
		for(String ttIdent : this.ttIdents)
			ttIdents.put(ttIdent);
		json.put("TtIdents", ttIdents);
		// In org.json, putting a null value removes the key, so a null lastNotificationId leaves
		// LastNotificationId out of the body.
		json.put("LastNotificationId", lastNotificationId);
		
		return json;
	}
	
	@Override
	public CgwsEzrBase$CgwsEzCvResult createResult(CgwsBase$ICgwsContext context, TaskInterfaces$ITask task,
			JSONObject response) throws JSONException
	{
		return new CgwsEzrBase$CgwsEzCvResult(context, task, this, response);
	}
	
	@Override
	public CgwsEzrBase$CgwsEzCvResult createErrorResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, TaskErrors$ITaskError error)
	{
		// All four data arguments are null, so the result holds only this param and the error.
		return new CgwsEzrBase$CgwsEzCvResult(this, error, null, null, null, null);
	}

	@Override
	public String getSubPath() {
		return "ezcheckversions";
	}

}
