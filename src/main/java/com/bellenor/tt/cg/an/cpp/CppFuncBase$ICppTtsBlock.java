/*
 * Callback that works on a list of CppTt objects within a context and task, returning a TRet.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.google.common.collect.ImmutableList;

public interface CppFuncBase$ICppTtsBlock<TRet> {

    public TRet process(CppCommon$CppContextWrp context, ImmutableList<CppTts$CppTt> tts, TaskInterfaces$ITask task) throws TaskErrors$TaskException;

}
