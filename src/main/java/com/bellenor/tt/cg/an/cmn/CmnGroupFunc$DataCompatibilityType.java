/*
 * Defines three levels of data compatibility and stores a level by its constant name through save
 * and CREATOR. The Parcel methods hand off to the shared ApiParcelable helpers.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.Parcel;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

public enum CmnGroupFunc$DataCompatibilityType implements ApiBase$IApiParcelable {
	COMPATIBLE,
	COMPATIBLE_WITH_WARNS,
	INCOMPATIBLE,;


	/**
	 * Writes the name, not the ordinal, so reordering the constants does not change stored data,
	 * but renaming or removing one leaves earlier data unreadable.
	 */
	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		output.write(name());
	}

	@Override public int describeContents() {
		return ApiBase$ApiParcelable.baseDescribeContents();
	}

	@Override public void writeToParcel(Parcel parcel, int flags) {
		ApiBase$ApiParcelable.baseWriteToParcel(this, parcel, flags);
	}


	public static final ApiBase$ApiCreator<CmnGroupFunc$DataCompatibilityType> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$DataCompatibilityType>() {
		public CmnGroupFunc$DataCompatibilityType create(ApiDataIO$ApiDataInput input) {
			// valueOf throws IllegalArgumentException for a name with no matching constant, for
			// example one renamed after the data was written.
			return CmnGroupFunc$DataCompatibilityType.valueOf(input.readString());
		}
		public CmnGroupFunc$DataCompatibilityType[] newArray(int size) {
			return new CmnGroupFunc$DataCompatibilityType[size];
		}
	};
}
