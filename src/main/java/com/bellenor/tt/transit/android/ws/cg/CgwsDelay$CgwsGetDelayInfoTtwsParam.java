/*
 * Describes a batched delay request for a list of trip specs. It supplies the sub-path and the
 * JSON body, and creates the typed result either from the response JSON or from an error. The spec
 * list is the request's identity for equals and hashCode and is the only thing written to the
 * parcel. The list order matters, because the result matches response entries to specs by index.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsDelay$CgwsGetDelayInfoTtwsParam extends CgwsBase$CgwsParam {

	public final static ApiBase$ApiCreator<CgwsDelay$CgwsGetDelayInfoTtwsParam> CREATOR = new ApiBase$ApiCreator<CgwsDelay$CgwsGetDelayInfoTtwsParam>() {
		@Override
		public CgwsDelay$CgwsGetDelayInfoTtwsParam create(ApiDataIO$ApiDataInput in) { return new CgwsDelay$CgwsGetDelayInfoTtwsParam(in); }
		@Override 
		public CgwsDelay$CgwsGetDelayInfoTtwsParam[] newArray(int size) { return new CgwsDelay$CgwsGetDelayInfoTtwsParam[size]; }
	};
	
	/**
	 * Memoized hash; HASHCODE_INVALID means "not yet computed". The field is not saved, so it is
	 * computed again after a parcel round trip.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	private final ImmutableList<CgwsDelay$CgwsDelaySpec> delaySpecs;
	
	public CgwsDelay$CgwsGetDelayInfoTtwsParam(ImmutableList<CgwsDelay$CgwsDelaySpec> delaySpecs) {
		this.delaySpecs = delaySpecs;
	}
	
	public CgwsDelay$CgwsGetDelayInfoTtwsParam(ApiDataIO$ApiDataInput in) {
		this.delaySpecs = in.readImmutableList(CgwsDelay$CgwsDelaySpec.CREATOR);
	}	
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(delaySpecs, flags);
	}
	
	
	public ImmutableList<CgwsDelay$CgwsDelaySpec> getDelaySpecs() {
		return delaySpecs;
	}
	
	
	@Override
	public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int result = 17;
			result = 29 * result + EqualsUtils.itemsHashCode(delaySpecs);
			// A computed hash equal to the sentinel is swapped for the replacement value, so it is
			// not mistaken for "not computed" and computed again on every call.
			if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			_hash = result;
		}
		return _hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CgwsDelay$CgwsGetDelayInfoTtwsParam)) return false;
		CgwsDelay$CgwsGetDelayInfoTtwsParam x = (CgwsDelay$CgwsGetDelayInfoTtwsParam)o;
		return x != null &&	EqualsUtils.itemsEqual(delaySpecs, x.delaySpecs);
	}

	
	
	@Override
	public String getSubPath() {
		return "delay";
	}

	@Override
	public JSONObject getPostContent(CgwsBase$ICgwsContext context) throws JSONException {
		JSONObject jO = new JSONObject();

		// Two parallel arrays: entry i of TtIdents and entry i of ConnNames both come from spec i,
		// so the server receives the pairs by position.
		JSONArray jTtIdents = new JSONArray();
		JSONArray jConnNames = new JSONArray();
		for (int i = 0; i < delaySpecs.size(); i++) {
			CgwsDelay$CgwsDelaySpec ds = delaySpecs.get(i);
			jTtIdents.put(ds.getTtIdent());
			jConnNames.put(ds.getTripName());
		}
		
		jO.put("TtIdents", jTtIdents);
		jO.put("ConnNames", jConnNames);
		
		return jO;
	}

	@Override	
	public CgwsDelay$CgwsGetDelayInfoTtwsResult createResult(CgwsBase$ICgwsContext context, TaskInterfaces$ITask task, JSONObject jResult) throws JSONException {
		return new CgwsDelay$CgwsGetDelayInfoTtwsResult(this, task, context, jResult);
	}
	
	@Override
	public CgwsDelay$CgwsGetDelayInfoTtwsResult createErrorResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, TaskErrors$ITaskError error) {
		// Error results carry no delay infos, so their list stays null.
		return new CgwsDelay$CgwsGetDelayInfoTtwsResult(this, error, null);
	}

}
