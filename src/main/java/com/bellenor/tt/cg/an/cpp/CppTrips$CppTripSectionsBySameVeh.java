/*
 * Holds the consecutive trip sections that one vehicle runs, as an immutable list, and computes
 * journey-wide values from them. Departure comes from the first section and arrival from the last;
 * the class also gives total time including waits between sections, total distance, and the route
 * names after each change. Time span, distance and id are computed on first request and kept in
 * package-visible fields. The static methods run the native search for an id, whose result
 * createFromIdOrThrow here and in CppTrips$CppTripSection turns into Java objects.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CppTrips$CppTripSectionsBySameVeh {
	private final ImmutableList<CppTrips$CppTripSection> tripSections;

	/**
	 * Filled on the first getId call; null means the id is not yet built.
	 */
	CmnTrips$ITripSectionIdMult id;
	Duration timeSpan;
	/**
	 * Integer.MIN_VALUE marks the distance as not yet computed.
	 */
	int distance = Integer.MIN_VALUE;

	public CppTrips$CppTripSectionsBySameVeh(ImmutableList<CppTrips$CppTripSection> tripSections) {
		this.tripSections = tripSections;
	}

	/**
	 * Builds one CppTrips$CppTripSection per native section in p, keeping native order.
	 */
	public static CppTrips$CppTripSectionsBySameVeh createFromPtr(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup cppGroup, long p) throws TaskErrors$TaskException {
		ImmutableList.Builder<CppTrips$CppTripSection> tripSections = ImmutableList.builder();
		int len = WrpCommon$WrpTripSectionsBySameVeh.getTripSectionsLength(p);
		for (int i = 0; i < len; i++)
			tripSections.add(CppTrips$CppTripSection.createFromPtr(contextWrp, cppGroup, WrpCommon$WrpTripSectionsBySameVeh.getTripSectionAtCPtr(p, i)));

		return new CppTrips$CppTripSectionsBySameVeh(tripSections.build());
	}

	public ImmutableList<CppTrips$CppTripSection> getTripSections() {
		return tripSections;
	}

	/**
	 * Creates a native object for each section and registers each with d, then builds the native
	 * list from their pointers. The caller owns the returned list object and must dispose it.
	 */
	public CppNatObjects$ICppNatObj createInCpp(final CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CppNatObjects$ICppNatObj>() {
			@Override
			public CppNatObjects$ICppNatObj using(CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
				long[] tripSectionsCPtr = new long[tripSections.size()];
				for (int i = 0; i < tripSectionsCPtr.length; i++)
					tripSectionsCPtr[i] = d.addP(tripSections.get(i).createInCpp(contextWrp));

				long p = WrpCommon$WrpTripSectionsBySameVeh.create(tripSectionsCPtr, tripSectionsCPtr.length);
				return CppNatObjects$CppNatObjImpl.createMustDispose(p, new CppNatObjects$ICppExplDisposable() {
					@Override
					public void dispose(long p) {
						WrpCommon$WrpTripSectionsBySameVeh.dispose(p);
					}
				});
			}
		});
	}

	/**
	 * Journey endpoints come from the first and last sections; on an empty list these calls throw
	 * IndexOutOfBoundsException.
	 */
	public int getDepStopID(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return tripSections.get(0).getDepStopID(contextWrp);
	}
	public int getArrStopID(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return tripSections.get(tripSections.size() - 1).getArrStopID(contextWrp);
	}

	public DateTime getDepDateTime(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return tripSections.get(0).getDepDateTime(contextWrp);
	}
	public DateTime getArrDateTime(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return tripSections.get(tripSections.size() - 1).getArrDateTime(contextWrp);
	}
	/**
	 * Adds up each section's native time span plus, between neighbouring sections, the wait from
	 * the previous arrival to the next departure. For example, two 20-minute sections with a
	 * 10-minute gap give 50 minutes. The sum is then kept in timeSpan.
	 */
	public Duration getTimeSpan(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		if (timeSpan == null) {
			Duration totalTimeSpan = new Duration(0L);

			CppTrips$CppTripSection tripSecLast = null;
			for (CppTrips$CppTripSection tripSec : tripSections) {
				if (tripSecLast != null)
					totalTimeSpan = totalTimeSpan.plus(new Duration(tripSecLast.getArrDateTime(contextWrp), tripSec.getDepDateTime(contextWrp)));

				totalTimeSpan = totalTimeSpan.plus(tripSec.getTimeSpan(contextWrp));
				tripSecLast = tripSec;
			}

			timeSpan = totalTimeSpan;
		}
		return timeSpan;
	}
	/**
	 * Sums the section distances and keeps the total; for example, 1200 and 800 give 2000. A
	 * negative section distance returns -1 at once without storing anything, so the next call
	 * queries the native layer again.
	 */
	public int getDistance(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		if (distance == Integer.MIN_VALUE) {
			int distance = 0;

			for (CppTrips$CppTripSection tripSec : tripSections) {
				int secDistance = tripSec.getDistance(contextWrp);
				if (secDistance < 0)
					return -1;

				distance += secDistance;
			}

			this.distance = distance;
		}
		return distance;
	}

	/**
	 * Lists the key-100 name, taken at its departure stop, of every section after the first,
	 * giving one entry per change of trip. A single section gives an empty list.
	 */
	public ImmutableList<String> createRouteChanges(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		ImmutableList.Builder<String> routeChanges = ImmutableList.builder();

		for (int i = 1; i < tripSections.size(); i++)
			routeChanges.add(tripSections.get(i).getName(contextWrp, 100, false));

		return routeChanges.build();
	}

	/**
	 * Built once, from the first section's trip and departure stop as in
	 * CppTrips$CppTripSection.createId, but with the last section's arrival, so the id spans the
	 * whole journey.
	 */
	public CmnTrips$ITripSectionIdMult getId(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		if (id == null) {
			CppTrips$CppTripSection tripSection = tripSections.get(0);
			CppTrips$CppTrip trip = tripSection.getTrip();
			id = new CppTrips$CppTripSectionId(
					trip.getTt().getIdent(), CppUtils$CppStringUtils.getFromCpp(WrpTtComp.WrpTrips.generateNameS(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), tripSection.getTripStopIndDep(), 0, 2, false, 0), true),
					getDepStopID(contextWrp), getDepDateTime(contextWrp), getArrStopID(contextWrp), getArrDateTime(contextWrp));
		}
		return id;
	}

	/**
	 * Searches with the whole-vehicle option and fails only when no section is found. Any non-zero
	 * count is accepted and converted in native order.
	 */
	public static CppTrips$CppTripSectionsBySameVeh createFromIdOrThrow(final CppCommon$CppContextWrp contextWrp, final CppGroups$CppGroup cppGroup, final CmnTrips$ITripSectionIdMult id, final boolean mustBeFirstAndLastStop) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CppTrips$CppTripSectionsBySameVeh>() {
			@Override
			public CppTrips$CppTripSectionsBySameVeh using(CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
				long tripSecsBySameVeh = CppTrips$CppTripSectionsBySameVeh.findTripSectionsBySameVehPtr(d, contextWrp, cppGroup, id, mustBeFirstAndLastStop, true);

				int len = WrpCommon$WrpTripSectionsBySameVeh.getTripSectionsLength(tripSecsBySameVeh);
				if (len == 0)
					throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createTripNotFound(contextWrp.createDebugInfoErr()));

				ImmutableList.Builder<CppTrips$CppTripSection> tripSections = ImmutableList.builder();
				for (int i = 0; i < len; i++)
					tripSections.add(CppTrips$CppTripSection.createFromPtr(contextWrp, cppGroup, WrpCommon$WrpTripSectionsBySameVeh.getTripSectionAtCPtr(tripSecsBySameVeh, i)));

				return new CppTrips$CppTripSectionsBySameVeh(tripSections.build());
			}
		});
	}

	/**
	 * Throws trip-not-found when the group has no timetable with the id's ident. Otherwise it
	 * passes the native search the route short name as a native string, both stop IDs, both
	 * date-times converted to native form, and the two options. The native string and the search
	 * result are both registered with d, so callers read the returned pointer inside the block
	 * that owns d.
	 */
	public static long findTripSectionsBySameVehPtr(CppNatObjects$CppDisposer d, CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup cppGroup, CmnTrips$ITripSectionId id, boolean mustBeFirstAndLastStop, boolean findWholeVeh) throws TaskErrors$TaskException {
		if (!cppGroup.containsTtByIdent(id.getTtIdent()))
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createTripNotFound(contextWrp.createDebugInfoErr()));

		return d.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
				WrpTtComp.WrpTrips.findTripSectionsBySameVehPtr(cppGroup.getTtByIdent(id.getTtIdent()).getTtComp(contextWrp).getPointer(), d.addP(CppUtils$CppStringUtils.create(id.getRouteShortName())), 2, 0, id.getStopIdDep(), CppUtils$CppDateTimeUtils.getCppDateTime(id.getStopDateTimeDep()), id.getStopIdArr(), CppUtils$CppDateTimeUtils.getCppDateTime(id.getStopDateTimeArr()), mustBeFirstAndLastStop, findWholeVeh),
				new CppNatObjects$ICppExplDisposable() {
					@Override
					public void dispose(long p) {
						WrpCommon$WrpTripSectionsBySameVeh.dispose(p);
					}
				}));
	}
}
