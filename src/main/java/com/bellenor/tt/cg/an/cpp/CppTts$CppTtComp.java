/*
 * Wraps the native compiled layer built over a base layer. It checks the licence, unless a boolean
 * resource allows ignoring it, before creating the native object. Native creation receives the
 * timetable path and the engine's stop-trips cache path. Failures during creation become a
 * timetable-loading TaskException.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;

public class CppTts$CppTtComp  extends CppNatObjects$CppNatObj {
	private CppTts$CppTtBase ttBase;
	
	public static CppTts$CppTtComp create(final CppCommon$CppContextWrp contextWrp, final CppTts$CppTtBase ttBase) throws TaskErrors$TaskException {
		// When can_ignore_license is true the check is skipped. Otherwise an invalid licence for
		// the timetable ident throws, using the name in the current app language.
		if (!contextWrp.context.getAndroidContext().getResources().getBoolean(R$bool.can_ignore_license)) {
			if (!contextWrp.context.isLicenseValid(ttBase.getTt().getIdent())) {
				throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createLicenseNotValid(contextWrp.createDebugInfoErr(), ttBase.getTt().GetName(contextWrp.context.getAppCurrentLangAbbrev())));
			}
		}
		
		try {
			return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<CppTts$CppTtComp>() {
				@Override
				public CppTts$CppTtComp using(CppNatObjects$CppDisposer disposer) {
					// Per its name this may be an empty string; it is passed to native code either
					// way.
					String stopTripsCacheFilePath = contextWrp.context.getEngine().getMStopTripsCacheFilePathOrEmptyString(ttBase.getTt());
			          		        
			        long p = WrpTtComp.create(ttBase.getPointer(), disposer.addP(CppUtils$CppStringUtils.create(ttBase.getTt().getFileName())),
			        		disposer.addP(CppUtils$CppStringUtils.create(stopTripsCacheFilePath)));
			        return new CppTts$CppTtComp(p, ttBase);
	            }
			});
		} 
		catch (Exception e) {
			// Licence failures above are thrown before this try, so they are not rewrapped as
			// loading errors.
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createErrorLoadingTt(contextWrp.createDebugInfoErr(e, "CppTtComp.create thrown Exception"), ttBase.getTt().getFileName()));		
		}
	}
	private CppTts$CppTtComp(long pointer, CppTts$CppTtBase ttBase) {
		super(pointer);
		this.ttBase = ttBase;
	}
	
	@Override
	protected void doDispose() {
		WrpTtComp.dispose(getPointer());
		ttBase = null;
	}

	public CppTts$CppTt getTt() {
		return ttBase.getTt();
	}
}
