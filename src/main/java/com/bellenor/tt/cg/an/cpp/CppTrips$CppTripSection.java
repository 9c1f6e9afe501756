/*
 * Describes the part of one trip ridden between a departure trip stop and an arrival trip stop on
 * a given base date. Stop, time, distance and name queries all delegate to the wrapped
 * CppTrips$CppTrip or to its timetable's native component, passing the trip index and one of the
 * two trip stop indices. createId turns a section into a serializable CppTrips$CppTripSectionId,
 * and createFromIdOrThrow finds the section again from such an id through the native search in
 * CppTrips$CppTripSectionsBySameVeh.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpTripSection;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CppTrips$CppTripSection {
	private final CppTrips$CppTrip trip;
	/**
	 * Both indices are positions within the trip, not timetable-wide stop indices; getDepStopInd
	 * and getArrStopInd translate them.
	 */
	private final int tripStopIndDep;
	private final int tripStopIndArr;
	/**
	 * Date that every date-time in this class is built from, combined with a native stop time.
	 */
	private final DateMidnight baseDate;

	/**
	 * Rebuilds the section from the native section object p, taking the trip from its embedded
	 * trip pointer, both trip stop indices, and the base date converted from native form.
	 */
	public static CppTrips$CppTripSection createFromPtr(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup cppGroup, long p) throws TaskErrors$TaskException {
		return new CppTrips$CppTripSection(
				CppTrips$CppTrip.createFromPtr(contextWrp, cppGroup, WrpCommon$WrpTripSection.getTripCPtr(p)),
				WrpCommon$WrpTripSection.getInTripStopIndex(p),
				WrpCommon$WrpTripSection.getOutTripStopIndex(p),
				CppUtils$CppDateTimeUtils.getDateFromCpp(WrpCommon$WrpTripSection.getBaseDate(p)));
	}

	public CppTrips$CppTripSection(CppTrips$CppTrip trip, int tripStopIndDep, int tripStopIndArr, DateMidnight baseDate) {
		this.trip = trip;
		this.tripStopIndDep = tripStopIndDep;
		this.tripStopIndArr = tripStopIndArr;
		this.baseDate = baseDate;
	}

	public CppTrips$CppTrip getTrip() {
		return trip;
	}
	public int getTripStopIndDep() {
		return tripStopIndDep;
	}
	public int getTripStopIndArr() {
		return tripStopIndArr;
	}
	public DateMidnight getBaseDate() {
		return baseDate;
	}

	/**
	 * The native trip object is created first and registered with d, so that the native section
	 * can be built from its pointer. Only the section object is returned, and the caller must
	 * dispose it.
	 */
	public CppNatObjects$ICppNatObj createInCpp(final CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CppNatObjects$ICppNatObj>() {
			@Override
			public CppNatObjects$ICppNatObj using(CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
				long p = WrpCommon$WrpTripSection.create(d.addP(trip.createInCpp(contextWrp)), tripStopIndDep, tripStopIndArr, CppUtils$CppDateTimeUtils.getCppDate(baseDate.toDateTime()));
				return CppNatObjects$CppNatObjImpl.createMustDispose(p, new CppNatObjects$ICppExplDisposable() {
					@Override
					public void dispose(long p) {
						WrpCommon$WrpTripSection.dispose(p);
					}
				});
			}
		});
	}

	/**
	 * Names the section by its trip as seen at the departure trip stop.
	 */
	public String getName(CppCommon$CppContextWrp contextWrp, int nameKey, boolean generateUnique) throws TaskErrors$TaskException {
		return trip.getName(contextWrp, tripStopIndDep, nameKey, generateUnique);
	}

	public int getDepStopInd(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtComp.WrpTrips.WrpStops.getStopIndex(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), tripStopIndDep);
	}
	public int getArrStopInd(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtComp.WrpTrips.WrpStops.getStopIndex(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), tripStopIndArr);
	}
	/**
	 * Stop IDs take two steps: the component maps the trip stop index to a stop index, then the
	 * timetable base maps that stop index to an ID.
	 */
	public int getDepStopID(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtBase.WrpStops.getId(trip.getTt().getTtBase(contextWrp).getPointer(), getDepStopInd(contextWrp));
	}
	public int getArrStopID(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtBase.WrpStops.getId(trip.getTt().getTtBase(contextWrp).getPointer(), getArrStopInd(contextWrp));
	}

	/**
	 * Departure uses the out time at the departure trip stop, and arrival uses the in time at the
	 * arrival trip stop.
	 */
	public DateTime getDepDateTime(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return trip.getTripStopOutTime(contextWrp, baseDate, getTripStopIndDep());
	}
	public DateTime getArrDateTime(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return trip.getTripStopInTime(contextWrp, baseDate, getTripStopIndArr());
	}
	/**
	 * The native layer computes both the span and the distance between the two trip stops. A
	 * negative distance is what CppTrips$CppTripSectionsBySameVeh.getDistance treats as unknown.
	 */
	public Duration getTimeSpan(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return CppUtils$CppDateTimeUtils.getTimeSpanFromCpp(WrpTtComp.WrpTrips.WrpStops.getTimeSpanBetweenStops(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), tripStopIndDep, getTripStopIndArr()));
	}
	public int getDistance(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtComp.WrpTrips.WrpStops.getDistanceBetweenStops(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), tripStopIndDep, getTripStopIndArr());
	}

	/**
	 * The route short name is generated with language index 0 and key 2 rather than the current
	 * language index, so the stored name does not vary with the current language. The departure
	 * and arrival stop IDs and date-times complete the id.
	 */
	public CmnTrips$ITripSectionIdSingle createId(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		long ttCompPtr = trip.getTt().getTtComp(contextWrp).getPointer();
		return new CppTrips$CppTripSectionId(trip.getTt().getIdent(), CppUtils$CppStringUtils.getFromCpp(WrpTtComp.WrpTrips.generateNameS(ttCompPtr, trip.getTripInd(), tripStopIndDep, 0, 2, false, 0), true),
				getDepStopID(contextWrp), getDepDateTime(contextWrp), getArrStopID(contextWrp), getArrDateTime(contextWrp));
	}

	/**
	 * Searches natively without the whole-vehicle option and accepts only a result with exactly
	 * one section; zero or several sections raise trip-not-found. The section is rebuilt from the
	 * native result inside the disposer block that owns it.
	 */
	public static CppTrips$CppTripSection createFromIdOrThrow(final CppCommon$CppContextWrp contextWrp, final CppGroups$CppGroup cppGroup, final CmnTrips$ITripSectionIdSingle id, final boolean mustBeFirstAndLastStop) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CppTrips$CppTripSection>() {
			@Override
			public CppTrips$CppTripSection using(CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
				long tripSecsBySameVeh = CppTrips$CppTripSectionsBySameVeh.findTripSectionsBySameVehPtr(d, contextWrp, cppGroup, id, mustBeFirstAndLastStop, false);

				int len = WrpCommon$WrpTripSectionsBySameVeh.getTripSectionsLength(tripSecsBySameVeh);
				if (len != 1)
					throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createTripNotFound(contextWrp.createDebugInfoErr()));

				return createFromPtr(contextWrp, cppGroup, WrpCommon$WrpTripSectionsBySameVeh.getTripSectionAtCPtr(tripSecsBySameVeh, 0));
			}
		});
	}
}
