/*
 * Request parameters for the second find-departures call on the native engine. createResult passes
 * itself as a block to the engine's processBlock, together with its CppFdAlgId. process then
 * converts both stop lists to native objects, resolves the optional vehicle, builds the native
 * parameter object, runs findDepartures2Ptr and converts the native result. Every native object in
 * a run is registered with one CppDisposer scope. Trips in the result are built one by one by
 * createTrip, each from a native trip pointer.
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
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdFindDepartures2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg$WrpFdResult;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CppFindDeparturesAlg$CppFdFindDepartures2Param extends CmxFindDeparturesAlg$FdFindDepartures2Param implements CppFuncBase$ICppGroupAlgBlock<CmnFindDeparturesAlg$FdFindDeparturesResult> {
	public CppFindDeparturesAlg$CppFdFindDepartures2Param(CmnFindDeparturesAlg$FdAlgId fdAlgId,
			CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals,
			boolean forwards, CmnFindDeparturesAlg$FdVehStopDirId vehStopDirId, boolean tnsVertical, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers,
			ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers) {
		super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical, stopWithTransfers, dirStopWithTransfers);
	}

	public CppFindDeparturesAlg$CppFdFindDepartures2Param(ApiDataIO$ApiDataInput d) {
		super(d);
	}

	/**
	 * Needs a CppCommon$ICppContext, since the cast throws for any other context. The wrapper
	 * bundles the context, this parameter and the task for the native calls.
	 */
	public CmnFindDeparturesAlg$FdFindDeparturesResult createResult(CmnClasses$IContext c, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		CppCommon$ICppContext context = (CppCommon$ICppContext)c;
		return context.getEngine().processBlock(new CppCommon$CppContextWrp(context, this, task), getGroupAlgId(), task, this);
	}

	public CmnFindDeparturesAlg$FdFindDeparturesResult process(final CppCommon$CppContextWrp contextWrp, final CppFuncBase$ICppGroupAlg alg, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {  					
	    // The native objects below are registered with this disposer, so their lifetime is tied to
	    // the block rather than to single calls.
	    return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindDeparturesAlg$FdFindDeparturesResult>() {
	    	public CmnFindDeparturesAlg$FdFindDeparturesResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException { 
	    		long[] stops = CppFindDeparturesAlg$CppFdAlgId.tryCreateCppStopWithTransfers(contextWrp, alg.getGroup(), disposer, getStopWithTransfers());	
				// Null means a stop id was made against a timetable hash that no longer matches.
				// The request ends with StopNotFound and no search is run.
				if (stops == null)
					return createErrorResult(CmnFuncBase$CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
				
				long[] dirStops = CppFindDeparturesAlg$CppFdAlgId.tryCreateCppStopWithTransfers(contextWrp, alg.getGroup(), disposer, getDirStopWithTransfers());
				if (dirStops == null)
					return createErrorResult(CmnFuncBase$CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
				
				// The vehicle is resolved only when a vehicle stop direction is given. Its
				// timetable position in the group and its vehicle index are passed on, and -1 is
				// used for both otherwise.
				CppTrips$CppVehicle tsVeh = null;
				if (getVehStopDirId() != null)
					tsVeh = CppTrips$CppVehicle.createFromIdOrThrow(contextWrp, alg.getGroup(), getVehStopDirId().getVehId());					
				
				// The params object and the result are both registered with the disposer. The
				// native search gets the algorithm pointer, the params, and both stop arrays with
				// their lengths. The result pointer stays valid while createResult reads it.
				final long resultPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findDepartures2Ptr(alg.getPointer(), disposer.addP(
						  	createCppFdParams(contextWrp, alg.getGroup(), CppFindDeparturesAlg$CppFdFindDepartures2Param.this, tsVeh != null ? alg.getGroup().getTts().indexOf(tsVeh.getTt()) : -1, tsVeh != null ? tsVeh.getVehInd() : -1)),
						  	stops, stops.length, dirStops, dirStops.length), new CppNatObjects$ICppExplDisposable() {
					public void dispose(long pointer) {
						WrpFindDeparturesAlg$WrpFdResult.dispose(pointer);
					}
				}));  
				
				return createResult(alg.getGroup(), contextWrp, CppFindDeparturesAlg$CppFdFindDepartures2Param.this, getFdAlgId(), resultPtr);
	    	}
	    });
	}
	
	/**
	 * Builds the native params object and collects every child object it points to in retB. The
	 * children are handed to createMustDispose together with the params, so they are tied to it.
	 */
	public static CppNatObjects$ICppNatObj createCppFdParams(final CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, 
			final CmnFindDeparturesAlg$FdFindDeparturesParam fdParam, int ttInd, int vehInd) throws TaskErrors$TaskException {
		ImmutableList.Builder<CppNatObjects$ICppNatObj> retB = ImmutableList.builder();
		
		// The vehicle stop index is looked up before any native object is created.
		int vehStopInd = -1;
		if (fdParam.getVehStopDirId() != null) {
   			// ttInd must be a valid group index here. process passes -1 only when
   			// getVehStopDirId() is null, so this line is never reached with -1. The poi id is
   			// narrowed to int, and the approximate stop index is given as a hint.
   			vehStopInd = WrpTtBase.WrpVehicles.findVehStopIndIfAny(group.getTts().get(ttInd).getTtBase(contextWrp).getPointer(), vehInd, (int)fdParam.getVehStopDirId().getPoiId(), fdParam.getVehStopDirId().getVehStopIndApproximate(), -1);
   			// A negative index means the vehicle does not serve the stop, so the request fails
   			// with StopNotFound before any native object exists.
   			if (vehStopInd < 0)
   				throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
		}
						
		// One attribute object is made for each timetable in the group, each built from an empty
		// int array and a count of 0, so the array length equals the group's timetable count.
		final long[] attrTtPtrs = new long[group.getTts().size()];
   		for (int ttI = 0; ttI < attrTtPtrs.length; ttI++) {													
   			final CppNatObjects$ICppNatObj attrTt = CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParamsTt.create(new int[0], 0), new CppNatObjects$ICppExplDisposable() {
				public void dispose(long pointer) {
					WrpFindDeparturesAlg.WrpFdParamsTt.dispose(pointer);
				}
			});
   			attrTtPtrs[ttI] = attrTt.getPointer();    	
   			retB.add(attrTt);
    	}	    	
   		
   		// The place is built by utilities chosen for the concrete place-id type, and it also
   		// receives the current location point.
   		CppNatObjects$ICppNatObj placePtr = CppNatObjects$CppNatObjImpl.createMustDispose(CppUtils$CppPlaceUtils.getPlaceIdUtils(fdParam.getPlaceId()).createCppFdPlace(contextWrp, 
   				fdParam.getPlaceId(), group, fdParam.getCurrentLocPoint()), new CppNatObjects$ICppExplDisposable() {
			public void dispose(long pointer) {
				WrpFindDeparturesAlg.WrpFdPlace.dispose(pointer);
			}
		});
   		retB.add(placePtr);
   		
   		CppNatObjects$ICppNatObj dirPtr = null;
   		// The direction place is optional. When it is absent, 0 is passed as its pointer to
   		// WrpFdParams.create.
   		if (fdParam.getDirId() != null) {
			dirPtr = CppNatObjects$CppNatObjImpl.createMustDispose(CppUtils$CppPlaceUtils.getPlaceIdUtils(fdParam.getDirId()).createCppFdPlace(contextWrp, 
					fdParam.getDirId(), group, fdParam.getCurrentLocPoint()), new CppNatObjects$ICppExplDisposable() {
				public void dispose(long pointer) {
					WrpFindDeparturesAlg.WrpFdPlace.dispose(pointer);
				}
			});    				
			retB.add(dirPtr);
		}

   		CppNatObjects$ICppNatObj vehStopDirParam = null;
   		if (fdParam.getVehStopDirId() != null) {
   			vehStopDirParam = CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdVehStopDirId.create(ttInd, vehInd, vehStopInd, fdParam.getVehStopDirId().getTripDir()), new CppNatObjects$ICppExplDisposable() {
    			public void dispose(long pointer) {
    				WrpFindDeparturesAlg.WrpFdVehStopDirId.dispose(pointer);
    			}
    		});    		
    		retB.add(vehStopDirParam);
		}
   			    		
		// Combines the child pointers, the converted start date-time, the arrivals and forwards
		// flags, and the attribute array with its length. Absent direction and vehicle-stop
		// objects are passed as 0.
		return CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParams.create(placePtr.getPointer(), dirPtr != null ? dirPtr.getPointer() : 0, 
				CppUtils$CppDateTimeUtils.getCppDateTime(fdParam.getStartDateTime()), fdParam.getArrivals(), fdParam.getForwards(), attrTtPtrs, attrTtPtrs.length, 
				vehStopDirParam != null ? vehStopDirParam.getPointer() : 0, -1, false), new CppNatObjects$ICppExplDisposable() {
			public void dispose(long pointer) {
				WrpFindDeparturesAlg.WrpFdParams.dispose(pointer);
			}
		}, retB.build());
	}
	
	/**
	 * The native error code is checked first. On a non-ok code the error result is returned and no
	 * trips are read.
	 */
	public static CmnFindDeparturesAlg$FdFindDeparturesResult createResult(CppGroups$CppGroup group, CppCommon$CppContextWrp contextWrp, CmnFindDeparturesAlg$FdFindDeparturesParam param,
			CmnFindDeparturesAlg$FdAlgId doneFdAlgId, long resultPtr) throws TaskErrors$TaskException {			
		TaskErrors$ITaskError err = CppFindDeparturesAlg$CppFdAlgId.getErrorFromCpp(contextWrp, WrpFindDeparturesAlg$WrpFdResult.getFdErrorCode(resultPtr));
		if (!err.isOk())
			return param.createErrorResult(err);
		
		ImmutableList.Builder<CmnFindDeparturesAlg$FdTrip> tripsB = ImmutableList.builder();
	    // Trips are read in native order, from index 0 up to the trip count reported by the
	    // result.
	    for (int i = 0, cnt = WrpFindDeparturesAlg$WrpFdResult.getFdTripsCount(resultPtr); i < cnt; i++)
	    	tripsB.add(createTrip(group, contextWrp, param.getArrivals(), WrpFindDeparturesAlg$WrpFdResult.getFdTripAtCPtr(resultPtr, i), param.getTnsVertical()));    	
	    
		// The result records doneFdAlgId as the algorithm that produced it, alongside an ok error
		// tagged with the log tag and task id.
		return new CmnFindDeparturesAlg$FdFindDeparturesResult(param, TaskErrors$BaseError.createOk(contextWrp.paramLogTag, contextWrp.taskId), doneFdAlgId, tripsB.build());	    				
	}

	private static CmnFindDeparturesAlg$FdTrip createTrip(CppGroups$CppGroup group, CppCommon$CppContextWrp contextWrp, boolean arrivals, long tripPtr, boolean tnsVertical) throws TaskErrors$TaskException {		
		CppTrips$CppTrip trip = CppTrips$CppTrip.createFromPtr(contextWrp, group, WrpFindDeparturesAlg.WrpFdTrip.getTripCPtr(tripPtr));				
		int tripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getTripStopIndex(tripPtr);
		int dirTripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getDirTripStopIndex(tripPtr);
		CppTrips$CppTripSection tripSection;
		// The section runs from the smaller to the larger of the two stop indices, so tripStopInd
		// 7 with dirTripStopInd 3 gives 3..7 in either direction.
		tripSection = new CppTrips$CppTripSection(trip, tripStopInd < dirTripStopInd ? tripStopInd : dirTripStopInd, tripStopInd < dirTripStopInd ? dirTripStopInd : tripStopInd, 
				CppUtils$CppDateTimeUtils.getDateFromCpp(WrpFindDeparturesAlg.WrpFdTrip.getBaseDate(tripPtr)));
		
		// The name style is taken at the queried stop, and tnsVertical picks which style argument
		// is passed.
		CmnTrips$TripNameStyle tns = trip.getTns(contextWrp, tripStopInd, tnsVertical ? 2 : 3);
		CmnOnlineInfo$IDelaySpec ds;
		// Timetables whose type is not 1 get their delay spec from the context factory, using a
		// collection that holds only this section. Type 1 asks the trip itself, at the section's
		// base date.
		if (trip.getTt().getTtType() != 1)
			ds = contextWrp.context.getFactory().createCr2DelaySpecIfCan(contextWrp, new CppTrips$CppTripSectionsBySameVeh(ImmutableList.of(tripSection)));
		else
			ds = trip.createDelaySpecIfCan(contextWrp, tripSection.getBaseDate(), tripStopInd);
		
		// The end-stop name comes from the first stop when the direction stop comes before the
		// queried one, and from the last stop otherwise. tripStopInd 5 with dirTripStopInd 2 picks
		// index 0.
		return new CmnFindDeparturesAlg$FdTrip(tripSection.createId(contextWrp), arrivals, trip.getName(contextWrp, tripStopInd, 103, tns.isShowSecWithPrimText()),
				tns, trip.getNotes(contextWrp, 16), trip.getTripStopGroupPoi(contextWrp, dirTripStopInd < tripStopInd ? 0 : trip.getTripLength(contextWrp) - 1).getFullName(contextWrp),
				ds, trip.getInmiteSmsTicketArea());				
	}

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(final TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}
	
	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}

	/**
	 * Assumes the alg id given at construction is a CppFdAlgId, since this cast throws
	 * ClassCastException for any other FdAlgId.
	 */
	public CppFindDeparturesAlg$CppFdAlgId getGroupAlgId() {
		return (CppFindDeparturesAlg$CppFdAlgId)getFdAlgId();
	}
	
	public boolean equals(Object o) {
		return (o instanceof CppFindDeparturesAlg$CppFdFindDepartures2Param) && super.equals(o);
	}

	/**
	 * Rebuilds parameters from serialized ApiDataInput, and newArray supplies typed arrays.
	 */
	public final static ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindDepartures2Param> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindDepartures2Param>() {
		public CppFindDeparturesAlg$CppFdFindDepartures2Param create(ApiDataIO$ApiDataInput in) {
			return new CppFindDeparturesAlg$CppFdFindDepartures2Param(in);
		}
		
		public CppFindDeparturesAlg$CppFdFindDepartures2Param[] newArray(int size) {
			return new CppFindDeparturesAlg$CppFdFindDepartures2Param[size];
		}
	};
}
