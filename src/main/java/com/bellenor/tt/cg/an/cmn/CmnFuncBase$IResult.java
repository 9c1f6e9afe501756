/*
 * Combines the task-result and serializable contracts for the results of the common functions.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;

public interface CmnFuncBase$IResult extends TaskInterfaces$ITaskResult, ApiBase$IApiParcelable {
}
