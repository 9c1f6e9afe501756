package com.bellenor.tt.cg.an.wrp;

/**
 * WrpGroupBase is built from WrpGroupDef pointers, and WrpGroupComp from WrpGroupBase pointers, so
 * they must be created in that order.
 */
public class WrpGroups
{
	public static class WrpGroupBase
	{
		native public static long create(long ttCPtr, long[] ttGroupDefCPtrs, int ttGroupDefCPtrsLength);
		native public static void dispose(long cPtr);
		native public static boolean checkPoiExistsById(long cPtr, int poiId);
	}
	
	public static class WrpGroupComp
	{
		native public static long create(long ttCPtr, long[] ttGroupBaseCPtrs, int ttGroupBaseCPtrsLength);
		native public static void dispose(long cPtr);
	}
	
	public static class WrpGroupDef
	{
		native public static long create(long[] wrpStopCPtrs, int wrpStopCPtrsLength);
		native public static void dispose(long cPtr);
	}
}
