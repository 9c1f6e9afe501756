/*
 * Runs the same native stop-list journey search as the non-map variant but builds lighter map
 * journeys, with no departures block and no sibling trips. The engine calls `process` with the
 * group algorithm after `createResult(context, task)` hands this object over as a block. `process`
 * checks the licence, resolves the path stops inside a disposer scope, creates native parameters,
 * runs `findJourneys2Ptr` and registers the result for disposal. It then calls the static
 * `createResult`, which reads the error and offsets and converts each native journey with
 * `createFjJourneyOnMap`. The disposer is not passed to that conversion.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjFindJourneysOnMap2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjStopList;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.google.common.collect.ImmutableList;

public class CppFindJourneysAlg$CppFjFindJourneysOnMap2Param extends CmxFindJourneysAlg$FjFindJourneysOnMap2Param implements CppFuncBase$ICppGroupAlgBlock<CmnFindJourneysAlg$FjFindJourneysOnMapResult> {
   /**
    * Deserialization entry point: it builds instances from input through the input constructor,
    * and `newArray` allocates a typed array.
    */
   public static final ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindJourneysOnMap2Param> CREATOR = new ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindJourneysOnMap2Param>() {
      public CppFindJourneysAlg$CppFjFindJourneysOnMap2Param create(ApiDataIO$ApiDataInput input) {
         return new CppFindJourneysAlg$CppFjFindJourneysOnMap2Param(input);
      }

      public CppFindJourneysAlg$CppFjFindJourneysOnMap2Param[] newArray(int size) {
         return new CppFindJourneysAlg$CppFjFindJourneysOnMap2Param[size];
      }
   };

   public CppFindJourneysAlg$CppFjFindJourneysOnMap2Param(CmnFindJourneysAlg$FjAlgId id, CmnFindJourneysAlg$FjCommonParams params, ImmutableList<CmxFindJourneysAlg$FjStopList> list) {
      super(id, params, list);
   }

   public CppFindJourneysAlg$CppFjFindJourneysOnMap2Param(ApiDataIO$ApiDataInput input) {
      super(input);
   }

   /**
    * Requires this exact subclass plus equal inherited state, so the parent map param type never
    * compares equal.
    */
   public boolean equals(Object o) {
      return o instanceof CppFindJourneysAlg$CppFjFindJourneysOnMap2Param && super.equals(o);
   }

   public boolean dependsOnLocalCgFiles() {
      return true;
   }

   /**
    * The context must be a `CppCommon$ICppContext` or the cast throws. The engine then calls
    * `process` with the algorithm for this object's alg id.
    */
   public CmnFuncBase$IResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
      CppCommon$ICppContext cppContext = (CppCommon$ICppContext)context;
      return cppContext.getEngine().processBlock(new CppCommon$CppContextWrp(cppContext, this, task), (CppFindJourneysAlg$CppFjAlgId)this.getFjAlgId(), task, this);
   }

   public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
      return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
   }

   public CppFindJourneysAlg$CppFjAlgId getGroupAlgId() {
      return (CppFindJourneysAlg$CppFjAlgId)this.getFjAlgId();
   }

   public CmnFindJourneysAlg$FjFindJourneysOnMapResult process(final CppCommon$CppContextWrp contextWrp, final CppFuncBase$ICppGroupAlg alg, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
      // The licence check comes first, before any native allocation in the disposer block.
      CppFindJourneysAlg$CppFjAlgId.checkLicense(contextWrp, alg, this.getCommonParams().getIgnoreLicense());
      return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindJourneysAlg$FjFindJourneysOnMapResult>() {
         public CmnFindJourneysAlg$FjFindJourneysOnMapResult using(final CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
            // Null means a stop could not be resolved in this group; the method returns a
            // stop-not-found error result and skips the native search.
            long[] pathStops = CppFindJourneysAlg$CppFjAlgId.tryCreatePathStops(contextWrp, alg.getGroup(), CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this.getPathStops(), disposer);
            if (pathStops == null) {
               return CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this.createErrorResult(CmnFuncBase$CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
            } else {
               long fjParamsPtr = disposer.addP(CppFindJourneysAlg$CppFjAlgId.createFjParams(contextWrp, alg.getGroup(), CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this.getCommonParams()));
               // The result pointer is wrapped so that the disposer frees it with
               // `WrpFjResult.dispose`. It has to stay alive until `createResult` has finished
               // reading it.
               long fjResultPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys2Ptr(alg.getPointer(), fjParamsPtr, pathStops, pathStops.length), new CppNatObjects$ICppExplDisposable() {
                  public void dispose(long ptr) {
                     WrpFindJourneysAlg.WrpFjResult.dispose(ptr);
                  }
               }));
               // Unlike the non-map variant, neither the task nor the disposer goes to
               // `createResult`, so map journey conversion registers no further native objects
               // here.
               return CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this.createResult(contextWrp, alg.getGroup(), CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this, CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this.getFjAlgId(), fjResultPtr, CppFindJourneysAlg$CppFjFindJourneysOnMap2Param.this.getCommonParams().getCurrentLocPoint());
            }
         }
      });
   }

   /**
    * Builds the map result straight from the native result pointer, without opening a departures
    * block.
    */
   public static CmnFindJourneysAlg$FjFindJourneysOnMapResult createResult(CppCommon$CppContextWrp wrp, CppGroups$CppGroup group, CmnFindJourneysAlg$FjFindJourneysOnMapParam param, CmnFindJourneysAlg$FjAlgId id, long fjResultPtr, LocPoint point) throws TaskErrors$TaskException {
      // The error, path error index and offsets are read in every case, even when the search
      // failed.
      TaskErrors$ITaskError error = CppFindJourneysAlg$CppFjAlgId.getErrorFromCpp(wrp, fjResultPtr);
      int journeyPathWtErrorInd = WrpFindJourneysAlg.WrpFjResult.getJourneyPathWtErrorInd(fjResultPtr);
      ImmutableList journeys = null;
      if(error.isOk()) {
         ImmutableList.Builder builder = ImmutableList.builder();
         // Zero journeys gives an empty list; null is kept only for a failed search.
         int journeysCount = WrpFindJourneysAlg.WrpFjResult.getFjJourneysCount(fjResultPtr);

         for(int i = 0; i < journeysCount; ++i) {
            long journeyPtr = WrpFindJourneysAlg.WrpFjResult.getFjJourneyAtCPtr(fjResultPtr, i);
            // Each journey is converted with the caller's context wrapper, the search path and the
            // current location point, with no sibling trip cache.
            builder.add(CppFindJourneysAlg$CppFjAlgId.createFjJourneyOnMap(wrp, group, journeyPtr, param.getCommonParams().getPath(), point));
         }

         journeys = builder.build();
      }

      // Journeys are null when the error is not ok. The next and previous start-time offsets come
      // from the native result either way.
      return new CmnFindJourneysAlg$FjFindJourneysOnMapResult(param, error, id, journeyPathWtErrorInd, WrpFindJourneysAlg.WrpFjResult.getNextUsableJourneysStartTimeOffset(fjResultPtr), WrpFindJourneysAlg.WrpFjResult.getPrevUsableJourneysStartTimeOffset(fjResultPtr), journeys);
   }
}
