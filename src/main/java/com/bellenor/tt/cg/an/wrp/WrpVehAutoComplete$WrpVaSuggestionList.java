/*
 * Static native calls over one list handle: count, lookup by listInd, and dispose.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpVehAutoComplete$WrpVaSuggestionList
{
	public static native void dispose(long wrpVaSuggestionList);
	
	public static native int getSuggestionsCount(long wrpVaSuggestionList);
	
	public static native long getSuggestionAtCPtr(long wrpVaSuggestionList, int listInd);
}
