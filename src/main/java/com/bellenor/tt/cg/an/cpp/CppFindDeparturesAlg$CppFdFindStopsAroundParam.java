/*
 * Bridges a "find stops around a place" request to native code and converts the answer back into
 * Java objects. createResult hands this param to the context's engine together with its group id,
 * and process does the group-level work. process builds a native place from the place id and
 * current location, then runs the native stop search with the departs flag. Both native pointers
 * are registered with the disposer d along with their dispose callbacks. The static createResult
 * reads the native result while still inside the disposer block, turning each entry into a Java
 * stop-with-transfer.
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
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdFindStopsAroundParam;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdFindStopsAroundResult;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.google.common.collect.ImmutableList;

/**
 * Native-backed variant of the find-stops-around param; it keeps no state beyond the fields held
 * by the base class.
 */
public class CppFindDeparturesAlg$CppFdFindStopsAroundParam extends CmxFindDeparturesAlg$FdFindStopsAroundParam implements CppFuncBase$ICppGroupBlock<CmxFindDeparturesAlg$FdFindStopsAroundResult> {
	public CppFindDeparturesAlg$CppFdFindStopsAroundParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint currentLocPoint, boolean departs) {
		super(groupId, placeId, currentLocPoint, departs);
	}

	/**
	 * Rebuilds instances from serialized input by delegating to the input constructor below.
	 */
	public static final ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindStopsAroundParam> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdFindStopsAroundParam>() {
		public CppFindDeparturesAlg$CppFdFindStopsAroundParam create(ApiDataIO$ApiDataInput in){ return new CppFindDeparturesAlg$CppFdFindStopsAroundParam(in); }
		public CppFindDeparturesAlg$CppFdFindStopsAroundParam[] newArray(int size){ return new CppFindDeparturesAlg$CppFdFindStopsAroundParam[size]; }
	};
	public CppFindDeparturesAlg$CppFdFindStopsAroundParam(ApiDataIO$ApiDataInput in) { super(in); }

	/**
	 * Requires the exact subclass as well as base equality, so comparing with a plain base-class
	 * param whose fields match returns false.
	 */
	public boolean equals(Object obj) {
		return obj instanceof CppFindDeparturesAlg$CppFdFindStopsAroundParam && super.equals(obj);
	}

	@Override
	public CmnFuncBase$IResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		// The cast assumes a native-capable context; passing any other context type throws
		// ClassCastException.
		CppCommon$ICppContext cppContext = (CppCommon$ICppContext)context;
		// The engine gets this object as a group block plus a context wrapper that carries the
		// param and task, keyed by the group id.
		return cppContext.getEngine().processBlock(new CppCommon$CppContextWrp(cppContext, this, task), getGroupId(), task, this);
	}

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public CmxFindDeparturesAlg$FdFindStopsAroundResult process(final CppCommon$CppContextWrp context, final CppGroups$CppGroup group, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmxFindDeparturesAlg$FdFindStopsAroundResult>() {
			public CmxFindDeparturesAlg$FdFindStopsAroundResult using(final CppNatObjects$CppDisposer d) throws TaskErrors$TaskException {
				// The place pointer is created and registered first because the stop search below
				// takes it as input.
				long placePtr = d.addP(
					CppNatObjects$CppNatObjImpl.createMustDispose(
						CppUtils$CppPlaceUtils.getPlaceIdUtils(getPlaceId()).createCppFdPlace(context, getPlaceId(), group, getCurrentLocPoint()),
						new CppNatObjects$ICppExplDisposable() {
							public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(cPtr); }
						}
					)
				);
				// The search result pointer is passed straight into createResult while it is still
				// registered with d, so every native read happens before the disposer block
				// returns.
				return createResult(context, CppFindDeparturesAlg$CppFdFindStopsAroundParam.this, group,
					d.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
						WrpFindDeparturesAlg.findStopsAroundPtr(group.getGroupBase(context).getPointer(), placePtr, getDeparts()),
						new CppNatObjects$ICppExplDisposable() {
							public void dispose(long cPtr) { WrpFindDeparturesAlg.WrpFdStopAroundResult.dispose(cPtr); }
						})
					)
				);
			}
		});
	}

	/**
	 * Copies stop-with-transfer entries in native index order; a count of zero gives an empty
	 * list. The error it attaches is always OK.
	 */
	static CmxFindDeparturesAlg$FdFindStopsAroundResult createResult(CppCommon$CppContextWrp context, CmxFindDeparturesAlg$FdFindStopsAroundParam param, CppGroups$CppGroup group, long cPtr) throws TaskErrors$TaskException {
		ImmutableList.Builder<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers = ImmutableList.builder();

		int stopWithTransferCount = WrpFindDeparturesAlg.WrpFdStopAroundResult.getStopWithTransferCount(cPtr);
		for (int i = 0; i < stopWithTransferCount; i++)
			stopWithTransfers.add(createStopWithTransfer(context, group, WrpFindDeparturesAlg.WrpFdStopAroundResult.getStopWithTransferAtCPtr(cPtr, i)));

		return new CmxFindDeparturesAlg$FdFindStopsAroundResult(param, TaskErrors$BaseError.createOk(context.paramLogTag, context.taskId), stopWithTransfers.build());
	}

	/**
	 * The native stop record yields both a stop index and a timetable-base pointer, and together
	 * they pick the timetable used for the POI, the encoded stop id and the flag lookup.
	 */
	static CmxFindDeparturesAlg$FdStopWithTransfer createStopWithTransfer(CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cPtr) throws TaskErrors$TaskException {
		long cStopPtr = WrpCommon$WrpStopWithTransfer.getStopCPtr(cPtr);
		int stopInd = WrpCommon$WrpStop.getStopIndex(cStopPtr);
		CppPlaces$CppGroupPoi poi = CppPlaces$CppGroupPoi.createFromStopInd(context,
			group.getGroupBase(context).getTtBaseByPtr(WrpCommon$WrpStop.getTtBaseCPtr(cStopPtr)).getTt(), stopInd);

		// The id encodes the timetable ident, its hash and the stop index. The trailing argument
		// is always true.
		return new CmxFindDeparturesAlg$FdStopWithTransfer(
			CppPlaces$CppGroupPoi.encodeStopId(poi.getTt().getIdent(), poi.getTt().getHash(), stopInd),
			poi.getTt().getIdent(),
			poi.getTt().getIdentGroup(),
			// stop flag bit 4 of the native stop record
			(WrpTtBase.WrpStops.getFlags(poi.getTt().getTtBase(context).getPointer(), stopInd) & 4) != 0,
			poi.getPriority(context),
			poi.getLocPoint(context),
			CppUtils$CppDateTimeUtils.getTimeSpan32FromCpp(WrpCommon$WrpStopWithTransfer.getTimeSpan32(cPtr)),
			WrpCommon$WrpStopWithTransfer.getDistance(cPtr),
			true);
	}

	@Override public boolean dependsOnLocalCgFiles() { return true; }
}
