package com.bellenor.tt.cg.an.wrp;

public class WrpUtility
{
	/**
	 * Each field comes back through its own JniInt out-parameter.
	 */
	public static native void getDateTime_DMY_HM(int dateTime, Utility$JniInt outDay, Utility$JniInt outMonth, Utility$JniInt outYear, Utility$JniInt outHour, Utility$JniInt outMinute);

	public static native void getDate_DMY(int date, Utility$JniInt outDay, Utility$JniInt outMonth, Utility$JniInt outYear);

	public static native int getDMY_Date(int day, int month, int year);
	
	public static native int getDMY_HM_DateTime(int day, int month, int year, int hour, int minute);

	/**
	 * Compares the hash of the timetable file named by fileNameCPtr with localHash, for example bytes saved
	 * earlier from WrpTtDef.getHash.
	 */
	public static native boolean checkSameHash(long fileNameCPtr, byte[] localHash);
	
	public static native boolean checkTimetableCRC(long fileNameCPtr);
}
