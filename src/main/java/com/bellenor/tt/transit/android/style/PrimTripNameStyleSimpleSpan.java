/*
 * Styles primary trip-name text by passing the style's primary size, colour and typeface to
 * TextStyleSpan, which does the work.
 */
package com.bellenor.tt.transit.android.style;

import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;

public class PrimTripNameStyleSimpleSpan extends TextStyleSpan
{
	public PrimTripNameStyleSimpleSpan(CmnTrips$TripNameStyle style)	
	{
		super(style.getPrimTextSize(), style.getPrimTextColor(), TextStyleSpan.getTypeface(style.getPrimTextTypeface(), style.getPrimTextStyle(), false)); 	
	}

}
