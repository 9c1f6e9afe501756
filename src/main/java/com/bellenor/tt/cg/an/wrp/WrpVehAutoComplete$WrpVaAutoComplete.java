package com.bellenor.tt.cg.an.wrp;

public class WrpVehAutoComplete$WrpVaAutoComplete
{
	public static native long create(long[] ttPtrs, int ttPtrsLength);
	
	public static native void dispose(long wrpVaAutoCompletePtr);
	
	/**
	 * The long result is native. outMoreAvailable is an out-parameter written by the call.
	 */
	public static native long getSuggestionsPtr(long wrpVaAutoCompletePtr, long searchStrS, int maxRet, boolean skipNonUniqueSuggestions, int[] ignoreTripTtInd, int ignoreTripTtIndLength, int pageInd, Utility$JniBoolean outMoreAvailable);
}
