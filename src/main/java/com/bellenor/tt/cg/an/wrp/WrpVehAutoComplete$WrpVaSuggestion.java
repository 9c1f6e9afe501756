/*
 * Static native readers over one long suggestion pointer; nested WrpTrip and WrpVehicle each read
 * one more index.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpVehAutoComplete$WrpVaSuggestion
{
	public static native int getVaSuggestionType(long wrpVaSuggestionPtr);
	
	public static native int getTtInd(long wrpVaSuggestionPtr);
	
	public static class WrpTrip
	{
		public static native int getTripInd(long wrpVaSuggestionPtr);
	}
	
	public static class WrpVehicle
	{
		public static native int getVehicleInd(long wrpVaSuggestionPtr);
	}
}
