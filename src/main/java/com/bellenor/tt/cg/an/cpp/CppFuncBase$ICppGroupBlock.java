/*
 * Callback that works on one group within a context and task and returns a TRet.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;

public interface CppFuncBase$ICppGroupBlock<TRet> {

    public TRet process(CppCommon$CppContextWrp context, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException;

}
