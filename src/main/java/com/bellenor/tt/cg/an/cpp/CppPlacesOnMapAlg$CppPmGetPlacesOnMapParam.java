/*
 * Requests the places visible in a map rectangle at a zoom level, computed by the native
 * places-on-map algorithm. `createResult` hands the engine its algorithm id, and the engine
 * supplies the matching native algorithm. Inside a disposer scope the two corner points become
 * native points and the native query runs on them. Its result pointer is registered for disposal.
 * The static `createResult` then reads every returned place out of that native result into a list
 * of place descriptions, before the disposer frees the points and the result.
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
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmAlgId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmGetPlacesOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmGetPlacesOnMapResult;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg;
import com.google.common.collect.ImmutableList;

public class CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam extends CmnPlacesOnMapAlg$PmGetPlacesOnMapParam {
    /**
     * Rebuilds a request from serialized input through the data constructor.
     */
    public static final ApiBase$ApiCreator<CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam> CREATOR = new ApiBase$ApiCreator<CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam>() {
        @Override
        public CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam create(ApiDataIO$ApiDataInput data) { return new CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam(data); }

        @Override
        public CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam[] newArray(int size) { return new CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam[size]; }
    };

    public CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam(CmnPlacesOnMapAlg$PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel) {
        super(pmAlgId, southWestBound, northEastBound, zoomLevel);
    }
    public CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam(ApiDataIO$ApiDataInput data) { super(data); }

    @Override
    public boolean equals(Object o) {
        return o instanceof CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam && super.equals(o);
    }

    /**
     * The stored algorithm id must be a `CppPmAlgId`; any other id type makes this cast throw
     * `ClassCastException`.
     */
    public CppFuncBase$ICppGroupAlgId getGroupAlgId() {
        return (CppPlacesOnMapAlg$CppPmAlgId)getPmAlgId();
    }

    @Override
    public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext taskContext) {
        return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
    }

    @Override
    public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
        // The context must be the native-engine context, or this cast throws.
        CppCommon$ICppContext ctx = (CppCommon$ICppContext)context;
        return ctx.getEngine().processBlock(new CppCommon$CppContextWrp(ctx, this, task), getGroupAlgId(), task, new CppFuncBase$ICppGroupAlgBlock<CmnPlacesOnMapAlg$PmGetPlacesOnMapResult>() {
            @Override
            public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult process(final CppCommon$CppContextWrp contextWrp, final CppFuncBase$ICppGroupAlg alg, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
                return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnPlacesOnMapAlg$PmGetPlacesOnMapResult>() {
                    @Override
                    public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
                        // Arguments run in order: the south-west point, then the north-east point,
                        // are created and registered, then the native query runs and its result is
                        // wrapped and registered. The result pointer is read by `createResult`
                        // while still alive, and the disposer then frees result, north-east and
                        // south-west in that order.
                        return createResult(CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam.this, disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
                                WrpPlacesOnMapAlg.getPlacesOnMapPtr(alg.getPointer(),
                                        disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(getSouthWestBound())),
                                        disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(getNorthEastBound())),
                                        CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam.this.getZoomLevel()),
                                new CppNatObjects$ICppExplDisposable() {
                                    @Override
                                    public void dispose(long pointer) {
                                        WrpPlacesOnMapAlg.WrpPmResult.dispose(pointer);
                                    }
                                })), alg.getGroup(), contextWrp);
                    }
                });
            }
        });
    }


    @Override
    public boolean dependsOnLocalCgFiles() {
        return true;
    }


    private static CmnPlacesOnMapAlg$PmGetPlacesOnMapResult createResult(CmnPlacesOnMapAlg$PmGetPlacesOnMapParam param, long cPtrResult, CppGroups$CppGroup group, CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
        ImmutableList.Builder pmPlaces = ImmutableList.builder();

        // Walks the native result by index; a count of zero gives an empty place list.
        int placesCount = WrpPlacesOnMapAlg.WrpPmResult.getPlacesCount(cPtrResult);
        for (int i = 0; i < placesCount; i++) {
            long cPmPlace = WrpPlacesOnMapAlg.WrpPmResult.getPlaceAtCPtr(cPtrResult, i);
            // A non-negative index points into the request's custom places, so 1 selects the
            // second custom place of the algorithm id. A negative value means the place is a group
            // POI, whose id is read from the native place instead.
            int placeIndexInParam = WrpPlacesOnMapAlg.WrpPmResult.getPlaceIndexInParam(cPtrResult, i);
            CmnPlaces$IPlaceId placeId = placeIndexInParam >= 0
                    ? param.getPmAlgId().getCustomPlaces().get(placeIndexInParam)
                    : CppPlaces$CppGroupPoi.createFromPtr(contextWrp, group, WrpPlacesOnMapAlg.WrpPmPlace.WrpGroupPoi.getGroupPoiCPtr(cPmPlace)).getGroupPoiId(contextWrp);
            // The place description is built by the utilities that match the id's type, reading
            // details from the native place.
            pmPlaces.add(CppUtils$CppPlaceUtils.getPlaceIdUtils(placeId).createPlaceDescFromPm(placeId, contextWrp, group, cPmPlace));
        }

        // Always reports success with debug info; failures reach the caller only as a thrown
        // `TaskException`.
        return new CmnPlacesOnMapAlg$PmGetPlacesOnMapResult(param, TaskErrors$BaseError.createOk(contextWrp.createDebugInfoOk()), pmPlaces.build());
    }
}
