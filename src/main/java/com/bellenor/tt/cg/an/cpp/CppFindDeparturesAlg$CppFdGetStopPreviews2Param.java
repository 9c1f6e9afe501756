/*
 * Runs the native stop-preview query for one departure-search algorithm instance and converts the
 * answer into Java previews. createResult routes this param through the engine, keyed by its
 * algorithm id, and process does the work with the resolved algorithm. process first turns the
 * Java stop-with-transfer lists for the place and direction into native pointer arrays. If either
 * list cannot be built, it returns a stop-not-found error without searching. Otherwise it builds
 * the native preview params and calls the native preview search with the page index and a boolean
 * out parameter. createResult then checks the native error code and turns each preview and trip
 * into Java objects.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdStopPreviewTrip;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdGetStopPreviews2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.Utility$JniBoolean;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CppFindDeparturesAlg$CppFdGetStopPreviews2Param extends CmxFindDeparturesAlg$FdGetStopPreviews2Param implements CppFuncBase$ICppGroupAlgBlock<CmnFindDeparturesAlg$FdGetStopPreviewsResult> {
	public CppFindDeparturesAlg$CppFdGetStopPreviews2Param(CmnFindDeparturesAlg$FdAlgId algId, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals,
		boolean groupByStops, int pageInd,
		ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers,
		ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers)
	{
		super(algId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd, stopWithTransfers, dirStopWithTransfers);
	}

	public static final ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdGetStopPreviews2Param> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdGetStopPreviews2Param>() {
		public CppFindDeparturesAlg$CppFdGetStopPreviews2Param create(ApiDataIO$ApiDataInput in){ return new CppFindDeparturesAlg$CppFdGetStopPreviews2Param(in); }
		public CppFindDeparturesAlg$CppFdGetStopPreviews2Param[] newArray(int size){ return new CppFindDeparturesAlg$CppFdGetStopPreviews2Param[size]; }
	};
	public CppFindDeparturesAlg$CppFdGetStopPreviews2Param(ApiDataIO$ApiDataInput in) { super(in); }

	public boolean equals(Object obj) {
		return obj instanceof CppFindDeparturesAlg$CppFdGetStopPreviews2Param && super.equals(obj);
	}

	@Override
	public CmnFuncBase$IResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		CppCommon$ICppContext cppContext = (CppCommon$ICppContext)context;
		// The stored algorithm id must be the native subclass, or the cast throws
		// ClassCastException.
		return cppContext.getEngine().processBlock(new CppCommon$CppContextWrp(cppContext, this, task), (CppFindDeparturesAlg$CppFdAlgId)getFdAlgId(), task, this);
	}

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public CmnFindDeparturesAlg$FdGetStopPreviewsResult process(final CppCommon$CppContextWrp context, final CppFuncBase$ICppGroupAlg alg, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindDeparturesAlg$FdGetStopPreviewsResult>() {
			public CmnFindDeparturesAlg$FdGetStopPreviewsResult using(CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
				// A null array makes this method return a stop-not-found error at once, so the
				// native search only runs when every stop was found.
				long[] stopWithTransferPtrs = CppFindDeparturesAlg$CppFdAlgId.tryCreateCppStopWithTransfers(context, alg.getGroup(), d, getStopWithTransfers());
				if (stopWithTransferPtrs == null) return createErrorResult(CmnFuncBase$CmnError.createStopNotFound(context.createDebugInfoErr()));

				long[] dirStopWithTransferPtrs = CppFindDeparturesAlg$CppFdAlgId.tryCreateCppStopWithTransfers(context, alg.getGroup(), d, getDirStopWithTransfers());
				if (dirStopWithTransferPtrs == null) return createErrorResult(CmnFuncBase$CmnError.createStopNotFound(context.createDebugInfoErr()));

				// Out parameter filled by the native search; its value becomes the result's flag
				// for further pages.
				Utility$JniBoolean more = new Utility$JniBoolean();

				// Both the params object and the search result are registered with d, so they stay
				// valid while createResult reads the result.
				long cPtr = d.addP(
					CppNatObjects$CppNatObjImpl.createMustDispose(
						WrpFindDeparturesAlg.getStopPreviews3Ptr(alg.getPointer(), 
							d.addP(createCppFdStopPreviewParams(context, alg.getGroup(), CppFindDeparturesAlg$CppFdGetStopPreviews2Param.this)),
							stopWithTransferPtrs, stopWithTransferPtrs.length,
							dirStopWithTransferPtrs, dirStopWithTransferPtrs.length,
							getPageInd(), more),
						new CppNatObjects$ICppExplDisposable() { public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdStopPreviewResult.dispose(cPtr); } }));
				// Uses the algorithm id stored in this param, not the one taken from alg.
				return createResult(alg.getGroup(), context, CppFindDeparturesAlg$CppFdGetStopPreviews2Param.this, getFdAlgId(),
					cPtr,  more.value);
			}					
		});
	}

	/**
	 * Builds one native per-timetable entry for each timetable in the group, each created from an
	 * empty int array with count 0. It then adds the native place and the optional direction
	 * place. All these child objects are collected in builder and handed to createMustDispose as
	 * the fourth argument of the params object. This is a public static method, so it can be
	 * called with any stop-previews param, not only this class.
	 */
	public static CppNatObjects$ICppNatObj createCppFdStopPreviewParams(CppCommon$CppContextWrp context, CppGroups$CppGroup group, CmnFindDeparturesAlg$FdGetStopPreviewsParam param) throws TaskErrors$TaskException {
		// A raw builder, because it holds the per-timetable objects and the place objects
		// together.
		ImmutableList.Builder builder = ImmutableList.builder();

		int ttCount = group.getTts().size();
		long[] ttPtrs = new long[ttCount];
		for (int i = 0; i < ttCount; i++) {
			CppNatObjects$CppNatObj cppFdParamTt = CppNatObjects$CppNatObjImpl.createMustDispose(
				WrpFindDeparturesAlg.WrpFdParamsTt.create(new int[] { }, 0),
				new CppNatObjects$ICppExplDisposable() { public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdParamsTt.dispose(cPtr); } });

			// ttPtrs[i] lines up with the i-th timetable of the group, and ttCount is passed next
			// to it as the array length.
			ttPtrs[i] = cppFdParamTt.getPointer();
			builder.add(cppFdParamTt);
		}

		CppNatObjects$CppNatObj cppId = CppNatObjects$CppNatObjImpl.createMustDispose(
			CppUtils$CppPlaceUtils.getPlaceIdUtils(param.getPlaceId()).createCppFdPlace(context, param.getPlaceId(), group, param.getCurrentLocPoint()),
			new CppNatObjects$ICppExplDisposable() { public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(cPtr); } });
		builder.add(cppId);

		// The direction is optional. When getDirId() is null, no direction place is created and
		// pointer 0 is passed in its place.
		CppNatObjects$CppNatObj cppDirId = null;
		if (param.getDirId() != null) {
			cppDirId = CppNatObjects$CppNatObjImpl.createMustDispose(
				CppUtils$CppPlaceUtils.getPlaceIdUtils(param.getDirId()).createCppFdPlace(context, param.getDirId(), group, param.getCurrentLocPoint()),
				new CppNatObjects$ICppExplDisposable() { public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(cPtr); } });
			builder.add(cppDirId);
		}

		return CppNatObjects$CppNatObjImpl.createMustDispose(
			WrpFindDeparturesAlg.WrpFdStopPreviewParams.create(
				cppId.getPointer(),
				cppDirId == null ? 0 : cppDirId.getPointer(),
				CppUtils$CppDateTimeUtils.getCppDateTime(param.getStartDateTime()),
				param.getArrivals(),
				param.getGroupByStops(),
				ttPtrs, ttCount),
			new CppNatObjects$ICppExplDisposable() { public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdStopPreviewParams.dispose(cPtr); } },
			builder.build());
	}

	/**
	 * The native error code is checked first. A non-OK error returns the param's error result
	 * without reading any previews.
	 */
	public static CmnFindDeparturesAlg$FdGetStopPreviewsResult createResult(CppGroups$CppGroup group, CppCommon$CppContextWrp context, CmnFindDeparturesAlg$FdGetStopPreviewsParam param, CmnFindDeparturesAlg$FdAlgId algId, long cPtr, boolean more) throws TaskErrors$TaskException {
		TaskErrors$ITaskError possibleError = CppFindDeparturesAlg$CppFdAlgId.getErrorFromCpp(context, WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdErrorCode(cPtr));
		if (!possibleError.isOk())
			return param.createErrorResult(possibleError);
		else {
			ImmutableList.Builder<CmnFindDeparturesAlg$FdStopPreview> previews = ImmutableList.builder();

			int previewCount = WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdStopPreviewCount(cPtr);
			for (int i = 0; i < previewCount; i++)
				previews.add(createStopPreview(group, context, param.getArrivals(), WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdStopPreviewAtCPtr(cPtr, i), param.getGroupByStops()));

			return new CmnFindDeparturesAlg$FdGetStopPreviewsResult(param, TaskErrors$BaseError.createOk(context.paramLogTag, context.taskId),
				algId, previews.build(), more);
		}
	}

	/**
	 * Trips are converted before the stop, in native index order.
	 */
	private static CmnFindDeparturesAlg$FdStopPreview createStopPreview(CppGroups$CppGroup group, CppCommon$CppContextWrp context, boolean arrivals, long cPtr, boolean groupByStops) throws TaskErrors$TaskException {
		ImmutableList.Builder<CmnFindDeparturesAlg$FdStopPreviewTrip> trips = ImmutableList.builder();

		int tripCount = WrpFindDeparturesAlg.WrpFdStopPreview.getFdTripCount(cPtr);
		for (int i = 0; i < tripCount; i++)
			trips.add(createStopPreviewTrip(group, context, arrivals, WrpFindDeparturesAlg.WrpFdStopPreview.getFdTripAtCPtr(cPtr, i)));

		long cStopPtr = WrpCommon$WrpStopWithTransfer.getStopCPtr(WrpFindDeparturesAlg.WrpFdStopPreview.getStopWithTransferCPtr(cPtr));
		int stopInd = WrpCommon$WrpStop.getStopIndex(cStopPtr);
		CppTts$CppTt tt = group.getGroupBase(context).getTtBaseByPtr(WrpCommon$WrpStop.getTtBaseCPtr(cStopPtr)).getTt();
		// With groupByStops the preview is labelled by the exact stop. Otherwise the stop is
		// lifted to its station POI, so the id, name and location come from the station.
		CppPlaces$CppGroupPoi station = groupByStops ? CppPlaces$CppGroupPoi.createFromStopInd(context, tt, stopInd) : CppPlaces$CppGroupPoi.createStationPoiFromStopInd(context, tt, stopInd);

		return new CmnFindDeparturesAlg$FdStopPreview(station.getGroupPoiId(context), station.getFullName(context), station.getLocPoint(context), trips.build());
	}

	private static CmnFindDeparturesAlg$FdStopPreviewTrip createStopPreviewTrip(CppGroups$CppGroup group, CppCommon$CppContextWrp context, boolean arrivals, long cPtr) throws TaskErrors$TaskException {
		CppTrips$CppTrip trip = CppTrips$CppTrip.createFromPtr(context, group, WrpFindDeparturesAlg.WrpFdTrip.getTripCPtr(cPtr));

		int tripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getTripStopIndex(cPtr);
		int dirTripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getDirTripStopIndex(cPtr);

		// The section runs from the lower to the higher of the two stop indexes, whatever the
		// travel order. For example, tripStopInd 5 and dirTripStopInd 2 give a section from 2 to
		// 5. Equal indexes give a single-stop section.
		CppTrips$CppTripSection section = new CppTrips$CppTripSection(trip,
			tripStopInd < dirTripStopInd ? tripStopInd : dirTripStopInd,
			tripStopInd >= dirTripStopInd ? tripStopInd : dirTripStopInd,
			CppUtils$CppDateTimeUtils.getDateFromCpp(WrpFindDeparturesAlg.WrpFdTrip.getBaseDate(cPtr)));

		CmnTrips$TripNameStyle tns = trip.getTns(context, tripStopInd, 2);
		// Timetables of type 1 ask the trip for a delay spec at the preview stop. Every other type
		// goes through the factory, with a one-section same-vehicle list.
		CmnOnlineInfo$IDelaySpec delaySpec = trip.getTt().getTtType() == 1 ?
			trip.createDelaySpecIfCan(context, section.getBaseDate(), tripStopInd) : 
			context.context.getFactory().createCr2DelaySpecIfCan(context,
				new CppTrips$CppTripSectionsBySameVeh(ImmutableList.of(section)));

		// The end-point name uses trip stop 0 for arrivals and the last trip stop for departures.
		// An arrival therefore shows where the trip started, and a departure shows where it ends.
		return new CmnFindDeparturesAlg$FdStopPreviewTrip(
			section.createId(context),
			arrivals,
			trip.getName(context, tripStopInd, 102, tns.isShowSecWithPrimText()),
			tns,
			trip.getNotes(context, 16),
			trip.getTripStopGroupPoi(context, arrivals ? 0 : trip.getTripLength(context) - 1).getFullName(context),
			delaySpec,
			trip.getInmiteSmsTicketArea());
	}
	
	@Override public boolean dependsOnLocalCgFiles() { return true; }
}
