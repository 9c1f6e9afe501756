/*
 * Holds a list of CppTt objects as one group and builds the group's native objects in layers. The
 * def is made at creation, while the base and the comp are made on first request. The comp is
 * built on top of the base, so the base must exist first. Release runs the other way: comp, then
 * base, and dispose also frees the def.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses$IDisposable;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnClasses$GroupIdNormal;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class CppGroups$CppGroup implements CommonClasses$IDisposable {

    private final CmnClasses$GroupIdNormal groupIdNormal;
    private ImmutableList<CppTts$CppTt> tts;
    private CppGroups$CppGroupDef groupDef;
    /**
     * Maps each ident to its position in tts for lookups by ident.
     */
    private ImmutableMap<String, Integer> identToInds;

    /**
     * Both start null and are built lazily; they become null again after release.
     */
    private CppGroups$CppGroupBase groupBase;
    private CppGroups$CppGroupComp groupComp;

    public static CppGroups$CppGroup create(ImmutableList<CppTts$CppTt> tts) {
        ImmutableList.Builder<CppTts$CppTtDef> ttDefsBuilder = ImmutableList.builder();
        // Collects each tt's def in list order, so the native group def sees the same order as
        // tts.
        for (CppTts$CppTt tt : tts)
            ttDefsBuilder.add(tt.getTtDef());
        CppGroups$CppGroupDef groupDef = CppGroups$CppGroupDef.create(ttDefsBuilder.build());
        return new CppGroups$CppGroup(tts, groupDef);
    }

    private CppGroups$CppGroup(ImmutableList<CppTts$CppTt> tts, CppGroups$CppGroupDef groupDef) {
        ImmutableList.Builder<String> ttNamesBuilder = ImmutableList.builder();
        HashMap<String, Integer> identToInds = new HashMap<String, Integer>();
        for (int i = 0; i < tts.size(); i++) {
            CppTts$CppTt tt = tts.get(i);
            ttNamesBuilder.add(tt.getIdent());
            // With duplicate idents the later index wins: idents [a, b, a] give a=2 and b=1, while
            // the group id still lists all three names.
            identToInds.put(tt.getIdent(), i);
        }
        this.groupIdNormal = new CmnClasses$GroupIdNormal(ttNamesBuilder.build());
        this.tts = tts;
        this.identToInds = ImmutableMap.copyOf(identToInds);
        this.groupDef = groupDef;
    }

    public CmnClasses$GroupIdNormal getGroupIdNormal() { return groupIdNormal; }
    public ImmutableList<CppTts$CppTt> getTts() { return tts; }

    public CppGroups$CppGroupBase getGroupBase(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
        // Built on the first call from every tt's base, in list order; later calls return the
        // cached object until releaseBaseComp.
        if (groupBase == null) {
            ImmutableList.Builder<CppTts$CppTtBase> ttBases = ImmutableList.builder();
            for (CppTts$CppTt tt : tts)
                ttBases.add(tt.getTtBase(context));
            groupBase = CppGroups$CppGroupBase.create(groupDef, ttBases.build());
        }
        return groupBase;
    }

    public CppGroups$CppGroupComp getGroupComp(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
        if (groupComp == null) {
            ImmutableList.Builder<CppTts$CppTtComp> ttComps = ImmutableList.builder();
            for (CppTts$CppTt tt : tts)
                ttComps.add(tt.getTtComp(context));
            // Calling getGroupBase here ensures the base exists before the comp that is built on
            // it.
            groupComp = CppGroups$CppGroupComp.create(getGroupBase(context), ttComps.build());
        }
        return groupComp;
    }

    public CppTts$CppTt getTtByIdent(String ident) {
        return tts.get(getTtIndByIdent(ident));
    }

    public int getTtIndByIdent(String ident) {
        // An unknown ident makes the map return null, and intValue then throws a
        // NullPointerException; check containsTtByIdent first.
        return identToInds.get(ident).intValue();
    }

    public boolean containsTtByIdent(String ident) {
        return identToInds.containsKey(ident);
    }

    public void releaseComp() {
        if (groupComp != null) {
            groupComp.dispose();
            groupComp = null;
        }
    }

    public void releaseBaseComp() {
        // The comp is released before the base it was built on.
        releaseComp();
        if (groupBase != null) {
            groupBase.dispose();
            groupBase = null;
        }
    }

    @Override
    public void dispose() {
        // groupDef doubles as the disposed flag: a second call does nothing, and afterwards getTts
        // returns null.
        if (groupDef != null) {
            releaseBaseComp();
            groupDef.dispose();
            groupDef = null;
            tts = null;
        }
    }
}
