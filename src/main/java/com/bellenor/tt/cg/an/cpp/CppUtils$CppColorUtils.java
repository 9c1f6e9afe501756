/*
 * Converts a packed native color into an Android color, inverting the top-byte alpha and taking
 * red, green and blue from the low, middle and third bytes.
 */
package com.bellenor.tt.cg.an.cpp;

import android.graphics.Color;

public class CppUtils$CppColorUtils
{
	public static int getColorFromCpp(int cppColor)
	{
		return Color.argb((0xff - ((cppColor >> 24) & 0xff)), cppColor & 0xff, (cppColor >> 8) & 0xff, (cppColor >> 16) & 0xff);
	}
}
