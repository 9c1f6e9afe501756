/*
 * Renders a span's text as a white label inside a tinted rounded-rectangle background, led by a
 * vehicle-category icon, in place of the original characters. The constructor prepares one
 * TextPaint, the tinted background, the icon and dp-based paddings. getSize and draw each call
 * resolveFontSize first, which sets that paint to 12 dp and returns its metrics. They then call
 * getPrimaryTextToDraw, which ellipsizes the text to 90 dp. Both build the same width formula, so
 * the space reserved in layout matches what draw fills.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.ResUtils;

public class PrimTripNameStyleRoundSpan extends ReplacementSpan implements IHtmlTagSpan
{
	private final Context appContext;
	/**
	 * The span's own paint, separate from the layout's paint; its text size is reset on every
	 * measure and draw, so the size set in the constructor does not survive.
	 */
	private final TextPaint paint;
	private final Drawable foregIconDrawable, backIconNinePatch;
	/**
	 * Pixel values from dp times screen density; at density 2 the left padding is 8, the right
	 * padding 12, the text padding 4, and the top and bottom paddings 4 each.
	 */
	private final float textPaddingLeft, backIconPaddingLeft, backIconPaddingRight, backIconPaddingTop, backIconPaddingBottom;
	private final CmnTrips$TripNameStyle style;
	private final RectF tmpRect = new RectF();
	
	public PrimTripNameStyleRoundSpan(Context context, CmnTrips$TripNameStyle style, int vehicleCategory)	
	{
		appContext = context.getApplicationContext();
		this.style = style;

		paint = new TextPaint();
		// Sizes below 3 keep the TextPaint default.
		if (style.getPrimTextSize() >= 3) paint.setTextSize(style.getPrimTextSize());
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		Typeface typeface;
		// Typeface codes 0 to 3 pick the base family with the style's bold/italic flags; any other
		// code makes construction throw.
		switch (style.getPrimTextTypeface())
		{
			case 0: typeface = Typeface.create(Typeface.DEFAULT, style.getPrimTextStyle()); break;
			case 1: typeface = Typeface.create(Typeface.SANS_SERIF, style.getPrimTextStyle()); break;
			case 2: typeface = Typeface.create(Typeface.SERIF, style.getPrimTextStyle()); break;
			case 3: typeface = Typeface.create(Typeface.MONOSPACE, style.getPrimTextStyle()); break;
			default: throw new RuntimeException("PrimTripNameStyleSpan|1");
		}
		paint.setTypeface(typeface);

		// The label is opaque white, so it stands out on the tinted background.
		paint.setColor(0xffffffff);
		
		// The background takes the foreground icon's colour filter when the style has a foreground
		// icon, otherwise the background icon's filter.
		int filterColor = style.getForegIcon() != null ? style.getForegIconColorFilter() : style.getBackgIconColorFilter();

		backIconNinePatch = BitmapUtils.getColoredDrawable(appContext, R$drawable.veh_full_rounded_rect_small, filterColor);
		
		foregIconDrawable = appContext.getResources().getDrawable(ResUtils.getVehCatIconRid(vehicleCategory, true));
		// Bounds are set once at the intrinsic size, so draw only has to translate the canvas
		// before drawing the icon.
		foregIconDrawable.setBounds(0, 0, 1*foregIconDrawable.getIntrinsicWidth(), 1*foregIconDrawable.getIntrinsicHeight());
					
		backIconPaddingLeft = 4f*appContext.getResources().getDisplayMetrics().density;
		backIconPaddingRight = 6f*appContext.getResources().getDisplayMetrics().density;
		textPaddingLeft = 2f*appContext. getResources().getDisplayMetrics().density;
		backIconPaddingTop = 2f*appContext.getResources().getDisplayMetrics().density;
		backIconPaddingBottom = 2f*appContext.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		Paint.FontMetricsInt origFm = resolveFontSize(paint, end - start);
		
		String primText = getPrimaryTextToDraw(text, start, end);
		
		// Example: left 8 + icon 24 + text padding 4 + text 40 + right 12 = 88 px; when the text
		// is empty, both the text and its padding drop out.
		float width = backIconPaddingLeft + foregIconDrawable.getIntrinsicWidth() + 
				(TextUtils.isEmpty(primText) ? 0 : (textPaddingLeft + this.paint.measureText(primText))) + 
				backIconPaddingRight;
			
		
        // fm is null when the caller wants only the width; then the background's intrinsic width
        // is not applied either.
        if (fm != null) {
            // Adds 2 dp above and below the text so the background has room on the line.
            fm.top = origFm.top - ViewUtils.getPixelsFromDp(appContext, 2);
            fm.ascent = origFm.ascent;
            fm.descent = origFm.descent;
            fm.bottom = origFm.bottom + ViewUtils.getPixelsFromDp(appContext, 2);
            
            
			int iconHeight = backIconNinePatch.getIntrinsicHeight();
			// Grows the line evenly when it is shorter than the background; height 20 with an icon
			// of 27 gives d = 7/2 + 1 = 4, so the height becomes 28.
			if (fm.bottom - fm.top < iconHeight)
			{
				int d = (iconHeight - (fm.bottom - fm.top)) / 2 + 1;
				fm.top -= d;
				fm.bottom += d;
			}
			
			width = Math.max(width, backIconNinePatch.getIntrinsicWidth());
        }
        
        // Rounds to the nearest whole pixel, so 88.4 becomes 88 and 88.5 becomes 89.
        return (int) (width + 0.5f);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint)
	{		
		Paint.FontMetricsInt origFm = resolveFontSize(paint, end - start);

		String primText = getPrimaryTextToDraw(text, start, end);
		
		float primTextWidth = this.paint.measureText(primText);

		float factoredPrimTextWidth = primTextWidth;
		
		float foregIconWidth = foregIconDrawable.getIntrinsicWidth();
		float foregIconHeight = foregIconDrawable.getIntrinsicHeight();
        // Same formula as getSize, so the background fills exactly the reserved width.
        float forcedWidth = backIconPaddingLeft + foregIconWidth + 
        		(TextUtils.isEmpty(primText) ? 0 : (textPaddingLeft + factoredPrimTextWidth)) + 
    			backIconPaddingRight;
        // The box height is the font's top-to-bottom span plus the vertical paddings; startTop is
        // measured from the baseline and is negative because top is negative.
        float forcedHeight = -origFm.top + origFm.bottom + backIconPaddingTop + backIconPaddingBottom;
        float startTop = origFm.top - backIconPaddingTop;
        
        // A box shorter than the background's intrinsic height is enlarged and centred on the
        // text.
        if (forcedHeight < backIconNinePatch.getIntrinsicHeight())
        {
        	startTop -= (backIconNinePatch.getIntrinsicHeight() - forcedHeight) / 2f;
        	forcedHeight = backIconNinePatch.getIntrinsicHeight();
        }
        
        startTop += ViewUtils.getPixelsFromDp(appContext, 0.5f);
        
        float backIconY = startTop;
        // Places the icon so its bottom edge sits 4.5 dp below the baseline.
        float foregIconY =  ViewUtils.getPixelsFromDp(appContext, 4.5f) - foregIconHeight;
        
        // The text starts after the left padding, the icon and the text padding.
        float startLeft = backIconPaddingLeft + foregIconWidth + textPaddingLeft;

        canvas.save();
        // Moves the origin to the span's start on the baseline, so all vertical offsets below are
        // relative to the baseline.
        canvas.translate(x, y);
        backIconNinePatch.setBounds(0, (int)backIconY, (int)forcedWidth, (int)(backIconY + forcedHeight));
        backIconNinePatch.draw(canvas);
        canvas.drawText(primText, startLeft, 0, this.paint);
        // The translations add up, so the icon lands at the left padding; it is drawn last, on top
        // of the background.
        canvas.translate(backIconPaddingLeft, foregIconY);
        foregIconDrawable.draw(canvas);

        canvas.restore();

	}

    /**
     * The arguments are not used: the paint is always set to 12 dp, so getSize, draw and
     * ellipsizing all measure at the same size.
     */
    private Paint.FontMetricsInt resolveFontSize(Paint paint, int textLen)
    {
    	float textSize = ViewUtils.getPixelsFromDp(appContext, 12);
    	
        this.paint.setTextSize(textSize);

        // Ask the paint for font metrics we can use for layout.
        Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();

        // Return them for the text view to use.
        return fm;
    }    

	/**
	 * Ellipsizes with the span's own paint, which resolveFontSize must already have sized; the
	 * ellipsize mode comes from the style.
	 */
	private String getPrimaryTextToDraw(CharSequence text, int start, int end)
	{
        float maxPrimaryTextMaxWidth = ViewUtils.getPixelsFromDp(appContext, 90);
        String res = TextUtils.ellipsize(text.subSequence(start, end).toString(), paint, maxPrimaryTextMaxWidth, style.getPrimTextEllipsize()).toString();
        // a lone non-breaking space stands for no text
        if (res.equals("\u00A0"))
    		return "";
        else
        	return res;
	}
}
