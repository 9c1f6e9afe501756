/*
 * Wraps a native group base made from a native group def and one base per CppTt. It also maps each
 * tt base's pointer back to its Java object.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.wrp.WrpGroups$WrpGroupBase;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class CppGroups$CppGroupBase extends CppNatObjects$CppNatObj {

    private HashMap<Long, CppTts$CppTtBase> ttBasesByPtrs = new HashMap<Long, CppTts$CppTtBase>();

    public static CppGroups$CppGroupBase create(CppGroups$CppGroupDef groupDef, ImmutableList<CppTts$CppTtBase> ttBases) {
        // Pointers go in list order, with the count passed separately; two ttBases give a
        // two-element array and a length of 2.
        long[] ttBasesPtrs = new long[ttBases.size()];
        for (int i = 0; i < ttBases.size(); i++)
            ttBasesPtrs[i] = ttBases.get(i).getPointer();

        long p = WrpGroups$WrpGroupBase.create(groupDef.getPointer(), ttBasesPtrs, ttBasesPtrs.length);

        return new CppGroups$CppGroupBase(p, groupDef, ttBases);
    }

    private CppGroups$CppGroupBase(long pointer, CppGroups$CppGroupDef groupDef, ImmutableList<CppTts$CppTtBase> ttBases) {
        super(pointer);

        for (CppTts$CppTtBase ttBase : ttBases)
            ttBasesByPtrs.put(ttBase.getPointer(), ttBase);
    }

    @Override protected void doDispose() {
        WrpGroups$WrpGroupBase.dispose(getPointer());
        // The lookup map is dropped together with the native object.
        ttBasesByPtrs = null;
    }

    public CppTts$CppTtBase getTtBaseByPtr(long ttBasePtr) {
        // Returns null for any pointer that was not supplied at creation.
        return ttBasesByPtrs.get(ttBasePtr);
    }
}
