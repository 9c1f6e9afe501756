/*
 * Holds an autocomplete request and runs it on the native engine. createResult casts the context
 * to ICppContext and asks its engine to process a block with the algorithm built for this
 * request's CppAcAlgId. Inside a disposer scope, it maps the priority TT identifiers to group
 * indexes and calls the native suggestion search. It then puts an optional GPS coordinate
 * suggestion parsed from the text first. Each native suggestion after that becomes a common
 * suggestion whose place comes from one of the algorithm's four lists or from a group POI. The
 * result carries an ok status, the list and the native more-results flag.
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
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.wrp.Utility$JniBoolean;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CppAutocomplete$CppAcGetSuggestionsParam extends CmnAutocomplete$AcGetSuggestionsParam {
   public static final ApiBase$ApiCreator<CppAutocomplete$CppAcGetSuggestionsParam> CREATOR = new ApiBase$ApiCreator<CppAutocomplete$CppAcGetSuggestionsParam>() {
      public CppAutocomplete$CppAcGetSuggestionsParam create(ApiDataIO$ApiDataInput in) {
         return new CppAutocomplete$CppAcGetSuggestionsParam(in);
      }

      public CppAutocomplete$CppAcGetSuggestionsParam[] newArray(int len) {
         return new CppAutocomplete$CppAcGetSuggestionsParam[len];
      }
   };

   public CppAutocomplete$CppAcGetSuggestionsParam(CmnAutocomplete$AcAlgId acAlgId, String text, LocPoint locPoint, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority, int pageSize, int pageInd) {
      super(acAlgId, text, locPoint, priorityForNearbyPois, onlyPrivilPoisIfNoText, ttIdentsWithPriority, pageSize, pageInd);
   }

   public CppAutocomplete$CppAcGetSuggestionsParam(ApiDataIO$ApiDataInput in) {
      super(in);
   }

   /**
    * The same CG_CPP execution settings are returned whatever the task context is.
    */
   public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext taskContext) {
      return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
   }

   public CmnFuncBase$IResult createResult(CmnClasses$IContext context, final TaskInterfaces$ITask actTask) throws TaskErrors$TaskException {
      final CppCommon$ICppContext cppContext = (CppCommon$ICppContext)context;
      // Preconditions: context must be an ICppContext and getAcAlgId() must hold a CppAcAlgId,
      // otherwise these casts throw ClassCastException.
      return cppContext.getEngine().processBlock(new CppCommon$CppContextWrp(cppContext, this, actTask), (CppAutocomplete$CppAcAlgId)this.getAcAlgId(), actTask, new CppFuncBase$ICppGroupAlgBlock<CmnAutocomplete$AcGetSuggestionsResult>() {
         public CmnAutocomplete$AcGetSuggestionsResult process(final CppCommon$CppContextWrp contextWrp, final CppFuncBase$ICppGroupAlg alg, TaskInterfaces$ITask actTask) throws TaskErrors$TaskException {
            return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnAutocomplete$AcGetSuggestionsResult>() {
               public CmnAutocomplete$AcGetSuggestionsResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
                  // Only identifiers that the group contains are kept, in priority order. Unknown
                  // ones are dropped and duplicates stay, e.g. [A, X, B] with A at index 2 and B
                  // at index 0 gives [2, 0].
                  List<Integer> allowedTtIndexes = new ArrayList();
                  Iterator ttIdentIterator = CppAutocomplete$CppAcGetSuggestionsParam.this.getTtIdentsWithPriority().iterator();

                  while(ttIdentIterator.hasNext()) {
                     String ttIdent = (String)ttIdentIterator.next();
                     if (alg.getGroup().containsTtByIdent(ttIdent)) {
                        allowedTtIndexes.add(alg.getGroup().getTtIndByIdent(ttIdent));
                     }
                  }

                  int allowedTtsCount = allowedTtIndexes.size();
                  // Unboxed into a plain int array because the native call takes an int array plus
                  // its length.
                  int[] allowedTtIndexesArr = new int[allowedTtsCount];

                  for(int i = 0; i < allowedTtsCount; ++i) {
                     allowedTtIndexesArr[i] = allowedTtIndexes.get(i);
                  }

                  // Out parameter that the native search fills with whether more pages exist.
                  Utility$JniBoolean moreResults = new Utility$JniBoolean();
                  // The text and location are created as native objects registered with the
                  // disposer. An invalid location is passed as 0L. The privileged-POI argument is
                  // 1 when onlyPrivilPoisIfNoText is set and Integer.MAX_VALUE otherwise. The
                  // returned list pointer is itself registered so that WrpAcSuggestionList.dispose
                  // frees it.
                  long cAcSuggestionList = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpAutoComplete.getAcSuggestionsPtr(alg.getPointer(), disposer.addP(CppUtils$CppStringUtils.create(CppAutocomplete$CppAcGetSuggestionsParam.this.getText())), CppAutocomplete$CppAcGetSuggestionsParam.this.getLocPoint().isValid() ? disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(CppAutocomplete$CppAcGetSuggestionsParam.this.getLocPoint())) : 0L, CppAutocomplete$CppAcGetSuggestionsParam.this.getPriorityForNearbyPois(), CppAutocomplete$CppAcGetSuggestionsParam.this.getOnlyPrivilPoisIfNoText() ? 1 : 2147483647, allowedTtIndexesArr, allowedTtsCount, false, CppAutocomplete$CppAcGetSuggestionsParam.this.getPageSize(), CppAutocomplete$CppAcGetSuggestionsParam.this.getPageInd(), moreResults), new CppNatObjects$ICppExplDisposable() {
                     public void dispose(long ptr) {
                        WrpAutoComplete.WrpAcSuggestionList.dispose(ptr);
                     }
                  }));
                  ImmutableList.Builder<CmnAutocomplete$AcSuggestion> suggestionList = ImmutableList.builder();
                  // A parsed coordinate suggestion, when present, always comes before the native
                  // suggestions in the result list.
                  CmnAutocomplete$AcSuggestion gpsSuggestion = CppAutocomplete$CppAcGetSuggestionsParam.tryCreateGpsCoordinatesSuggestion(contextWrp, CppAutocomplete$CppAcGetSuggestionsParam.this.getText());
                  if (gpsSuggestion != null) {
                     suggestionList.add(gpsSuggestion);
                  }

                  // Suggestions are read by position from 0 to count - 1 out of the native list.
                  int count = WrpAutoComplete.WrpAcSuggestionList.getSuggestionsCount(cAcSuggestionList);

                  for(int i = 0; i < count; ++i) {
                     long cSuggestion = WrpAutoComplete.WrpAcSuggestionList.getSuggestionAtCPtr(cAcSuggestionList, i);
                     CmnPlaces$IPlaceId acPlaceId;
                     int indexInList;
                     // Lists are tried in the order fav, hist, user, spec, and the first
                     // non-negative index wins. A negative value means the suggestion is not from
                     // that list. The variable indexInList is reused for all four.
                     if ((indexInList = WrpAutoComplete.WrpAcSuggestion.getIndexInFav(cSuggestion)) >= 0) {
                        acPlaceId = CppAutocomplete$CppAcGetSuggestionsParam.this.getAcAlgId().getFavPlaces().get(indexInList);
                     } else if ((indexInList = WrpAutoComplete.WrpAcSuggestion.getIndexInHist(cSuggestion)) >= 0) {
                        acPlaceId = CppAutocomplete$CppAcGetSuggestionsParam.this.getAcAlgId().getHistPlaces().get(indexInList);
                     } else if ((indexInList = WrpAutoComplete.WrpAcSuggestion.getIndexInUser(cSuggestion)) >= 0) {
                        acPlaceId = CppAutocomplete$CppAcGetSuggestionsParam.this.getAcAlgId().getUserPlaces().get(indexInList);
                     } else if ((indexInList = WrpAutoComplete.WrpAcSuggestion.getIndexInSpec(cSuggestion)) >= 0) {
                        acPlaceId = CppAutocomplete$CppAcGetSuggestionsParam.this.getAcAlgId().getSpecPlaces().get(indexInList);
                     } else {
                        // Reached only when the suggestion is in none of the four lists. Its
                        // native place is then read as a group POI and turned into that POI's id
                        // within the algorithm's group.
                        long cAcPlace = WrpAutoComplete.WrpAcSuggestion.getAcPlaceCPtr(cSuggestion);
                        long cGroupPoi = WrpAutoComplete.WrpAcPlace.WrpGroupPoi.getGroupPoiCPtr(cAcPlace);
                        acPlaceId = CppPlaces$CppGroupPoi.createFromPtr(contextWrp, alg.getGroup(), cGroupPoi).getGroupPoiId(contextWrp);
                     }

                     // The conversion helper is chosen by the place id's type. The request
                     // location is passed on even when it is invalid.
                     CmnAutocomplete$AcSuggestion resultSuggestion = CppUtils$CppPlaceUtils.getPlaceIdUtils(acPlaceId).createAcSuggestion(acPlaceId, contextWrp, alg.getGroup(), cSuggestion, CppAutocomplete$CppAcGetSuggestionsParam.this.getLocPoint());
                     suggestionList.add(resultSuggestion);
                  }

                  // The flag saying whether more results exist comes from the native call.
                  return new CmnAutocomplete$AcGetSuggestionsResult(CppAutocomplete$CppAcGetSuggestionsParam.this, TaskErrors$BaseError.createOk(contextWrp.createDebugInfoOk()), suggestionList.build(), moreResults.value);
               }
            });
         }
      });
   }

   public boolean dependsOnLocalCgFiles() {
      return true;
   }

   /**
    * Splits on runs of whitespace and needs exactly two tokens. "48.1 17.1" gives two tokens for
    * parseLatLng, but " 48.1 17.1" gives an empty first token, three parts and null. Any
    * exception, including one from null text, also yields null. A valid point becomes an unnamed
    * place labelled "GPS: " followed by the point's toString.
    */
   private static CmnAutocomplete$AcSuggestion tryCreateGpsCoordinatesSuggestion(CppCommon$CppContextWrp contextWrp, String text) {
      try {
         String[] parts = text.split("\\s+");
         if (parts.length != 2) {
            return null;
         } else {
            LocPoint gpsCoordinates = CppCoordinateParseUtils.parseLatLng(parts[0], parts[1]);
            return !gpsCoordinates.isValid() ? null : new CmnAutocomplete$AcSuggestion(contextWrp.context.createUnnamedPlace(gpsCoordinates), "GPS: " + gpsCoordinates.toString(), "");
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Like the algorithm id, equality needs the other object to be this request type and not just
    * an equal base param.
    */
   public boolean equals(Object o) {
      return o instanceof CppAutocomplete$CppAcGetSuggestionsParam && super.equals(o);
   }
}
