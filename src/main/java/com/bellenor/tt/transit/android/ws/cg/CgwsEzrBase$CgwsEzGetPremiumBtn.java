/*
 * Holds four button states, one each for the trial-license, normal-license,
 * expiring-normal-license and no-license cases, as immutable value data. Instances come from
 * explicit states, from a JSON object whose four keys are each read through
 * JSONUtils.optJSONObjectNotNull, or from serialized data read in the order save writes it. equals
 * and hashCode cover all four states, so two buttons built from different sources are equal when
 * their states match.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrBase$CgwsEzGetPremiumBtn extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzGetPremiumBtn> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzGetPremiumBtn>()
	{
		@Override public CgwsEzrBase$CgwsEzGetPremiumBtn create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzGetPremiumBtn(source); }
		@Override public CgwsEzrBase$CgwsEzGetPremiumBtn[] newArray(int size) { return new CgwsEzrBase$CgwsEzGetPremiumBtn[size]; }
	};
	/**
	 * The same DEFAULT state is used for all four cases; CgwsEzProductsInfo falls back to this
	 * instance for serialized data older than version 53.
	 */
	public static final CgwsEzrBase$CgwsEzGetPremiumBtn DEFAULT = new CgwsEzrBase$CgwsEzGetPremiumBtn(CgwsEzrBase$CgwsEzGetPremiumBtnState.DEFAULT, CgwsEzrBase$CgwsEzGetPremiumBtnState.DEFAULT,
			CgwsEzrBase$CgwsEzGetPremiumBtnState.DEFAULT, CgwsEzrBase$CgwsEzGetPremiumBtnState.DEFAULT);
	
	
	private final CgwsEzrBase$CgwsEzGetPremiumBtnState stateTrialLicense;
	private final CgwsEzrBase$CgwsEzGetPremiumBtnState stateNormalLicense;
	private final CgwsEzrBase$CgwsEzGetPremiumBtnState stateNormalLicenseExpiring;
	private final CgwsEzrBase$CgwsEzGetPremiumBtnState stateNoLicense;
	
	
	
	public CgwsEzrBase$CgwsEzGetPremiumBtn(CgwsEzrBase$CgwsEzGetPremiumBtnState stateTrialLicense, CgwsEzrBase$CgwsEzGetPremiumBtnState stateNormalLicense,
			CgwsEzrBase$CgwsEzGetPremiumBtnState stateNormalLicenseExpiring, CgwsEzrBase$CgwsEzGetPremiumBtnState stateNoLicense) {
		this.stateTrialLicense = stateTrialLicense;
		this.stateNormalLicense = stateNormalLicense;
		this.stateNormalLicenseExpiring = stateNormalLicenseExpiring;
		this.stateNoLicense = stateNoLicense;
	}
	
	public CgwsEzrBase$CgwsEzGetPremiumBtn(JSONObject content) throws JSONException {
		// All four keys go through optJSONObjectNotNull rather than getJSONObject, so none of them
		// is read with the throwing org.json getter, unlike three of the dialog states.
		this.stateTrialLicense = new CgwsEzrBase$CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(content, "StateTrialLicense"));
		this.stateNormalLicense = new CgwsEzrBase$CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(content, "StateNormalLicense"));
		this.stateNormalLicenseExpiring = new CgwsEzrBase$CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(content, "StateNormalLicenseExpiring"));
		this.stateNoLicense = new CgwsEzrBase$CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(content, "StateNoLicense"));
	}
	
	public CgwsEzrBase$CgwsEzGetPremiumBtn(ApiDataIO$ApiDataInput source) {
		// The order trial, normal, expiring, no-license must match save.
		this.stateTrialLicense = source.readObject(CgwsEzrBase$CgwsEzGetPremiumBtnState.CREATOR);
		this.stateNormalLicense = source.readObject(CgwsEzrBase$CgwsEzGetPremiumBtnState.CREATOR);
		this.stateNormalLicenseExpiring = source.readObject(CgwsEzrBase$CgwsEzGetPremiumBtnState.CREATOR);
		this.stateNoLicense = source.readObject(CgwsEzrBase$CgwsEzGetPremiumBtnState.CREATOR);
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(stateTrialLicense, flags);
		output.write(stateNormalLicense, flags);
		output.write(stateNormalLicenseExpiring, flags);
		output.write(stateNoLicense, flags);
	}
	
	
	public CgwsEzrBase$CgwsEzGetPremiumBtnState getStateTrialLicense() {
		return stateTrialLicense;
	}

	public CgwsEzrBase$CgwsEzGetPremiumBtnState getStateNormalLicense() {
		return stateNormalLicense;
	}

	public CgwsEzrBase$CgwsEzGetPremiumBtnState getStateNormalLicenseExpiring() {
		return stateNormalLicenseExpiring;
	}

	public CgwsEzrBase$CgwsEzGetPremiumBtnState getStateNoLicense() {
		return stateNoLicense;
	}

	
	@Override
	public int hashCode() {
		// Starts at 17 and applies result = 29 * result + h for each state in field order; for
		// state hashes a, b, c, d this is 12023777 + 24389a + 841b + 29c + d in wrapping int
		// arithmetic, so swapping two states usually changes the hash.
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateTrialLicense);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateNormalLicense);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateNormalLicenseExpiring);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(stateNoLicense);
		return result;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzGetPremiumBtn)
		 {
			 CgwsEzrBase$CgwsEzGetPremiumBtn that = (CgwsEzrBase$CgwsEzGetPremiumBtn) object;
			 
			 // All four comparisons always run; the result is true only if every state matches,
			 // with null fields handled by equalsCheckNull.
			 boolean result = true;
			 result &= EqualsUtils.equalsCheckNull(stateTrialLicense, that.stateTrialLicense);
			 result &= EqualsUtils.equalsCheckNull(stateNormalLicense, that.stateNormalLicense);
			 result &= EqualsUtils.equalsCheckNull(stateNormalLicenseExpiring, that.stateNormalLicenseExpiring);
			 result &= EqualsUtils.equalsCheckNull(stateNoLicense, that.stateNoLicense);
			 return result;
		 }
		 
		 return false;
	}

	
}
