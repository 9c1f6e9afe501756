/*
 * Describes one offered product with id, name, button text and payload strings; all four are
 * required in JSON and are serialized in that order.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrBase$CgwsEzProduct extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProduct> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProduct>()
	{
		@Override public CgwsEzrBase$CgwsEzProduct create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzProduct(source); }
		@Override public CgwsEzrBase$CgwsEzProduct[] newArray(int size) { return new CgwsEzrBase$CgwsEzProduct[size]; }
	};
	
	
	private final String id;
	private final String name;
	private final String btnText;
	private final String payload;
	
	
	/**
	 * getString throws JSONException on a missing key, and because CgwsEzProductsInfo builds its
	 * Products list from these, one bad entry aborts that whole parse.
	 */
	public CgwsEzrBase$CgwsEzProduct(JSONObject json) throws JSONException {
		this.id = json.getString("Id");
		this.name = json.getString("Name");
		this.btnText = json.getString("BtnText");
		this.payload = json.getString("Payload");
	}
	
	public CgwsEzrBase$CgwsEzProduct(ApiDataIO$ApiDataInput source) {
		this.id = source.readString();
		this.name = source.readString();
		this.btnText = source.readString();
		this.payload = source.readString();
	}
	
	
	/**
	 * The order id, name, btnText, payload must mirror the ApiDataInput constructor.
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(id);
		output.write(name);
		output.write(btnText);
		output.write(payload);
	}

	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBtnText() {
		return btnText;
	}

	public String getPayload() {
		return payload;
	}

	
	
	
	@Override
	public int hashCode() {
		// Uses the same 17 and 29 scheme as the sibling classes, so the order of the four strings
		// affects the hash.
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(id);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(btnText);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(payload);
		return result;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzProduct)
		 {
			 CgwsEzrBase$CgwsEzProduct that = (CgwsEzrBase$CgwsEzProduct) object;
			 
			 boolean result = true;
			 result &= EqualsUtils.equalsCheckNull(id, that.id);
			 result &= EqualsUtils.equalsCheckNull(name, that.name);
			 result &= EqualsUtils.equalsCheckNull(btnText, that.btnText);
			 result &= EqualsUtils.equalsCheckNull(payload, that.payload);
			 return result;
		 }
		 
		 return false;
	}

	
	
}
