/*
 * Holds the parsed reply of the ezcheckversions call: a CgwsCvTtInfo list, the GoogleAPIKey
 * string, a CgwsEzProductsInfo and a notifications list. It can be built from explicit values,
 * from the JSON reply or from serialized data. Each path stores the four data fields only when
 * isValidResult() is true after the superclass constructor has run, and otherwise leaves them
 * null. save writes the data fields under the same check, so writer and reader stay in step only
 * while both see the same isValidResult() value.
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

public class CgwsEzrBase$CgwsEzCvResult extends CgwsBase$CgwsResult<CgwsEzrBase$CgwsEzCvParam> implements CgwsCheckVersionsBase$ICgwsCvResult
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzCvResult> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzCvResult>() {
		public CgwsEzrBase$CgwsEzCvResult create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzCvResult(source); }
		public CgwsEzrBase$CgwsEzCvResult[] newArray(int size) { return new CgwsEzrBase$CgwsEzCvResult[size]; }
	};
	
	
	private final ImmutableList<CgwsCheckVersionsBase$CgwsCvTtInfo> tvInfos;
	private final String googleAPIKey;
	
	private final CgwsEzrBase$CgwsEzProductsInfo productsInfo;
	private final ImmutableList<CgwsCheckVersionsBase$CgwsCvNotification> notifications;
	
	
	public CgwsEzrBase$CgwsEzCvResult(CgwsEzrBase$CgwsEzCvParam param, TaskErrors$ITaskError error, ImmutableList<CgwsCheckVersionsBase$CgwsCvTtInfo> tvInfos,
			String googleAPIKey, CgwsEzrBase$CgwsEzProductsInfo productsInfo, ImmutableList<CgwsCheckVersionsBase$CgwsCvNotification> notifications) {
		super(param, error);
		
		// isValidResult() depends on what super stored, so it is checked only after super(param,
		// error); when it is false the passed values are dropped.
		if (isValidResult()) {
			this.tvInfos = tvInfos;
			this.googleAPIKey = googleAPIKey;
			this.productsInfo = productsInfo;
			this.notifications = notifications;
		} else {
			this.tvInfos = null;
			this.googleAPIKey = null;
			this.productsInfo = null;
			this.notifications = null;
		}
	}

	public CgwsEzrBase$CgwsEzCvResult(CgwsBase$ICgwsContext context, TaskInterfaces$ITask task, CgwsEzrBase$CgwsEzCvParam param,
			JSONObject response) throws JSONException 
	{
		super(param, task, context, response);
		
		if (isValidResult()) {		
			ImmutableList.Builder<CgwsCheckVersionsBase$CgwsCvTtInfo> tvInfosBuilder = new ImmutableList.Builder<CgwsCheckVersionsBase$CgwsCvTtInfo>();
			// TvInfos, GoogleAPIKey and ProductsInfo are read with org.json getters that throw
			// JSONException on a missing key, so if any one is absent the whole parse fails.
			JSONArray jTvInfos = response.getJSONArray("TvInfos");
			for(int i =0; i < jTvInfos.length(); i++)
				tvInfosBuilder.add(new CgwsCheckVersionsBase$CgwsCvTtInfo(jTvInfos.getJSONObject(i)));
			this.tvInfos = tvInfosBuilder.build();
			
			this.googleAPIKey = response.getString("GoogleAPIKey");
			
			this.productsInfo = new CgwsEzrBase$CgwsEzProductsInfo(response.getJSONObject("ProductsInfo"));
			
			ImmutableList.Builder<CgwsCheckVersionsBase$CgwsCvNotification> notificationsBuilder = new ImmutableList.Builder<CgwsCheckVersionsBase$CgwsCvNotification>();
			// Notifications is optional: a missing key becomes an empty list, so a valid result
			// never has a null notifications list.
			JSONArray jNotifications = response.optJSONArray("Notifications");
			if (jNotifications == null)
				jNotifications = new JSONArray();
			for(int i = 0; i < jNotifications.length(); i++)
				notificationsBuilder.add(new CgwsCheckVersionsBase$CgwsCvNotification(jNotifications.getJSONObject(i)));
			this.notifications = notificationsBuilder.build();
		} else {
			this.tvInfos = null;
			this.googleAPIKey = null;
			this.productsInfo = null;
			this.notifications = null;
		}
	}

	public CgwsEzrBase$CgwsEzCvResult(ApiDataIO$ApiDataInput source) {
		super(source, CgwsEzrBase$CgwsEzCvParam.CREATOR);

		if (isValidResult()) {
			// The read order list, string, object, list must match the write order in save.
			this.tvInfos = source.readImmutableList(CgwsCheckVersionsBase$CgwsCvTtInfo.CREATOR);
			this.googleAPIKey = source.readString();
			this.productsInfo = source.readObject(CgwsEzrBase$CgwsEzProductsInfo.CREATOR);
			this.notifications = source.readImmutableList(CgwsCheckVersionsBase$CgwsCvNotification.CREATOR);
		} else {
			this.tvInfos = null;
			this.googleAPIKey = null;
			this.productsInfo = null;
			this.notifications = null;
		}
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		super.save(output, flags);
		
		// Data is written only for a valid result, which matches the guard in the ApiDataInput
		// constructor.
		if (isValidResult()) {
			output.write(tvInfos, flags);
			output.write(googleAPIKey);
			output.write(productsInfo, flags);
			output.write(notifications, flags);
		}
	}

	@Override
	public ImmutableList<CgwsCheckVersionsBase$CgwsCvTtInfo> getTvInfos() { return tvInfos; }
	
	public CgwsEzrBase$CgwsEzProductsInfo getProductsInfo() { return productsInfo; }
	
	@Override
	public ImmutableList<CgwsCheckVersionsBase$CgwsCvNotification> getNotifications() { return notifications; }

	
	/**
	 * The reply is not read for this value; it is fixed at 0, as is getTtToLoadVersion below.
	 */
	@Override
	public int getCombinationsVersion() {
		return 0;
	}

	@Override
	public int getTtToLoadVersion() {
		return 0;
	}
}
