/*
 * Holds the title, subtitle and int flags of one button state, built from JSON, from serialized
 * data or directly, with equals and hashCode by value.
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

public class CgwsEzrBase$CgwsEzGetPremiumBtnState extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzGetPremiumBtnState> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzGetPremiumBtnState>()
	{
		@Override public CgwsEzrBase$CgwsEzGetPremiumBtnState create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzGetPremiumBtnState(source); }
		@Override public CgwsEzrBase$CgwsEzGetPremiumBtnState[] newArray(int size) { return new CgwsEzrBase$CgwsEzGetPremiumBtnState[size]; }
	};
	/**
	 * Empty title and subtitle with flags 0; CgwsEzGetPremiumBtn.DEFAULT uses it for all four
	 * states.
	 */
	public static final CgwsEzrBase$CgwsEzGetPremiumBtnState DEFAULT = new CgwsEzrBase$CgwsEzGetPremiumBtnState("", "", 0);
	
	
	private final String title;
	private final String subtitle;
	private final int flags;
	
	
	
	public CgwsEzrBase$CgwsEzGetPremiumBtnState(String title, String subtitle, int flags) {
		this.title = title;
		this.subtitle = subtitle;
		this.flags = flags;
	}
	
	public CgwsEzrBase$CgwsEzGetPremiumBtnState(JSONObject content) throws JSONException {
		this.title = JSONUtils.optStringNotNull(content, "Title");
		this.subtitle = JSONUtils.optStringNotNull(content, "Subtitle");
		// optInt returns 0 when Flags is missing or cannot be read as a number, which is the same
		// value DEFAULT uses.
		this.flags = content.optInt("Flags");
	}
	
	public CgwsEzrBase$CgwsEzGetPremiumBtnState(ApiDataIO$ApiDataInput source) {
		this.title = source.readString();
		this.subtitle = source.readString();
		this.flags = source.readInt();
	}

	/**
	 * The flags parameter is the serialization flag set; the stored this.flags field is written
	 * third, after the two strings.
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(title);
		output.write(subtitle);
		output.write(this.flags);
	}
	
	

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getFlags() {
		return flags;
	}

	
	@Override
	public int hashCode() {
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(title);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(subtitle);
		// flags is added unscaled, so two states that differ only by flags 1 versus 2 get hashes
		// that differ by exactly 1.
		result = 29 * result + flags;
		return result;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzGetPremiumBtnState)
		 {
			 CgwsEzrBase$CgwsEzGetPremiumBtnState that = (CgwsEzrBase$CgwsEzGetPremiumBtnState) object;
			 
			 boolean result = true;
			 result &= EqualsUtils.equalsCheckNull(title, that.title);
			 result &= EqualsUtils.equalsCheckNull(subtitle, that.subtitle);
			 result &= flags == that.flags;
			 return result;
		 }
		 
		 return false;
	}

	
}
