/*
 * Callback that computes a TRet from a context, a group algorithm and a task, possibly throwing.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;

public interface CppFuncBase$ICppGroupAlgBlock<TRet> {

    public TRet process(CppCommon$CppContextWrp context, CppFuncBase$ICppGroupAlg alg, TaskInterfaces$ITask task) throws TaskErrors$TaskException;

}
