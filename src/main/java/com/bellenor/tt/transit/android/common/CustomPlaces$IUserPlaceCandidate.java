/*
 * A custom place that exposes a location without needing the caller's current point.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;

public interface CustomPlaces$IUserPlaceCandidate extends CmnPlaces$ICustomPlace
{
	LocPoint getLocPoint();
}
