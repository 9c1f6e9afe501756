/*
 * Builds detail records for the sections of a journey in one group, plus one combined id and the
 * union of platform legends. createResult runs inside the engine's processBlock. Transfer entries
 * are copied through unchanged. Every other id is expanded into trip sections ridden on the same
 * vehicle, and createTripSectionDetail turns each of them into a TripSectionDetail. The output
 * keeps the input order, and the sections of one id follow each other. createTripSectionDetail
 * reads stops, notes, names, a delay spec, time span, distance and vehicle category for one
 * section from the native timetable pointers.
 */
package com.bellenor.tt.cg.an.cpp;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$PlatformLegends;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IJourneySectionIdMult;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;

public class CppGroupFunc$CppGetJourneySectionDetailsParam extends CmnGroupFunc$GetJourneySectionDetailsParam {
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetJourneySectionDetailsParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetJourneySectionDetailsParam>() {
		public CppGroupFunc$CppGetJourneySectionDetailsParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetJourneySectionDetailsParam(input); }
		public CppGroupFunc$CppGetJourneySectionDetailsParam[] newArray(int size) { return new CppGroupFunc$CppGetJourneySectionDetailsParam[size]; }
	};
	
	public CppGroupFunc$CppGetJourneySectionDetailsParam(CmnClasses$IGroupId groupId, 
			ImmutableList<CmnTrips$IJourneySectionIdMult> sectionIds, LocPoint currLocPoint) {
		super(groupId, sectionIds, currLocPoint);
	}

	public CppGroupFunc$CppGetJourneySectionDetailsParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CppGroupFunc$CppGetJourneySectionDetailsParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetJourneySectionDetailsResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		// The block gets a context wrapper built from the engine context, this param and the task,
		// and is called with the group resolved from getGroupId().
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task, new CppFuncBase$ICppGroupBlock<CmnGroupFunc$GetJourneySectionDetailsResult>() {
			@Override
			public CmnGroupFunc$GetJourneySectionDetailsResult process(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
				// The builder is raw because it mixes FjTransfer entries with TripSectionDetail
				// entries in one list.
				ImmutableList.Builder detailsBuilder = ImmutableList.builder();
				// A set, so that a legend shared by several timetables appears only once in the
				// result.
				HashSet platformLegendsSet = new HashSet();
				// Both comb ids start null, and isFirst starts true. The first trip section seen
				// fills them, and later sections can only clear them.
				String combId = null;
				String combIdFallback = null;
				boolean isFirst = true;
				for (CmnTrips$IJourneySectionIdMult sectionId : getSectionsIds()) {
					if (sectionId instanceof CmnFindJourneysAlg$FjTransfer) {
						detailsBuilder.add((CmnFindJourneysAlg$FjTransfer)sectionId);
					} else {
						// Any id that is not an FjTransfer is cast to ITripSectionIdMult, so an id
						// of another type fails here with a ClassCastException.
						CppTrips$CppTripSectionsBySameVeh cppSections = CppTrips$CppTripSectionsBySameVeh.createFromIdOrThrow(contextWrp, group, (CmnTrips$ITripSectionIdMult)sectionId, false);
							
						for (int i = 0; i < cppSections.getTripSections().size(); i++) {
							CppTrips$CppTripSection cppSection = cppSections.getTripSections().get(i);
							CppTts$CppTt cppTt = cppSection.getTrip().getTt();
							
							// the comb ids are kept only while every section provides the same ones
							boolean isCombHash = ((cppTt.getInfoFlags() & 0x400) != 0);							
							if (isFirst) {
								combId = isCombHash ? cppTt.getCrwsCombId() : null; 
								combIdFallback = isCombHash ? cppTt.getCrwsCombIdFallback() : null; 
								isFirst = false;
							} else {
								// Example: the first section sets combId to "A". A later section
								// that has the flag and also gives "A" keeps it. One without the
								// flag, or giving "B", sets it to null. Once the value is null or
								// empty the isEmpty test skips every later check, so it stays that
								// way.
								if (!TextUtils.isEmpty(combId) && !(isCombHash && EqualsUtils.equalsCheckNull(combId, cppTt.getCrwsCombId()))) combId = null; 
								if (!TextUtils.isEmpty(combIdFallback) && !(isCombHash && EqualsUtils.equalsCheckNull(combIdFallback, cppTt.getCrwsCombIdFallback()))) combIdFallback = null; 
							}
							
							platformLegendsSet.addAll(cppTt.getPlatformLegends());
							// i > 0 sets withBackTx for every section after the first one of the
							// same vehicle, so only the first section of each id gets false.
							detailsBuilder.add(createTripSectionDetail(contextWrp, cppSection.createId(contextWrp), cppSection, i > 0));
						}
					}
				}
				
				// Picks the comb id if it is non-empty, otherwise the fallback, otherwise an empty
				// string. The legends set is copied into an ImmutableSet.
				return new CmnGroupFunc$GetJourneySectionDetailsResult(CppGroupFunc$CppGetJourneySectionDetailsParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppGetJourneySectionDetailsParam.this, task), detailsBuilder.build(), 
						!TextUtils.isEmpty(combId) ? combId : (!TextUtils.isEmpty(combIdFallback) ? combIdFallback : ""), new CmnGroupFunc$PlatformLegends(ImmutableSet.copyOf(platformLegendsSet)));
			}
		});
	}

	/**
	 * Collects the data of one section between its departure and arrival trip-stop indices.
	 * withBackTx is only passed through into the detail.
	 */
	private static CmnGroupFunc$TripSectionDetail createTripSectionDetail(CppCommon$CppContextWrp ctx, CmnTrips$ITripSectionIdSingle secId, CppTrips$CppTripSection cppSection, boolean withBackTx) throws TaskErrors$TaskException {
		CppTrips$CppTrip cppTrip = cppSection.getTrip();
		CppTts$CppTt cppTt = cppTrip.getTt();
		long ttCompPtr = cppTrip.getTt().getTtComp(ctx).getPointer();
		
		int tripStopIndFirstDep = cppSection.getTripStopIndDep();
		int tripStopIndLastArr = cppSection.getTripStopIndArr();
		
		ImmutableList<CmnGroupFunc$Note> tripNotes = cppTrip.getNotes(ctx, 1);
		
		ImmutableList.Builder<CmnGroupFunc$TripStop> builder = ImmutableList.builder();				
		// stopC is the inclusive stop count, so departure 2 and arrival 5 give stops 2, 3, 4 and
		// 5. Only stop 5 gets hasNextTripStop false, so no line to a following stop is read past
		// the section's end.
		for (int i = tripStopIndFirstDep, stopC = (tripStopIndLastArr - tripStopIndFirstDep + 1); i < tripStopIndFirstDep + stopC; i++)
			builder.add(CppGroupFunc$CppGroupUtils.createTripStop(ctx, cppTrip, i, cppSection.getBaseDate(), i < tripStopIndFirstDep + stopC - 1));
		ImmutableList<CmnGroupFunc$TripStop> tripSectStops = builder.build();
		
		String nameLastStop = null;
		// The name of the trip's final stop is set only when the section ends before it. With a
		// trip of length 10 and arrival index 7 it names stop 9. With arrival index 9 it stays
		// null.
		if (tripStopIndLastArr + 1 < cppTrip.getTripLength(ctx))
			nameLastStop = CppPlaces$CppGroupPoi.createFromTripStop(ctx, cppTrip, cppTrip.getTripLength(ctx) - 1).getFullName(ctx);
		
		CmnTrips$TripNameStyle tripNameStyle1 = cppTrip.getTns(ctx, tripStopIndFirstDep, 8);
		CmnTrips$TripNameStyle tripNameStyle2 = cppTrip.getTns(ctx, tripStopIndFirstDep, 9);
		
		boolean hasRealTime = WrpTtComp.WrpTrips.getHasRtInfo(ttCompPtr, cppTrip.getTripInd());

		CmnOnlineInfo$IDelaySpec delaySpec = null;
		// Real-time info on the trip gives a real-time spec built with the timetable's
		// departure-time bounds. Otherwise timetable type 1 asks the trip for a spec from the base
		// date and departure stop. Any other type asks the factory for a spec over a one-section
		// same-vehicle group.
		if (hasRealTime) {
			delaySpec = ctx.context.getFactory().createRtTripDelaySpec(cppTt.getIdent(), cppTt.getVersionInt(), secId, 
					cppTt.getRtInfoDepTimeLowerBoundMinutes(), cppTt.getRtInfoDepTimeUpperBoundMinutes());
		} else if (cppTt.getTtType() == 1) {
			delaySpec = cppTrip.createDelaySpecIfCan(ctx, cppSection.getBaseDate(), tripStopIndFirstDep);
		} else {
			delaySpec = ctx.context.getFactory().createCr2DelaySpecIfCan(ctx, new CppTrips$CppTripSectionsBySameVeh(ImmutableList.of(cppSection)));
		}
			
		long ttPtr = cppTt.getTtBase(ctx).getPointer();
		// The vehicle category index comes from the vehicle used at the departure stop. Its id
		// becomes the last constructor argument.
		int vehCatInd = WrpTtBase.WrpVehicles.getVehicleCatIndex(ttPtr, WrpTtComp.WrpTrips.getVehicleIndex(ttCompPtr, cppTrip.getTripInd(), tripStopIndFirstDep));
		
		// Time span and distance run from the section's departure stop to its arrival stop, not
		// across the whole trip.
		return new CmnGroupFunc$TripSectionDetail(secId, tripStopIndFirstDep, tripStopIndLastArr, 
				cppTrip.getName(ctx, tripStopIndFirstDep, CppTrips$CppTripNameTags.FJ_DETAIL_LIST, tripNameStyle1.isShowSecWithPrimText(), tripNameStyle1.isShowSecWithPrimText()),
				cppTrip.getName(ctx, tripStopIndFirstDep, 104, tripNameStyle2.isShowSecWithPrimText()),
				tripNameStyle1, tripNameStyle2,
				tripNotes, tripSectStops, nameLastStop,
				CppUtils$CppDateTimeUtils.getTimeSpanFromCpp(WrpTtComp.WrpTrips.WrpStops.getTimeSpanBetweenStops(ttCompPtr, cppTrip.getTripInd(), tripStopIndFirstDep, tripStopIndLastArr)),
				WrpTtComp.WrpTrips.WrpStops.getDistanceBetweenStops(ttCompPtr, cppTrip.getTripInd(), tripStopIndFirstDep, tripStopIndLastArr),
				delaySpec, cppTrip.getInmiteSmsTicketArea(), cppTt.getCrwsTrCat(), cppTt.getCrwsTrSubCat(), withBackTx, WrpTtBase.WrpVehicleCats.getId(ttPtr, vehCatInd));
	}
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		// Uses the same execution settings as the other native group params, and the method below
		// declares a dependence on local group files.
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}
}
