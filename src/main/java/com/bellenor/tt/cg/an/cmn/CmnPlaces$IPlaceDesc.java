/*
 * Full display description of a place: vehicles, pin size, zoom, optional station, name style,
 * ttIdents, text and two colours. createPortableVersion returns a form of it to hand elsewhere.
 */
package com.bellenor.tt.cg.an.cmn;

import com.google.common.collect.ImmutableList;

public interface CmnPlaces$IPlaceDesc extends CmnPlaces$IPlaceWithLoc {
    public ImmutableList<CmnTrips$PoiVehicle> getPoiVehicles();

    public boolean getShowSmallPin();
	
	public int getPrefferedZoomLevel();

    public CmnPlaces$GroupPoiId getOptStationId();
	
	public CmnTrips$TripNameStyle getTns(CmnClasses$IContext context);

	public ImmutableList<String> getTtIdents(CmnClasses$IContext context);
    /**
     * Overload taking a ttIdents list instead of a context; PlaceDesc ignores the argument.
     */
    public ImmutableList<String> getTtIdents(ImmutableList<String> poiTtIdents);

	public String getDesc(CmnClasses$IContext context);

	public int getPrimaryColor(CmnClasses$IContext context);
	public int getSecondaryColor(CmnClasses$IContext context);

    public CmnPlaces$IPlaceDesc createPortableVersion(CmnClasses$IContext context);
}
