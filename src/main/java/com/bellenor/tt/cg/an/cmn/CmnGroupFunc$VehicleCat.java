/*
 * Holds an immutable triple of an integer id, a trip name and a name style, and moves it through
 * the library's data stream. save writes the three fields, and the stream constructor reads them
 * back in the same order. CREATOR gives the stream reader a way to build single instances and
 * arrays.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

public class CmnGroupFunc$VehicleCat extends ApiBase$ApiParcelable {
	private final int id;
	private final CmnTrips$TripName name;
	private final CmnTrips$TripNameStyle style;
	
	public CmnGroupFunc$VehicleCat(int id, CmnTrips$TripName name, CmnTrips$TripNameStyle style) {
		this.id = id;
		this.name = name;
		this.style = style;
	}
	
	/**
	 * Fields are read in exactly the order save writes them; reordering either side would misalign
	 * every value that follows.
	 */
	public CmnGroupFunc$VehicleCat(ApiDataIO$ApiDataInput in) {
		this.id = in.readInt();
		this.name = in.readObject(CmnTrips$TripName.CREATOR);
		this.style = in.readObject(CmnTrips$TripNameStyle.CREATOR);
	}
	
	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.write(id);
		out.write(name, flags);
		out.write(style, flags);
	}
	
	public static final ApiBase$ApiCreator<CmnGroupFunc$VehicleCat> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehicleCat>() {
		@Override
		public CmnGroupFunc$VehicleCat[] newArray(final int size) {
			return new CmnGroupFunc$VehicleCat[size];
		}
		@Override
		public CmnGroupFunc$VehicleCat create(final ApiDataIO$ApiDataInput in) {
			return new CmnGroupFunc$VehicleCat(in);
		}
	};

	public int getId() { return id; }
	public CmnTrips$TripName getName() { return name; }
	public CmnTrips$TripNameStyle getStyle() { return style; }
}
