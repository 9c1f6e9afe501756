/*
 * Marks task parameters that are also serializable and that report whether they depend on local Cg
 * files.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;

public interface CmnFuncBase$IParam extends TaskInterfaces$ITaskParam, ApiBase$IApiParcelable {
   boolean dependsOnLocalCgFiles();
}
