/*
 * Finds, through native code, the trip sections that run before or after a given trip section on
 * the same vehicle. createResult passes this parameter to the context's engine as the block to run
 * against the group algorithm named by getGroupAlgId. process then builds native per-timetable
 * parameters and the native start trip section, and calls the native sibling search. It turns each
 * returned list into one result entry. Every native object made along the way is registered with
 * the disposer opened in process.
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
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindSiblingTripsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindSiblingTripsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;

import org.joda.time.Duration;

public class CppFindJourneysAlg$CppFjFindSiblingTripsParam extends CmnFindJourneysAlg$FjFindSiblingTripsParam
		implements CppFuncBase$ICppGroupAlgBlock<CmnFindJourneysAlg$FjFindSiblingTripsResult>
{

	public CppFindJourneysAlg$CppFjFindSiblingTripsParam(CmnFindDeparturesAlg$FdAlgId fdAlgId,
			CmnTrips$ITripSectionIdMult tripSectionId, boolean forwards, int maxTripsCount,
			ImmutableList<Integer> forbiddenVehCatIds)
	{
		super(fdAlgId, tripSectionId, forwards, maxTripsCount, forbiddenVehCatIds);
	}
	public CppFindJourneysAlg$CppFjFindSiblingTripsParam(ApiDataIO$ApiDataInput src) {
		super(src);
	}

	/**
	 * The instanceof test keeps a base-class parameter with equal fields from matching this
	 * subclass; the field comparison is left to super.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof CppFindJourneysAlg$CppFjFindSiblingTripsParam && super.equals(o);
	}
	
	@Override
	public CmnFuncBase$IResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException
	{
		// The context must be a CppCommon$ICppContext, otherwise this cast throws
		// ClassCastException.
		final CppCommon$ICppContext cntxt = (CppCommon$ICppContext)context;
		return cntxt.getEngine().processBlock(new CppCommon$CppContextWrp(cntxt, this, task), getGroupAlgId(), task, this);
	}

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;		
	}
	
	/**
	 * Holds only if the parameter was built with a CppFdAlgId; any other FdAlgId makes this cast
	 * throw ClassCastException.
	 */
	public CppFindDeparturesAlg$CppFdAlgId getGroupAlgId() {
		return (CppFindDeparturesAlg$CppFdAlgId)getFdAlgId();
	}

	@Override
	public CmnFindJourneysAlg$FjFindSiblingTripsResult process(final CppCommon$CppContextWrp cntxt, final CppFuncBase$ICppGroupAlg alg, final TaskInterfaces$ITask task) throws TaskErrors$TaskException
	{				
		// Native pointers passed to disposer.addP inside this block are tied to the disposer that
		// runThrows supplies.
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindJourneysAlg$FjFindSiblingTripsResult>() {
			@Override public CmnFindJourneysAlg$FjFindSiblingTripsResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException
			{								
				// The start trip section is resolved from the stored id, and one native parameter
				// object is built per timetable from the forbidden vehicle categories; both are
				// handed to the shared search routine.
				ImmutableList<CmnFindJourneysAlg$FjTripSection> resSiblings = doFindSiblingTrips(cntxt, alg, disposer, CppTrips$CppTripSectionsBySameVeh.createFromIdOrThrow(cntxt, alg.getGroup(), getTripSectionId(), false), getForwards(), createFdParamTtPtrs(cntxt, alg, getForbiddenVehCatIds(), disposer), getMaxTripsCount());
				
				return new CmnFindJourneysAlg$FjFindSiblingTripsResult(CppFindJourneysAlg$CppFjFindSiblingTripsParam.this, TaskErrors$BaseError.createOk(cntxt.createDebugInfoOk()), resSiblings);
			}
		});
	}
		
	/**
	 * The result array is indexed like alg.getGroup().getTts(), so entry i holds the parameters
	 * for timetable i. The native search relies on that order when it gets the array together with
	 * its length.
	 */
	public static long[] createFdParamTtPtrs(final CppCommon$CppContextWrp cntxt, final CppFuncBase$ICppGroupAlg alg, final ImmutableList<Integer> forbiddenVehCatIds, final CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException
	{
		// A set gives constant-time membership tests and collapses duplicate category ids.
		final HashSet<Integer> forbiddenVehCatIdsSet = new HashSet<>(forbiddenVehCatIds);
		final int ttsCount = alg.getGroup().getTts().size(); 
		final long[] res = new long[ttsCount];
				
		for (int i = 0; i < ttsCount; i++)
		{			
			final int[] forbiddenVehCats = CppFindJourneysAlg$CppFjAlgId.createForbiddenVehCats(cntxt, alg.getGroup().getTts().get(i), forbiddenVehCatIdsSet);
			
			// The array length is passed separately because the native constructor receives a raw
			// int array.
			res[i] = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
					WrpFindDeparturesAlg.WrpFdParamsTt.create(forbiddenVehCats, forbiddenVehCats.length),
					new CppNatObjects$ICppExplDisposable() { @Override public void dispose(long objPtr) { WrpFindDeparturesAlg.WrpFdParamsTt.dispose(objPtr); } }));
		}
		
		return res;
	} 
	
	/**
	 * The timetable index comes from the first section of the vehicle's section list, so an empty
	 * list makes get(0) throw IndexOutOfBoundsException before any native call.
	 */
	public static ImmutableList<CmnFindJourneysAlg$FjTripSection> doFindSiblingTrips(final CppCommon$CppContextWrp cntxt, 
			final CppFuncBase$ICppGroupAlg alg, CppNatObjects$CppDisposer disp, final CppTrips$CppTripSectionsBySameVeh tripSection, final boolean forwards, final long[] fdParamTtPtrs, 
			final int maxTripsCount) throws TaskErrors$TaskException
	{
		final CppTrips$CppTripSection startTs = tripSection.getTripSections().get(0);
		final int ttInd = alg.getGroup().getTtIndByIdent(startTs.getTrip().getTt().getIdent());
		
		// The native start section and the search result are both registered with the disposer, so
		// they share its lifetime with the per-timetable parameters.
		final long resSiblingsPtr = disp.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
				WrpFindDeparturesAlg.findSiblingTripsPtr(alg.getPointer(), ttInd, disp.addP(tripSection.createInCpp(cntxt)), forwards, 
						fdParamTtPtrs, fdParamTtPtrs.length, maxTripsCount),
				new CppNatObjects$ICppExplDisposable() { @Override public void dispose(long objPtr) { WrpFindDeparturesAlg.WrpFdSiblingTripsResult.dispose(objPtr); } }));
		
		final ImmutableList.Builder<CmnFindJourneysAlg$FjTripSection> resB = ImmutableList.builder();
		// The per-list pointers read here are not registered with the disposer; they are used only
		// while the result object they come from is still held.
		final int tsListCount = WrpFindDeparturesAlg.WrpFdSiblingTripsResult.getFdSiblingTripSectionListsCount(resSiblingsPtr);			
		for (int i = 0; i < tsListCount; i++)
		{
			final long tsListPtr = WrpFindDeparturesAlg.WrpFdSiblingTripsResult.getFdSiblingTripSectionListAtCPtr(resSiblingsPtr, i); 
			// Each native list is wrapped as a same-vehicle section list for the group, then
			// converted into one trip-section entry; output order follows the native list order.
			resB.add(CppFindJourneysAlg$CppFjAlgId.createFjTripSection(cntxt, CppTrips$CppTripSectionsBySameVeh.createFromPtr(cntxt, alg.getGroup(), tsListPtr), Duration.standardMinutes(-1)));
		}
		
		return resB.build();
	}
		

	/**
	 * Rebuilds parameters from ApiDataInput through the deserialising constructor; newArray
	 * supplies typed arrays of this class.
	 */
	public static final ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindSiblingTripsParam> CREATOR = new ApiBase$ApiCreator<CppFindJourneysAlg$CppFjFindSiblingTripsParam>() {
		@Override public CppFindJourneysAlg$CppFjFindSiblingTripsParam create(ApiDataIO$ApiDataInput src) { return new CppFindJourneysAlg$CppFjFindSiblingTripsParam(src); }
		@Override public CppFindJourneysAlg$CppFjFindSiblingTripsParam[] newArray(int length) { return new CppFindJourneysAlg$CppFjFindSiblingTripsParam[length]; }
	};

	@Override
	public boolean dependsOnLocalCgFiles() {
		// This parameter always reports a dependency on local files, whatever its field values.
		return true; 
	}	

}
