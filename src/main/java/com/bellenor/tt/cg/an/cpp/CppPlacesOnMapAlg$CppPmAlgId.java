/*
 * Identifies a places-on-map algorithm configured with a group id and a list of custom places, and
 * builds the native algorithm for it. `createAlg` runs inside a disposer scope. It turns each
 * custom place into a native object, registers each one for disposal, and passes the array of
 * their pointers, with the group's native base pointer, to the native group constructor. The
 * per-place native objects are freed when `createAlg` returns. The returned algorithm is not
 * registered with that disposer and carries its own dispose callback.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmAlgId;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg;
import com.google.common.collect.ImmutableList;

public class CppPlacesOnMapAlg$CppPmAlgId extends CmnPlacesOnMapAlg$PmAlgId implements CppFuncBase$ICppGroupAlgId {
    /**
     * Rebuilds an id from serialized input through the data constructor.
     */
    public static final ApiBase$ApiCreator<CppPlacesOnMapAlg$CppPmAlgId> CREATOR = new ApiBase$ApiCreator<CppPlacesOnMapAlg$CppPmAlgId>() {
        @Override
        public CppPlacesOnMapAlg$CppPmAlgId create(ApiDataIO$ApiDataInput data) { return new CppPlacesOnMapAlg$CppPmAlgId(data); }

        @Override
        public CppPlacesOnMapAlg$CppPmAlgId[] newArray(int size) { return new CppPlacesOnMapAlg$CppPmAlgId[size]; }
    };

    public CppPlacesOnMapAlg$CppPmAlgId(CmnClasses$IGroupId cgId, ImmutableList<CmnPlaces$ICustomPlace> customPlaces) { super(cgId, customPlaces); }
    public CppPlacesOnMapAlg$CppPmAlgId(ApiDataIO$ApiDataInput data) { super(data); }

    @Override
    public boolean needsComp() { return false; }
    @Override
    public int getAlgClass() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // The argument must also be this concrete class, so a base-class id with equal fields is
        // not equal to this one.
        return o instanceof CppPlacesOnMapAlg$CppPmAlgId && super.equals(o);
    }

    @Override
    public CppFuncBase$ICppGroupAlg createAlg(final CppCommon$CppContextWrp contextWrp, final CppGroups$CppGroup group) throws TaskErrors$TaskException {
        return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CppFuncBase$CppGroupAlg>() {
            @Override
            public CppFuncBase$CppGroupAlg using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
                // With two custom places, for example, this yields a two-element array of native
                // pointers, each also held by the disposer until this block ends.
                int customPlacesCount = CppPlacesOnMapAlg$CppPmAlgId.this.getCustomPlaces().size();
                long[] customPlaces = new long[customPlacesCount];
                for (int i = 0; i < customPlacesCount; i++) {
                    customPlaces[i] = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
                            CppUtils$CppPlaceUtils.CUSTOM_PLACE_UTILS.createCppPmCustomPlace(CppPlacesOnMapAlg$CppPmAlgId.this.getCustomPlaces().get(i), contextWrp.context),
                            new CppNatObjects$ICppExplDisposable() {
                                @Override
                                public void dispose(long pointer) {
                                    WrpPlacesOnMapAlg.WrpPmPlace.dispose(pointer);
                                }
                            }));
                }
                // The algorithm's own native pointer is freed later through the callback given
                // here, not by this block's disposer.
                return new CppFuncBase$CppGroupAlg(
                        WrpPlacesOnMapAlg.WrpPlacesOnMapAlgGroup.create(group.getGroupBase(contextWrp).getPointer(), customPlaces, customPlacesCount),
                        group, CppPlacesOnMapAlg$CppPmAlgId.this, new CppNatObjects$ICppExplDisposable() {
                    @Override
                    public void dispose(long pointer) {
                        WrpAutoComplete.dispose(pointer);
                    }
                });
            }
        });
    }
}
