/*
 * Holds the response to a batched delay request: the base result with its error state, plus one
 * delay info per returned entry when the result is valid. The infos are built from the response's
 * DlInfos array or restored from a parcel. getDelayInfos returns null for an invalid result, so
 * callers check isValidResult first.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsDelay$CgwsGetDelayInfoTtwsResult extends CgwsBase$CgwsResult<CgwsDelay$CgwsGetDelayInfoTtwsParam> {

	public final static ApiBase$ApiCreator<CgwsDelay$CgwsGetDelayInfoTtwsResult> CREATOR = new ApiBase$ApiCreator<CgwsDelay$CgwsGetDelayInfoTtwsResult>() {
		@Override
		public CgwsDelay$CgwsGetDelayInfoTtwsResult create(ApiDataIO$ApiDataInput in) { return new CgwsDelay$CgwsGetDelayInfoTtwsResult(in); }
		@Override 
		public CgwsDelay$CgwsGetDelayInfoTtwsResult[] newArray(int size) { return new CgwsDelay$CgwsGetDelayInfoTtwsResult[size]; }
	};
	
	private final ImmutableList<CgwsDelay$CgwsDelayInfo> delayInfos;
	
	public CgwsDelay$CgwsGetDelayInfoTtwsResult(CgwsDelay$CgwsGetDelayInfoTtwsParam p, TaskErrors$ITaskError error, ImmutableList<CgwsDelay$CgwsDelayInfo> delayInfos) {
		super(p, error);
		this.delayInfos = delayInfos;
	}
	
	
	public CgwsDelay$CgwsGetDelayInfoTtwsResult(CgwsDelay$CgwsGetDelayInfoTtwsParam p, TaskInterfaces$ITask task, CgwsBase$ICgwsContext context, JSONObject jResult) throws JSONException {
		super(p, task, context, jResult);
		// Entry i of DlInfos is paired with spec i of the parameter. A response with more entries
		// than requested specs therefore makes get(i) throw.
		if (isValidResult()) {
			ImmutableList.Builder<CgwsDelay$CgwsDelayInfo> diBuilder = new ImmutableList.Builder<CgwsDelay$CgwsDelayInfo>();
			JSONArray jDelaysInfos = jResult.getJSONArray("DlInfos");
			for (int i = 0; i < jDelaysInfos.length(); i++) 
				diBuilder.add(new CgwsDelay$CgwsDelayInfo(p, task, p.getDelaySpecs().get(i), jDelaysInfos.getJSONObject(i)));
			delayInfos = diBuilder.build();
		} else delayInfos = null;
	}
	
	
	public CgwsDelay$CgwsGetDelayInfoTtwsResult(ApiDataIO$ApiDataInput in) {
		super(in, CgwsDelay$CgwsGetDelayInfoTtwsParam.CREATOR);
		// The info list is read only for valid results, mirroring save. super restores the
		// validity state first, so this check sees the restored value.
		if (isValidResult()) delayInfos = in.readImmutableList(CgwsDelay$CgwsDelayInfo.CREATOR);
		else delayInfos = null;
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		super.save(out, flags);
		if (isValidResult()) out.write(delayInfos, flags);
	}
	

	public ImmutableList<CgwsDelay$CgwsDelayInfo> getDelayInfos() {
		return delayInfos;
	}
	
}
