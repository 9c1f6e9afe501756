/*
 * Finds the stations around a place within one group by calling into native code. createResult
 * opens the group through the engine, builds a native place from the place id, and passes it with
 * the group base pointer to the native station search. Both native pointers are registered with
 * the disposer that runThrows supplies, each with its own explicit dispose callback. The static
 * createResult then reads the native error code and builds the common result, and createStation
 * converts each native entry into an FdStation.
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
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindStationsAroundParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindStationsAroundResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdStation;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpGroupPoiWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.google.common.collect.ImmutableList;

public class CppFindDeparturesAlg$CppFdFindStationsAroundParam extends CmnFindDeparturesAlg$FdFindStationsAroundParam {
    /**
     * Rebuilds instances from serialized input; newArray only allocates a typed array.
     */
    public static final ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindStationsAroundParam> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindStationsAroundParam>() {
        public CppFindDeparturesAlg$CppFdFindStationsAroundParam create(ApiDataIO$ApiDataInput input) {
            return new CppFindDeparturesAlg$CppFdFindStationsAroundParam(input);
        }

        public CppFindDeparturesAlg$CppFdFindStationsAroundParam[] newArray(int size) {
            return new CppFindDeparturesAlg$CppFdFindStationsAroundParam[size];
        }
    };

    public CppFindDeparturesAlg$CppFdFindStationsAroundParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint currentLocPoint) {
        super(groupId, placeId, currentLocPoint);
    }

    public CppFindDeparturesAlg$CppFdFindStationsAroundParam(ApiDataIO$ApiDataInput input) {
        super(input);
    }

    /**
     * obj has to be this class, or a subclass of it, as well as equal by the base-class fields.
     */
    public boolean equals(Object obj) {
        return obj instanceof CppFindDeparturesAlg$CppFdFindStationsAroundParam && super.equals(obj);
    }

    public CmnFuncBase$IResult createResult(final CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
        // The context must be an ICppContext, or the cast throws. The group is looked up by this
        // param's group id.
        return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), this.getGroupId(), task, new CppFuncBase$ICppGroupBlock<CmnFindDeparturesAlg$FdFindStationsAroundResult>() {
            public CmnFindDeparturesAlg$FdFindStationsAroundResult process(final CppCommon$CppContextWrp wrp, final CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
                return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindDeparturesAlg$FdFindStationsAroundResult>() {
                    public CmnFindDeparturesAlg$FdFindStationsAroundResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
                        // The place utilities are picked for this place id. The native place is
                        // built from the id, the group and the current location, and its pointer
                        // must exist before the station search that takes it as input.
                        long placePtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(CppUtils$CppPlaceUtils.getPlaceIdUtils(CppFindDeparturesAlg$CppFdFindStationsAroundParam.this.getPlaceId()).createCppFdPlace(wrp, CppFindDeparturesAlg$CppFdFindStationsAroundParam.this.getPlaceId(), group, CppFindDeparturesAlg$CppFdFindStationsAroundParam.this.getCurrentLocPoint()), new CppNatObjects$ICppExplDisposable() {
                            public void dispose(long ptr) {
                                WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
                            }
                        }));
                        // The search runs on the group's base native object, fetched through the
                        // wrapper.
                        long stationsResPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findStationsAroundPtr(group.getGroupBase(wrp).getPointer(), placePtr), new CppNatObjects$ICppExplDisposable() {
                            public void dispose(long ptr) {
                                WrpFindDeparturesAlg.WrpFdStationAroundResult.dispose(ptr);
                            }
                        }));
                        // Conversion happens inside the disposer block, so the result pointer is
                        // read before the block returns.
                        return CppFindDeparturesAlg$CppFdFindStationsAroundParam.createResult(CppFindDeparturesAlg$CppFdFindStationsAroundParam.this, wrp, group, stationsResPtr);
                    }
                });
            }
        });
    }

    public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
        return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
    }

    /**
     * Maps a native station search result onto the common result type by its error code.
     */
    private static CmnFindDeparturesAlg$FdFindStationsAroundResult createResult(CmnFindDeparturesAlg$FdFindStationsAroundParam fdParam, CppCommon$CppContextWrp wrp, CppGroups$CppGroup group, long stationsResPtr) throws TaskErrors$TaskException {
        // error codes: 0 = ok, 1 = no stations found
        switch(WrpFindDeparturesAlg.WrpFdStationAroundResult.getErrorCode(stationsResPtr)) {
        case 0:
            // Stations keep the native order, indexes 0 to count-1. A count of 0 gives an empty
            // list that still comes with an OK error.
            ImmutableList.Builder<CmnFindDeparturesAlg$FdStation> stationsBuilder = ImmutableList.builder();
            int stationWithTransferCount = WrpFindDeparturesAlg.WrpFdStationAroundResult.getStationWithTransferCount(stationsResPtr);

            for(int j = 0; j < stationWithTransferCount; ++j) {
                stationsBuilder.add(createStation(wrp, group, WrpFindDeparturesAlg.WrpFdStationAroundResult.getStationWithTransferAtCPtr(stationsResPtr, j)));
            }

            return new CmnFindDeparturesAlg$FdFindStationsAroundResult(fdParam, TaskErrors$BaseError.createOk(wrp.paramLogTag, wrp.taskId), stationsBuilder.build());
        case 1:
            // No stations gives an error result whose station list is null, not empty.
            return new CmnFindDeparturesAlg$FdFindStationsAroundResult(fdParam, CmnFuncBase$CmnError.createNoStationsFound(wrp.createDebugInfoErr()), null);
        default:
            // Any other code is thrown as an unchecked RuntimeException rather than a
            // TaskException.
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Builds a station from only the group POI held in the native entry; the entry's transfer data
     * is not read here. Id, name, tns and location are each read from the POI through the wrapper.
     */
    private static CmnFindDeparturesAlg$FdStation createStation(CppCommon$CppContextWrp wrp, CppGroups$CppGroup group, long stationPtr) throws TaskErrors$TaskException {
        CppPlaces$CppGroupPoi poi = CppPlaces$CppGroupPoi.createFromPtr(wrp, group, WrpCommon$WrpGroupPoiWithTransfer.getGroupPoiCPtr(stationPtr));
        return new CmnFindDeparturesAlg$FdStation(poi.getGroupPoiId(wrp), poi.getFullName(wrp), poi.getTns(wrp, 14), poi.getLocPoint(wrp));
    }

    /**
     * Reports that the search needs the local group data files.
     */
    public boolean dependsOnLocalCgFiles() {
        return true;
    }
}
