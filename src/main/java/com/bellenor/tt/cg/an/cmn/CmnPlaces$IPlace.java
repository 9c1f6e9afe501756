/*
 * Minimal serializable place: a name resolved against a context, and its id.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$IApiParcelable;

public interface CmnPlaces$IPlace extends ApiBase$IApiParcelable {
    public String getName(CmnClasses$IContext context);
    public CmnPlaces$IPlaceId getPlaceId();
}
