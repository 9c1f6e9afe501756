/*
 * Wraps the native base layer, which is created from a definition layer plus the timetable file
 * path. It answers styled-icon queries. Any failure while creating it is turned into a
 * timetable-loading TaskException that names the file.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;

public class CppTts$CppTtBase extends CppNatObjects$CppNatObj {
	private CppTts$CppTtDef ttDef;
	
	public static CppTts$CppTtBase create(CppCommon$CppContextWrp contextWrp, final CppTts$CppTtDef ttDef) throws TaskErrors$TaskException {
		try {
			return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<CppTts$CppTtBase>() {
				@Override
				public CppTts$CppTtBase using(CppNatObjects$CppDisposer disposer) {
					long pointer = WrpTtBase.create(ttDef.getPointer(), disposer.addP(CppUtils$CppStringUtils.create(ttDef.getTt().getFileName())));
			        return new CppTts$CppTtBase(pointer, ttDef);
	            }
			});
		} 
		catch (Exception e) {
			// Any exception from native creation, including runtime ones, is reported as a loading
			// error for this file.
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createErrorLoadingTt(contextWrp.createDebugInfoErr(e, "CppTtBase:create thrown exception"), ttDef.getTt().getFileName()));		
		}
	}
	private CppTts$CppTtBase(long pointer, CppTts$CppTtDef ttDef) {
		super(pointer);
		this.ttDef = ttDef;
	}
	
	@Override
	protected void doDispose() {
		WrpTtBase.dispose(getPointer());
		// The native object is freed before the definition reference is dropped.
		ttDef = null;
	}

	public CppTts$CppTt getTt() {
		return ttDef.getTt();
	}

	public int getStyledIconType(int styledInd) {
		return WrpTtBase.WrpStyledIcons.getIconType(getPointer(), styledInd);
	}

	/**
	 * Scans the icon's colours for the requested tag. If the tag is missing, it retries with tag
	 * 0, and if tag 0 is missing too it returns a fixed opaque colour. For example, a missing tag
	 * 3 leads to tag 0 and then to 0xFF185EA4, so the recursion is at most one level deep.
	 */
	public int getStyledIconColor(int styledInd, int colorTag) {
		final long ttBasePointer = getPointer();
		int count = WrpTtBase.WrpStyledIcons.WrpColors.getLength(ttBasePointer, styledInd);
		for (int i = 0; i < count; i++) {
			if (WrpTtBase.WrpStyledIcons.WrpColors.getTag(ttBasePointer, styledInd, i) == colorTag) 
				return CppUtils$CppColorUtils.getColorFromCpp(WrpTtBase.WrpStyledIcons.WrpColors.getColor(ttBasePointer, styledInd, i));
		}
		
		// tag 0 is the default colour tag; fall back to it when the requested tag is missing
		if (colorTag == 0)
			return 0xFF185EA4;
		else
			return getStyledIconColor(styledInd, 0);
	}
}
