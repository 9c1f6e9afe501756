/*
 * Base for Java objects that hold a native pointer and free it at most once. `dispose` acts only
 * while the pointer is non-zero and `mustDispose` is set. It first disposes any dependant objects,
 * then calls the subclass's `doDispose`, then zeroes the pointer and clears the flag, so later
 * calls do nothing.
 */
package com.bellenor.tt.cg.an.cpp;

import com.google.common.collect.ImmutableList;

public abstract class CppNatObjects$CppNatObj implements CppNatObjects$ICppNatObj {
    private long pointer = 0;
    private boolean mustDispose = false;
    private ImmutableList<CppNatObjects$ICppNatObj> dependantObjects;


    /**
     * Objects built this way own their pointer and will free it.
     */
    public CppNatObjects$CppNatObj(long pointer) {
        this(pointer, true);
    }


    public CppNatObjects$CppNatObj(long pointer, boolean mustDispose) {
        this.pointer = pointer;
        this.mustDispose = mustDispose;
    }


    public CppNatObjects$CppNatObj(long pointer, boolean mustDispose, ImmutableList<CppNatObjects$ICppNatObj> dependantObjects) {
        this(pointer, mustDispose);
        // Dependants are accepted only on an owning object, because a non-owning one never reaches
        // the code that disposes them.
        if (!mustDispose && dependantObjects != null)
            throw new RuntimeException();
        this.dependantObjects = dependantObjects;
    }


    @Override
    public long getPointer() {
        return pointer;
    }


    @Override
    public void dispose() {
        if (pointer != 0 && mustDispose) {
            if (dependantObjects != null) {
                for (CppNatObjects$ICppNatObj i : dependantObjects)
                    i.dispose();
                dependantObjects = null;
            }
            doDispose();
            pointer = 0;
            mustDispose = false;
        }
    }


    protected abstract void doDispose();
}
