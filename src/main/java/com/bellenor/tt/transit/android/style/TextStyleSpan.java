/*
 * Applies a fixed text size, colour and optional typeface to text as a metric-affecting span.
 * Measuring and drawing call the same method, so the layout and the rendered text agree.
 */
package com.bellenor.tt.transit.android.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TextStyleSpan extends MetricAffectingSpan implements IHtmlTagSpan 
{
	private final float textSize;
    private final int textColor;
    private final Typeface typeface;
    
	public TextStyleSpan(float textSize, int textColor, Typeface typeface)
	{
		this.textSize = textSize;
		this.textColor = textColor;
		this.typeface = typeface;
	}	

	@Override
	public void updateMeasureState(TextPaint p) 
	{
		applySecTripNameStyle(p);
    }
	
	@Override
	public void updateDrawState(TextPaint tp) 
	{
		applySecTripNameStyle(tp);
    }
	
	void applySecTripNameStyle(TextPaint tp) 
	{
		// Sizes below 3 leave the paint's size unchanged.
		if (textSize >= 3) tp.setTextSize(textSize);
        tp.setColor(textColor);
        if (typeface != null)
        	tp.setTypeface(typeface);
    }
	
	/**
	 * Returns null when ignoreTtFontSuffix is set, which applySecTripNameStyle treats as keeping
	 * the current typeface; codes 0 to 3 choose a family and any other code throws.
	 */
	protected static Typeface getTypeface(int typefaceStyle, int textStyle, boolean ignoreTtFontSuffix)
	{
		if (ignoreTtFontSuffix)
			return  null;
		
		switch (typefaceStyle)
		{
			case 0: return Typeface.create(Typeface.DEFAULT, textStyle);
			case 1: return Typeface.create(Typeface.SANS_SERIF, textStyle);
			case 2: return Typeface.create(Typeface.SERIF, textStyle);
			case 3: return Typeface.create(Typeface.MONOSPACE, textStyle);
			default: throw new RuntimeException("SecTripNameStyleSpan|1");
		}
	}
}
