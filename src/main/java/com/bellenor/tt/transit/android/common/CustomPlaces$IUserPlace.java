/*
 * Marks a custom place that can report the candidate place it came from.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;

public interface CustomPlaces$IUserPlace extends CmnPlaces$ICustomPlace
{
    CustomPlaces$IUserPlaceCandidate getOrigPlace();
}
