/*
 * Identifies what a delay reading is for. Specs sharing a class id can be fetched together through
 * retrieveInfosUncached, and the two can-methods decide whether fetching or showing a delay is
 * allowed at a given moment.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;

public interface CmnOnlineInfo$IDelaySpec extends ApiBase$IApiParcelable {
	
	String getClassId();
	
	CmnOnlineInfo$IDelayInfo getDelayInfoLoading();
	
	ImmutableList<CmnOnlineInfo$IDelayInfo> retrieveInfosUncached(CmnClasses$IContext context, TaskInterfaces$ITask task, List<? extends CmnOnlineInfo$IDelaySpec> additionalSpecs);
	
	boolean canGetDelayNow(CmnClasses$IContext context);
	
	boolean canShowDelayNow(CmnClasses$IContext context, DateTime trainDepTimeUtc);
}
