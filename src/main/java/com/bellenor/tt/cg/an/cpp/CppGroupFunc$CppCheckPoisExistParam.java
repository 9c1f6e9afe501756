/*
 * Tells, for one group, whether each POI in a list of group POI ids exists, as booleans in the
 * same order as the ids. Both constructors hand their data to the base class, one from values and
 * one from serialized input. createResult runs the check inside the engine's processBlock, which
 * gets a context wrapper and the group resolved from getGroupId(). Each POI id is tested against
 * the group's native base with WrpGroups$WrpGroupBase.checkPoiExistsById, and the flags are
 * wrapped in a result with an OK error.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IGroupPoiId;
import com.bellenor.tt.cg.an.wrp.WrpGroups$WrpGroupBase;
import com.google.common.collect.ImmutableList;

public class CppGroupFunc$CppCheckPoisExistParam extends CmnGroupFunc$CheckPoisExistParam {
	/**
	 * CREATOR rebuilds the param from ApiDataIO input through the input constructor; newArray only
	 * allocates a typed array of the given size.
	 */
	public static final ApiBase$ApiCreator<CppGroupFunc$CppCheckPoisExistParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppCheckPoisExistParam>() {
		public CppGroupFunc$CppCheckPoisExistParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppCheckPoisExistParam(input); }
		public CppGroupFunc$CppCheckPoisExistParam[] newArray(int size) { return new CppGroupFunc$CppCheckPoisExistParam[size]; }
	};
	
	public CppGroupFunc$CppCheckPoisExistParam(CmnClasses$IGroupId groupId,
			ImmutableList<CmnPlaces$IGroupPoiId> groupPoiIds) {
		super(groupId, groupPoiIds);
	}

	public CppGroupFunc$CppCheckPoisExistParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		// Requires the other object to be an instance of this class as well as equal by the
		// base-class fields, so a plain base-class param holding the same group and ids is not
		// equal to this one.
		return (o instanceof CppGroupFunc$CppCheckPoisExistParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$CheckPoisExistResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task,
				new CppFuncBase$ICppGroupBlock<CmnGroupFunc$CheckPoisExistResult> () {
					public CmnGroupFunc$CheckPoisExistResult process(CppCommon$CppContextWrp contextWrp,
							CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
						ImmutableList.Builder<Boolean> builder = ImmutableList.builder();
						// Produces one flag per id at the same position: flag i belongs to
						// getGroupPoiIds().get(i). An empty id list gives an empty flag list,
						// still with an OK error.
						for (int i = 0; i < getGroupPoiIds().size(); i++) builder.add(WrpGroups$WrpGroupBase.checkPoiExistsById(
								(group.getGroupBase(contextWrp).getPointer()),
								getGroupPoiIds().get(i).getPoiId()));
						return new CmnGroupFunc$CheckPoisExistResult(CppGroupFunc$CppCheckPoisExistParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppCheckPoisExistParam.this, task),
								builder.build());
					}
				});
	}
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		// Uses the same execution settings constant as the other native group params.
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		// Declares that answering this request reads the group files stored on the device.
		return true;
	}
}
