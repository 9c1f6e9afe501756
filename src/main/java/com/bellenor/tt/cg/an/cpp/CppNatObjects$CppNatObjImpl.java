/*
 * Native-object wrapper whose freeing step is supplied as a callback that receives the pointer.
 * The factory methods create an owning object, optionally with dependants that are disposed before
 * the callback runs.
 */
package com.bellenor.tt.cg.an.cpp;

import com.google.common.collect.ImmutableList;

public final class CppNatObjects$CppNatObjImpl extends CppNatObjects$CppNatObj {
    private final CppNatObjects$ICppExplDisposable doDisposeDelegate;

    public static CppNatObjects$CppNatObjImpl createMustDispose(final long pointer, final CppNatObjects$ICppExplDisposable doDisposeDelegate) {
        return createMustDispose(pointer, doDisposeDelegate, null);
    }


    public static CppNatObjects$CppNatObjImpl createMustDispose(final long pointer, final CppNatObjects$ICppExplDisposable doDisposeDelegate,
                                                              ImmutableList<CppNatObjects$ICppNatObj> dependantObjects) {
        return new CppNatObjects$CppNatObjImpl(pointer, doDisposeDelegate, dependantObjects);
    }


    private CppNatObjects$CppNatObjImpl(long pointer, CppNatObjects$ICppExplDisposable doDisposeDelegate, ImmutableList<CppNatObjects$ICppNatObj> dependantObjects) {
        // A null delegate makes the object non-owning, so `doDispose` never runs on it; passing
        // dependants with a null delegate makes the super constructor throw.
        super(pointer, doDisposeDelegate != null, dependantObjects);
        this.doDisposeDelegate = doDisposeDelegate;
    }


    @Override
    protected void doDispose() {
        doDisposeDelegate.dispose(getPointer());
    }
}
