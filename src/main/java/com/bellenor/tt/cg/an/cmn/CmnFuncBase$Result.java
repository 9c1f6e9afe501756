/*
 * Base for common-function results that holds the originating parameter and the error, serializes
 * both by name, and decides cacheability from the error.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.Parcel;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskCommon$TaskResult;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;

public abstract class CmnFuncBase$Result<TParam extends CmnFuncBase$IParam> extends TaskCommon$TaskResult<TParam> implements CmnFuncBase$IResult {
   public CmnFuncBase$Result(TParam param, TaskErrors$ITaskError error) {
      super(param, error);
   }

   /**
    * Reads the parameter and then the error, which is the order save writes them in.
    */
   public CmnFuncBase$Result(ApiDataIO$ApiDataInput input) {
      super((TaskInterfaces$ITaskParam) input.readParcelableWithName(), (TaskErrors$ITaskError) input.readParcelableWithName());
   }

   public void save(ApiDataIO$ApiDataOutput output, int flags) {
      output.writeWithName(this.getParam(), flags);
      output.writeWithName(this.getError(), flags);
   }

   /**
    * True for a successful result or for one holding a CmnError created as cacheable, as decided
    * by CmnError.isCacheable.
    */
   public boolean isCacheableResult() {
      return CmnFuncBase$CmnError.isCacheable(this.getError());
   }

   public int describeContents() {
      return ApiBase$ApiParcelable.baseDescribeContents();
   }

   public void writeToParcel(Parcel parcel, int flags) {
      ApiBase$ApiParcelable.baseWriteToParcel(this, parcel, flags);
   }
}
