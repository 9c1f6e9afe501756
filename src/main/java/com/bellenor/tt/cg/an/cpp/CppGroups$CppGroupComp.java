/*
 * Wraps a native group comp built on a group base and one comp per CppTt. It also maps each tt
 * comp's pointer back to its Java object.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.wrp.WrpGroups$WrpGroupComp;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class CppGroups$CppGroupComp extends CppNatObjects$CppNatObj {

    private HashMap<Long, CppTts$CppTtComp> ttCompsByPtrs = new HashMap<Long, CppTts$CppTtComp>();

    public static CppGroups$CppGroupComp create(CppGroups$CppGroupBase groupBase, ImmutableList<CppTts$CppTtComp> ttComps) {
        // Pointers go in list order, with the count passed separately; three ttComps give an array
        // of length 3.
        long[] ttCompsPtrs = new long[ttComps.size()];
        for (int i = 0; i < ttComps.size(); i++)
            ttCompsPtrs[i] = ttComps.get(i).getPointer();

        long p = WrpGroups$WrpGroupComp.create(groupBase.getPointer(), ttCompsPtrs, ttCompsPtrs.length);

        return new CppGroups$CppGroupComp(p, groupBase, ttComps);
    }

    private CppGroups$CppGroupComp(long pointer, CppGroups$CppGroupBase groupBase, ImmutableList<CppTts$CppTtComp> ttComps) {
        super(pointer);

        for (CppTts$CppTtComp ttComp : ttComps)
            ttCompsByPtrs.put(ttComp.getPointer(), ttComp);
    }

    @Override protected void doDispose() {
        WrpGroups$WrpGroupComp.dispose(getPointer());
        // The lookup map is dropped together with the native object.
        ttCompsByPtrs = null;
    }

    public CppTts$CppTtComp getTtCompByPtr(long ttCompPtr) {
        // Returns null for any pointer that was not supplied at creation.
        return ttCompsByPtrs.get(ttCompPtr);
    }
}
