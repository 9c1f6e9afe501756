/*
 * Holds the title and text of one dialog state, read from JSON through optStringNotNull, from
 * serialized data as two strings, or given directly, with equals and hashCode by value.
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

public class CgwsEzrBase$CgwsEzProductsDialogState extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProductsDialogState> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProductsDialogState>()
	{
		@Override public CgwsEzrBase$CgwsEzProductsDialogState create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzProductsDialogState(source); }
		@Override public CgwsEzrBase$CgwsEzProductsDialogState[] newArray(int size) { return new CgwsEzrBase$CgwsEzProductsDialogState[size]; }
	};
	/**
	 * Empty title and text; all five states of CgwsEzProductsDialog.DEFAULT use this one instance.
	 */
	public static final CgwsEzrBase$CgwsEzProductsDialogState DEFAULT = new CgwsEzrBase$CgwsEzProductsDialogState("", "");
	
	
	private final String title;
	private final String text;
	
	
	
	public CgwsEzrBase$CgwsEzProductsDialogState(String title, String text) {
		this.title = title;
		this.text = text;
	}
	
	public CgwsEzrBase$CgwsEzProductsDialogState(JSONObject content) throws JSONException {
		this.title = JSONUtils.optStringNotNull(content, "Title");
		this.text = JSONUtils.optStringNotNull(content, "Text");
	}
	
	public CgwsEzrBase$CgwsEzProductsDialogState(ApiDataIO$ApiDataInput source) {
		this.title = source.readString();
		this.text = source.readString();
	}

	/**
	 * Title is written before text, and the ApiDataInput constructor reads them back in that
	 * order.
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(title);
		output.write(text);
	}
	
	
	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	
	@Override
	public int hashCode() {
		// This works out to 14297 + 29 * hash(title) + hash(text), since 17 * 29 * 29 = 14297,
		// before any int wrap.
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(title);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(text);
		return result;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzProductsDialogState)
		 {
			 CgwsEzrBase$CgwsEzProductsDialogState that = (CgwsEzrBase$CgwsEzProductsDialogState) object;
			 
			 boolean result = true;
			 result &= EqualsUtils.equalsCheckNull(title, that.title);
			 result &= EqualsUtils.equalsCheckNull(text, that.text);
			 return result;
		 }
		 
		 return false;
	}

	
}
