/*
 * Place id that also exposes a numeric point-of-interest id.
 */
package com.bellenor.tt.cg.an.cmn;

public interface CmnPlaces$IGroupPoiId extends CmnPlaces$IPlaceId {
    public int getPoiId();
}
