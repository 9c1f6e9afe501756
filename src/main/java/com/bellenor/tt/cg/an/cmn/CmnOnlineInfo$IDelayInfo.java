/*
 * Describes one delay reading for a spec: its content, its error or loading state, and how to
 * display it. It also holds the timestamp and max age that the cache compares against the
 * elapsed-realtime clock to judge staleness.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$IApiParcelable;

import java.util.List;

public interface  CmnOnlineInfo$IDelayInfo extends ApiBase$IApiParcelable {
	
	boolean hasValue();
	
	CmnOnlineInfo$IDelaySpec getDelaySpec();
	
	boolean isError();
	
	boolean isLoading();
	
	CmnOnlineInfo$IDelayInfo getDelayInfoLoading();
	
	String getTextHtml(CmnClasses$IContext context, int flags, CmnTrips$ITripSectionId id, List<CmnTrips$TripNameStyle> styles);
	
	int getTripDetailIconColor(CmnClasses$IContext context);
	
	boolean isCacheable();
	
	CmnOnlineInfo$IDelayInfo cloneInfoOld();
	
	long getTimeStamp();
	
	long getMaxAge();
	
	boolean hasConcreteDelayInfo();
}
