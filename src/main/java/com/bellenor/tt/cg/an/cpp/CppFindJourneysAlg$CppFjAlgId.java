/*
 * Builds native parameter objects for a journey search over a group of timetables and turns native
 * search results back into Java journey objects. On the way in, tryCreatePathStops and
 * createFjParams wrap Java values in native objects. Each native object is registered with a
 * disposer or a dispose list, so it is freed together with its owner. On the way out,
 * createFjJourneySections walks the native journey, merging consecutive same-vehicle trip sections
 * and summing time and distance. createFjJourney and createFjJourneyOnMap turn that result into
 * list or map forms, and sibling-trip lookups for trip sections share a cache that the caller
 * passes in.
 */
package com.bellenor.tt.cg.an.cpp;

import android.util.SparseArray;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.base.CommonClasses$LargeHash;
import com.bellenor.liban.base.CommonClasses$Tripple;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourneyOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSectionOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSectionWrp;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripStop;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjJourneySectionOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjStopList;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjAlgParams;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjJourney;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjJourneySection;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjParams;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjParamsTt;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjResult;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjStopList;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicleCats;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Journey-search algorithm id for a timetable group; createAlg builds the native algorithm from
 * the group's comp, and equality needs both this class and base-class equality.
 */
public class CppFindJourneysAlg$CppFjAlgId extends CmnFindJourneysAlg$FjAlgId implements CppFuncBase$ICppGroupAlgId
{
	/**
	 * Rebuilds ids from serialized input through the input constructor and provides typed arrays
	 * for the same creator contract.
	 */
	public static final ApiBase$ApiCreator<CppFindJourneysAlg$CppFjAlgId> CREATOR = new ApiBase$ApiCreator<CppFindJourneysAlg$CppFjAlgId>()
	{
		public CppFindJourneysAlg$CppFjAlgId create(ApiDataIO$ApiDataInput input)
		{
			return new CppFindJourneysAlg$CppFjAlgId(input);
		}

		public CppFindJourneysAlg$CppFjAlgId[] newArray(int size)
		{
			return new CppFindJourneysAlg$CppFjAlgId[size];
		}
	};

	public CppFindJourneysAlg$CppFjAlgId(CmnClasses$IGroupId groupId)
	{
		super(groupId);
	}

	/**
	 * Field reading is left entirely to the base class, so the serialized layout is whatever the
	 * base class writes.
	 */
	public CppFindJourneysAlg$CppFjAlgId(ApiDataIO$ApiDataInput input)
	{
		super(input);
	}

	/**
	 * Reports true, which matches createAlg, since createAlg reads the group's comp pointer.
	 */
	@Override
	public boolean needsComp()
	{
		return true;
	}

	/**
	 * The instanceof test keeps an object of another FjAlgId subclass from being equal to this
	 * one, even when the base fields match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CppFindJourneysAlg$CppFjAlgId && super.equals(obj);
	}

	@Override
	public int getAlgClass()
	{
		return 0;
	}

	/**
	 * Creates the native algorithm from the group comp's pointer and wraps it with a dispose
	 * callback, so WrpFindJourneysAlg.dispose frees it when the wrapper is disposed; getGroupComp
	 * may throw TaskException.
	 */
	@Override
	public CppFuncBase$ICppGroupAlg createAlg(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group) throws TaskErrors$TaskException
	{
		return new CppFuncBase$CppGroupAlg(WrpFindJourneysAlg.create(group.getGroupComp(ctx).getPointer()), group, this,
			new CppNatObjects$ICppExplDisposable() {
				public void dispose(long cPtr)
				{
					WrpFindJourneysAlg.dispose(cPtr);
				}
			});
	}

	/**
	 * Builds one native stop list per input list; the result array is index-parallel to stopLists
	 * and holds the list pointers. Every native object is registered with the disposer, whose addP
	 * hands back the raw pointer. The pointers stay valid only while the disposer has not freed
	 * them. Returns null as soon as any stop names a timetable whose hash differs. Objects created
	 * before that point stay registered with the disposer.
	 */
	public static long[] tryCreatePathStops(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, ImmutableList<CmxFindJourneysAlg$FjStopList> stopLists, CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException
	{
		long[] stopListCPtrs = new long[stopLists.size()];

		for (int stopListN = 0; stopListN < stopLists.size(); stopListN++)
		{
			CmxFindJourneysAlg$FjStopList stopList = stopLists.get(stopListN);
			long[] stopCPtrs = new long[stopList.getStopWithTransfers().size()];
			for (int stopN = 0; stopN < stopCPtrs.length; stopN++)
			{
				CmxFindJourneysAlg$FjStopWithTransfer stop = stopList.getStopWithTransfers().get(stopN);
				// The decoded triple gives the timetable ident (first), the timetable hash to
				// check against (second), and a value passed to WrpStop.create together with the
				// timetable base (third).
				CommonClasses$Tripple<String, CommonClasses$LargeHash, Integer> decodedStopId = CppPlaces$CppGroupPoi.decodeStopId(stop.getStopWithTransferId());

				CppTts$CppTt tt = group.getTtByIdent(decodedStopId.getFirst());
				// A stop id encoded against a timetable with another hash no longer matches the
				// loaded data, so the whole result is abandoned and callers must handle null.
				if (!tt.getHash().equals(decodedStopId.getSecond())) return null;

				// Arguments are evaluated innermost first: the WrpStop is created and registered,
				// then the WrpStopWithTransfer built on it, then the outer WrpFjStopWithTransfer.
				// The disposer therefore receives them in inner-to-outer order.
				stopCPtrs[stopN] = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFjStopWithTransfer.create(
					disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpStopWithTransfer.create(
						disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpStop.create(
							tt.getTtBase(ctx).getPointer(),
							decodedStopId.getThird()
						), new CppNatObjects$ICppExplDisposable() {
							public void dispose(long cPtr)
							{
								WrpCommon$WrpStop.dispose(cPtr);
							}
						})),
						CppUtils$CppDateTimeUtils.getCppTimeSpan32(stop.getTimeSpan()),
						stop.getDistance()
					), new CppNatObjects$ICppExplDisposable() {
						public void dispose(long cPtr)
						{
							WrpCommon$WrpStopWithTransfer.dispose(cPtr);
						}
					})),
					stop.getPlaceInd(),
					CppUtils$CppDateTimeUtils.getCppTimeSpan32(stop.getMaxTimeSpanInaccurate()),
					CppUtils$CppDateTimeUtils.getCppTimeSpan32(stop.getMaxTimeSpanAccurate()),
					stop.getIsAccurate()
				), new CppNatObjects$ICppExplDisposable() {
					public void dispose(long cPtr)
					{
						WrpFjStopWithTransfer.dispose(cPtr);
					}
				}));
			}

			// The native list gets the stop pointer array and its length; an empty input list
			// gives a native list with count 0.
			stopListCPtrs[stopListN] = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFjStopList.create(
				stopCPtrs,
				stopCPtrs.length
			), new CppNatObjects$ICppExplDisposable() {
				public void dispose(long cPtr)
				{
					WrpFjStopList.dispose(cPtr);
				}
			}));
		}

		return stopListCPtrs;
	}

	/**
	 * Returns true at the first place of any list whose type is not GROUP_POI; empty input, or
	 * lists holding only group POIs, give false.
	 */
	public static boolean isAnyPlaceNotGroupPoi(ImmutableList<CmnFindJourneysAlg$FjPlaceList> placeLists)
	{
		for (CmnFindJourneysAlg$FjPlaceList placeList : placeLists)
		{
			for (CmnPlaces$IPlaceId place : placeList.getPlaces())
			{
				if (place.getPlaceType() != CmnPlaces$PlaceType.GROUP_POI)
					return true;
			}
		}

		return false;
	}

	/**
	 * Maps vehicle category ids to their positions in the timetable's category table, in ascending
	 * index order. Ids that are not in the table are ignored. For example, table ids [7, 3, 9]
	 * with forbidden ids {9, 7} give [0, 2].
	 */
	public static int[] createForbiddenVehCats(CppCommon$CppContextWrp ctx, CppTts$CppTt tt, HashSet<Integer> vehicleCatIds) throws TaskErrors$TaskException
	{
		ArrayList<Integer> forbiddenVehCatInds = new ArrayList<Integer>();
		// The timetable base is fetched again on each iteration, so any failure in getTtBase
		// surfaces as a TaskException partway through.
		int cnt = WrpVehicleCats.getLength(tt.getTtBase(ctx).getPointer());
		for (int i = 0; i < cnt; i++)
		{
			if (vehicleCatIds.contains(WrpVehicleCats.getId(tt.getTtBase(ctx).getPointer(), i)))
				forbiddenVehCatInds.add(i);
		}

		int[] result = new int[forbiddenVehCatInds.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = forbiddenVehCatInds.get(i);
		}
		return result;
	}

	/**
	 * The native params object goes into the builder rather than being freed here, so the returned
	 * pointer is valid only as long as the object that finally owns the built list.
	 */
	private static long createFjAlgParams(int[] algParams, ImmutableList.Builder<CppNatObjects$ICppNatObj> objectsToDisposeBld)
	{
		CppNatObjects$ICppNatObj algParamsNatObj = CppNatObjects$CppNatObjImpl.createMustDispose(WrpFjAlgParams.create(algParams, algParams.length), new CppNatObjects$ICppExplDisposable() {
			public void dispose(long cPtr)
			{
				WrpFjAlgParams.dispose(cPtr);
			}
		});
		objectsToDisposeBld.add(algParamsNatObj);
		return algParamsNatObj.getPointer();
	}

	/**
	 * Demotes a positive slot to -1 when the timetable lacks the given info flag bit. For example,
	 * slot value 1 with infoFlags 0 and flag 16 becomes -1, while infoFlags containing 16 leave it
	 * at 1. Slots already at or below 0 are left alone.
	 */
	private static void fixFjAlgBoolParamTt(CppTts$CppTt tt, int[] ttAlgParams, int index, int ttInfoFlag)
	{
		if (ttAlgParams[index] > 0 && (tt.getInfoFlags() & ttInfoFlag) == 0)
			ttAlgParams[index] = -1;
	}

	/**
	 * Works on the array from cloneAsArray of the given params, or of DEFAULT when they are null,
	 * then applies the five flag checks. The array must therefore have at least 81 entries.
	 */
	private static long createFjAlgParamsTt(CppTts$CppTt tt, CmnFindJourneysAlg$FjAlgParams algParams, ImmutableList.Builder<CppNatObjects$ICppNatObj> objectsToDisposeBld)
	{
		int[] algParams2 = (algParams != null ? algParams : CmnFindJourneysAlg$FjAlgParams.DEFAULT).cloneAsArray();
		fixFjAlgBoolParamTt(tt, algParams2, 80, 16);
		fixFjAlgBoolParamTt(tt, algParams2, 75, 32);
		fixFjAlgBoolParamTt(tt, algParams2, 76, 64);
		fixFjAlgBoolParamTt(tt, algParams2, 77, 128);
		fixFjAlgBoolParamTt(tt, algParams2, 78, 256);

		// Only the first three values are logged, as a quick trace of which params were chosen.
		LogUtils.d("FjAlgParams", "createFjAlgParamsTt: " + algParams2[0] + ", " + algParams2[1] + ", " + algParams2[2] + "...");
		return createFjAlgParams(algParams2, objectsToDisposeBld);
	}

	/**
	 * Same null-to-DEFAULT fallback as the per-timetable variant, but with no info-flag
	 * adjustment, since no single timetable applies at group level.
	 */
	private static long createFjAlgParamsGroup(CppGroups$CppGroup group, CmnFindJourneysAlg$FjAlgParams algParams, ImmutableList.Builder<CppNatObjects$ICppNatObj> objectsToDisposeBld)
	{
		int[] algParams2;
		if (algParams != null)
		{
			algParams2 = algParams.cloneAsArray();
		}
		else
		{
			algParams2 = CmnFindJourneysAlg$FjAlgParams.DEFAULT.cloneAsArray();
		}

		LogUtils.d("FjAlgParams", "createFjAlgParamsGroup: " + algParams2[0] + ", " + algParams2[1] + ", " + algParams2[2] + "...");
		return createFjAlgParams(algParams2, objectsToDisposeBld);
	}

	/**
	 * Builds the native WrpFjParams: one per-timetable params object per group timetable, one
	 * place list per path entry, the start time, offset and by-arrival flag, and group-level alg
	 * params. Every child object is collected in objectsToDisposeBld and handed to the result, so
	 * disposing the result also releases them. The caller owns the returned object.
	 */
	public static CppNatObjects$ICppNatObj createFjParams(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, CmnFindJourneysAlg$FjCommonParams cmnParams) throws TaskErrors$TaskException
	{
		HashSet<Integer> forbiddenVehCatIds = new HashSet<Integer>(cmnParams.getForbiddenVehCatIds());
		// Category params are keyed by timetable category id; if two entries share an id, the
		// later one replaces the earlier.
		SparseArray<CmnFindJourneysAlg$FjCommonParamsTtCat> algParamsForCats = new SparseArray<CmnFindJourneysAlg$FjCommonParamsTtCat>();
		for (CmnFindJourneysAlg$FjCommonParamsTtCat algParamsForCat : cmnParams.getParamsTtCats())
		{
			algParamsForCats.put(algParamsForCat.getTtCatId(), algParamsForCat);
		}

		ImmutableList.Builder<CppNatObjects$ICppNatObj> objectsToDisposeBld = ImmutableList.builder();

		long[] ttsGlobPointers = new long[group.getTts().size()];
		for (int i = 0; i < ttsGlobPointers.length; i++)
		{
			CppTts$CppTt tt = group.getTts().get(i);

			int[] forbiddenVehCatInds = createForbiddenVehCats(ctx, tt, forbiddenVehCatIds);

			// A timetable whose category has no entry gets null here, which createFjAlgParamsTt
			// replaces with DEFAULT.
			CmnFindJourneysAlg$FjCommonParamsTtCat algParamsForCat = algParamsForCats.get(tt.getTtCatId());

			CppNatObjects$ICppNatObj fjParamsTtGlob = CppNatObjects$CppNatObjImpl.createMustDispose(WrpFjParamsTt.create(
				createFjAlgParamsTt(tt, algParamsForCat != null ? algParamsForCat.getTtAlgParams() : null, objectsToDisposeBld),
				forbiddenVehCatInds,
				forbiddenVehCatInds.length
			), new CppNatObjects$ICppExplDisposable() {
				public void dispose(long cPtr)
				{
					WrpFjParamsTt.dispose(cPtr);
				}
			});
			objectsToDisposeBld.add(fjParamsTtGlob);
			// ttsGlobPointers is index-parallel to group.getTts(), and the native side receives it
			// together with its length.
			ttsGlobPointers[i] = fjParamsTtGlob.getPointer();
		}

		long[] pathPtrs = new long[cmnParams.getPath().size()];
		for (int i = 0; i < pathPtrs.length; i++)
		{
			// Each path entry becomes a native place list built with the current location point,
			// and it is owned through the same dispose list.
			CppNatObjects$ICppNatObj obj = CppFindJourneysAlg$CppFjFindPathStopsParam.createCppFjPlaceList(ctx, group, cmnParams.getPath().get(i),
				cmnParams.getCurrentLocPoint());
			objectsToDisposeBld.add(obj);
			pathPtrs[i] = obj.getPointer();
		}

		// Java evaluates arguments left to right, so createFjAlgParamsGroup adds its object to the
		// builder before objectsToDisposeBld.build() runs in the last argument. Reordering these
		// arguments would leave the group params out of the dispose list.
		return CppNatObjects$CppNatObjImpl.createMustDispose(WrpFjParams.create(
			pathPtrs, pathPtrs.length,
			CppUtils$CppDateTimeUtils.getCppDateTime(cmnParams.getStartDateTime()),
			cmnParams.getUsableJourneysStartTimeOffset(),
			cmnParams.getByArrival(),
			ttsGlobPointers,
			ttsGlobPointers.length,
			createFjAlgParamsGroup(group, cmnParams.getGroupAlgParams(), objectsToDisposeBld),
			0L
		), new CppNatObjects$ICppExplDisposable() {
			public void dispose(long cPtr)
			{
				WrpFjParams.dispose(cPtr);
			}
		}, objectsToDisposeBld.build());
	}

	/**
	 * Returns the inputs unchanged when the group id can load its comp. Otherwise it collects, per
	 * stop list, the timetables its stops actually use and asks the context which idents to load.
	 * It then builds a new algorithm id over those idents and keeps only the stops belonging to
	 * them. It returns null when no ident is generated or when any filtered stop list ends up
	 * empty.
	 */
	public static CommonClasses$Couple<CppFindJourneysAlg$CppFjAlgId, ImmutableList<CmxFindJourneysAlg$FjStopList>> tryGetFjParams2FromPathStops(CppCommon$CppContextWrp ctx, TaskInterfaces$ITask task, CppFindJourneysAlg$CppFjAlgId algId,
			LocPoint currentLocPoint, CppGroups$CppGroup group, ImmutableList<CmnFindJourneysAlg$FjPlaceList> path, ImmutableList<CmxFindJourneysAlg$FjStopList> pathStops)
	{
		if (!algId.getGroupId().canLoadGroupComp())
		{
			ArrayList<ArrayList<String>> presentTtsForStopLists = new ArrayList<ArrayList<String>>();

			for (int pathInd = 0; pathInd < pathStops.size(); pathInd++)
			{
				CmxFindJourneysAlg$FjStopList pathStopList = pathStops.get(pathInd);

				ArrayList<String> presentTtsForStopList = new ArrayList<String>();

				for (CmxFindJourneysAlg$FjStopWithTransfer stop : pathStopList.getStopWithTransfers())
				{
					// Stops flagged as outside the primary region do not make their timetable
					// count as present.
					if (stop.getOutsidePrimRegion()) continue;

					// The stop's place index points into the path entry at the same position, so
					// pathStops and path must be index-parallel.
					CmnPlaces$IPlaceId place = path.get(pathInd).getPlaces().get(stop.getPlaceInd());
					if (place.getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE)
					{
						// A custom place counts only when its timetable is in the group and that
						// timetable contains the place's location, resolved against the current
						// location point.
						CppTts$CppTt tt = group.containsTtByIdent(stop.getTtIdent()) ? group.getTtByIdent(stop.getTtIdent()) : null;
						if (tt == null || !tt.containsLocPoint(((CmnPlaces$ICustomPlace) place).getLocPoint(currentLocPoint))) continue;
					}

					// Keeps each timetable ident once per stop list, in the order first seen.
					if (!presentTtsForStopList.contains(stop.getTtIdent()))
						presentTtsForStopList.add(stop.getTtIdent());
				}

				presentTtsForStopLists.add(presentTtsForStopList);
			}

			// Per-list present idents and the engine's available idents, as a set, are passed to
			// the context, which picks the idents to load.
			ImmutableList<String> genTtIdents = ctx.context.generateIdentsToLoad(presentTtsForStopLists,
				new HashSet<String>(ctx.context.getEngine().getAvailSortedTtIdents()));

			if (genTtIdents.size() == 0) return null;

			final CppFindJourneysAlg$CppFjAlgId algId2 = new CppFindJourneysAlg$CppFjAlgId(new CmnClasses$GroupIdNormal(genTtIdents));

			ImmutableList.Builder<CmxFindJourneysAlg$FjStopList> stopListsBld = ImmutableList.builder();
			for (CmxFindJourneysAlg$FjStopList pathStopList : pathStops)
			{
				ImmutableList.Builder<CmxFindJourneysAlg$FjStopWithTransfer> stopWithTransfersBld = ImmutableList.builder();
				for (CmxFindJourneysAlg$FjStopWithTransfer stop : pathStopList.getStopWithTransfers())
				{
					// The filter keeps each stop whose timetable ident is among the generated
					// idents.
					if (genTtIdents.contains(stop.getTtIdent()))
						stopWithTransfersBld.add(stop);
				}

				ImmutableList<CmxFindJourneysAlg$FjStopWithTransfer> stopWithTransfers2 = stopWithTransfersBld.build();
				// A path entry left with no stops makes the whole result null, so the caller gets
				// no partial path.
				if (stopWithTransfers2.size() == 0) return null;

				stopListsBld.add(new CmxFindJourneysAlg$FjStopList(stopWithTransfers2));
			}

			// Builds the progress text from the prefix plus comma-separated abbreviations, in the
			// current language, of those generated idents that the group contains. For example,
			// idents A and B with only A in the group give the prefix followed by A's
			// abbreviation.
			StringBuilder loadingMessageBld = new StringBuilder("LOADING_TTS_PREFIX:");
			boolean first = true;
			for (String ttIdent : genTtIdents)
			{
				if (group.containsTtByIdent(ttIdent))
				{
					if (first) first = false; else loadingMessageBld.append(", ");
					CppTts$CppTt tt = group.getTtByIdent(ttIdent);
					loadingMessageBld.append(CppUtils$CppMStringUtils.getFromCpp(WrpTtDef.getAbbrevMs(tt.getTtDef().getPointer()), tt.getCurrentLangIndex(ctx.context), true));
				}
			}

			task.onTaskProgress(-2, loadingMessageBld.toString());
			return new CommonClasses$Couple<CppFindJourneysAlg$CppFjAlgId, ImmutableList<CmxFindJourneysAlg$FjStopList>>(algId2, stopListsBld.build());
		}
		else
		{
			return new CommonClasses$Couple<CppFindJourneysAlg$CppFjAlgId, ImmutableList<CmxFindJourneysAlg$FjStopList>>(algId, pathStops);
		}
	}

	/**
	 * Maps the native error code to a task error: 0 is OK, 1 no journeys, 2 unknown, 4 start date
	 * out of range, 5 wrong path, 6 no stop for the location. Any other code throws a
	 * RuntimeException.
	 */
	public static TaskErrors$ITaskError getErrorFromCpp(CppCommon$CppContextWrp ctx, long cPtr)
	{
		switch (WrpFjResult.getFjErrorCode(cPtr))
		{
			case 0:
				return TaskErrors$BaseError.createOk(ctx.createDebugInfoOk());

			case 1:
				return CmnFuncBase$CmnError.createNoJourneysFound(ctx.createDebugInfoErr());

			case 2:
				return TaskErrors$BaseError.createUnknown(ctx.createDebugInfoErr());

			case 4:
				return CmnFuncBase$CmnError.createStartDateOutOfRange(ctx.createDebugInfoErr());

			case 5:
				return CmnFuncBase$CmnError.createWrongPath(ctx.createDebugInfoErr());

			case 6:
				return CmnFuncBase$CmnError.createNoStopForGivenLocFound(ctx.createDebugInfoErr());

			default:
				throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Converts each intermediate section into its stored form; trip sections may look up sibling
	 * trips through the shared cache and disposer. Total time and distance come unchanged from
	 * createFjJourneySections.
	 */
	public static CmnFindJourneysAlg$FjJourney createFjJourney(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, long journeyCPtr, ImmutableList<CmnFindJourneysAlg$FjPlaceList> path, LocPoint currentLocPoint,
		CppNatObjects$CppDisposer disposer, CppFuncBase$ICppGroupAlg groupAlg, long[] cppTtGlobFilter, boolean findSiblingTrips,
		HashMap<CmnTrips$ITripSectionIdMult, CppFindJourneysAlg$SiblingTripsCacheElem> siblingTripsCache) throws TaskErrors$TaskException
	{
		CommonClasses$Tripple<ArrayList<LocFjSection>, Duration, Integer> sections = createFjJourneySections(ctx, group, journeyCPtr, path, currentLocPoint);

		ImmutableList.Builder<CmnFindJourneysAlg$IFjJourneySection> sectionsToStoreBld = ImmutableList.builder();

		for (LocFjSection sec : sections.getFirst())
		{
			sectionsToStoreBld.add(sec.createJourneySection(ctx, group, disposer, groupAlg, cppTtGlobFilter, findSiblingTrips, siblingTripsCache));
		}

		return new CmnFindJourneysAlg$FjJourney(sectionsToStoreBld.build(), sections.getSecond(), sections.getThird());
	}

	/**
	 * Uses the first section's departure and place and the last section's arrival and place, so
	 * the journey must have at least one section or indexing throws.
	 */
	public static CmnFindJourneysAlg$FjJourneyOnMap createFjJourneyOnMap(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, long journeyCPtr, ImmutableList<CmnFindJourneysAlg$FjPlaceList> path, LocPoint currentLocPoint) throws TaskErrors$TaskException
	{
		CommonClasses$Tripple<ArrayList<LocFjSection>, Duration, Integer> sections = createFjJourneySections(ctx, group, journeyCPtr, path, currentLocPoint);

		Duration transfersTimeSpan = Duration.ZERO;
		ImmutableList.Builder<CmnFindJourneysAlg$IFjJourneySectionOnMap> sectionsOnMapBld = ImmutableList.builder();

		for (LocFjSection sec : sections.getFirst())
		{
			sectionsOnMapBld.add(sec.createJourneySectionOnMap(ctx));
			// Only transfer sections add to the transfer time; trip sections are left out of this
			// sum.
			if (sec.getIsTransfer()) transfersTimeSpan = transfersTimeSpan.plus(sec.getTimeSpan(ctx));
		}

		return new CmnFindJourneysAlg$FjJourneyOnMap(sectionsOnMapBld.build(), sections.getFirst().get(0).getInDateTime(ctx), sections.getFirst().get(sections.getFirst().size() - 1).getOutDateTime(ctx),
			sections.getFirst().get(0).getInPlace(ctx), sections.getFirst().get(sections.getFirst().size() - 1).getOutPlace(ctx), sections.getSecond(),
			sections.getThird(), transfersTimeSpan);
	}

	/**
	 * Builds a stored trip section from a merged same-vehicle run. The departure stop comes from
	 * the first trip section and the arrival stop from the last, and the delay spec and vehicle
	 * category come from the first trip's data.
	 */
	public static CmnFindJourneysAlg$FjTripSection createFjTripSection(CppCommon$CppContextWrp ctx, CppTrips$CppTripSectionsBySameVeh baseTripSecBySameVeh, Duration maxGuarChangeTimeFromPrev) throws TaskErrors$TaskException
	{
		CppTrips$CppTripSection firstTripSec = baseTripSecBySameVeh.getTripSections().get(0);
		int firstTripStopInd = firstTripSec.getTripStopIndDep();
		CppTrips$CppTripSection lastTripSec = baseTripSecBySameVeh.getTripSections().get(baseTripSecBySameVeh.getTripSections().size() - 1);
		int lastTripStopInd = lastTripSec.getTripStopIndArr();

		CppTrips$CppTrip baseTrip = firstTripSec.getTrip();

		CmnTrips$TripNameStyle tns = baseTrip.getTns(ctx, firstTripStopInd, 0);

		CmnTrips$ITripSectionIdMult tripSectionId = baseTripSecBySameVeh.getId(ctx);

		CmnOnlineInfo$IDelaySpec delaySpec;
		// Delay spec choice: a trip with real-time info gets a real-time spec for the first
		// section's id. Otherwise a timetable of type 1 asks the trip itself, and any other
		// timetable asks the factory's cr2 variant. The last two can yield whatever their creators
		// return when they cannot build one.
		if (WrpTtComp.WrpTrips.getHasRtInfo(baseTrip.getTt().getTtComp(ctx).getPointer(), baseTrip.getTripInd()))
		{
			final CppTts$CppTt rtTt = baseTrip.getTt();
			delaySpec = ctx.context.getFactory().createRtTripDelaySpec(rtTt.getIdent(), rtTt.getVersionInt(), firstTripSec.createId(ctx),
				baseTrip.getTt().getRtInfoDepTimeLowerBoundMinutes(), baseTrip.getTt().getRtInfoDepTimeUpperBoundMinutes());
		}
		else if (baseTrip.getTt().getTtType() == 1)
		{
			delaySpec = baseTrip.createDelaySpecIfCan(ctx, firstTripSec.getBaseDate(), firstTripStopInd);
		}
		else
		{
			delaySpec = ctx.context.getFactory().createCr2DelaySpecIfCan(ctx, baseTripSecBySameVeh);
		}

		long ttDefCPtr = baseTrip.getTt().getTtBase(ctx).getPointer();
		// The vehicle at the first stop of the run decides the reported vehicle category id.
		int ttVehInd = WrpTtComp.WrpTrips.getVehicleIndex(baseTrip.getTt().getTtComp(ctx).getPointer(), baseTrip.getTripInd(), firstTripStopInd);
		int ttVehCatInd = WrpTtBase.WrpVehicles.getVehicleCatIndex(ttDefCPtr, ttVehInd);

		return new CmnFindJourneysAlg$FjTripSection(tripSectionId,
			baseTrip.getName(ctx, firstTripStopInd, 100, tns.isShowSecWithPrimText()),
			baseTrip.getName(ctx, firstTripStopInd, 107, tns.isShowSecWithPrimText()),
			tns, createTripStop(ctx, baseTrip, firstTripStopInd, tripSectionId.getStopDateTimeDep()), createTripStop(ctx, lastTripSec.getTrip(), lastTripStopInd, tripSectionId.getStopDateTimeArr()),
			baseTripSecBySameVeh.getTimeSpan(ctx), baseTripSecBySameVeh.getDistance(ctx), maxGuarChangeTimeFromPrev, baseTrip.getNotes(ctx, 16), delaySpec,
			baseTrip.getInmiteSmsTicketArea(), baseTripSecBySameVeh.createRouteChanges(ctx), WrpTtBase.WrpVehicleCats.getId(ttDefCPtr, ttVehCatInd)
		);
	}

	/**
	 * Walks the native sections: type 0 becomes a transfer, and type 1 starts a trip run that
	 * absorbs following type-1 sections flagged as staying on the same vehicle. Other types throw.
	 * For example, types [0, 1, 1 staying, 1 not staying, 0] give a transfer, a merged trip of
	 * sections 1–2, a trip of section 3, and a transfer. Returns the sections, total time
	 * including waits, and distance.
	 */
	static CommonClasses$Tripple<ArrayList<LocFjSection>, Duration, Integer> createFjJourneySections(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, long journeyCPtr, ImmutableList<CmnFindJourneysAlg$FjPlaceList> path, LocPoint currentLocPoint) throws TaskErrors$TaskException
	{
		ArrayList<LocFjSection> resultSections = new ArrayList<LocFjSection>();

		int secCount = WrpFjJourney.getFjJourneySectionsCount(journeyCPtr);
		DateTime journeyEnd = null;
		Duration journeyTimeSpan = Duration.ZERO;
		int distance = 0;

		for (int i = 0; i < secCount; i++)
		{
			long secCPtr = WrpFjJourney.getFjJourneySectionAtCPtr(journeyCPtr, i);
			DateTime secInDateTime, secOutDateTime;
			switch (WrpFjJourneySection.getFjJourneySectionType(secCPtr))
			{
				case 0:
					// Only the first section gets the origin place (first path list, at the native
					// from-index), and only the last gets the destination (last path list, at the
					// to-index). Other ends are null and are resolved from native stops. A journey
					// with a single transfer gets both.
					CmnFindJourneysAlg$FjTransfer transfer = createTransferFromCpp(ctx, group, secCPtr, currentLocPoint,
						i == 0 ? path.get(0).getPlaces().get(WrpFjJourney.getFromParamIndex(journeyCPtr)) : null,
						i == secCount - 1 ? path.get(path.size() - 1).getPlaces().get(WrpFjJourney.getToParamIndex(journeyCPtr)) : null);
					resultSections.add(new LocFjTransfer(transfer));

					secInDateTime = transfer.getInDateTime();
					secOutDateTime = transfer.getOutDateTime();
					journeyTimeSpan = journeyTimeSpan.plus(transfer.getTimeSpan());
					// A transfer with a negative distance is simply not added; it does not mark
					// the total as unknown the way a trip section does.
					if (distance >= 0 && transfer.getDistance() >= 0) distance += transfer.getDistance();
					break;

				case 1:
					ImmutableList.Builder<CppTrips$CppTripSection> tripSections = ImmutableList.builder();
					tripSections.add(CppTrips$CppTripSection.createFromPtr(ctx, group,
						WrpFjJourneySection.WrpTripSection.getTripSectionCPtr(secCPtr)));
					int j = i + 1;
					for (; j < secCount; j++)
					{
						long secCPtr2 = WrpFjJourney.getFjJourneySectionAtCPtr(journeyCPtr, j);
						if (WrpFjJourneySection.getFjJourneySectionType(secCPtr2) == 1 &&
							WrpFjJourneySection.WrpTripSection.getIsStayingOnSameVehFromPrev(secCPtr2))
						{
							tripSections.add(CppTrips$CppTripSection.createFromPtr(ctx, group,
								WrpFjJourneySection.WrpTripSection.getTripSectionCPtr(secCPtr2)));
						}
						else
						{
							break;
						}
					}
					// Sets i to the last merged index so that the loop's i++ resumes at the first
					// unmerged section. In the example above, j stops at 3, i becomes 2, and the
					// next pass handles section 3.
					i = j - 1;
					CppTrips$CppTripSectionsBySameVeh tripSectionsBySameVeh = new CppTrips$CppTripSectionsBySameVeh(tripSections.build());
					// The max guaranteed change time is taken from the run's first native section,
					// which is the change into this vehicle.
					resultSections.add(new LocFjTripSection(
						tripSectionsBySameVeh,
						CppUtils$CppDateTimeUtils.getTimeSpanFromCpp(WrpFjJourneySection.WrpTripSection.getMaxGuarChangeTimeFromPrev(secCPtr))
					));

					CmnTrips$ITripSectionId tripSectionId = tripSectionsBySameVeh.getId(ctx);
					secInDateTime = tripSectionId.getStopDateTimeDep();
					secOutDateTime = tripSectionId.getStopDateTimeArr();

					journeyTimeSpan = journeyTimeSpan.plus(tripSectionsBySameVeh.getTimeSpan(ctx));
					int secDistance = tripSectionsBySameVeh.getDistance(ctx);
					// A negative trip distance makes the total -1, and it stays -1 because later
					// additions require distance >= 0.
					if (secDistance < 0) distance = -1;
					else if (distance >= 0) distance += secDistance;
					break;

				default:
					throw new Exceptions$NotImplementedException();
			}

			// waiting time between the previous section and this one
			if (journeyEnd != null) journeyTimeSpan = journeyTimeSpan.plus(new Duration(journeyEnd, secInDateTime));
			// journeyEnd is null only before the first section; afterwards each section's out time
			// is the start of the next gap. For example, one section ends at 10:05 and the next
			// starts at 10:12, which adds 7 minutes.
			journeyEnd = secOutDateTime;
		}

		return new CommonClasses$Tripple<ArrayList<LocFjSection>, Duration, Integer>(resultSections, journeyTimeSpan, distance);
	}

	/**
	 * Null source or target places are resolved from the native transfer's in or out stop as group
	 * POIs. A given path place is used as is, and the utils for its place type build the transfer
	 * end.
	 */
	public static CmnFindJourneysAlg$FjTransfer createTransferFromCpp(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, long sectionCPtr, LocPoint currentLocPoint, CmnPlaces$IPlaceId sourcePlace, CmnPlaces$IPlaceId targetPlace) throws TaskErrors$TaskException
	{
		if (sourcePlace == null) sourcePlace = CppPlaces$CppGroupPoi.createFromStopPtr(ctx, group, WrpFjJourneySection.WrpTransfer.getInPlaceCPtr(sectionCPtr)).getGroupPoiId(ctx);
		if (targetPlace == null) targetPlace = CppPlaces$CppGroupPoi.createFromStopPtr(ctx, group, WrpFjJourneySection.WrpTransfer.getOutPlaceCPtr(sectionCPtr)).getGroupPoiId(ctx);

		return new CmnFindJourneysAlg$FjTransfer(
			CppUtils$CppPlaceUtils.getPlaceIdUtils(sourcePlace).createTransferPlaceIn(sourcePlace, ctx, group, sectionCPtr),
			CppUtils$CppPlaceUtils.getPlaceIdUtils(targetPlace).createTransferPlaceOut(targetPlace, ctx, group, sectionCPtr),
			CppUtils$CppDateTimeUtils.getDateTimeFromCpp(WrpFjJourneySection.WrpTransfer.getInDateTime(sectionCPtr)),
			CppUtils$CppDateTimeUtils.getDateTimeFromCpp(WrpFjJourneySection.WrpTransfer.getOutDateTime(sectionCPtr)),
			CppUtils$CppDateTimeUtils.getTimeSpanFromCpp(WrpFjJourneySection.getTimeSpan(sectionCPtr)),
			WrpFjJourneySection.getDistance(sectionCPtr),
			CppUtils$CppLocationUtils.getLocLineFromCpp(WrpFjJourneySection.WrpTransfer.getIntermLineCPtr(sectionCPtr), false),
			WrpFjJourneySection.WrpTransfer.getIsAccurate(sectionCPtr)
		);
	}

	/**
	 * Does nothing when the check is forced off; otherwise throws for the first group timetable
	 * without a valid license, naming it in the app's current language.
	 */
	public static void checkLicense(CppCommon$CppContextWrp ctx, CppFuncBase$ICppGroupAlg groupAlg, boolean isForceLicVersionNoCheck) throws TaskErrors$TaskException
	{
		if (!isForceLicVersionNoCheck)
		{
			for (CppTts$CppTt tt : groupAlg.getGroup().getTts())
			{
				if (!ctx.context.isLicenseValid(tt.getIdent()))
					throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createLicenseNotValid(ctx.createDebugInfoErr(), tt.GetName(ctx.context.getAppCurrentLangAbbrev())));
			}
		}
	}

	/**
	 * Resolves the group POI at the trip's stop index and pairs its id, full name and location
	 * with the given time.
	 */
	static CmnFindJourneysAlg$FjTripStop createTripStop(CppCommon$CppContextWrp ctx, CppTrips$CppTrip trip, int tripStopInd, DateTime dateTime) throws TaskErrors$TaskException
	{
		CppPlaces$CppGroupPoi groupPoi = trip.getTripStopGroupPoi(ctx, tripStopInd);
		return new CmnFindJourneysAlg$FjTripStop(tripStopInd, groupPoi.getGroupPoiId(ctx), groupPoi.getFullName(ctx), dateTime, groupPoi.getLocPoint(ctx));
	}

	/**
	 * Same POI lookup as createTripStop, but without a time, for use as a section's in or out
	 * place.
	 */
	static CmnFindJourneysAlg$FjTransferPlace createPlace(CppCommon$CppContextWrp ctx, CppTrips$CppTrip trip, int tripStopInd) throws TaskErrors$TaskException
	{
		CppPlaces$CppGroupPoi groupPoi = trip.getTripStopGroupPoi(ctx, tripStopInd);
		return new CmnFindJourneysAlg$FjTransferPlace(groupPoi.getGroupPoiId(ctx), groupPoi.getFullName(ctx), groupPoi.getLocPoint(ctx));
	}

	/**
	 * Intermediate section form that lets one pass over the native journey feed both the stored
	 * list form and the map form.
	 */
	static abstract class LocFjSection
	{
		public abstract Duration getTimeSpan(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException;
		public abstract DateTime getInDateTime(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException;
		public abstract DateTime getOutDateTime(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException;
		public abstract CmnPlaces$IPlace getInPlace(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException;
		public abstract CmnPlaces$IPlace getOutPlace(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException;
		public abstract boolean getIsTransfer();
		public abstract CmnFindJourneysAlg$IFjJourneySection createJourneySection(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, CppNatObjects$CppDisposer disposer, CppFuncBase$ICppGroupAlg groupAlg, long[] cppTtGlobFilter, boolean findSiblingTrips,
			HashMap<CmnTrips$ITripSectionIdMult, CppFindJourneysAlg$SiblingTripsCacheElem> siblingTripsCache) throws TaskErrors$TaskException;
		public abstract CmnFindJourneysAlg$IFjJourneySectionOnMap createJourneySectionOnMap(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException;
	}

	/**
	 * Holds one merged same-vehicle run and the max guaranteed change time into it from the
	 * previous section.
	 */
	static class LocFjTripSection extends LocFjSection
	{
		public final CppTrips$CppTripSectionsBySameVeh tripSections;
		public final Duration maxGuarChangeTimeFromPrev;

		public LocFjTripSection(CppTrips$CppTripSectionsBySameVeh tripSections, Duration maxGuarChangeTimeFromPrev)
		{
			this.tripSections = tripSections;
			this.maxGuarChangeTimeFromPrev = maxGuarChangeTimeFromPrev;
		}

		public Duration getTimeSpan(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException
		{
			return tripSections.getTimeSpan(ctx);
		}

		public DateTime getInDateTime(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException
		{
			return tripSections.getDepDateTime(ctx);
		}

		public DateTime getOutDateTime(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException
		{
			return tripSections.getArrDateTime(ctx);
		}

		/**
		 * The in place is the departure stop of the run's first trip section, and the out place
		 * below is the arrival stop of its last.
		 */
		public CmnPlaces$IPlace getInPlace(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException
		{
			CppTrips$CppTripSection firstTripSec = tripSections.getTripSections().get(0);
			return createPlace(ctx, firstTripSec.getTrip(), firstTripSec.getTripStopIndDep());
		}

		public CmnPlaces$IPlace getOutPlace(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException
		{
			CppTrips$CppTripSection lastTripSec = tripSections.getTripSections().get(tripSections.getTripSections().size() - 1);
			return createPlace(ctx, lastTripSec.getTrip(), lastTripSec.getTripStopIndArr());
		}

		public boolean getIsTransfer()
		{
			return false;
		}

		/**
		 * Wraps the base section alone, then, when sibling trips are requested, attaches next and
		 * previous siblings. Each direction comes from the cache entry for the run's id or, on a
		 * miss, from a native search passing 2. Empty sibling lists leave the wrapper unchanged.
		 */
		public CmnFindJourneysAlg$IFjJourneySection createJourneySection(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, CppNatObjects$CppDisposer disposer, CppFuncBase$ICppGroupAlg groupAlg, long[] cppTtGlobFilter, boolean findSiblingTrips,
			HashMap<CmnTrips$ITripSectionIdMult, CppFindJourneysAlg$SiblingTripsCacheElem> siblingTripsCache) throws TaskErrors$TaskException
		{
			CmnFindJourneysAlg$FjTripSection baseTripSection = createFjTripSection(ctx, tripSections, maxGuarChangeTimeFromPrev);
			CmnTrips$ITripSectionIdMult baseTripId = tripSections.getId(ctx);
			CmnFindJourneysAlg$FjTripSectionWrp result = new CmnFindJourneysAlg$FjTripSectionWrp(ImmutableList.of(baseTripSection), 0, 0);

			if (findSiblingTrips)
			{
				CppFindJourneysAlg$SiblingTripsCacheElem cachedSiblingTrips = siblingTripsCache.get(baseTripId);
				ImmutableList<CmnFindJourneysAlg$FjTripSection> siblingsNext = cachedSiblingTrips != null ?
					cachedSiblingTrips.siblingsNext :
					CppFindJourneysAlg$CppFjFindSiblingTripsParam.doFindSiblingTrips(ctx, groupAlg, disposer, tripSections, true, cppTtGlobFilter, 2);

				if (siblingsNext.size() > 0)
				{
					result = result.cloneWithNextTripSections(siblingsNext, false);
				}

				ImmutableList<CmnFindJourneysAlg$FjTripSection> siblingsPrev = cachedSiblingTrips != null ?
					cachedSiblingTrips.siblingsPrev :
					CppFindJourneysAlg$CppFjFindSiblingTripsParam.doFindSiblingTrips(ctx, groupAlg, disposer, tripSections, false, cppTtGlobFilter, 2);

				if (siblingsPrev.size() > 0)
				{
					result = result.cloneWithPrevTripSections(siblingsPrev, false);
				}

				// Both lists are stored on a miss, empty ones included, so a later section with
				// the same id reuses them without searching again.
				if (cachedSiblingTrips == null)
				{
					siblingTripsCache.put(baseTripId, new CppFindJourneysAlg$SiblingTripsCacheElem(siblingsNext, siblingsPrev));
				}
			}

			return result;
		}

		/**
		 * The map form is named and styled from the first trip at its departure stop, and the
		 * vehicle category is taken at that same stop.
		 */
		public CmnFindJourneysAlg$IFjJourneySectionOnMap createJourneySectionOnMap(CppCommon$CppContextWrp ctx) throws TaskErrors$TaskException
		{
			CppTrips$CppTripSection firstTripSec = tripSections.getTripSections().get(0);
			int tripStopInd = firstTripSec.getTripStopIndDep();
			CppTrips$CppTrip trip = firstTripSec.getTrip();
			CmnTrips$TripNameStyle tns = trip.getTns(ctx, tripStopInd, 1);

			long ttDefCPtr = trip.getTt().getTtBase(ctx).getPointer();
			int ttVehInd = WrpTtComp.WrpTrips.getVehicleIndex(trip.getTt().getTtComp(ctx).getPointer(), trip.getTripInd(), tripStopInd);
			int ttVehCatInd = WrpTtBase.WrpVehicles.getVehicleCatIndex(ttDefCPtr, ttVehInd);

			return new CmnFindJourneysAlg$FjTripSectionOnMap(tripSections.getId(ctx),
				trip.getName(ctx, tripStopInd, 101, tns.isShowSecWithPrimText()),
				tns, trip.getNotes(ctx, 16), trip.getInmiteSmsTicketArea(), WrpTtBase.WrpVehicleCats.getId(ttDefCPtr, ttVehCatInd));
		}
	}

	/**
	 * Wraps an already built transfer, which is itself returned as both the stored and the map
	 * section; ctx is not used here.
	 */
	static class LocFjTransfer extends LocFjSection
	{
		public final CmnFindJourneysAlg$FjTransfer transfer;

		public LocFjTransfer(CmnFindJourneysAlg$FjTransfer transfer)
		{
			this.transfer = transfer;
		}

		public Duration getTimeSpan(CppCommon$CppContextWrp ctx)
		{
			return transfer.getTimeSpan();
		}

		public DateTime getInDateTime(CppCommon$CppContextWrp ctx)
		{
			return transfer.getInDateTime();
		}

		public DateTime getOutDateTime(CppCommon$CppContextWrp ctx)
		{
			return transfer.getOutDateTime();
		}

		public CmnPlaces$IPlace getInPlace(CppCommon$CppContextWrp ctx)
		{
			return transfer.getInPlace();
		}

		public CmnPlaces$IPlace getOutPlace(CppCommon$CppContextWrp ctx)
		{
			return transfer.getOutPlace();
		}

		public boolean getIsTransfer()
		{
			return true;
		}

		public CmnFindJourneysAlg$IFjJourneySection createJourneySection(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group, CppNatObjects$CppDisposer disposer, CppFuncBase$ICppGroupAlg groupAlg, long[] cppTtGlobFilter, boolean findSiblingTrips,
			HashMap<CmnTrips$ITripSectionIdMult, CppFindJourneysAlg$SiblingTripsCacheElem> siblingTripsCache)
		{
			return transfer;
		}

		public CmnFindJourneysAlg$IFjJourneySectionOnMap createJourneySectionOnMap(CppCommon$CppContextWrp ctx)
		{
			return transfer;
		}
	}
}
