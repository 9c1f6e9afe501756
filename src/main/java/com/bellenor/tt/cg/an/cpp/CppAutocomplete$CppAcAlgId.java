/*
 * Describes an autocomplete algorithm by a group, four place lists (fav, hist, user and spec) and
 * two POI category flag masks, and builds the native autocomplete object for it. CREATOR rebuilds
 * instances from serialized input through the stream constructor. createAlg first collects each
 * TT's current language index. It then turns every place list into native place pointers
 * registered with the block's disposer and passes all of it to the native group constructor. The
 * returned pointer is wrapped in a group algorithm that frees it through WrpAutoComplete.dispose.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.google.common.collect.ImmutableList;

public class CppAutocomplete$CppAcAlgId extends CmnAutocomplete$AcAlgId implements CppFuncBase$ICppGroupAlgId {
   /**
    * Deserialization hook: create reads an instance from the stream through the stream
    * constructor, and newArray supplies correctly typed arrays.
    */
   public static final ApiBase$ApiCreator<CppAutocomplete$CppAcAlgId> CREATOR = new ApiBase$ApiCreator<CppAutocomplete$CppAcAlgId>() {
      public CppAutocomplete$CppAcAlgId create(ApiDataIO$ApiDataInput in) {
         return new CppAutocomplete$CppAcAlgId(in);
      }

      public CppAutocomplete$CppAcAlgId[] newArray(int len) {
         return new CppAutocomplete$CppAcAlgId[len];
      }
   };

   public CppAutocomplete$CppAcAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IPlaceId> favPlaces, ImmutableList<CmnPlaces$IPlaceId> histPlaces, ImmutableList<CmnPlaces$IPlaceId> userPlaces, ImmutableList<CmnPlaces$IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
      super(groupId, favPlaces, histPlaces, userPlaces, specPlaces, poiCatFlagsAny, poiCatFlagsNone);
   }

   public CppAutocomplete$CppAcAlgId(ApiDataIO$ApiDataInput in) {
      super(in);
   }

   public int getAlgClass() {
      return 0;
   }

   public boolean needsComp() {
      return false;
   }

   /**
    * Equality needs the other object to be a CppAcAlgId as well as having equal base fields, so a
    * plain AcAlgId with the same fields is not equal to this object.
    */
   public boolean equals(Object o) {
      return o instanceof CppAutocomplete$CppAcAlgId && super.equals(o);
   }

   /**
    * Runs inside a disposer scope, so the native place objects made by createCppPlaces are
    * registered with that block's disposer and are not owned by the returned algorithm.
    */
   public CppFuncBase$ICppGroupAlg createAlg(final CppCommon$CppContextWrp contextWrp, final CppGroups$CppGroup group) throws TaskErrors$TaskException {
      return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CppFuncBase$ICppGroupAlg>() {
         public CppFuncBase$ICppGroupAlg using(CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
            int ttsCount = group.getTts().size();
            // One entry per TT in the group's order, e.g. a group with three TTs gives a length-3
            // array whose i-th value is the language index of TT i in this context.
            int[] ttLangInds = new int[ttsCount];

            for(int i = 0; i < ttsCount; ++i) {
               ttLangInds[i] = group.getTts().get(i).getCurrentLangIndex(contextWrp.context);
            }

            // Each place list goes to native code as a pointer array plus a count taken from the
            // same Java list. An empty list therefore gives a zero-length array and a count of 0.
            long nativePtr = WrpAutoComplete.WrpAutoCompleteGroup.create(group.getGroupBase(contextWrp).getPointer(), ttLangInds, ttsCount, this.createCppPlaces(d, CppAutocomplete$CppAcAlgId.this.getFavPlaces()), CppAutocomplete$CppAcAlgId.this.getFavPlaces().size(), this.createCppPlaces(d, CppAutocomplete$CppAcAlgId.this.getHistPlaces()), CppAutocomplete$CppAcAlgId.this.getHistPlaces().size(), this.createCppPlaces(d, CppAutocomplete$CppAcAlgId.this.getUserPlaces()), CppAutocomplete$CppAcAlgId.this.getUserPlaces().size(), this.createCppPlaces(d, CppAutocomplete$CppAcAlgId.this.getSpecPlaces()), CppAutocomplete$CppAcAlgId.this.getSpecPlaces().size(), CppAutocomplete$CppAcAlgId.this.getPoiCatFlagsAny(), CppAutocomplete$CppAcAlgId.this.getPoiCatFlagsNone());
            // The algorithm takes the native group pointer and frees it with
            // WrpAutoComplete.dispose, separately from the place pointers held by d.
            return new CppFuncBase$CppGroupAlg(nativePtr, group, CppAutocomplete$CppAcAlgId.this, new CppNatObjects$ICppExplDisposable() {
               public void dispose(long ptr) {
                  WrpAutoComplete.dispose(ptr);
               }
            });
         }

         // Keeps list order, so native index i always refers to placeIds.get(i). Suggestion code
         // depends on this when it maps an index reported by native code back into the matching
         // Java list.
         private long[] createCppPlaces(CppNatObjects$CppDisposer d, ImmutableList<CmnPlaces$IPlaceId> placeIds) throws TaskErrors$TaskException {
            int placesCount = placeIds.size();
            long[] nativePtrs = new long[placesCount];

            for(int i = 0; i < placesCount; ++i) {
               final CmnPlaces$IPlaceId placeId = placeIds.get(i);
               // The helper is picked per place id type. The native place is marked must-dispose
               // with WrpAcPlace.dispose, and the raw pointer returned by d.addP is what gets
               // stored.
               nativePtrs[i] = d.addP(CppNatObjects$CppNatObjImpl.createMustDispose(CppUtils$CppPlaceUtils.getPlaceIdUtils(placeId).createCppAcPlace(placeId, contextWrp, group), new CppNatObjects$ICppExplDisposable() {
                  public void dispose(long ptr) {
                     WrpAutoComplete.WrpAcPlace.dispose(ptr);
                  }
               }));
            }

            return nativePtrs;
         }
      });
   }
}
