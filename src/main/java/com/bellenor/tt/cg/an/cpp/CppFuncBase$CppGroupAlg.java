/*
 * Handle for a native algorithm object bound to a group. It keeps the group and the id that made
 * it, and frees the native side through a delegate supplied at construction.
 */
package com.bellenor.tt.cg.an.cpp;

public class CppFuncBase$CppGroupAlg extends CppNatObjects$CppNatObj implements CppFuncBase$ICppGroupAlg {

    private CppGroups$CppGroup group;
    private final CppFuncBase$ICppGroupAlgId groupAlgId;
    private final CppNatObjects$ICppExplDisposable disposeAlgDelegate;

    public CppFuncBase$CppGroupAlg(long pointer, CppGroups$CppGroup group, CppFuncBase$ICppGroupAlgId groupAlgId, CppNatObjects$ICppExplDisposable disposeAlgDelegate) {
        super(pointer);
        this.group = group;
        this.groupAlgId = groupAlgId;
        this.disposeAlgDelegate = disposeAlgDelegate;
    }

    @Override protected void doDispose() {
        // The pointer goes to the delegate, which releases the native object; the group is then
        // dropped, so getGroup returns null while groupAlgId stays set.
        disposeAlgDelegate.dispose(getPointer());
        group = null;
    }

    @Override public CppGroups$CppGroup getGroup() { return group; }
    @Override public CppFuncBase$ICppGroupAlgId getGroupAlgId() { return groupAlgId; }

}
