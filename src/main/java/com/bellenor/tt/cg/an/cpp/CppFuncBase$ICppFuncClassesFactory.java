/*
 * Adds to the common factory interface three ways to build a delay spec. One uses a trip name, an
 * ident and a planned time window. Another uses a context plus trips by the same vehicle and may
 * throw a task exception. The third uses a version, a trip section and minute bounds.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;

import org.joda.time.DateTime;

public interface CppFuncBase$ICppFuncClassesFactory extends CmnFuncBase$IFuncClassesFactory {

    public CmnOnlineInfo$IDelaySpec createDelaySpecIfCan(String tripName, String ttIdent, DateTime plannedTimeFrom, DateTime plannedTimeTo);

    public CmnOnlineInfo$IDelaySpec createCr2DelaySpecIfCan(CppCommon$CppContextWrp context, CppTrips$CppTripSectionsBySameVeh trips) throws TaskErrors$TaskException;

    public CmnOnlineInfo$IDelaySpec createRtTripDelaySpec(String ttIdent, int ttVersion, CmnTrips$ITripSectionIdSingle tripSectionId, int depTimeLowerBoundMinutes, int depTimeUpperBoundMinutes);

}
