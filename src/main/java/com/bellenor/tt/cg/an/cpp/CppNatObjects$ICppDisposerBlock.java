/*
 * Code block that runs with a disposer scoped to its call.
 */
package com.bellenor.tt.cg.an.cpp;

public interface CppNatObjects$ICppDisposerBlock<TRet> {
    TRet using(CppNatObjects$CppDisposer disposer);
}
