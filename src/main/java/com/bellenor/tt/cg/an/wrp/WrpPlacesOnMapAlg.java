package com.bellenor.tt.cg.an.wrp;

public class WrpPlacesOnMapAlg
{
	public static class WrpPmResult
	{
		native public static int getPlacesCount(long cPtr);
		/**
		 * This takes the same i as getPlaceAtCPtr, bounded by getPlacesCount.
		 */
		native public static int getPlaceIndexInParam(long cPtr, int i);
		native public static long getPlaceAtCPtr(long cPtr, int i);

		native public static void dispose(long cPtr);
	}
	
	public static class WrpPmPlace
	{
		native public static void dispose(long cPtr);

		public static class WrpGroupPoi
		{
			native public static long getGroupPoiCPtr(long cPtr);
		}

		public static class WrpCustomPlace
		{
			native public static long create(long nameCPtr, long locPointCPtr);
		}
	}

	public static class WrpPlacesOnMapAlgGroup
	{
		/**
		 * customPlaceCPtrsLength is passed apart from customPlaceCPtrs and must match it.
		 */
		native public static long create(long groupBaseCPtr, long[] customPlaceCPtrs, int customPlaceCPtrsLength);
	}
	
	/**
	 * The three pointers and zoomLevel are passed as given. The result is read through
	 * WrpPmResult.
	 */
	native public static long getPlacesOnMapPtr(long geoAlgCPtr, long southWestBoundCPtr, long northEastBoundCPtr, int zoomLevel);
}
