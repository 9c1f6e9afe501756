/*
 * Stores a transfer place as a place id, a display name and a location point, and saves and
 * restores them in that order.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;

public class CmnFindJourneysAlg$FjTransferPlace extends ApiBase$ApiParcelable implements CmnFindJourneysAlg$IFjTransferPlace {

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjTransferPlace> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjTransferPlace>() {
		@Override
		public CmnFindJourneysAlg$FjTransferPlace create(final ApiDataIO$ApiDataInput data) { return new CmnFindJourneysAlg$FjTransferPlace(data); }
		@Override
		public CmnFindJourneysAlg$FjTransferPlace[] newArray(final int size) { return new CmnFindJourneysAlg$FjTransferPlace[size];}
	};

	private final CmnPlaces$IPlaceId placeId;
	private final String name;
	private final LocPoint locPoint;

	public CmnFindJourneysAlg$FjTransferPlace(CmnPlaces$IPlaceId placeId, String name, LocPoint locPoint) {
		this.placeId = placeId;
		this.name = name;
		this.locPoint = locPoint;
	}

	public CmnFindJourneysAlg$FjTransferPlace(ApiDataIO$ApiDataInput data) {
		placeId = data.readParcelableWithName();
		name = data.readString();
		// The point is read and written directly by LocPoint's own constructor and save method,
		// with no name, so only a LocPoint fits here. Save throws NullPointerException if locPoint
		// is null.
		locPoint = new LocPoint(data);
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput data, int flags) {
		data.writeWithName(placeId, flags);
		data.write(name);
		locPoint.save(data, flags);
	}
	
	@Override
	public CmnPlaces$IPlaceId getPlaceId() { return placeId; }

	/**
	 * Returns the stored point and ignores defLocPoint; getName likewise ignores the context and
	 * returns the stored name.
	 */
	@Override
	public LocPoint getLocPoint(LocPoint defLocPoint) { return locPoint; }

	@Override
	public String getName(CmnClasses$IContext context) { return name; }
	
}
