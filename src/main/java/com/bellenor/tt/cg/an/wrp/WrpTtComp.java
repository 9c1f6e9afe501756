/*
 * Declares static native entry points that take a long handle first: create returns that handle
 * from three long arguments, and dispose takes it back. The nested classes only group calls by
 * subject, and each call in them takes ttCompPtr first, then int positions such as trip, stop,
 * list or note indices. No Java fields exist here, so any state shared between calls lives behind
 * the handle.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpTtComp
{
	/**
	 * All three arguments are pointer-sized longs, not Java objects. Java keeps no reference to
	 * the returned value, so nothing on the Java side releases it; dispose is the only release
	 * call declared here.
	 */
	public static native long create(long ttBasePtr, long fileNameCPtr, long stopTripsCacheFilePathCPtr);
	
	public static native void dispose(long ttCompPtr);
	
	public static class WrpTrips 
	{
		public static native int findValidDateIfAny(long ttCompPtr, int tripIndex, int datOdDate);
		
		public static native int getVehicleIndex(long ttCompPtr, int tripInd, int stopInd);
		
		/**
		 * The long result is native, not a Java object.
		 */
		public static native long findTripSectionsBySameVehPtr(long ttCompPtr, long routeShortNameCPtr, int nameKey, int langInd, int stopIdDep, int stopDateTimeDep, int stopIdArr, int stopDateTimeArr, boolean mustBeFirstAndLastStop, boolean findWholeVeh);
		
		/**
		 * Deprecated, so each call site gets a compiler warning, but the method is still declared
		 * and callable like the others.
		 */
		@Deprecated
		public static native long generateNameS(long ttCompPtr, int tripInd, int stopInd, int langInd, int nameKey, boolean shortName, int generateUnique);
		
		@Deprecated
		public static native int getTripNameStyleInd(long ttCompPtr, int tripInd, int stopInd, int tag);
		
		public static native boolean getHasRtInfo(long ttCompPtr, int trInd);
		
		public static native boolean getHasDelayInfo(long ttCompPtr, int trInd);

		/**
		 * These trip-level note calls take trInd and noteInd, except getTtFontChar, which takes
		 * listInd in that slot instead.
		 */
		public static class WrpNotes
		{
			public static native int getLength(long ttCompPtr, int trInd);
			
			public static native long getSymbolMs(long ttCompPtr, int trInd, int noteInd);
			
			public static native long getTextMs(long ttCompPtr, int trInd, int noteInd);
			
			public static native int getFlags(long ttCompPtr, int trInd, int noteInd);
			
			public static native int getTtFontChar(long ttCompPtr, int trInd, int listInd);
		}
		
		public static class WrpNameChanges
		{
			public static native int getLength(long ttCompPtr, int trInd);
			
			public static native int getTripStopInd(long ttCompPtr, int trInd, int listInd);
		}
		
		/**
		 * Most calls here locate a stop by trInd plus listInd; the two between-stop calls below
		 * take two stop positions instead.
		 */
		public static class WrpStops 
		{
			public static native int getLength(long ttCompPtr, int trInd);

			public static native int getStopIndex(long ttCompPtr, int trInd, int listInd);
			
			public static native int getInTime(long ttCompPtr, int trInd, int listInd);
			
			public static native int getOutTime(long ttCompPtr, int trInd, int listInd);
			
			/**
			 * Takes a pair of stop positions, stopInd and stopIndTo, rather than one listInd, as
			 * getTimeSpanBetweenStops does.
			 */
			public static native int getDistanceBetweenStops(long ttCompPtr, int trInd, int stopInd, int stopIndTo);
			
			public static native int getTimeSpanBetweenStops(long ttCompPtr, int trInd, int stopInd, int stopIndTo);
			
			/**
			 * Returns a long rather than a Java object, like the other Ptr results in this file.
			 */
			public static native long getIntermLineNextPtr(long ttCompPtr, int trInd, int listInd);

			/**
			 * Shares its simple name with WrpTrips.WrpNotes; inside WrpStops the name resolves to
			 * this class, so code elsewhere must qualify it. Each of its methods takes listInd
			 * after trInd, and the per-note ones also take noteInd.
			 */
			public static class WrpNotes 
			{
				public static native int getLength(long ttCompPtr, int trInd, int listInd);
				
				public static native long getSymbolMs(long ttCompPtr, int trInd, int listInd, int noteInd);
				
				public static native long getTextMs(long ttCompPtr, int trInd, int listInd, int noteInd);
				
				public static native int getFlags(long ttCompPtr, int trInd, int listInd, int noteInd);
				
				public static native int getTtFontChar(long ttCompPtr, int trInd, int listInd, int noteInd);
			}				
		}
	}
}
