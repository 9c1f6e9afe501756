/*
 * Wraps a native group def built from the defs of a group's CppTt objects. It records which Java
 * def owns each native pointer.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.wrp.WrpGroups$WrpGroupDef;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class CppGroups$CppGroupDef extends CppNatObjects$CppNatObj {

    private HashMap<Long, CppTts$CppTtDef> ttDefsByPtrs = new HashMap<Long, CppTts$CppTtDef>();

    public static CppGroups$CppGroupDef create(ImmutableList<CppTts$CppTtDef> ttDefs) {
        // Pointers are passed in list order along with their count; the native side returns the
        // new def's pointer.
        long[] ttDefsPtrs = new long[ttDefs.size()];
        for (int i = 0; i < ttDefs.size(); i++)
            ttDefsPtrs[i] = ttDefs.get(i).getPointer();

        long p = WrpGroups$WrpGroupDef.create(ttDefsPtrs, ttDefsPtrs.length);

        return new CppGroups$CppGroupDef(p, ttDefs);
    }

    private CppGroups$CppGroupDef(long pointer, ImmutableList<CppTts$CppTtDef> ttDefs) {
        super(pointer);

        for (CppTts$CppTtDef ttDef : ttDefs)
            ttDefsByPtrs.put(ttDef.getPointer(), ttDef);
    }

    @Override protected void doDispose() {
        WrpGroups$WrpGroupDef.dispose(getPointer());
        // The pointer-to-def map is dropped together with the native object.
        ttDefsByPtrs = null;
    }
}
