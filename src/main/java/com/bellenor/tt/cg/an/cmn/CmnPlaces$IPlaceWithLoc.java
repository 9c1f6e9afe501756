/*
 * Place whose location is resolved with respect to a given map view point.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.location.LocPoint;

public interface CmnPlaces$IPlaceWithLoc extends CmnPlaces$IPlace {
    public LocPoint getLocPoint(LocPoint viewMapLocPoint);
}
