/*
 * Runs a vehicle-autocomplete query in the native engine and turns the native suggestion list into
 * vehicle and trip suggestion results. createResult passes the group algorithm id to the engine's
 * processBlock, and the block it supplies receives the group algorithm. Inside a CppDisposer scope
 * the block checks each timetable's data format and queries the native suggestions for the text
 * and page. It then reads each suggestion according to its type. CREATOR and the ApiDataInput
 * constructor rebuild the parameter from serialized data.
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
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaSuggestionTrip;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaSuggestionVeh;
import com.bellenor.tt.cg.an.wrp.Utility$JniBoolean;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete$WrpVaAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete$WrpVaSuggestion;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete$WrpVaSuggestionList;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CppVehAutocomplete$CppVaGetSuggestionsParam extends CmnVehAutocomplete$VaGetSuggestionsParam
{		
	@Override public boolean dependsOnLocalCgFiles() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// As in CppVaAlgId, equality needs this class or a subclass as well as equal base fields.
		return (obj instanceof CppVehAutocomplete$CppVaGetSuggestionsParam && super.equals(obj));
	}
	
	@Override
	public CmnVehAutocomplete$VaGetSuggestionsResult createResult(CmnClasses$IContext ctx, final TaskInterfaces$ITask task) throws TaskErrors$TaskException
	{
		// The cast requires a native context; any other IContext throws ClassCastException here.
		final CppCommon$ICppContext cppCtx = (CppCommon$ICppContext)ctx;
		final CppCommon$CppContextWrp ctxWrp = new CppCommon$CppContextWrp(cppCtx, this, task);
		return cppCtx.getEngine().processBlock(ctxWrp, getGroupAlgId(), task, new CppFuncBase$ICppGroupAlgBlock<CmnVehAutocomplete$VaGetSuggestionsResult>() {
			public CmnVehAutocomplete$VaGetSuggestionsResult process(final CppCommon$CppContextWrp ctx, final CppFuncBase$ICppGroupAlg usedAlg, final TaskInterfaces$ITask task) throws TaskErrors$TaskException
			{
				return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnVehAutocomplete$VaGetSuggestionsResult>() {
					public CmnVehAutocomplete$VaGetSuggestionsResult using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException
					{
						for (CppTts$CppTt cppTt : usedAlg.getGroup().getTts())
						{
							// A single timetable with a major data format version below 7 makes
							// the whole query return an error result, before any native query
							// runs.
							if (cppTt.getDataFormatVersionMajor() < 7)
							{
								return createErrorResult(CmnFuncBase$CmnError.createNotSupportedInCurrDataVersion(ctx.createDebugInfoErr()));
							}
						}					
						
						// Out-parameter filled by the native query and passed on as the result's
						// more-items flag.
						Utility$JniBoolean moreItemAvailable = new Utility$JniBoolean();
						
						// The query text becomes a native string registered with the disposer. The
						// returned list is wrapped with its own dispose callback and registered as
						// well, and addP hands back the raw pointer for the calls below.
						final long cppListPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(
							WrpVehAutoComplete$WrpVaAutoComplete.getSuggestionsPtr(usedAlg.getPointer(), disposer.addP(CppUtils$CppStringUtils.create(getText())), 
							0, false, new int[]{}, 0, getPageInd(), moreItemAvailable), 
						new CppNatObjects$ICppExplDisposable() {
							public void dispose(long ptr) { WrpVehAutoComplete$WrpVaSuggestionList.dispose(ptr); }
						}));
						
						// Raw builder, because it collects both vehicle and trip suggestion types.
						ImmutableList.Builder suggestions = ImmutableList.builder();
						
						for (int i = 0, suggCount = WrpVehAutoComplete$WrpVaSuggestionList.getSuggestionsCount(cppListPtr); i < suggCount; i++)
						{
							long cppSuggPtr = WrpVehAutoComplete$WrpVaSuggestionList.getSuggestionAtCPtr(cppListPtr, i);
							
							// The timetable index follows the order in which CppVaAlgId.createAlg
							// passed timetable pointers, which is also the order of getTts(); the
							// cast holds only if the engine supplied a CppVaGroupAlg.
							CppTts$CppTt tt = ((CppVehAutocomplete$CppVaGroupAlg)usedAlg).getTts().get(WrpVehAutoComplete$WrpVaSuggestion.getTtInd(cppSuggPtr));
							int vaSuggType = WrpVehAutoComplete$WrpVaSuggestion.getVaSuggestionType(cppSuggPtr);
							switch (vaSuggType)
							{
							case 0: // vehicle suggestion
								{
									// The vehicle is addressed by its timetable and the vehicle
									// index the native suggestion reports.
									CppTrips$CppVehicle cppVeh = new CppTrips$CppVehicle(tt, WrpVehAutoComplete$WrpVaSuggestion.WrpVehicle.getVehicleInd(cppSuggPtr));
									CmnTrips$TripNameStyle tns = cppVeh.getTns(ctx, 5);
									// All three names follow the style's show-secondary flag, and
									// an empty list takes the place where the trip suggestion
									// passes notes.
									suggestions.add(new CmnVehAutocomplete$VaSuggestionVeh(cppVeh.createId(ctx), 
										tns, 
										cppVeh.getName(ctx, CppTrips$CppTripNameTags.VA_VEH, tns.isShowSecWithPrimText(), tns.isShowSecWithPrimText()),
										cppVeh.getName(ctx, 20001, tns.isShowSecWithPrimText()),
										cppVeh.getName(ctx, 30001, tns.isShowSecWithPrimText()),
										ImmutableList.of()));						
								}
								break;
							case 1: // trip suggestion
								{
									CppTrips$CppTrip cppTrip = new CppTrips$CppTrip(tt, WrpVehAutoComplete$WrpVaSuggestion.WrpTrip.getTripInd(cppSuggPtr));
									// The section covers the whole trip, from index 0 to length
									// minus 1, on the date findValidDateIfAny gives for the
									// current date; a negative native date becomes the
									// minimum-date constant through getDateFromCpp.
									CppTrips$CppTripSection cppTripSect = new CppTrips$CppTripSection(cppTrip, 0, cppTrip.getTripLength(ctx) - 1, 
										CppUtils$CppDateTimeUtils.getDateFromCpp(WrpTtComp.WrpTrips.findValidDateIfAny(cppTrip.getTt().getTtComp(ctx).getPointer(), 
										cppTrip.getTripInd(), CppUtils$CppDateTimeUtils.getCppDate(new DateTime()))));
									CmnTrips$TripNameStyle tns = cppTrip.getTns(ctx, 0, 6);
									suggestions.add(new CmnVehAutocomplete$VaSuggestionTrip(cppTripSect.createId(ctx), tns,
										cppTrip.getName(ctx, 0, CppTrips$CppTripNameTags.VA_TRIP, 
											tns.isShowSecWithPrimText(), tns.isShowSecWithPrimText()),
										cppTrip.getName(ctx, 0, 20002, tns.isShowSecWithPrimText()), 
										cppTrip.getName(ctx, 0, 30002, tns.isShowSecWithPrimText()),
										cppTrip.getNotes(ctx, 1)));
								}
								break;	
							// Any other native suggestion type ends the query with a
							// RuntimeException.
							default: throw new RuntimeException("Not implemented");
							}					
						}					
						
						// Success result holding this parameter, the suggestions in native list
						// order and the more-items flag.
						return new CmnVehAutocomplete$VaGetSuggestionsResult(CppVehAutocomplete$CppVaGetSuggestionsParam.this, TaskErrors$BaseError.createOk(ctx.createDebugInfoOk()),
							suggestions.build(), moreItemAvailable.value);
					}
				});
			}
		});
	}

	public static final ApiBase$ApiCreator<CppVehAutocomplete$CppVaGetSuggestionsParam> CREATOR = new ApiBase$ApiCreator<CppVehAutocomplete$CppVaGetSuggestionsParam>() {
		public CppVehAutocomplete$CppVaGetSuggestionsParam create(final ApiDataIO$ApiDataInput in) { return new CppVehAutocomplete$CppVaGetSuggestionsParam(in); }
		public CppVehAutocomplete$CppVaGetSuggestionsParam[] newArray(final int size) { return new CppVehAutocomplete$CppVaGetSuggestionsParam[size]; }
	};
	
	/**
	 * Casts the stored id, so a parameter built with a plain VaAlgId throws ClassCastException
	 * here.
	 */
	public CppVehAutocomplete$CppVaAlgId getGroupAlgId() { return (CppVehAutocomplete$CppVaAlgId)getVaAlgId(); }
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext ctx) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}
	
	public CppVehAutocomplete$CppVaGetSuggestionsParam(CmnVehAutocomplete$VaAlgId algId, String text, int pageInd) {
		super(algId, text, pageInd);
	}	
	
	public CppVehAutocomplete$CppVaGetSuggestionsParam(final ApiDataIO$ApiDataInput in) {
		super(in);
	}
}
