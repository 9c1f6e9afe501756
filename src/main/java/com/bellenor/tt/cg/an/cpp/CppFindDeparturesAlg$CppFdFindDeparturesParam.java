/*
 * Holds one find-departures request and answers it against native group data, giving back
 * departures, or arrivals when the arrivals flag is set. createResult has the engine open the
 * group for the request's group id. When that group id reports canLoadGroupComp, it builds native
 * parameters, calls the native search and converts the native result. Otherwise it first searches
 * stops around the place, and around the direction if one is given, picks an algorithm id and stop
 * lists from them, and runs a second-stage param through the engine. Native pointers are
 * registered with the disposer that runThrows supplies.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.CommonClasses$Tripple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdFindStopsAroundResult;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg$WrpFdResult;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CppFindDeparturesAlg$CppFdFindDeparturesParam extends CmnFindDeparturesAlg$FdFindDeparturesParam {
    /**
     * Rebuilds instances from serialized input through the input constructor; newArray only
     * allocates a typed array of the requested size.
     */
    public static final ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindDeparturesParam> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindDeparturesParam>() {
        public CppFindDeparturesAlg$CppFdFindDeparturesParam create(ApiDataIO$ApiDataInput input) {
            return new CppFindDeparturesAlg$CppFdFindDeparturesParam(input);
        }

        public CppFindDeparturesAlg$CppFdFindDeparturesParam[] newArray(int size) {
            return new CppFindDeparturesAlg$CppFdFindDeparturesParam[size];
        }
    };

    public CppFindDeparturesAlg$CppFdFindDeparturesParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, CmnFindDeparturesAlg$FdVehStopDirId vehStopDirId, boolean tnsVertical) {
        super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
    }

    public CppFindDeparturesAlg$CppFdFindDeparturesParam(ApiDataIO$ApiDataInput input) {
        super(input);
    }

    /**
     * Needs obj to be this class, or a subclass, on top of the base-class field comparison, so a
     * plain base-class param with the same fields is not equal to this one.
     */
    public boolean equals(Object obj) {
        return obj instanceof CppFindDeparturesAlg$CppFdFindDeparturesParam && super.equals(obj);
    }

    public CmnFindDeparturesAlg$FdFindDeparturesResult createResult(final CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
        // The context must be an ICppContext, or the cast throws ClassCastException. It is wrapped
        // with this param and the task into a CppContextWrp, which every nested block receives.
        return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), this.getFdAlgId().getGroupId(), task, new CppFuncBase$ICppGroupBlock<CmnFindDeparturesAlg$FdFindDeparturesResult>() {
            public CmnFindDeparturesAlg$FdFindDeparturesResult process(CppCommon$CppContextWrp wrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
                // Chooses between running the algorithm directly on the group and first selecting
                // an algorithm from the stops found around the place.
                if(CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getFdAlgId().getGroupId().canLoadGroupComp()) {
                    // The algorithm id must be a CppFdAlgId for this cast to work; the engine
                    // hands the algorithm resolved for that id to the block below.
                    return wrp.context.getEngine().processBlock(wrp, (CppFindDeparturesAlg$CppFdAlgId)CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getFdAlgId(), task, new CppFuncBase$ICppGroupAlgBlock<CmnFindDeparturesAlg$FdFindDeparturesResult>() {
                        public CmnFindDeparturesAlg$FdFindDeparturesResult process(final CppCommon$CppContextWrp wrp, final CppFuncBase$ICppGroupAlg alg, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
                            return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindDeparturesAlg$FdFindDeparturesResult>() {
                                public CmnFindDeparturesAlg$FdFindDeparturesResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
                                    CppTrips$CppVehicle vehicle;
                                    // A vehicle is resolved only when a vehicle-stop-direction id
                                    // is present; otherwise the native call gets -1 for both the
                                    // timetable and the vehicle index.
                                    if(CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getVehStopDirId() != null) {
                                        vehicle = CppTrips$CppVehicle.createFromIdOrThrow(wrp, group, CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getVehStopDirId().getVehId());
                                    } else {
                                        vehicle = null;
                                    }

                                    // The timetable index is the position of the vehicle's
                                    // timetable in the group's timetable list, and indexOf gives
                                    // -1 if it is absent. Both the native params pointer and the
                                    // result pointer go to the disposer, and the result carries an
                                    // explicit dispose callback.
                                    long resultPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findDeparturesPtr(alg.getPointer(), disposer.addP(CppFindDeparturesAlg$CppFdFindDepartures2Param.createCppFdParams(wrp, alg.getGroup(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this, vehicle != null?group.getTts().indexOf(vehicle.getTt()):-1, vehicle != null?vehicle.getVehInd():-1))), new CppNatObjects$ICppExplDisposable() {
                                        public void dispose(long ptr) {
                                            WrpFindDeparturesAlg$WrpFdResult.dispose(ptr);
                                        }
                                    }));
                                    // Turns the native result pointer into the common result type
                                    // while still inside the disposer block.
                                    return CppFindDeparturesAlg$CppFdFindDepartures2Param.createResult(alg.getGroup(), wrp, CppFindDeparturesAlg$CppFdFindDeparturesParam.this, CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getFdAlgId(), resultPtr);
                                }
                            });
                        }
                    });
                } else {
                    // The place search is run with the arrivals flag inverted, while the direction
                    // search on the next lines uses it unchanged. For example, a departures
                    // request (arrivals false) searches stops around the place with true.
                    CmxFindDeparturesAlg$FdFindStopsAroundResult placeResult = (new CppFindDeparturesAlg$CppFdFindStopsAroundParam(CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getFdAlgId().getGroupId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getPlaceId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getCurrentLocPoint(), !CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getArrivals())).process(wrp, group, task);
                    // An invalid place search ends the request at once with the place search's
                    // error.
                    if(placeResult.isValidResult()) {
                        // dirResult stays null when no direction id is given, and then no
                        // direction search runs.
                        CmxFindDeparturesAlg$FdFindStopsAroundResult dirResult = CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getDirId() != null?(new CppFindDeparturesAlg$CppFdFindStopsAroundParam(CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getFdAlgId().getGroupId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getDirId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getCurrentLocPoint(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getArrivals())).process(wrp, group, task):null;
                        // Only a direction search that actually ran and came back invalid turns
                        // into an error.
                        if(dirResult != null && !dirResult.isValidResult()) {
                            return CppFindDeparturesAlg$CppFdFindDeparturesParam.this.createErrorResult(dirResult.getError());
                        } else {
                            // Without a direction the direction stop list is empty. In the
                            // returned triple, the first item is the chosen algorithm id and the
                            // second and third are the place and direction stop lists.
                            CommonClasses$Tripple<CppFindDeparturesAlg$CppFdAlgId, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>> bestFdAlgIdAndStops = CppFindDeparturesAlg$CppFdAlgId.tryGetFdParams2FromStopWithTransfers(wrp, (CppFindDeparturesAlg$CppFdAlgId)CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getFdAlgId(), placeResult.getStopWithTransfers(), dirResult == null?ImmutableList.of():dirResult.getStopWithTransfers());
                            // A null triple means no algorithm id could be picked from the stops,
                            // which is reported as an auto-timetable selection error.
                            if(bestFdAlgIdAndStops == null) {
                                return CppFindDeparturesAlg$CppFdFindDeparturesParam.this.createErrorResult(CmnFuncBase$CmnError.createAutoTtsCantSelectTts(wrp.createDebugInfoErr()));
                            } else {
                                // Copies every field of this request except the algorithm id,
                                // which becomes the selected one, and adds the two stop lists.
                                CppFindDeparturesAlg$CppFdFindDepartures2Param fdParam2 = new CppFindDeparturesAlg$CppFdFindDepartures2Param(bestFdAlgIdAndStops.getFirst(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getPlaceId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getDirId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getCurrentLocPoint(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getStartDateTime(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getArrivals(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getForwards(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getVehStopDirId(), CppFindDeparturesAlg$CppFdFindDeparturesParam.this.getTnsVertical(), bestFdAlgIdAndStops.getSecond(), bestFdAlgIdAndStops.getThird());
                                // fdParam2 is passed as the group-algorithm block itself, so the
                                // second stage runs through its own processing under the selected
                                // id.
                                CmnFindDeparturesAlg$FdFindDeparturesResult res = wrp.context.getEngine().processBlock(wrp, (CppFindDeparturesAlg$CppFdAlgId)fdParam2.getFdAlgId(), task, fdParam2);
                                // Rewraps the result so that it refers to this original request
                                // and carries the selected algorithm id, keeping the second
                                // stage's error and trips.
                                return new CmnFindDeparturesAlg$FdFindDeparturesResult(CppFindDeparturesAlg$CppFdFindDeparturesParam.this, res.getError(), bestFdAlgIdAndStops.getFirst(), res.getTrips());
                            }
                        }
                    } else {
                        return CppFindDeparturesAlg$CppFdFindDeparturesParam.this.createErrorResult(placeResult.getError());
                    }
                }
            }
        });
    }

    /**
     * Uses the shared execution settings for this kind of native request.
     */
    public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
        return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
    }

    /**
     * Reports that the request needs the local group data files.
     */
    public boolean dependsOnLocalCgFiles() {
        return true;
    }
}
