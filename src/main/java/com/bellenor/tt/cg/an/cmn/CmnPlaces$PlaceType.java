/*
 * The two kinds of place id: grouped points of interest and custom places.
 */
package com.bellenor.tt.cg.an.cmn;

public enum CmnPlaces$PlaceType {
	GROUP_POI, CUSTOM_PLACE
}
