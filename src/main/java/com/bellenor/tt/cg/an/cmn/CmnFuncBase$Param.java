/*
 * Base for common-function parameters that adapts the generic task callbacks to narrower abstract
 * hooks and delegates parceling to shared helpers. The task framework calls createResultUncached
 * or the three-argument createErrorResult with its own context. Subclasses implement only
 * createResult and the single-argument createErrorResult.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.Parcel;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon$TaskParam;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;

public abstract class CmnFuncBase$Param extends TaskCommon$TaskParam implements CmnFuncBase$IParam {
   /**
    * Shared execution settings labelled CG_CPP and CG_WS that subclasses can reference; both are
    * built with the same true flag.
    */
   public static final TaskCommon$TaskExecutionSettings EXECUTION_SETTINGS_CG_CPP = new TaskCommon$TaskExecutionSettings("CG_CPP", true);
   public static final TaskCommon$TaskExecutionSettings EXECUTION_SETTINGS_CG_WS = new TaskCommon$TaskExecutionSettings("CG_WS", true);

   protected abstract CmnFuncBase$IResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException;

   protected abstract CmnFuncBase$IResult createErrorResult(TaskErrors$ITaskError error);

   /**
    * Casts the context, so a context that is not a CmnClasses$IContext throws ClassCastException
    * before any subclass code runs.
    */
   public CmnFuncBase$IResult createResultUncached(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
      return this.createResult((CmnClasses$IContext) context, task);
   }

   /**
    * The context and the task are dropped; only the error reaches the subclass.
    */
   public CmnFuncBase$IResult createErrorResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, TaskErrors$ITaskError error) {
      return this.createErrorResult(error);
   }

   public int describeContents() {
      return ApiBase$ApiParcelable.baseDescribeContents();
   }

   public void writeToParcel(Parcel parcel, int flags) {
      ApiBase$ApiParcelable.baseWriteToParcel(this, parcel, flags);
   }
}
