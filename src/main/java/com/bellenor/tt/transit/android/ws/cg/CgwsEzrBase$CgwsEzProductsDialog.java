/*
 * Holds five dialog states, one each for the normal case, after license expiry, a locked feature,
 * journey searching and a notification card, each a title and text pair. The JSON constructor
 * requires the first three keys and lets the last two fall back to the normal state. Serialized
 * data always stores all five, in the order save writes them. equals and hashCode compare all five
 * states by value.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrBase$CgwsEzProductsDialog extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProductsDialog> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProductsDialog>()
	{
		@Override public CgwsEzrBase$CgwsEzProductsDialog create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzProductsDialog(source); }
		@Override public CgwsEzrBase$CgwsEzProductsDialog[] newArray(int size) { return new CgwsEzrBase$CgwsEzProductsDialog[size]; }
	};
	/**
	 * All five fields use the same DEFAULT state; CgwsEzProductsInfo uses this instance for
	 * serialized data older than version 53.
	 */
	public static final CgwsEzrBase$CgwsEzProductsDialog DEFAULT = new CgwsEzrBase$CgwsEzProductsDialog(CgwsEzrBase$CgwsEzProductsDialogState.DEFAULT, CgwsEzrBase$CgwsEzProductsDialogState.DEFAULT,
			CgwsEzrBase$CgwsEzProductsDialogState.DEFAULT, CgwsEzrBase$CgwsEzProductsDialogState.DEFAULT, CgwsEzrBase$CgwsEzProductsDialogState.DEFAULT);
	
	
	private final CgwsEzrBase$CgwsEzProductsDialogState stateNormal;
	private final CgwsEzrBase$CgwsEzProductsDialogState stateAfterLicenseExpired;
	private final CgwsEzrBase$CgwsEzProductsDialogState stateLockedFeature;
	private final CgwsEzrBase$CgwsEzProductsDialogState stateSearchingJourneys;
	private final CgwsEzrBase$CgwsEzProductsDialogState stateNotifCard;
	
	
	
	public CgwsEzrBase$CgwsEzProductsDialog(CgwsEzrBase$CgwsEzProductsDialogState stateNormal, CgwsEzrBase$CgwsEzProductsDialogState stateAfterLicenseExpired,
			CgwsEzrBase$CgwsEzProductsDialogState stateLockedFeature, CgwsEzrBase$CgwsEzProductsDialogState stateSearchingJourneys,
			CgwsEzrBase$CgwsEzProductsDialogState stateNotifCard) {
		this.stateNormal = stateNormal;
		this.stateAfterLicenseExpired = stateAfterLicenseExpired;
		this.stateLockedFeature = stateLockedFeature;
		this.stateSearchingJourneys = stateSearchingJourneys;
		this.stateNotifCard = stateNotifCard;
	}
	
	public CgwsEzrBase$CgwsEzProductsDialog(JSONObject content) throws JSONException {
		// getJSONObject throws JSONException if StateNormal, StateAfterLicenseExpired or
		// StateLockedFeature is missing, which aborts parsing of the enclosing products info and
		// result.
		this.stateNormal = new CgwsEzrBase$CgwsEzProductsDialogState(content.getJSONObject("StateNormal"));
		this.stateAfterLicenseExpired = new CgwsEzrBase$CgwsEzProductsDialogState(content.getJSONObject("StateAfterLicenseExpired"));
		this.stateLockedFeature = new CgwsEzrBase$CgwsEzProductsDialogState(content.getJSONObject("StateLockedFeature"));
		// This relies on stateNormal being assigned above, so it must stay after that line. A
		// missing key makes the field refer to the same object as stateNormal: JSON with only the
		// three required keys leaves both stateSearchingJourneys and stateNotifCard ==
		// stateNormal.
		this.stateSearchingJourneys = content.has("StateSearchingJourneys") ? new CgwsEzrBase$CgwsEzProductsDialogState(content.getJSONObject("StateSearchingJourneys")) : stateNormal;
		this.stateNotifCard = content.has("StateNotifCard") ? new CgwsEzrBase$CgwsEzProductsDialogState(content.getJSONObject("StateNotifCard")) : stateNormal;
	}
	
	public CgwsEzrBase$CgwsEzProductsDialog(ApiDataIO$ApiDataInput source) {
		// All five states are read with no fallback, because save writes every field, including
		// one that holds the shared normal state.
		this.stateNormal = source.readObject(CgwsEzrBase$CgwsEzProductsDialogState.CREATOR);
		this.stateAfterLicenseExpired = source.readObject(CgwsEzrBase$CgwsEzProductsDialogState.CREATOR);
		this.stateLockedFeature = source.readObject(CgwsEzrBase$CgwsEzProductsDialogState.CREATOR);
		this.stateSearchingJourneys = source.readObject(CgwsEzrBase$CgwsEzProductsDialogState.CREATOR);
		this.stateNotifCard = source.readObject(CgwsEzrBase$CgwsEzProductsDialogState.CREATOR);
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(stateNormal, flags);
		output.write(stateAfterLicenseExpired, flags);
		output.write(stateLockedFeature, flags);
		output.write(stateSearchingJourneys, flags);
		output.write(stateNotifCard, flags);
	}
	
	
	public CgwsEzrBase$CgwsEzProductsDialogState getStateNormal() {
		return stateNormal;
	}

	public CgwsEzrBase$CgwsEzProductsDialogState getStateAfterLicenseExpired() {
		return stateAfterLicenseExpired;
	}

	public CgwsEzrBase$CgwsEzProductsDialogState getStateLockedFeature() {
		return stateLockedFeature;
	}

	public CgwsEzrBase$CgwsEzProductsDialogState getStateSearchingJourneys() {
		return stateSearchingJourneys;
	}

	public CgwsEzrBase$CgwsEzProductsDialogState getStateNotifCard() {
		return stateNotifCard;
	}

	
	@Override
	public int hashCode() {
		int result = 17;
		// Hashing and equality go by value, so a fallback state equals an explicit state that has
		// the same title and text.
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateNormal);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateAfterLicenseExpired);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateLockedFeature);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateSearchingJourneys);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateNotifCard);
		return result;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzProductsDialog)
		 {
			 CgwsEzrBase$CgwsEzProductsDialog that = (CgwsEzrBase$CgwsEzProductsDialog) object;
			 
			 boolean result = true;
			 result &= EqualsUtils.equalsCheckNull(stateNormal, that.stateNormal);
			 result &= EqualsUtils.equalsCheckNull(stateAfterLicenseExpired, that.stateAfterLicenseExpired);
			 result &= EqualsUtils.equalsCheckNull(stateLockedFeature, that.stateLockedFeature);
			 result &= EqualsUtils.equalsCheckNull(stateSearchingJourneys, that.stateSearchingJourneys);
			 result &= EqualsUtils.equalsCheckNull(stateNotifCard, that.stateNotifCard);
			 return result;
		 }
		 
		 return false;
	}

	
}
