/*
 * Declares static native calls around a long handle: create builds it from a long and two ints and
 * reports through an out-parameter, and the getters read values through a handle passed as
 * wrpTtPtr. getHash writes into a byte array the caller supplies instead of returning one.
 * WrpLangs and WrpSmsTickets only group further calls that take the same wrpTtPtr.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpTtDef
{
	/**
	 * outErr is an out-parameter that native code fills in. Release the returned handle with
	 * dispose.
	 */
	public static native long create(long fileNameCPtr, int instanceId, int identIndex, Utility$JniInt outErr);
	
	public static native void dispose(long ttDefPtr);
	
	public static native int getDataFormatVersion(long wrpTtPtr);
	
	public static native int getMemBytesCount(long wrpTtPtr);
	
	public static native int getFirstDay(long wrpTtPtr);

	public static native int getLastDayBeforeChange(long wrpTtPtr);
	
	public static native int getLastDay(long wrpTtPtr);
	
	public static native int getVersionDateTime(long wrpTtPtr);

	public static native int getFlags(long wrpTtPtr);
	
	public static native int getTtType(long wrpTtPtr);
	
	public static native int getTtZoomLevel(long wrpTtPtr);
	
	public static native long getNameMs(long wrpTtPtr);
	
	public static native long getProviderNameMs(long wrpTtPtr);
	
	public static native long getAbbrevMs(long wrpTtPtr);
	
	public static native long getProductIdS(long wrpTtPtr);

	/**
	 * retHash is filled in place; native code cannot replace the caller's array reference, so the
	 * array must already exist before the call.
	 */
	public static native void getHash(long wrpTtPtr, byte[] retHash);
	
	public static native int getHashLength(long wrpTtPtr);
	
	public static native long getIdentS(long wrpTtPtr);
	
	public static native long getIdentGroupS(long wrpTtPtr);
	
	public static native int getCrwsTrCat(long wrpTtPtr);
	
	public static native int getCrwsTrSubCat(long wrpTtPtr);
	
	public static native long getCrwsCombIdS(long wrpTtPtr);
	
	public static native long getCrwsCombIdFallbackS(long wrpTtPtr);

	public static native int getRtInfoDepTimeLowerBound(long wrpTtPtr);
	
	public static native int getRtInfoDepTimeUpperBound(long wrpTtPtr);
	
	/**
	 * Takes a second long for the location point alongside the handle and returns only a boolean.
	 */
	public static native boolean getTtContainsLocPoint(long wrpTtPtr, long wrpLocPoint);
	
	public static native long getTtCatNameMs(long wrpTtPtr);
	
	public static native int getTtCatId(long wrpTtPtr);
	
	public static native int getTtCatOrderKey(long wrpTtPtr);

	/**
	 * Returns a long rather than a Java object.
	 */
	public static native long getTtLocPointPtr(long wrpTtPtr);
	
	public static native long getPlatformLegendsS(long wrpTtPtr);
	

	/**
	 * getAbbrevS selects one entry by listInd; getLength takes only the handle.
	 */
	public static class WrpLangs
	{
		public static native int getLength(long wrpTtPtr);
		
		public static native long getAbbrevS(long wrpTtPtr, int listInd);
	}
	
	public static class WrpSmsTickets
	{
		public static native long getInmiteAreaS(long wrpTtPtr);
	}
}
