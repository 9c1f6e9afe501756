/*
 * Disposer-scoped block that may throw a task exception.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;

public interface CppNatObjects$ICppDisposerBlockThrows<TRet> {
    TRet using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException;
}
