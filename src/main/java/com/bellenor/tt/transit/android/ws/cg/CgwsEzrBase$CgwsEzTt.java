/*
 * Describes one Tt entry with an ident, a name, a file size and a version. All four are required
 * in JSON and are serialized as two strings followed by two ints, and equals and hashCode cover
 * all four fields.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrBase$CgwsEzTt extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzTt> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzTt>()
	{
		@Override public CgwsEzrBase$CgwsEzTt create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzTt(source); }
		@Override public CgwsEzrBase$CgwsEzTt[] newArray(int size) { return new CgwsEzrBase$CgwsEzTt[size]; }
	};
	
	
	private final String ident;
	private final String name;
	private final int fileSize;
	private final int version;
	
	
	/**
	 * getString and getInt throw JSONException on a missing key, and getInt also throws when the
	 * value cannot be read as a number.
	 */
	public CgwsEzrBase$CgwsEzTt(JSONObject json) throws JSONException {
		this.ident = json.getString("Ident");
		this.name = json.getString("Name");
		this.fileSize = json.getInt("FileSize");
		this.version = json.getInt("Version");
	}
	
	public CgwsEzrBase$CgwsEzTt(ApiDataIO$ApiDataInput source) {
		this.ident = source.readString();
		this.name = source.readString();
		this.fileSize = source.readInt();
		this.version = source.readInt();
	}
	
	
	/**
	 * The order ident, name, fileSize, version must match the ApiDataInput constructor.
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(ident);
		output.write(name);
		output.write(fileSize);
		output.write(version);
	}

	
	public String getIdent() {
		return ident;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getVersion() {
		return version;
	}

	
	@Override
	public int hashCode() {
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(ident);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
		// Two entries that differ only by 1 in version get hashes 1 apart, while a fileSize
		// difference of 1 moves the hash by 29.
		result = 29 * result + fileSize;
		result = 29 * result + version;
		return result;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzTt)
		 {
			 CgwsEzrBase$CgwsEzTt that = (CgwsEzrBase$CgwsEzTt) object;
			 
			 boolean result = true;
			 result &= EqualsUtils.equalsCheckNull(ident, that.ident);
			 result &= EqualsUtils.equalsCheckNull(name, that.name);
			 result &= fileSize == that.fileSize;
			 result &= version == that.version;
			 return result;
		 }
		 
		 return false;
	}

	
	
}
