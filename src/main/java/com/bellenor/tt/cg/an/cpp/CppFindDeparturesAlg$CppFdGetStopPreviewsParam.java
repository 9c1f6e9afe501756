/*
 * Fetches a page of stop previews (departures, or arrivals when the arrivals flag is set) through
 * a native engine. createResult gives control to the engine for the algorithm's group and then
 * takes one of two paths. If the group can be loaded as a component, it calls the JNI wrapper
 * directly and ties the native pointers to a disposer. Otherwise it first finds stops around the
 * place and the optional direction place, picks a concrete algorithm id and stop lists from them,
 * and reruns the request as a second-stage parameter. Any failed lookup becomes an error result
 * built from this parameter.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.CommonClasses$Tripple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdFindStopsAroundResult;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.Utility$JniBoolean;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CppFindDeparturesAlg$CppFdGetStopPreviewsParam extends CmnFindDeparturesAlg$FdGetStopPreviewsParam {
	/**
	 * Deserialization rebuilds instances through the input constructor; newArray only allocates an
	 * empty typed array.
	 */
	public static final ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdGetStopPreviewsParam> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdGetStopPreviewsParam>() {
		public CppFindDeparturesAlg$CppFdGetStopPreviewsParam create(final ApiDataIO$ApiDataInput input) {
			return new CppFindDeparturesAlg$CppFdGetStopPreviewsParam(input);
		}
		public CppFindDeparturesAlg$CppFdGetStopPreviewsParam[] newArray(final int size) { return new CppFindDeparturesAlg$CppFdGetStopPreviewsParam[size]; }
	};

	public CppFindDeparturesAlg$CppFdGetStopPreviewsParam(
		final CmnFindDeparturesAlg$FdAlgId fdAlgId, final CmnPlaces$IPlaceId placeId, final CmnPlaces$IPlaceId dirId, final LocPoint currentLocPoint,
		final DateTime startDateTime, final boolean arrivals, final boolean groupByStops, final int pageInd
	) {
		super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
	}

	public CppFindDeparturesAlg$CppFdGetStopPreviewsParam(final ApiDataIO$ApiDataInput input) {
		super(input);
	}

	/**
	 * An instance of a different class with equal base fields is never equal to this one; the
	 * class check runs before the base comparison.
	 */
	@Override public boolean equals(Object other) {
		return other instanceof CppFindDeparturesAlg$CppFdGetStopPreviewsParam && super.equals(other);
	}

	@Override
	public CmnFuncBase$IResult createResult(final CmnClasses$IContext iContext, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		// This assumes the caller passes a C++ context; any other context type fails here with a
		// ClassCastException.
		final CppCommon$ICppContext context = (CppCommon$ICppContext) iContext;

		return context.getEngine().processBlock(
			new CppCommon$CppContextWrp(context, this, task), getFdAlgId().getGroupId(), task,
			new CppFuncBase$ICppGroupBlock<CmnFindDeparturesAlg$FdGetStopPreviewsResult>() {
				@Override public CmnFindDeparturesAlg$FdGetStopPreviewsResult process(final CppCommon$CppContextWrp wrp, final CppGroups$CppGroup group, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
					// The choice of path depends only on the group id, not on the place or
					// direction.
					if (getFdAlgId().getGroupId().canLoadGroupComp()) {
						return wrp.context.getEngine().processBlock(wrp, (CppFindDeparturesAlg$CppFdAlgId)getFdAlgId(), task, new CppFuncBase$ICppGroupAlgBlock<CmnFindDeparturesAlg$FdGetStopPreviewsResult>() {
							@Override public CmnFindDeparturesAlg$FdGetStopPreviewsResult process(final CppCommon$CppContextWrp wrp, final CppFuncBase$ICppGroupAlg alg, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
								return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnFindDeparturesAlg$FdGetStopPreviewsResult>() {
									@Override public CmnFindDeparturesAlg$FdGetStopPreviewsResult using(final CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
										// The native call fills this out-flag, and its value later
										// becomes the result's indicator of more results.
										final Utility$JniBoolean more = new Utility$JniBoolean();
										// The params pointer and the result pointer are both
										// registered with the disposer that runThrows supplies, so
										// their release is tied to that disposer and not to the
										// caller.
										final long resultPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
											WrpFindDeparturesAlg.getStopPreviewsPtr(
												alg.getPointer(),
												disposer.addP(CppFindDeparturesAlg$CppFdGetStopPreviews2Param.createCppFdStopPreviewParams(wrp, alg.getGroup(), CppFindDeparturesAlg$CppFdGetStopPreviewsParam.this)),
												getPageInd(),
												more
											),
											new CppNatObjects$ICppExplDisposable() { @Override public void dispose(final long ptr) {
												// createMustDispose needs an explicit release
												// routine, and the wrapper's own dispose frees the
												// native result.
												WrpFindDeparturesAlg.WrpFdStopPreviewResult.dispose(ptr);
											} }
										));

										// The conversion must run inside using, because resultPtr
										// is only valid while the disposer still holds it.
										return CppFindDeparturesAlg$CppFdGetStopPreviews2Param.createResult(alg.getGroup(), wrp, CppFindDeparturesAlg$CppFdGetStopPreviewsParam.this, getFdAlgId(), resultPtr, more.value);
									}
								});
							}
						});

					} else {
						// Group cannot be loaded as a whole: find stops around the place (and direction), then pick the timetable
						final CmxFindDeparturesAlg$FdFindStopsAroundResult result = new CppFindDeparturesAlg$CppFdFindStopsAroundParam(
							getFdAlgId().getGroupId(), getPlaceId(), getCurrentLocPoint(), !getArrivals()
						).process(wrp, group, task);
						if (result.isValidResult()) {
							// The direction lookup runs only when dirId is non-null and uses the
							// arrivals flag as given, while the place lookup above passes its
							// negation. A null result2 means there is no direction.
							final CmxFindDeparturesAlg$FdFindStopsAroundResult result2 = getDirId() != null
									? new CppFindDeparturesAlg$CppFdFindStopsAroundParam(
										getFdAlgId().getGroupId(), getDirId(), getCurrentLocPoint(), getArrivals()
									  ).process(wrp, group, task)
									: null;

							// A missing direction counts as success, and an empty stop list is
							// passed in its place below.
							if (result2 == null || result2.isValidResult()) {
								// The helper returns null when no timetable can be chosen from the
								// found stops, and that case ends in the error at 114.
								final CommonClasses$Tripple<CppFindDeparturesAlg$CppFdAlgId, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>> res = CppFindDeparturesAlg$CppFdAlgId.tryGetFdParams2FromStopWithTransfers(
									wrp, (CppFindDeparturesAlg$CppFdAlgId) getFdAlgId(), result.getStopWithTransfers(),
									result2 == null ? ImmutableList.<CmxFindDeparturesAlg$FdStopWithTransfer>of() : result2.getStopWithTransfers()
								);

								if (res != null) {
									final CppFindDeparturesAlg$CppFdGetStopPreviews2Param param = new CppFindDeparturesAlg$CppFdGetStopPreviews2Param(
										res.getFirst(), getPlaceId(), getDirId(), getCurrentLocPoint(), getStartDateTime(),
										getArrivals(), getGroupByStops(), getPageInd(), res.getSecond(), res.getThird()
									);
									// The second stage runs under the chosen algorithm id, which
									// may differ from the original, and the parameter object
									// itself serves as the block.
									final CmnFindDeparturesAlg$FdGetStopPreviewsResult result3 = wrp.context.getEngine().processBlock(
										wrp, (CppFindDeparturesAlg$CppFdAlgId)param.getFdAlgId(), task, param
									);
									// The result carries this original parameter but the chosen
									// id, and copies the error, the stops and the more-results
									// flag from the second stage.
									return new CmnFindDeparturesAlg$FdGetStopPreviewsResult(
										CppFindDeparturesAlg$CppFdGetStopPreviewsParam.this, result3.getError(), res.getFirst(),
										result3.getStops(), result3.getMoreResults()
									);
								} else {
									// This error is reported when stops were found but no
									// timetable could be chosen from them.
									return createErrorResult(CmnFuncBase$CmnError.createAutoTtsCantSelectTts(wrp.createDebugInfoErr()));
								}
							} else {
								// A failed direction lookup reports its own error, even though the
								// place lookup succeeded.
								return createErrorResult(result2.getError());
							}
						} else {
							return createErrorResult(result.getError());
						}
					}
				}
			}
		);
	}

	/**
	 * The same C++ execution settings are returned whatever the task context is.
	 */
	@Override public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext taskContext) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}
	/**
	 * This always reports a dependency on local files.
	 */
	@Override public boolean dependsOnLocalCgFiles() {
		return true;
	}
}
