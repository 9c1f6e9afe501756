/*
 * Returns the description of one place in a group. createResult runs inside the engine's
 * processBlock and asks CppPlaceUtils.getPlaceIdUtils for the helper that matches the place id.
 * That helper then builds the description from the context wrapper and the resolved group. The
 * description is wrapped in a result with an OK error. The current location given to the
 * constructor goes to the base class and is not read by this code.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;

public class CppGroupFunc$CppGetPlaceDescParam extends CmnGroupFunc$GetPlaceDescParam {
	/**
	 * CREATOR rebuilds the param from serialized input through the input constructor; newArray
	 * only allocates a typed array.
	 */
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetPlaceDescParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetPlaceDescParam>() {
		public CppGroupFunc$CppGetPlaceDescParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetPlaceDescParam(input); }
		public CppGroupFunc$CppGetPlaceDescParam[] newArray(int size) { return new CppGroupFunc$CppGetPlaceDescParam[size]; }
	};
	
	public CppGroupFunc$CppGetPlaceDescParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint currLocPoint) {
		super(groupId, placeId, currLocPoint);
	}
	
	public CppGroupFunc$CppGetPlaceDescParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		// Equal only to another instance of this class whose base-class fields match, so a
		// base-class param with the same place is not equal to it.
		return (o instanceof CppGroupFunc$CppGetPlaceDescParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetPlaceDescResult createResult(CmnClasses$IContext context, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task, new CppFuncBase$ICppGroupBlock<CmnGroupFunc$GetPlaceDescResult>() {
			@Override
			public CmnGroupFunc$GetPlaceDescResult process(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
				// getPlaceId() is read twice: once to choose the helper, and once as the id that
				// helper describes.
				CmnPlaces$IPlaceDesc placeDesc = CppUtils$CppPlaceUtils.getPlaceIdUtils(getPlaceId()).createPlaceDesc(getPlaceId(), contextWrp, group);
				// The result carries the description built above together with an OK error tied to
				// this param and the task.
				return new CmnGroupFunc$GetPlaceDescResult(CppGroupFunc$CppGetPlaceDescParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppGetPlaceDescParam.this, task), placeDesc);
			}
		});		
	}
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		// Runs with the shared native-engine execution settings, and the method below reports a
		// dependence on the group files stored on the device.
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}
}
