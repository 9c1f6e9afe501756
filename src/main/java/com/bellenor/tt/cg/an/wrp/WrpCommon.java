package com.bellenor.tt.cg.an.wrp;

/**
 * These nested classes hold no state. The class a method sits in only tells which native type its
 * cPtr must point to.
 */
public class WrpCommon
{
	public static class WrpVehPath
	{
		native public static long getVehPathFwCPtr(long cPtr);
		native public static long getVehPathBwCPtr(long cPtr);
		native public static void dispose(long cPtr);
	}
	/**
	 * This class has no create or dispose. Its pointers are reached through
	 * WrpVehPath.getVehPathFwCPtr and getVehPathBwCPtr.
	 */
	public static class WrpVehPathDir
	{
		native public static long getVehStopDirAtCPtr(long cPtr, int index);
		native public static int getVehStopDirCount(long cPtr);
	}
	/**
	 * This class has no dispose. Its pointers are reached through
	 * WrpVehPathDir.getVehStopDirAtCPtr.
	 */
	public static class WrpVehStopDir
	{
		native public static long getVehStopPathAtCPtr(long cPtr, int index);
		native public static int getVehStopPathCount(long cPtr);
		native public static int getVehStopInd(long cPtr);
		native public static int getPoiCatInd(long cPtr);
		native public static int getPoiInd(long cPtr);
	}
	public static class WrpVehStopPath
	{
		native public static int getVehStopDirIndOffset(long cPtr);
		native public static int getVehStopPathInd(long cPtr);
		native public static int getStopFromInd(long cPtr);
		native public static int getStopToInd(long cPtr);
	}
	
	public static class WrpLocation
	{
		native public static void dispose(long cPtr);
		
		public static class WrpLocLine
		{
			native public static long getLocPointAtCPtr(long cPtr, int i);
			native public static int getLocPointsCount(long cPtr);
		}
		
		/**
		 * Coordinates are whole numbers of degrees times one million. For example, 50.087451
		 * degrees is passed as 50087451.
		 */
		public static class WrpLocPoint
		{
			native public static long create(int latE6, int lonE6);
			native public static int getLatE6(long cPtr);
			native public static int getLonE6(long cPtr);
		}
	}
	
	public static class WrpTrip
	{
		native public static long create(long comPtr, int tripInd);
		native public static int getTripIndex(long cPtr);
		native public static void dispose(long cPtr);
		
		native public static long getTtCompCPtr(long cPtr);
	}
	
	public static class WrpStop
	{
		native public static long create(long ttPtr, int stopIndex);
		native public static int getStopIndex(long cPtr);
		native public static void dispose(long cPtr);
		
		native public static long getTtBaseCPtr(long cPtr);
	}
	
	public static class WrpStopWithTransfer
	{
		native public static long create(long stopPtr, int distance, int timeSpan32);
		native public static long getStopCPtr(long cPtr);
		native public static int getDistance(long cPtr);
		native public static int getTimeSpan32(long cPtr);
		native public static void dispose(long cPtr);
	}
	
	public static class WrpGroupPoi
	{
		native public static long getPoiAtCPtr(long cPtr, int i);
		native public static int getPoisCount(long cPtr);
		native public static void dispose(long cPtr);
		
		public static class WrpGroupPoiGroup
		{
			native public static long create(long ptr, int groupIndex);
		}
	}
	
	public static class WrpGroupPoiWithTransfer
	{
		native public static long getGroupPoiCPtr(long cPtr);
	}
	
	public static class WrpPoi
	{
		native public static int getPoiCatIndex(long cPtr);
		native public static int getPoiIndex(long cPtr);
		native public static long getTtBaseCPtr(long cPtr);
		native public static void dispose(long cPtr);
	}
	
	public static class WrpMString
	{
		/**
		 * The result is a native pointer, not Java text.
		 */
		native public static long getStringInLangCS(long cPtr, int lang);
		native public static void dispose(long cPtr);
	}
	
	public static class WrpTripSection
	{
		native public static long create(long tripPtr, int departureTripStopIndex, int arrivalTripStopIndex, int date);
		native public static long getTripCPtr(long cPtr);
		native public static int getInTripStopIndex(long cPtr);
		native public static int getOutTripStopIndex(long cPtr);
		native public static int getBaseDate(long cPtr);
		native public static void dispose(long cPtr);
	}

	public static class WrpTripSectionsBySameVeh
	{
		/**
		 * wrpTripSectionsLength is passed apart from the array, so keep it equal to the number of
		 * section pointers handed over.
		 */
		native public static long create(long[] wrpTripSections, int wrpTripSectionsLength);
		native public static long getTripSectionAtCPtr(long cPtr, int index);
		native public static int getTripSectionsLength(long cPtr);
		native public static void dispose(long cPtr);
	}

	/**
	 * Java text travels as raw bytes. Callers size the buffer from getStringLength before calling
	 * getString on the same pointer.
	 */
	public static class WrpString
	{
		native public static int getStringLength(long cPtr);
		/**
		 * The caller supplies buffer, so its size comes from getStringLength of this same cPtr.
		 */
		native public static void getString(long cPtr, byte[] buffer);
		/**
		 * dataLen is passed separately from data, so it must match the bytes actually given.
		 */
		native public static long create(byte[] data, int dataLen);
		native public static void dispose(long cPtr);
	}
}
