/*
 * Sets up and holds the app-wide shared context. On construction it turns logging and task error
 * debug info on only outside production mode, loads the native "cg-transit" library and registers
 * three portable db file names with the base class. Its synchronized getters create the native
 * engine, the function-classes factory, the delay cache and three databases on first request and
 * return the same instance afterwards. Subclasses supply licensing, location, update and
 * notification behaviour through abstract methods. The inner factory builds delay specs for native
 * code, including one that walks trip sections ridden in one vehicle to collect key stops and
 * name-change stops.
 */
package com.bellenor.tt.transit.android.common;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.bellenor.liban.base.ApiBase$ApiInstanceCreator;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;
import com.bellenor.tt.cg.an.cpp.CppCommon$CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon$ICppContext;
import com.bellenor.tt.cg.an.cpp.CppEngine;
import com.bellenor.tt.cg.an.cpp.CppFuncBase$CppFuncClassesFactory;
import com.bellenor.tt.cg.an.cpp.CppFuncBase$ICppFuncClassesFactory;
import com.bellenor.tt.cg.an.cpp.CppTrips$CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips$CppTripSection;
import com.bellenor.tt.cg.an.cpp.CppTrips$CppTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.cpp.CppTts$CppTt;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleError;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.transit.android.db.CommonDbBase;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase$ICgwsContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$CgwsCvNotification;
import com.bellenor.tt.transit.android.ws.cg.CgwsDelay$CgwsDelaySpec;
import com.bellenor.tt.transit.android.ws.cr2.CrwsTripDesc;
import com.bellenor.tt.transit.android.ws.cr2.CrwsTripStopDesc;
import com.bellenor.tt.transit.android.ws.cr2.CrwsTasksBase$ICrwsContext;
import com.bellenor.tt.transit.android.ws.rt.RtBase$IRtContext;
import com.bellenor.tt.transit.android.ws.rt.RtTripsRtInfo$RtTripSection;
import com.getkeepsafe.relinker.ReLinker;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public abstract class GlobalContextBaseCommon
        extends GlobalContextLib
        implements CppCommon$ICppContext, CgwsBase$ICgwsContext, RtBase$IRtContext, CrwsTasksBase$ICrwsContext
{
    /**
     * Log tag for every debug message in this class.
     */
    private static final String TAG = GlobalContextBaseCommon.class.getSimpleName();

    /**
     * The six fields below stay null until their getter first runs and are then reused; they are
     * read and written only inside synchronized getters.
     */
    private CppEngine engine;
    private FuncClassesFactory factory;
    private CmnOnlineInfo$DelayInfoCache delayInfoCache;

    private FjParamsDb fjParamsDb;
    private PlacesDb placesDb;
    private UpdateDb updateDb;

    /**
     * Registers the instance as the process-wide context; get() casts whatever GlobalContextLib
     * holds, so it throws ClassCastException if a context of another type was registered.
     */
    static void init(GlobalContextBaseCommon ctx) {
        GlobalContextLib.init(ctx);
    }

    public static GlobalContextBaseCommon get() {
        return (GlobalContextBaseCommon) GlobalContextLib.get();
    }

    protected GlobalContextBaseCommon(Context context)
    {
        super(context);

        // Read once so the logging switch and the debug-info switch agree.
        final boolean productionMode = getAppIsInProductionMode();

        // Runs before the log calls below so that they follow the production setting.
        LogUtils.setLoggingEnabled(!productionMode);
        TaskErrors$TaskErrorDebugInfo.setup(!productionMode, !productionMode);

        // Makes the ApiBase instance creator use this package's GoogleError class in place of the
        // library class name given here.
        ApiBase$ApiInstanceCreator.addClassNameReplacement("com.bellenor.liban.ws.WsGoogleApis$GoogleError", WsGoogleApis$GoogleError.class.getName());

        LogUtils.d(TAG, "Before calling ReLinker.loadLibrary(context, (\"cg-transit\")");
        // Loading happens here, before any getEngine call can create a CppEngine.
        ReLinker.loadLibrary(context, "cg-transit");
        LogUtils.d(TAG, "Aafter calling ReLinker.loadLibrary(context, (\"cg-transit\")");

        // These names must match the literals checked in writePortableDbFileIfNeeded and used by
        // the db classes.
        addDbFileNameToList("FjParamsDb.obj");
        addDbFileNameToList("PlacesDb.obj");
        addDbFileNameToList("UpdateDb.obj");
    }

    @Override
    public synchronized CmnOnlineInfo$DelayInfoCache getDelayInfoCache() {
        if (delayInfoCache == null) {
            LogUtils.d(TAG, "Before creating DelayInfoCache");
            delayInfoCache = new CmnOnlineInfo$DelayInfoCache();
            LogUtils.d(TAG, "After creating DelayInfoCache");
        }
        return delayInfoCache;
    }

    @Override
    public synchronized CppFuncBase$ICppFuncClassesFactory getFactory() {
        if (factory == null) {
            LogUtils.d(TAG, "Before creating ICppFuncClassesFactory");
            factory = new FuncClassesFactory();
            LogUtils.d(TAG, "After creating ICppFuncClassesFactory");
        }
        return factory;
    }

    @Override
    public synchronized CppEngine getEngine() {
        if (engine == null) {
            LogUtils.d(TAG, "Before creating CppEngine");
            // The engine is given this context; it is created on the first call, never in the
            // constructor.
            engine = new CppEngine(this);
            LogUtils.d(TAG, "After creating CppEngine");
        }

        return engine;
    }

    public synchronized FjParamsDb getFjParamsDb() {
        if (fjParamsDb == null) {
            LogUtils.d(TAG, "Before creating FjParamsDb");
            fjParamsDb = new FjParamsDb(this);
            LogUtils.d(TAG, "After creating FjParamsDb");
        }
        return fjParamsDb;
    }

    public synchronized PlacesDb getPlacesDb() {
        if (placesDb == null) {
            LogUtils.d(TAG, "Before creating PlacesDb");
            placesDb = new PlacesDb(this);
            LogUtils.d(TAG, "After creating PlacesDb");
        }
        return placesDb;
    }

    public synchronized UpdateDb getUpdateDb() {
        if (updateDb == null) {
            LogUtils.d(TAG, "Before creating UpdateDb");
            updateDb = new UpdateDb(this);
            LogUtils.d(TAG, "After creating UpdateDb");
        }
        return updateDb;
    }

    public void updateLastUserInteractionTime() {
        // The current time is read but not stored
        SystemClock.elapsedRealtime();
    }

    /* The FjParamsDb file is flushed synchronously here; other files are handled by the base class. */
    @Override
    public synchronized String writePortableDbFileIfNeeded(String dbFileName) {
        // For the FjParamsDb file the result of the synchronous flush is returned. For every other
        // name the base class result is ignored and the given name is returned unchanged.
        if (EqualsUtils.equalsCheckNull(dbFileName, "FjParamsDb.obj")) {
            return getFjParamsDb().flushPortableSynchronously();
        }

        super.writePortableDbFileIfNeeded(dbFileName);

        return dbFileName;
    }

    /**
     * The abstract methods below are where each app variant plugs in its licensing, update mode,
     * location and notification handling.
     */
    public abstract boolean canIgnoreLicenseNow();

    public abstract String getCgwsLastNotificationId();

    public abstract int getAutoUpdatesMode();

    public abstract boolean getCanUpdateTtsWithoutLicense();

    public abstract LocPoint getCurrLocPointOrDefault();

    public abstract String getEzmGroupTtCombName(String ttGroupName);

    public abstract void setLicensesTo(Map<String, DateMidnight> licensesMap, boolean deleteLicenses, List<? extends CgwsCheckVersionsBase$CgwsCvNotification> currentCvNotifications);

    public abstract CommonDbBase getCommonDb();

    @Override
    public CmnPlaces$ICustomPlace createUnnamedPlace(LocPoint locPoint) {
        // Wraps the point in a place that has no name.
        return new CustomPlaces$UnnamedPlace(locPoint);
    }

    public abstract PendingIntent createPendingIntentTtManagerActivity(int requestId);

    /**
     * Inner class rather than static, so every instance belongs to this context; getFactory
     * creates only one.
     */
    private class FuncClassesFactory extends CppFuncBase$CppFuncClassesFactory
    {
        @Override
        public CmnOnlineInfo$IDelaySpec createDelaySpecIfCan(String tripName, String ttIdent, DateTime plannedTimeFrom, DateTime plannedTimeTo) {
            return new CgwsDelay$CgwsDelaySpec(tripName, ttIdent, plannedTimeFrom, plannedTimeTo);
        }

        @Override
        public RtTripsRtInfo$RtTripSection createRtTripDelaySpec(String ttIdent, int ttVersion, CmnTrips$ITripSectionIdSingle tripSectionId, int depTimeLowerBoundMinutes, int depTimeUpperBoundMinutes) {
            // Departure and arrival stop ids come from the trip section id.
            return new RtTripsRtInfo$RtTripSection(ttIdent, ttVersion, tripSectionId.getStopIdDep(), tripSectionId.getStopIdArr(), depTimeLowerBoundMinutes, depTimeUpperBoundMinutes);
        }

        /**
         * Needs a non-empty section list, because get(0) throws on an empty one. Returns null when
         * the first trip's timetable reports no delay info for that trip. Otherwise it describes
         * the vehicle's whole run. For example, with three sections the change list gets the
         * boarding stops of sections two and three, plus any name-change stops that lie strictly
         * inside a section.
         */
        @Override
        public CmnOnlineInfo$IDelaySpec createCr2DelaySpecIfCan(CppCommon$CppContextWrp wrp, CppTrips$CppTripSectionsBySameVeh tripSectionsSameVeh) throws TaskErrors$TaskException
        {
            final CppTrips$CppTripSection firstTs = tripSectionsSameVeh.getTripSections().get(0);
            // With a single section, firstTs and lastTs are the same object.
            final CppTrips$CppTripSection lastTs = tripSectionsSameVeh.getTripSections().get(tripSectionsSameVeh.getTripSections().size() - 1);
            final CppTrips$CppTrip firstTrip = firstTs.getTrip();
            final CppTrips$CppTrip lastTrip = lastTs.getTrip();

            CppTts$CppTt firstTt = firstTrip.getTt();
            // This one pointer, from the first trip's timetable, is used for the delay check and
            // for the name-change lookups of every section.
            final long firstTtPtr = firstTrip.getTt().getTtComp(wrp).getPointer();

            if (WrpTtComp.WrpTrips.getHasDelayInfo(firstTtPtr, firstTrip.getTripInd()))
            {
                // The vehicle name is read at the first section's boarding stop and reused as the
                // name for the four stop descriptions below.
                final String vehNameOfFirstTrip = firstTrip.getName(wrp, firstTs.getTripStopIndDep(), 2, false);
                final ImmutableList.Builder<CrwsTripStopDesc> vehChangeStops = ImmutableList.builder();

                for (int tripSectionInd = 0; tripSectionInd < tripSectionsSameVeh.getTripSections().size(); tripSectionInd++) {
                    final CppTrips$CppTripSection tripSection = tripSectionsSameVeh.getTripSections().get(tripSectionInd);

                    // Section 0 is skipped because its boarding stop is already passed as the
                    // boarding stop of the description.
                    if (tripSectionInd > 0) {
                        vehChangeStops.add(createCrwsTripStopDesc(wrp,
                                tripSection.getTrip().getName(wrp, tripSection.getTripStopIndDep(), 2, false),
                                tripSection.getTrip(), tripSection.getTripStopIndDep(), tripSection.getBaseDate()));
                    }

                    int nameChangesLen = WrpTtComp.WrpTrips.WrpNameChanges.getLength(firstTtPtr, tripSection.getTrip().getTripInd());
                    for (int nameChangesInd = 0; nameChangesInd < nameChangesLen; nameChangesInd++) {
                        final int tripStopInd = WrpTtComp.WrpTrips.WrpNameChanges.getTripStopInd(firstTtPtr, tripSection.getTrip().getTripInd(), nameChangesInd);
                        // Both bounds are exclusive. With departure index 3 and arrival index 8, a
                        // name change at index 5 is added, while ones at 3 or 8 are not.
                        if (tripStopInd > tripSection.getTripStopIndDep() && tripStopInd < tripSection.getTripStopIndArr()) {
                            vehChangeStops.add(createCrwsTripStopDesc(wrp,
                                    tripSection.getTrip().getName(wrp, tripStopInd, 2, false),
                                    tripSection.getTrip(), tripStopInd, tripSection.getBaseDate()));
                        }
                    }
                }

                // The four stops are, in order: the first trip's stop 0, the last trip's final
                // stop, the boarding stop and the alighting stop.
                return new CrwsTripDesc(firstTt.getIdent(), firstTt.getCrwsCombId(), firstTt.getCrwsTrCat(), firstTt.getCrwsTrSubCat(), vehNameOfFirstTrip,
                        createCrwsTripStopDesc(wrp, vehNameOfFirstTrip, firstTrip, 0, firstTs.getBaseDate()),
                        createCrwsTripStopDesc(wrp, vehNameOfFirstTrip, lastTrip, lastTrip.getTripLength(wrp) - 1, lastTs.getBaseDate()),
                        createCrwsTripStopDesc(wrp, vehNameOfFirstTrip, firstTrip, firstTs.getTripStopIndDep(), firstTs.getBaseDate()),
                        createCrwsTripStopDesc(wrp, vehNameOfFirstTrip, lastTrip, lastTs.getTripStopIndArr(), lastTs.getBaseDate()),
                        vehChangeStops.build());
            }

            return null;
        }

        /**
         * Both stop ids are masked with 0xFFFFFFFFL to read the native int as an unsigned 32-bit
         * value, so -1 becomes 4294967295. The second id is always the trip's final stop, not the
         * given one. Arrival and departure times at the stop are computed from the base date.
         */
        private CrwsTripStopDesc createCrwsTripStopDesc(CppCommon$CppContextWrp wrp, String tripName, CppTrips$CppTrip trip, int tripStopInd, DateMidnight baseDate) throws TaskErrors$TaskException {
            return new CrwsTripStopDesc(tripName,
                    WrpTtBase.WrpStops.getAltId(trip.getTt().getTtBase(wrp).getPointer(), trip.getTripStopStopInd(wrp, tripStopInd)) & 0xFFFFFFFFL,
                    WrpTtBase.WrpStops.getAltId(trip.getTt().getTtBase(wrp).getPointer(), trip.getTripStopStopInd(wrp, trip.getTripLength(wrp) - 1)) & 0xFFFFFFFFL,
                    trip.getTripStopInTime(wrp, baseDate, tripStopInd),
                    trip.getTripStopOutTime(wrp, baseDate, tripStopInd));
        }
    }
}
