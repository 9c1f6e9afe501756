/*
 * Pairs a category string with an immutable list of vehicle categories and moves both through the
 * library's data stream. Each list element is written and rebuilt through the element type's own
 * save and CREATOR.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

public class CmnGroupFunc$VehicleCatList extends ApiBase$ApiParcelable {
	private final String category;
	private final ImmutableList<CmnGroupFunc$VehicleCat> vehicleCats;
	
	public CmnGroupFunc$VehicleCatList(String category, ImmutableList<CmnGroupFunc$VehicleCat> VehicleCats) {
		this.category = category;
		this.vehicleCats = VehicleCats;
	}
	
	public CmnGroupFunc$VehicleCatList(ApiDataIO$ApiDataInput in) {
		this.category = in.readString();
		// The element CREATOR tells the reader how to rebuild each list entry. The string must be
		// read first because save writes it before the list.
		this.vehicleCats = in.readImmutableList(CmnGroupFunc$VehicleCat.CREATOR);
	}
	
	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.write(category);
		out.write(vehicleCats, flags);
	}
	
	public static final ApiBase$ApiCreator<CmnGroupFunc$VehicleCatList> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehicleCatList>() {
		@Override
		public CmnGroupFunc$VehicleCatList[] newArray(final int size) {
			return new CmnGroupFunc$VehicleCatList[size];
		}
		@Override
		public CmnGroupFunc$VehicleCatList create(final ApiDataIO$ApiDataInput in) {
			return new CmnGroupFunc$VehicleCatList(in);
		}
	};

	public String getCategory() { return category; }
	public ImmutableList<CmnGroupFunc$VehicleCat> getVehicleCats() { return vehicleCats; }
}
