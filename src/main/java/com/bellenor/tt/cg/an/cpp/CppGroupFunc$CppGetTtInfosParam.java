/*
 * Describes every timetable the engine holds after refreshing them, as TtInfo records sorted by
 * name. Each record is paired with whether its timetable contains the caller's current location.
 * createResult uses processBlockAfterRefreshingTts, which passes the timetable list rather than
 * one group. It runs the work inside CppDisposer.run, so the native location point for the
 * containment test is registered with the disposer. Icons load only on request, trying a drawable
 * for the specific timetable first and then one per timetable type. The pairs are sorted together
 * and then split into two parallel lists in the same order.
 */
package com.bellenor.tt.cg.an.cpp;

import android.content.Context;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$DataCompatibilityType;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CppGroupFunc$CppGetTtInfosParam extends CmnGroupFunc$GetTtInfosParam {
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetTtInfosParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetTtInfosParam>() {
		public CppGroupFunc$CppGetTtInfosParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetTtInfosParam(input); }
		public CppGroupFunc$CppGetTtInfosParam[] newArray(int size) { return new CppGroupFunc$CppGetTtInfosParam[size]; }
	};
	
	/**
	 * There is no group id, so the request covers all timetables; loadTtIcons decides whether
	 * drawables are loaded.
	 */
	public CppGroupFunc$CppGetTtInfosParam(LocPoint currLocPoint, boolean loadTtIcons) {
		super(currLocPoint, loadTtIcons);
	}

	public CppGroupFunc$CppGetTtInfosParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}					
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof CppGroupFunc$CppGetTtInfosParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetTtInfosResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlockAfterRefreshingTts(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), task, new CppFuncBase$ICppTtsBlock<CmnGroupFunc$GetTtInfosResult>() {
			@Override
			public CmnGroupFunc$GetTtInfosResult process(final CppCommon$CppContextWrp contextWrp, ImmutableList<CppTts$CppTt> tts, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
				return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<CmnGroupFunc$GetTtInfosResult>() {
					@Override
					public CmnGroupFunc$GetTtInfosResult using(CppNatObjects$CppDisposer disposer) {
						ArrayList<CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean>> list = new ArrayList<CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean>>();
						// context is the createResult argument, captured by the anonymous classes.
						Context androidContext = context.getAndroidContext();
						// An INVALID current location gives pointer 0, which makes every
						// containment flag false without calling the native test. Otherwise the
						// created native point is handed to the disposer through addP, and the
						// returned pointer is used.
						long currLocPtr = LocPoint.INVALID.equals(getCurrLocPoint()) ? 0 : disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(getCurrLocPoint()));
						for (CppTts$CppTt tt : tts) {
							CppTts$CppTtDef ttDef = tt.getTtDef();
							long ttDefPtr = ttDef.getPointer();
							// The language index is taken per timetable, so abbreviations and
							// names of different timetables can come from different language
							// slots.
							int langIndex = tt.getCurrentLangIndex(contextWrp.context); 
							
							CmnClasses$CmnIcon ttIcon = null;
							if (getLoadTtIcons()) {
								// Looks up a drawable named cpp_tt_ plus the timetable ident in
								// the app package. getIdentifier returns 0 when there is none.
								int drawableRes = androidContext.getResources().getIdentifier("cpp_tt_" + tt.getIdent(), "drawable", androidContext.getPackageName());
								if (drawableRes != 0) ttIcon = CmnUtils$CmnBitmapUtils.getIconFromResource(androidContext, drawableRes);
								else {
									// The fallback icon follows the timetable type: 0 uses
									// cpp_tt_city, 1 uses cpp_tt_train, and any other value uses
									// cpp_tt_bus.
									switch (tt.getTtType()) {
									case 0: ttIcon = CmnUtils$CmnBitmapUtils.getIconFromResource(androidContext, R$drawable.cpp_tt_city); break;
									case 1: ttIcon = CmnUtils$CmnBitmapUtils.getIconFromResource(androidContext, R$drawable.cpp_tt_train); break;
									default: ttIcon = CmnUtils$CmnBitmapUtils.getIconFromResource(androidContext, R$drawable.cpp_tt_bus); break;
									}
								}
							}
							
							// Texts are read from the timetable definition in the current
							// language. Compatibility is the constant COMPATIBLE with an empty
							// message. The second value is the location containment flag.
							list.add(new CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean>(
									new CmnGroupFunc$TtInfo(tt.getHash(), tt.getIdent(),
											CppUtils$CppMStringUtils.getFromCpp(WrpTtDef.getAbbrevMs(ttDefPtr), langIndex, true),
											CppUtils$CppMStringUtils.getFromCpp(WrpTtDef.getNameMs(ttDefPtr), langIndex, true),
											tt.getVersion(), 
											CppUtils$CppDateTimeUtils.getDateFromCpp(WrpTtDef.getFirstDay(ttDefPtr)), 
											CppUtils$CppDateTimeUtils.getDateFromCpp(WrpTtDef.getLastDay(ttDefPtr)),
											CppUtils$CppDateTimeUtils.getDateFromCpp(WrpTtDef.getLastDayBeforeChange(ttDefPtr)),
											CppUtils$CppStringUtils.getFromCpp(WrpTtDef.getProductIdS(ttDefPtr), true),
											CppUtils$CppLocationUtils.getLocPointFromCpp(WrpTtDef.getTtLocPointPtr(ttDefPtr), true),
											WrpTtDef.getTtZoomLevel(ttDefPtr),
											ttIcon,
											WrpTtDef.getMemBytesCount(ttDefPtr),
											CmnGroupFunc$DataCompatibilityType.COMPATIBLE,
											"",
											ttDef.getFileSize(),
											CppUtils$CppMStringUtils.getFromCpp(WrpTtDef.getProviderNameMs(ttDefPtr), langIndex, true)),
									currLocPtr != 0 ? WrpTtDef.getTtContainsLocPoint(ttDefPtr, currLocPtr) : false));
						}
						
						// SECONDARY strength ignores case differences in names but still tells
						// accents apart, using the default-locale collator.
						final Collator collator = Collator.getInstance();
						collator.setStrength(Collator.SECONDARY);
						// Sorting the pairs keeps each containment flag with its TtInfo.
						// Collections.sort is stable, so equal names keep the order of the
						// timetable list.
						Collections.sort(list, new Comparator<CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean>>() { 
							public int compare(CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean> o1, CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean> o2) {
								return collator.compare(o1.getFirst().getName(), o2.getFirst().getName());
							}
						});
						
						// Two parallel lists: flag i belongs to TtInfo i, so callers must read
						// them by the same index.
						ImmutableList.Builder<CmnGroupFunc$TtInfo> ttInfoBuilder = ImmutableList.builder();
						ImmutableList.Builder<Boolean> hasLocPointBuilder = ImmutableList.builder();						
						for (CommonClasses$Couple<CmnGroupFunc$TtInfo, Boolean> ttInfo : list) {	
							ttInfoBuilder.add(ttInfo.getFirst());
							hasLocPointBuilder.add(ttInfo.getSecond());
						}
						return new CmnGroupFunc$GetTtInfosResult(CppGroupFunc$CppGetTtInfosParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppGetTtInfosParam.this, task), ttInfoBuilder.build(), hasLocPointBuilder.build());						
					}
				});
			}
		});
	}

	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}
}
