/*
 * Turns a journey path into a native stop search for one timetable group and converts the native
 * answer back into Java stop lists. createResult hands this object to the engine's processBlock,
 * and the engine then calls process with the resolved group. Inside process, the steps run in a
 * fixed order: native place lists, then per-timetable and group algorithm parameters, then the
 * path-stops parameter, the native search, conversion of the results, and finally replacement of
 * inaccurate stops for custom places. Every native allocation is registered with the disposer
 * passed to the block, so the disposer owns its release.
 */
package com.bellenor.tt.cg.an.cpp;

import android.util.SparseArray;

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
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IStopWithTransfer;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjFindPathStopsParam;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjFindPathStopsResult;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjPathStopsParamsTtCat;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjStopList;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Duration;

/**
 * Stop-search parameter that runs inside a native group block; all of its data and serialization
 * come from the base parameter class.
 */
public class CppFindJourneysAlg$CppFjFindPathStopsParam extends CmxFindJourneysAlg$FjFindPathStopsParam implements CppFuncBase$ICppGroupBlock<CmxFindJourneysAlg$FjFindPathStopsResult> {

	public CppFindJourneysAlg$CppFjFindPathStopsParam(CmnClasses$IGroupId groupId, ImmutableList<CmnFindJourneysAlg$FjPlaceList> path, LocPoint currentLocPoint, CmnFindJourneysAlg$FjAlgParams groupFjAlgParams, ImmutableList<CmxFindJourneysAlg$FjPathStopsParamsTtCat> paramsTtCats, boolean useMultForInaccBeginEndTransfers) {
		super(groupId, path, currentLocPoint, groupFjAlgParams, paramsTtCats, useMultForInaccBeginEndTransfers);
	}

	/**
	 * Deserializing constructor; the CREATOR below uses it to rebuild an instance from an input
	 * stream.
	 */
	public CppFindJourneysAlg$CppFjFindPathStopsParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}
	public static final ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindPathStopsParam> CREATOR =new ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindPathStopsParam>() {
		@Override public CppFindJourneysAlg$CppFjFindPathStopsParam[] newArray(int size) { return new CppFindJourneysAlg$CppFjFindPathStopsParam[size]; }
		@Override public CppFindJourneysAlg$CppFjFindPathStopsParam create(ApiDataIO$ApiDataInput source) { return new CppFindJourneysAlg$CppFjFindPathStopsParam(source); }
	};

	@Override
	public boolean equals(Object obj) {
		// A plain base-class parameter holding the same values compares unequal when this object's
		// equals is called.
		return obj instanceof CppFindJourneysAlg$CppFjFindPathStopsParam && super.equals(obj);
	}

	@Override
	public CmnFuncBase$IResult createResult(CmnClasses$IContext context, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		final CppCommon$ICppContext cppContext = (CppCommon$ICppContext)context;
		// The context must be a CppCommon$ICppContext, or the cast throws ClassCastException. This
		// object is passed as the block to run, so the engine's processBlock is what calls
		// process.
		return cppContext.getEngine().processBlock(new CppCommon$CppContextWrp(cppContext, this, task), getGroupId(), task, this);
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public CmxFindJourneysAlg$FjFindPathStopsResult process(final CppCommon$CppContextWrp context, final CppGroups$CppGroup group, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmxFindJourneysAlg$FjFindPathStopsResult>() {
			@Override public CmxFindJourneysAlg$FjFindPathStopsResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
				// Builds one native place list for each path element, in path order. Index i of
				// pathPtr matches getPath().get(i), and the conversion of the results relies on
				// that match.
				long[] pathPtr = new long[getPath().size()];
				for (int i = 0; i < pathPtr.length; i++) {
					pathPtr[i] = disposer.addP(createCppFjPlaceList(context, group, getPath().get(i), getCurrentLocPoint()));
				}

				// Indexes the category parameters by timetable category id. If two entries share
				// an id, the later one wins.
				SparseArray<CmxFindJourneysAlg$FjPathStopsParamsTtCat> paramsTtCatMap=new SparseArray<>();
				for (CmxFindJourneysAlg$FjPathStopsParamsTtCat paramsTtCat : getParamsTtCats()) {
					paramsTtCatMap.put(paramsTtCat.getTtCatId(), paramsTtCat);
				}

				long[] ttFjAlgParamsPtr = new long[group.getTts().size()];
				for (int i = 0; i < ttFjAlgParamsPtr.length; i++) {
					// Looks up each of the group's timetables by its category. A timetable whose
					// category has no entry gets an empty array of length 0, not null. For
					// example, with categories {3, 7} and timetables in categories 3, 5 and 7, the
					// middle timetable receives zero parameters.
					CmxFindJourneysAlg$FjPathStopsParamsTtCat paramsTtCat = paramsTtCatMap.get(group.getTts().get(i).getTtCatId());
					int[] ttFjAlgParamsCpp = paramsTtCat != null ? paramsTtCat.getTtFjAlgParams().cloneAsArray() : new int[0];
					ttFjAlgParamsPtr[i] = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjAlgParams.create(ttFjAlgParamsCpp, ttFjAlgParamsCpp.length), new CppNatObjects$ICppExplDisposable() {
						@Override public void dispose(long ptr) {
							WrpFindJourneysAlg.WrpFjAlgParams.dispose(ptr);
						}
					}));
				}

				// Combines the path pointers, the group-wide algorithm parameters and the
				// per-timetable parameter pointers into one native parameter. The group parameter
				// length is taken from getValues().size(), not from the cloned array.
				long pathStopsParamPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
						WrpFindJourneysAlg.WrpFjPathStopsParam.create(pathPtr, pathPtr.length,
								disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjAlgParams.create(getGroupFjAlgParams().cloneAsArray(), getGroupFjAlgParams().getValues().size()), new CppNatObjects$ICppExplDisposable() {
									@Override public void dispose(long ptr) {
										WrpFindJourneysAlg.WrpFjAlgParams.dispose(ptr);
									}
								})),
							ttFjAlgParamsPtr, ttFjAlgParamsPtr.length, getUseMultForInaccBeginEndTransfers()), new CppNatObjects$ICppExplDisposable() {
					@Override public void dispose(long ptr) {
						WrpFindJourneysAlg.WrpFjPathStopsParam.dispose(ptr);
					}
				}));



				// Runs the native search against the group's base pointer. The disposer owns the
				// returned result, so the result pointer stays usable for the conversion below.
				long pathStopsResultPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
						WrpFindJourneysAlg.findPathStopsPtr(group.getGroupBase(context).getPointer(),
								pathStopsParamPtr), new CppNatObjects$ICppExplDisposable() {
					@Override public void dispose(long ptr) {
						WrpFindJourneysAlg.WrpFjPathStopsResult.dispose(ptr);
					}
				}));

				// Reads the native result back into Java lists. Stop list i belongs to path
				// element i.
				List<CmxFindJourneysAlg$FjStopList> stopLists = createStopLists(context, group, CppFindJourneysAlg$CppFjFindPathStopsParam.this, pathStopsResultPtr);

				ImmutableList.Builder<CmxFindJourneysAlg$FjStopList> betterStopsLists = new ImmutableList.Builder<>();
				// Iterates over the path, not over the native lists. If the native side returned
				// fewer lists than path elements, stopLists.get(i) throws
				// IndexOutOfBoundsException.
				for (int i = 0; i < getPath().size(); i++) {
					betterStopsLists.add(createBetterStopList(context.context, task, getPath().get(i), stopLists.get(i), getCurrentLocPoint()));
				}

				// The result always carries an OK status. Native or conversion failures surface as
				// thrown exceptions instead.
				return new CmxFindJourneysAlg$FjFindPathStopsResult(CppFindJourneysAlg$CppFjFindPathStopsParam.this, TaskErrors$BaseError.createOk(context.paramLogTag, context.taskId), betterStopsLists.build());
			}
		});
	}

	/**
	 * Creates one native place per place through the utilities chosen for that place's type, then
	 * wraps them in a native list. The child objects are handed to the list's native object so
	 * their lifetime is tied to it.
	 */
	public static CppNatObjects$CppNatObj createCppFjPlaceList(CppCommon$CppContextWrp context, CppGroups$CppGroup group, CmnFindJourneysAlg$FjPlaceList fjPlaceList, LocPoint currentLocPoint) throws TaskErrors$TaskException {
		// prepare place Ids for each place of the path
		ImmutableList.Builder<CppNatObjects$ICppNatObj> fjPlacePtrList = new ImmutableList.Builder<>();
		long[] fjPlacesPtr = new long[fjPlaceList.getPlaces().size()];
		for (int j = 0; j < fjPlacesPtr.length; j++) {
			CmnPlaces$IPlaceId place = fjPlaceList.getPlaces().get(j);
			CppNatObjects$ICppNatObj fjPlacePtr = CppNatObjects$CppNatObjImpl.createMustDispose(CppUtils$CppPlaceUtils.getPlaceIdUtils(place).createCppFjPlace(context, place, group, currentLocPoint), new CppNatObjects$ICppExplDisposable() {
				@Override
				public void dispose(long ptr) {
					WrpFindJourneysAlg.WrpFjPlace.dispose(ptr);
				}
			});
			fjPlacePtrList.add(fjPlacePtr);
			// Passes only the raw pointers to the native list constructor; fjPlacePtrList keeps
			// the owning objects.
			fjPlacesPtr[j] = fjPlacePtr.getPointer();
		}
		return CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjPlaceList.create(fjPlacesPtr, fjPlacesPtr.length, fjPlaceList.getIsPlaceOfinterchange()),
				new CppNatObjects$ICppExplDisposable() {
			@Override public void dispose(long ptr) {
				WrpFindJourneysAlg.WrpFjPlaceList.dispose(ptr);
			}
		}, fjPlacePtrList.build());
	}
	/**
	 * Improves the inaccurate stops of one path element when that element contains custom places.
	 * The stops of regular places seed a table keyed by stop id. Each custom place offers
	 * candidates that may replace those entries, and the result keeps the original stop order.
	 */
	private static CmxFindJourneysAlg$FjStopList createBetterStopList(CppCommon$ICppContext context, TaskInterfaces$ITask task, CmnFindJourneysAlg$FjPlaceList placeList, CmxFindJourneysAlg$FjStopList stopList, LocPoint currentLocPoint) {
		ArrayList<CmnPlaces$ICustomPlace> customPlaces = new ArrayList<>();
		ArrayList<Integer> customPlacesIndexes = new ArrayList<>();
		boolean atLeastOneCustomPlace = false;
		for (int i = 0; i < placeList.getPlaces().size(); i++) {
			CmnPlaces$IPlaceId place = placeList.getPlaces().get(i);
			if (place.getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE) {
				customPlaces.add((CmnPlaces$ICustomPlace) place);
				customPlacesIndexes.add(i);
				atLeastOneCustomPlace = true;
			}
		}
		// Without a custom place, the incoming list instance is returned unchanged.
		if (!atLeastOneCustomPlace) return stopList;

		// Collects the inaccurate stops of all places in the element; each custom place receives
		// them as its candidate set.
		ArrayList<CmxFindJourneysAlg$FjStopWithTransfer> distanceStops = new ArrayList<>();
		for (CmxFindJourneysAlg$FjStopWithTransfer stop : stopList.getStopWithTransfers()) {
			if (!stop.getIsAccurate()) {
				distanceStops.add(stop);
			}
		}
		if (distanceStops.size() <= 0) return stopList; // no available distance stops returned
		// Seeds the table only with stops of non-custom places. A custom place's own inaccurate
		// stop survives only if some custom place offers a replacement for that id.
		HashMap<String, CmxFindJourneysAlg$FjStopWithTransfer> betterDistanceStops = new HashMap<>();
		for (CmxFindJourneysAlg$FjStopWithTransfer stop : stopList.getStopWithTransfers()) {
			if (!stop.getIsAccurate() && placeList.getPlaces().get(stop.getPlaceInd()).getPlaceType() != CmnPlaces$PlaceType.CUSTOM_PLACE) {
				betterDistanceStops.put(stop.getStopWithTransferId(), stop);
			}
		}
		for (int i = 0; i < customPlaces.size(); i++) {
			CmnPlaces$ICustomPlace customPlace = customPlaces.get(i);
			for (CmxFindJourneysAlg$FjStopWithTransfer betterDistanceStop : customPlace.getBetterStopWithTransfers(context, task, ImmutableList.copyOf(distanceStops), currentLocPoint)) {
				// Checks a candidate against its own limit: the accurate maximum if it is
				// accurate, otherwise the inaccurate maximum.
				if (betterDistanceStop.getTimeSpan().isLongerThan(betterDistanceStop.getIsAccurate() ?
						betterDistanceStop.getMaxTimeSpanAccurate() : betterDistanceStop.getMaxTimeSpanInaccurate())) continue; // skip stops exceeding the maximum allowed time span
				CmxFindJourneysAlg$FjStopWithTransfer otherStopWithTransfer = betterDistanceStops.get(betterDistanceStop.getStopWithTransferId());
				// A candidate replaces an existing entry only with a strictly shorter time, or
				// with an equal time and a strictly smaller distance. For example, against 300 s
				// and 400 m, a candidate of 300 s and 350 m wins, while 300 s and 400 m or 420 s
				// lose.
				if (otherStopWithTransfer != null && !betterDistanceStop.getTimeSpan().isShorterThan(otherStopWithTransfer.getTimeSpan())) {
					if (!betterDistanceStop.getTimeSpan().equals(otherStopWithTransfer.getTimeSpan()) || betterDistanceStop.getDistance() >= otherStopWithTransfer.getDistance()) continue;
				}
				// The stored copy is cloned with the custom place's index, so its place index now
				// points at that custom place. A later custom place competes against the earlier
				// winner.
				betterDistanceStops.put(betterDistanceStop.getStopWithTransferId(), betterDistanceStop.clone(customPlacesIndexes.get(i)));
			}
		}

		ImmutableList.Builder<CmxFindJourneysAlg$FjStopWithTransfer> finalStops = new ImmutableList.Builder<>();
		for (CmxFindJourneysAlg$FjStopWithTransfer originalStopWithTransfer : stopList.getStopWithTransfers()) {
			// Accurate stops and stops that do not count as distance stops pass through in their
			// original position.
			if (originalStopWithTransfer.getIsAccurate() || !isDistanceStop(originalStopWithTransfer)) {
				finalStops.add(originalStopWithTransfer); // we left all accurate and non-distance stops untouched
			} else {
				CmxFindJourneysAlg$FjStopWithTransfer newStop = betterDistanceStops.get(originalStopWithTransfer.getStopWithTransferId());
				if (newStop == null) continue; // a distance stop without a replacement is dropped
				finalStops.add(newStop);
			}
		}

		return new CmxFindJourneysAlg$FjStopList(finalStops.build());
	}
	/**
	 * A stop counts as a distance stop only with a valid location and a positive time span or
	 * distance. A valid point with zero time and zero distance is not one.
	 */
	private static boolean isDistanceStop(CmnPlaces$IStopWithTransfer originalStopWithTransfer) {
		return originalStopWithTransfer.getLocPoint().isValid() && (originalStopWithTransfer.getTimeSpan().isLongerThan(Duration.ZERO) || originalStopWithTransfer.getDistance() > 0);
	}

	/**
	 * Walks the native result by its own list count and pairs list i with path element i. If the
	 * native side returned more lists than path elements, getPath().get(i) throws.
	 */
	private static ImmutableList<CmxFindJourneysAlg$FjStopList> createStopLists(CppCommon$CppContextWrp context, CppGroups$CppGroup group, CmxFindJourneysAlg$FjFindPathStopsParam fjFindPathStopsParam, long pathStopsResultPtr) throws TaskErrors$TaskException {
		ImmutableList.Builder<CmxFindJourneysAlg$FjStopList> result = new ImmutableList.Builder<>();
		for (int i = 0, count = WrpFindJourneysAlg.WrpFjPathStopsResult.getStopListCount(pathStopsResultPtr); i < count; i++) {
			long stopListPtr = WrpFindJourneysAlg.WrpFjPathStopsResult.getStopListAtCPtr(pathStopsResultPtr, i);
			result.add(createStopList(context, group, stopListPtr, fjFindPathStopsParam.getPath().get(i)));
		}
		return result.build();
	}
	/**
	 * Copies the native stops in native order into an immutable Java list.
	 */
	private static CmxFindJourneysAlg$FjStopList createStopList(CppCommon$CppContextWrp context, CppGroups$CppGroup group, long stopListPtr, CmnFindJourneysAlg$FjPlaceList placeList) throws TaskErrors$TaskException {
		ImmutableList.Builder<CmxFindJourneysAlg$FjStopWithTransfer> stopList = new ImmutableList.Builder<>();
		for (int j = 0, stopsCount = WrpFindJourneysAlg.WrpFjStopList.getStopsCount(stopListPtr); j < stopsCount; j++) {
			long stopWithTransferPtr = WrpFindJourneysAlg.WrpFjStopList.getStopAtCPtr(stopListPtr, j);
			stopList.add(createStopWithTransfer(context, group, stopWithTransferPtr));
		}
		return new CmxFindJourneysAlg$FjStopList(stopList.build());
	}
	private static CmxFindJourneysAlg$FjStopWithTransfer createStopWithTransfer(CppCommon$CppContextWrp context, CppGroups$CppGroup group, long fjStopWithTransferPtr) throws TaskErrors$TaskException {
		// Follows the native pointers from the search stop to its stop-with-transfer record and
		// then to the stop itself. The stop's index and timetable base pointer identify the
		// timetable stop.
		long stopWithTransferPtr = WrpFindJourneysAlg.WrpFjStopWithTransfer.getStopWithTransferCPtr(fjStopWithTransferPtr);
		long stopPtr = WrpCommon$WrpStopWithTransfer.getStopCPtr(stopWithTransferPtr);
		int stopInd = WrpCommon$WrpStop.getStopIndex(stopPtr);
		CppPlaces$CppGroupPoi poi = CppPlaces$CppGroupPoi.createFromStopInd(context, group.getGroupBase(context).getTtBaseByPtr(WrpCommon$WrpStop.getTtBaseCPtr(stopPtr)).getTt(), stopInd);
		// The stop id is encoded from the timetable ident, hash and stop index. The boolean
		// argument comes from one bit of the native stop flags, and time spans are converted from
		// native 32-bit values.
		return new CmxFindJourneysAlg$FjStopWithTransfer(
				CppPlaces$CppGroupPoi.encodeStopId(poi.getTt().getIdent(), poi.getTt().getHash(), stopInd),
				poi.getTt().getIdent(), poi.getTt().getIdentGroup(),
				(WrpTtBase.WrpStops.getFlags(poi.getTt().getTtBase(context).getPointer(), stopInd) & 4) != 0,
				poi.getPriority(context),
				poi.getLocPoint(context),
				CppUtils$CppDateTimeUtils.getTimeSpan32FromCpp(WrpCommon$WrpStopWithTransfer.getTimeSpan32(stopWithTransferPtr)),
				WrpCommon$WrpStopWithTransfer.getDistance(stopWithTransferPtr),
				WrpFindJourneysAlg.WrpFjStopWithTransfer.getPlaceInd(fjStopWithTransferPtr),
				CppUtils$CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjStopWithTransfer.getMaxTimeSpan32Inaccurate(fjStopWithTransferPtr)),
				CppUtils$CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjStopWithTransfer.getMaxTimeSpan32Accurate(fjStopWithTransferPtr)),
				WrpFindJourneysAlg.WrpFjStopWithTransfer.getIsAccurate(fjStopWithTransferPtr));
	}
}
