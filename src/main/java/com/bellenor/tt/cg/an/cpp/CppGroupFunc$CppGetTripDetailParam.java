/*
 * Builds the full detail of one trip from a section id in a group. createResult resolves the
 * section with createFromIdOrThrow, passing the mustBeFirstAndLastStop flag, and createTripDetail
 * then reads everything from the native timetable. Unlike the journey-section variant, the stop
 * list covers the whole trip from index 0 to its length. Names, vehicle category, time span and
 * distance are still taken for the section's departure and arrival stops. The delay spec has no
 * real-time branch, and the comb id depends on bit 0x800 of the info flags.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTripDetailParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTripDetailResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$PlatformLegends;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.google.common.collect.ImmutableList;

public class CppGroupFunc$CppGetTripDetailParam extends CmnGroupFunc$GetTripDetailParam {
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetTripDetailParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetTripDetailParam>() {
		public CppGroupFunc$CppGetTripDetailParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetTripDetailParam(input); }
		public CppGroupFunc$CppGetTripDetailParam[] newArray(int size) { return new CppGroupFunc$CppGetTripDetailParam[size]; }
	};
	
	/**
	 * mustBeFirstAndLastStop is stored by the base class and read back in createResult when the
	 * section is resolved.
	 */
	public CppGroupFunc$CppGetTripDetailParam(CmnClasses$IGroupId groupId, CmnTrips$ITripSectionIdSingle secId, LocPoint currLocPoint, boolean mustBeFirstAndLastStop) {
		super(groupId, secId, currLocPoint, mustBeFirstAndLastStop);
	}
	
	public CppGroupFunc$CppGetTripDetailParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CppGroupFunc$CppGetTripDetailParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetTripDetailResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task, new CppFuncBase$ICppGroupBlock<CmnGroupFunc$GetTripDetailResult>() {
			@Override
			public CmnGroupFunc$GetTripDetailResult process(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
				// getTripSectionId() is used twice: to resolve the section, and as the id stored
				// in the detail.
				CppTrips$CppTripSection tripSect = CppTrips$CppTripSection.createFromIdOrThrow(contextWrp, group, getTripSectionId(), getMustBeFirstAndLastStop());
				return new CmnGroupFunc$GetTripDetailResult(CppGroupFunc$CppGetTripDetailParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppGetTripDetailParam.this, task), createTripDetail(contextWrp, getTripSectionId(), tripSect));
			}
		});
	}

	private static CmnGroupFunc$TripDetail createTripDetail(CppCommon$CppContextWrp ctx, CmnTrips$ITripSectionIdSingle secId, CppTrips$CppTripSection cppSection) throws TaskErrors$TaskException {
		CppTrips$CppTrip cppTrip = cppSection.getTrip();
		CppTts$CppTt cppTt = cppTrip.getTt();
		long ttCompPtr = cppTrip.getTt().getTtComp(ctx).getPointer();
		
		ImmutableList.Builder<CmnGroupFunc$TripStop> builder = ImmutableList.builder();
		// Reads every stop of the trip, not just the section. A trip of length 6 gives stops 0 to
		// 5, and only stop 5 gets hasNextTripStop false, so no line beyond it is read.
		// getTripLength is called again on every pass.
		for (int i = 0; i < cppTrip.getTripLength(ctx); i++)
			builder.add(CppGroupFunc$CppGroupUtils.createTripStop(ctx, cppTrip, i, cppSection.getBaseDate(), i < cppTrip.getTripLength(ctx) - 1));
		ImmutableList<CmnGroupFunc$TripStop> tripSectStops = builder.build();
		
		ImmutableList<CmnGroupFunc$Note> tripNotes = cppTrip.getNotes(ctx, -1);
		
		// The section bounds are read after the stop list is built, because here they only select
		// the names, vehicle, span and distance.
		int tripStopIndFirstDep = cppSection.getTripStopIndDep();
		int tripStopIndLastArr = cppSection.getTripStopIndArr();
		
		CmnTrips$TripNameStyle tripNameStyle1 = cppTrip.getTns(ctx, tripStopIndFirstDep, 10);
		CmnTrips$TripNameStyle tripNameStyle2 = cppTrip.getTns(ctx, tripStopIndFirstDep, 11);
		
		long ttPtr = cppTt.getTtBase(ctx).getPointer();
		// The vehicle category is looked up through the vehicle used at the section's departure
		// stop.
		int vehCatInd = WrpTtBase.WrpVehicles.getVehicleCatIndex(ttPtr, WrpTtComp.WrpTrips.getVehicleIndex(ttCompPtr, cppTrip.getTripInd(), tripStopIndFirstDep));
		
		CmnOnlineInfo$IDelaySpec delaySpec = null;
		// Timetable type 1 asks the trip for a spec from the base date and departure stop. Any
		// other type asks the factory for a spec over a same-vehicle group holding only this
		// section.
		if (cppTt.getTtType() == 1) {
			delaySpec = cppTrip.createDelaySpecIfCan(ctx, cppSection.getBaseDate(), tripStopIndFirstDep);
		} else {
			delaySpec = ctx.context.getFactory().createCr2DelaySpecIfCan(ctx, new CppTrips$CppTripSectionsBySameVeh(ImmutableList.of(cppSection)));
		}
		
		// Time span and distance cover only the section's departure to arrival stops, even though
		// the stop list covers the whole trip. The comb id is an empty string when bit 0x800 of
		// the info flags is clear.
		return new CmnGroupFunc$TripDetail(secId, tripStopIndFirstDep, tripStopIndLastArr, 
				cppTrip.getName(ctx, tripStopIndFirstDep, CppTrips$CppTripNameTags.TRIP_DETAIL_LIST, tripNameStyle1.isShowSecWithPrimText(), tripNameStyle1.isShowSecWithPrimText()),
				cppTrip.getName(ctx, tripStopIndFirstDep, 105, tripNameStyle2.isShowSecWithPrimText()),
				tripNameStyle1, tripNameStyle2, 
				tripSectStops, 
				CppUtils$CppDateTimeUtils.getTimeSpanFromCpp(WrpTtComp.WrpTrips.WrpStops.getTimeSpanBetweenStops(ttCompPtr, cppTrip.getTripInd(), tripStopIndFirstDep, tripStopIndLastArr)),
				WrpTtComp.WrpTrips.WrpStops.getDistanceBetweenStops(ttCompPtr, cppTrip.getTripInd(), tripStopIndFirstDep, tripStopIndLastArr),
				tripNotes, delaySpec, cppTrip.getInmiteSmsTicketArea(), 
				new CmnGroupFunc$PlatformLegends(cppTt.getPlatformLegends()), 
				(cppTt.getInfoFlags() & 0x800) != 0 ? cppTt.getCrwsCombId() : "", cppTt.getCrwsTrCat(), cppTt.getCrwsTrSubCat(),
				WrpTtBase.WrpVehicleCats.getId(ttPtr, vehCatInd));
	}
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		// Uses the shared native-engine execution settings, and the method below declares a
		// dependence on local group files.
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}
}
