/*
 * Wraps the native definition layer, opened from the timetable file path. A shared counter gives
 * each opening its own instance id. An error code from native creation, or any exception, becomes
 * a timetable-loading TaskException. The Java-side file size is recorded alongside.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.wrp.Utility$JniInt;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;

import java.io.File;

public class CppTts$CppTtDef  extends CppNatObjects$CppNatObj {
	private CppTts$CppTt tt;
	private final long fileSize;
	
	private static class InstanceIdGetter {
		/**
		 * Post-increment starting at -1, so ids run -1, 0, 1, and so on. The lock keeps concurrent
		 * creations from receiving the same id.
		 */
		private static int instanceId = -1;
		private final static Object instanceIdLock = new Object();
		public static int GetNewInstanceId() {
			synchronized (instanceIdLock) {
				return instanceId++;
			}
		}
	}
	
	public static CppTts$CppTtDef create(CppCommon$CppContextWrp contextWrp, final CppTts$CppTt tt) throws TaskErrors$TaskException {
		try {
			return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<CppTts$CppTtDef>() {
				@Override
				public CppTts$CppTtDef using(CppNatObjects$CppDisposer disposer) {
					Utility$JniInt err = new Utility$JniInt();
					// The native error code comes back through err. Any non-zero value throws, and
					// the catch below converts that into a loading TaskException.
					long p = WrpTtDef.create(disposer.addP(CppUtils$CppStringUtils.create(tt.getFileName())), InstanceIdGetter.GetNewInstanceId(), 19, err);
	        		// File.length() returns 0 when the file does not exist.
	        		long fileSize = (new File(tt.getFileName())).length();
	        		if (err.value != 0)
	        			throw new RuntimeException();

	        		return new CppTts$CppTtDef(p, tt, fileSize);
	            }
			});
		} 
		catch (Exception e) {
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createErrorLoadingTt(contextWrp.createDebugInfoErr(e, "Exception while loading CppTtDef"), tt.getFileName()));
		}
	}
	
	
	
	private CppTts$CppTtDef(long pointer, CppTts$CppTt tt, long fileSize) {
		super(pointer);
		this.tt = tt;
		this.fileSize = fileSize;
	}
	
	@Override
	protected void doDispose() {
		WrpTtDef.dispose(getPointer());
		// Dropping the back-reference lets the owning CppTt be collected once the native object is
		// freed.
		tt = null;
	}

	public CppTts$CppTt getTt() {
		return tt;
	}

	public long getFileSize() {
		return fileSize;
	}

	
}
