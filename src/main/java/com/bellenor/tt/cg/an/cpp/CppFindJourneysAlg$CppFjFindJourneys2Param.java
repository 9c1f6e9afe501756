/*
 * Runs a journey search in native code along a given list of stops and turns the native result
 * into Java journey objects, with sibling trips loaded through the departures algorithm of the
 * same group. `createResult(context, task)` hands this object to the engine as a block, and the
 * engine calls back into `process` with the group algorithm. `process` checks the licence and then
 * works inside a disposer scope. There it resolves the path stops, builds native parameters, runs
 * the native search and passes the result pointer to the static `createResult`. That method reads
 * the error and time offsets and, when the search succeeded, opens a second engine block on the
 * departures algorithm to build each journey. Native objects are registered with the one disposer,
 * which is also passed down so journey building can register its own.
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
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjFindJourneys2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg$FjStopList;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class CppFindJourneysAlg$CppFjFindJourneys2Param extends CmxFindJourneysAlg$FjFindJourneys2Param implements CppFuncBase$ICppGroupAlgBlock<CmnFindJourneysAlg$FjFindJourneysResult> {
   /**
    * Rebuilds instances from serialized input through the input constructor; `newArray` only
    * allocates a typed array.
    */
   public static final ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindJourneys2Param> CREATOR = new ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindJourneys2Param>() {
      public CppFindJourneysAlg$CppFjFindJourneys2Param create(ApiDataIO$ApiDataInput input) {
         return new CppFindJourneysAlg$CppFjFindJourneys2Param(input);
      }

      public CppFindJourneysAlg$CppFjFindJourneys2Param[] newArray(int size) {
         return new CppFindJourneysAlg$CppFjFindJourneys2Param[size];
      }
   };

   public CppFindJourneysAlg$CppFjFindJourneys2Param(CmnFindJourneysAlg$FjAlgId id, CmnFindJourneysAlg$FjCommonParams params, ImmutableList<CmxFindJourneysAlg$FjStopList> list) {
      super(id, params, list);
   }

   public CppFindJourneysAlg$CppFjFindJourneys2Param(ApiDataIO$ApiDataInput input) {
      super(input);
   }

   /**
    * Equality needs this exact subclass as well as equal inherited state, so a plain parent-class
    * param with the same fields never equals this one.
    */
   public boolean equals(Object o) {
      return o instanceof CppFindJourneysAlg$CppFjFindJourneys2Param && super.equals(o);
   }

   public boolean dependsOnLocalCgFiles() {
      return true;
   }

   /**
    * The cast means any context that is not a `CppCommon$ICppContext` fails here with a
    * `ClassCastException`. Passing `this` as the block makes the engine call `process` below with
    * the algorithm for this alg id.
    */
   public CmnFuncBase$IResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
      CppCommon$ICppContext cppContext = (CppCommon$ICppContext)context;
      return cppContext.getEngine().processBlock(new CppCommon$CppContextWrp(cppContext, this, task), (CppFindJourneysAlg$CppFjAlgId)this.getFjAlgId(), task, this);
   }

   public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
      return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
   }

   /**
    * The same cast of the stored alg id as in `createResult`, so the id given at construction must
    * be a `CppFindJourneysAlg$CppFjAlgId`.
    */
   public CppFindJourneysAlg$CppFjAlgId getGroupAlgId() {
      return (CppFindJourneysAlg$CppFjAlgId)this.getFjAlgId();
   }

   public CmnFindJourneysAlg$FjFindJourneysResult process(final CppCommon$CppContextWrp contextWrp, final CppFuncBase$ICppGroupAlg alg, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
      // The licence is checked before the disposer scope opens, so a failure here allocates no
      // native objects.
      CppFindJourneysAlg$CppFjAlgId.checkLicense(contextWrp, alg, this.getCommonParams().getIgnoreLicense());
      return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindJourneysAlg$FjFindJourneysResult>() {
         public CmnFindJourneysAlg$FjFindJourneysResult using(final CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
            // A null return makes the method answer with a stop-not-found error result instead of
            // throwing, and neither native parameters nor a search are created.
            long[] pathStops = CppFindJourneysAlg$CppFjAlgId.tryCreatePathStops(contextWrp, alg.getGroup(), CppFindJourneysAlg$CppFjFindJourneys2Param.this.getPathStops(), disposer);
            if (pathStops == null) {
               return CppFindJourneysAlg$CppFjFindJourneys2Param.this.createErrorResult(CmnFuncBase$CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
            } else {
               // `addP` registers the native parameter object with the disposer and returns its
               // raw pointer for the native call.
               long fjParamsPtr = disposer.addP(CppFindJourneysAlg$CppFjAlgId.createFjParams(contextWrp, alg.getGroup(), CppFindJourneysAlg$CppFjFindJourneys2Param.this.getCommonParams()));
               // The search result pointer is wrapped with an explicit callback, so the disposer
               // frees it through `WrpFjResult.dispose` rather than a generic release.
               long fjResultPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys2Ptr(alg.getPointer(), fjParamsPtr, pathStops, pathStops.length), new CppNatObjects$ICppExplDisposable() {
                  public void dispose(long ptr) {
                     WrpFindJourneysAlg.WrpFjResult.dispose(ptr);
                  }
               }));
               // This runs inside the disposer block because `createResult` reads from
               // `fjResultPtr` and needs it still registered. The same disposer is passed on for
               // the native objects that journey building creates.
               return CppFindJourneysAlg$CppFjFindJourneys2Param.this.createResult(contextWrp, task, alg.getGroup(), CppFindJourneysAlg$CppFjFindJourneys2Param.this, CppFindJourneysAlg$CppFjFindJourneys2Param.this.getFjAlgId(), fjResultPtr, CppFindJourneysAlg$CppFjFindJourneys2Param.this.getCommonParams().getCurrentLocPoint(), disposer);
            }
         }
      });
   }

   public static CmnFindJourneysAlg$FjFindJourneysResult createResult(final CppCommon$CppContextWrp wrp, TaskInterfaces$ITask task, final CppGroups$CppGroup group, final CmnFindJourneysAlg$FjFindJourneysParam param, final CmnFindJourneysAlg$FjAlgId id, final long fjResultPtr, final LocPoint currentLocPoint, final CppNatObjects$CppDisposer dsp) throws TaskErrors$TaskException {
      // The error, path error index and both start-time offsets are read from the native result
      // whether or not the search succeeded.
      TaskErrors$ITaskError error = CppFindJourneysAlg$CppFjAlgId.getErrorFromCpp(wrp, fjResultPtr);
      int journeyPathWtErrorInd = WrpFindJourneysAlg.WrpFjResult.getJourneyPathWtErrorInd(fjResultPtr);
      ImmutableList journeys = null;
      if(error.isOk()) {
         // A second engine block runs against the departures algorithm of this group's normal id;
         // the journeys are built inside it.
         CppFindDeparturesAlg$CppFdAlgId fdAlgId = new CppFindDeparturesAlg$CppFdAlgId(group.getGroupIdNormal());
         journeys = wrp.context.getEngine().processBlock(wrp, fdAlgId, task, new CppFuncBase$ICppGroupAlgBlock<ImmutableList<CmnFindJourneysAlg$FjJourney>>() {
            public ImmutableList<CmnFindJourneysAlg$FjJourney> process(CppCommon$CppContextWrp fdContextWrp, CppFuncBase$ICppGroupAlg fdAlg, TaskInterfaces$ITask fdTask) throws TaskErrors$TaskException {
               ImmutableList.Builder builder = ImmutableList.builder();
               // A count of zero yields an empty list, not null. The list stays null only when the
               // native error is not ok.
               int journeysCount = WrpFindJourneysAlg.WrpFjResult.getFjJourneysCount(fjResultPtr);
               // The departure timetable pointers are built once, filtered by the forbidden
               // vehicle categories, and reused for every journey in the loop.
               long[] fdParamTtPtrs = CppFindJourneysAlg$CppFjFindSiblingTripsParam.createFdParamTtPtrs(fdContextWrp, fdAlg, param.getCommonParams().getForbiddenVehCatIds(), dsp);
               // One cache per result, keyed by trip section id, lets journeys that share a trip
               // section reuse its sibling trips.
               HashMap<CmnTrips$ITripSectionIdMult, CppFindJourneysAlg$SiblingTripsCacheElem> siblingTripsCache = new HashMap<>();

               for(int i = 0; i < journeysCount; ++i) {
                  long journeyPtr = WrpFindJourneysAlg.WrpFjResult.getFjJourneyAtCPtr(fjResultPtr, i);
                  builder.add(CppFindJourneysAlg$CppFjAlgId.createFjJourney(fdContextWrp, group, journeyPtr, param.getCommonParams().getPath(), currentLocPoint, dsp, fdAlg, fdParamTtPtrs, param.getCommonParams().getLoadSiblings(), siblingTripsCache));
               }

               return builder.build();
            }
         });
      }

      // Journeys are null on error, but the result still carries the error, the path error index
      // and the offsets for paging to next or previous journeys.
      return new CmnFindJourneysAlg$FjFindJourneysResult(param, error, id, journeyPathWtErrorInd, WrpFindJourneysAlg.WrpFjResult.getNextUsableJourneysStartTimeOffset(fjResultPtr), WrpFindJourneysAlg.WrpFjResult.getPrevUsableJourneysStartTimeOffset(fjResultPtr), journeys);
   }
}
