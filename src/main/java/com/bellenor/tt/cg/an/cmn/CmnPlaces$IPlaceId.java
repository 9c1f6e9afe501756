/*
 * Serializable place key giving its type, analytics label, flag bits and a string id.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$IApiParcelable;

public interface CmnPlaces$IPlaceId extends ApiBase$IApiParcelable {
    public CmnPlaces$PlaceType getPlaceType();
    public String getGoogleAnalyticsId();
	public int getFlags();
    public String getStringId();
}
