/*
 * Returns one of two shared place-id helpers, chosen by place type: group POIs get the group-POI
 * helper and every other type gets the custom-place helper.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;

public class CppUtils$CppPlaceUtils
{
	/**
	 * Shared instances, so getPlaceIdUtils never allocates a new helper.
	 */
	public final static CppPlaces$GroupPoiIdUtils GROUP_POI_ID_UTILS = new CppPlaces$GroupPoiIdUtils();
	public final static CppPlaces$CustomPlaceUtils CUSTOM_PLACE_UTILS = new CppPlaces$CustomPlaceUtils();
	
	public static CppPlaces$IPlaceIdUtils getPlaceIdUtils(CmnPlaces$IPlaceId placeId)
	{
		return (placeId.getPlaceType() == CmnPlaces$PlaceType.GROUP_POI ? GROUP_POI_ID_UTILS : CUSTOM_PLACE_UTILS); 
	}
}
