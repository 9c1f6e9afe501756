/*
 * Styles secondary trip-name text through TextStyleSpan; setting ignoreTtFontSuffix leaves out the
 * typeface, so the surrounding one stays.
 */
package com.bellenor.tt.transit.android.style;

import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;

public class SecTripNameStyleSpan extends TextStyleSpan
{
	public SecTripNameStyleSpan(CmnTrips$TripNameStyle style, boolean ignoreTtFontSuffix)
	{
		super(style.getSecTextSize(), style.getSecTextColor(), TextStyleSpan.getTypeface(style.getSecTextTypeface(), style.getSecTextStyle(), ignoreTtFontSuffix));
	}
}
