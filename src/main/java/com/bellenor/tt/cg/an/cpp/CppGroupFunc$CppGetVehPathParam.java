/*
 * Builds the path of one vehicle in a group in both directions, as nested lists of stop directions
 * and the stop-to-stop paths leaving each of them. createResult resolves the vehicle. If its
 * timetable qualifies, the native side generates a path object that is registered with a
 * CppDisposer, which frees it through WrpVehPath.dispose. createVehPath splits that object into
 * forward and backward directions, createVehPathDir walks each direction's stop directions, and
 * createVehStopDir walks their stop paths. createVehStopPath reads a path's two end stops and the
 * intermediate line between them. Otherwise the result carries a not-supported error and a null
 * path.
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
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPath;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopGroupPoi;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopPath;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpVehPath;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpVehPathDir;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpVehStopDir;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpVehStopPath;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.google.common.collect.ImmutableList;

public class CppGroupFunc$CppGetVehPathParam extends CmnGroupFunc$GetVehPathParam {
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetVehPathParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetVehPathParam>() {
		public CppGroupFunc$CppGetVehPathParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetVehPathParam(input); }
		public CppGroupFunc$CppGetVehPathParam[] newArray(int size) { return new CppGroupFunc$CppGetVehPathParam[size]; }
	};
	
	public CppGroupFunc$CppGetVehPathParam(CmnClasses$IGroupId groupId, CmnTrips$IVehicleId vehId) {
		super(groupId, vehId);
	}
	
	public CppGroupFunc$CppGetVehPathParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CppGroupFunc$CppGetVehPathParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetVehPathResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task,
				new CppFuncBase$ICppGroupBlock<CmnGroupFunc$GetVehPathResult>() {
					@Override
					public CmnGroupFunc$GetVehPathResult process(final CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
						// Uses the Throws variant because this block declares TaskException.
						return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnGroupFunc$GetVehPathResult>() {
							@Override
							public CmnGroupFunc$GetVehPathResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
								// The vehicle is resolved before the capability check, so an
								// unknown vehicle id fails here even for timetables that cannot
								// give paths.
								CppTrips$CppVehicle vehicle = CppTrips$CppVehicle.createFromIdOrThrow(contextWrp, group, getVehId());
								CppTts$CppTt tt = vehicle.getTt();
								// vehicle paths need the info flag 2 and data format 7 or newer
								if ((tt.getInfoFlags() & 2) != 0 && tt.getDataFormatVersionMajor() >= 7) {
									// The generated path is wrapped as a must-dispose object whose
									// callback calls WrpVehPath.dispose, and then registered with
									// the disposer. The raw pointer returned by addP is used only
									// inside this block.
									long vehPathPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
											WrpTtBase.WrpVehicles.generateVehPathPtr(tt.getTtBase(contextWrp).getPointer(), 
													vehicle.getVehInd(), -1), new CppNatObjects$ICppExplDisposable() {
												@Override
												public void dispose(long ptr) {
													WrpCommon$WrpVehPath.dispose(ptr);
												}
											}));									
									// createVehPath reads the whole native path here, while the
									// disposer still holds it.
									return new CmnGroupFunc$GetVehPathResult(CppGroupFunc$CppGetVehPathParam.this, 
											TaskErrors$BaseError.createOk(CppGroupFunc$CppGetVehPathParam.this, task), createVehPath(contextWrp, getVehId(), vehicle, vehPathPtr));
								} else {
									// The error is built with debug info from the context wrapper,
									// and the path in the result is null.
									return new CmnGroupFunc$GetVehPathResult(CppGroupFunc$CppGetVehPathParam.this, 
											CmnFuncBase$CmnError.createNotSupportedInCurrDataVersion(contextWrp.createDebugInfoErr()), null);
								}
							}
						});
					}
		});
	}

	private static CmnGroupFunc$VehPath createVehPath(CppCommon$CppContextWrp ctx, CmnTrips$IVehicleId vehId, CppTrips$CppVehicle vehicle, long vehPathPtr) throws TaskErrors$TaskException {
		CmnTrips$TripNameStyle tripStyleSsJ = vehicle.getTns(ctx, 7);
		CmnTrips$TripNameStyle tripStyleBl = vehicle.getTns(ctx, 15);
		
		// The same native path supplies both the forward and the backward direction pointers, and
		// createVehPathDir converts each one.
		return new CmnGroupFunc$VehPath(vehId, 
				vehicle.getName(ctx, CppTrips$CppTripNameTags.VEH_PATH_LIST, tripStyleSsJ.isShowSecWithPrimText(), tripStyleSsJ.isShowSecWithPrimText()),
				vehicle.getName(ctx, 106, tripStyleBl.isShowSecWithPrimText()), tripStyleSsJ, tripStyleBl,
				createVehPathDir(ctx, vehicle, WrpCommon$WrpVehPath.getVehPathFwCPtr(vehPathPtr)), 
				createVehPathDir(ctx, vehicle, WrpCommon$WrpVehPath.getVehPathBwCPtr(vehPathPtr)));
	}

	private static CmnGroupFunc$VehPathDir createVehPathDir(CppCommon$CppContextWrp ctx, CppTrips$CppVehicle vehicle, long vehPathDirPtr) throws TaskErrors$TaskException {
		ImmutableList.Builder<CmnGroupFunc$VehStopDir> builder = ImmutableList.builder();
		int vehStopDirCount = WrpCommon$WrpVehPathDir.getVehStopDirCount(vehPathDirPtr);
		// Stop directions are read by index from 0 to count minus 1; a count of 0 gives an empty
		// list.
		for (int i = 0; i < vehStopDirCount; i++) builder.add(createVehStopDir(ctx, vehicle, WrpCommon$WrpVehPathDir.getVehStopDirAtCPtr(vehPathDirPtr, i)));
		return new CmnGroupFunc$VehPathDir(builder.build());
	}

	private static CmnGroupFunc$VehStopDir createVehStopDir(CppCommon$CppContextWrp ctx, CppTrips$CppVehicle vehicle, long vehStopDirPtr) throws TaskErrors$TaskException {
		// The stop index is read once to key the intermediate line of each path, and read again
		// for the VehStopDir itself.
		int vehStopDirInd = WrpCommon$WrpVehStopDir.getVehStopInd(vehStopDirPtr);
		ImmutableList.Builder<CmnGroupFunc$VehStopPath> builder = ImmutableList.builder();
		int vehStopPathCount = WrpCommon$WrpVehStopDir.getVehStopPathCount(vehStopDirPtr);
		for (int i = 0; i < vehStopPathCount; i++) builder.add(
				createVehStopPath(ctx, vehicle, vehStopDirInd, WrpCommon$WrpVehStopDir.getVehStopPathAtCPtr(vehStopDirPtr, i)));
		// The place of this stop direction is built from the POI category index and POI index
		// stored in the native stop direction.
		return new CmnGroupFunc$VehStopDir(WrpCommon$WrpVehStopDir.getVehStopInd(vehStopDirPtr), 
				createVehStopGroupPoi(ctx, CppPlaces$CppGroupPoi.createFromInd(ctx, vehicle.getTt(), 
						WrpCommon$WrpVehStopDir.getPoiCatInd(vehStopDirPtr), WrpCommon$WrpVehStopDir.getPoiInd(vehStopDirPtr))), 
				builder.build());
	}
	
	private static CmnGroupFunc$VehStopPath createVehStopPath(CppCommon$CppContextWrp ctx, CppTrips$CppVehicle vehicle, int vehStopDirInd, long vehStopPathPtr) throws TaskErrors$TaskException {
		// Each path links a from-stop and a to-stop, given by stop index, and keeps its offset in
		// stop directions. Its line is the vehicle's intermediate line for this stop direction and
		// path index, read from the timetable base.
		return new CmnGroupFunc$VehStopPath(WrpCommon$WrpVehStopPath.getVehStopDirIndOffset(vehStopPathPtr),
				createVehStopGroupPoi(ctx, CppPlaces$CppGroupPoi.createFromStopInd(ctx, vehicle.getTt(), WrpCommon$WrpVehStopPath.getStopFromInd(vehStopPathPtr))),  
				createVehStopGroupPoi(ctx, CppPlaces$CppGroupPoi.createFromStopInd(ctx, vehicle.getTt(), WrpCommon$WrpVehStopPath.getStopToInd(vehStopPathPtr))),
				CppUtils$CppLocationUtils.getLocLineFromCpp(WrpTtBase.WrpVehicles.getIntermLinePtr(vehicle.getTt().getTtBase(ctx).getPointer(), 
						vehicle.getVehInd(), vehStopDirInd, WrpCommon$WrpVehStopPath.getVehStopPathInd(vehStopPathPtr)), true));
	}
	
	/**
	 * Reduces a group POI to its id, full name and location, each read through the context
	 * wrapper.
	 */
	private static CmnGroupFunc$VehStopGroupPoi createVehStopGroupPoi(CppCommon$CppContextWrp ctx, CppPlaces$CppGroupPoi groupPoi) throws TaskErrors$TaskException {
		return new CmnGroupFunc$VehStopGroupPoi(groupPoi.getGroupPoiId(ctx), groupPoi.getFullName(ctx), groupPoi.getLocPoint(ctx));
	}
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		// Uses the shared native-engine execution settings, and the method below declares a
		// dependence on local group files.
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}
}
