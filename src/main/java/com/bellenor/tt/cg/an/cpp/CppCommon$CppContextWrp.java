/*
 * Carries a native context together with the log tag of the request param and the id of the
 * running task, so that native-side code can build debug info for ok and error results tagged with
 * both.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;

public class CppCommon$CppContextWrp {
   public final CppCommon$ICppContext context;
   public final String paramLogTag;
   public final String taskId;

   /**
    * Convenience constructor that takes the log tag from the param and the id from the task.
    */
   public CppCommon$CppContextWrp(CppCommon$ICppContext context, TaskInterfaces$ITaskParam param, TaskInterfaces$ITask task) {
      this(context, param.getLogTag(), task.getId());
   }

   public CppCommon$CppContextWrp(CppCommon$ICppContext context, String paramLogTag, String taskId) {
      this.context = context;
      this.paramLogTag = paramLogTag;
      this.taskId = taskId;
   }

   public TaskErrors$TaskErrorDebugInfo createDebugInfoOk() {
      return TaskErrors$TaskErrorDebugInfo.createOk(this.paramLogTag, this.taskId);
   }

   /**
    * Error debug info with no exception and an empty message.
    */
   public TaskErrors$TaskErrorDebugInfo createDebugInfoErr() {
      return this.createDebugInfoErr(null, "");
   }

   public TaskErrors$TaskErrorDebugInfo createDebugInfoErr(Exception ex, String msg) {
      return TaskErrors$TaskErrorDebugInfo.createErr(this.paramLogTag, this.taskId, ex, msg);
   }
}
