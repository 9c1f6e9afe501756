/*
 * Draws a trip's primary name in place of the original characters. It can add a foreground icon, a
 * tinted nine-patch background that stretches along one pixel, and a suffix drawn in a separate
 * font. The constructor builds the paints, the icon's vertical extents and the nine-patch. getSize
 * and draw both start with resolveFontSize, which sizes both paints and returns the text metrics,
 * then call getPrimaryTextToDraw. With an icon, textBelowForegIcon puts the text beside or under
 * it, and no background is drawn. getSize widens the line metrics and the width by the same rules
 * draw uses to place things.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class PrimTripNameStyleSpan extends ReplacementSpan implements IHtmlTagSpan
{
	private final TextPaint paint, paintTtFontSuffix;
	private final Drawable foregIconDrawable, backIconNinePatch;

	private final float ttFontSuffixWidth;
	/**
	 * The icon's vertical extents relative to the text baseline, in pixels, all zero when there is
	 * no icon.
	 */
	private final int foregIconAscent, foregIconDescent, foregIconTop, foregIconBottom;
	private final CmnTrips$TripNameStyle style;
	private final String ttFontSuffix;
	private final boolean textBelowForegIcon;
	
	public PrimTripNameStyleSpan(CmnTrips$TripNameStyle style, boolean textBelowForegIcon, String ttFontSuffix, Context context)	
	{
		this.style = style;
		this.textBelowForegIcon = textBelowForegIcon;
		this.ttFontSuffix = ttFontSuffix;

		paint = new TextPaint();
		// Sizes below 3 leave the default here; resolveFontSize sets the real size before each
		// use.
		if (style.getPrimTextSize() >= 3) paint.setTextSize(style.getPrimTextSize());
		paint.setColor(style.getPrimTextColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		Typeface typeface;
		// Typeface codes 0 to 3 choose the family; any other code makes construction throw.
		switch (style.getPrimTextTypeface())
		{
			case 0: typeface = Typeface.create(Typeface.DEFAULT, style.getPrimTextStyle()); break;
			case 1: typeface = Typeface.create(Typeface.SANS_SERIF, style.getPrimTextStyle()); break;
			case 2: typeface = Typeface.create(Typeface.SERIF, style.getPrimTextStyle()); break;
			case 3: typeface = Typeface.create(Typeface.MONOSPACE, style.getPrimTextStyle()); break;
			default: throw new RuntimeException("PrimTripNameStyleSpan|1");
		}
		paint.setTypeface(typeface);
		
		if (TextUtils.isEmpty(ttFontSuffix))
		{
			paintTtFontSuffix = null;
			ttFontSuffixWidth = 0f;
		}
		else
		{
			// The suffix paint copies the main paint's colour and style but uses its own typeface;
			// its width is measured once here, at this moment's text size.
			paintTtFontSuffix = new TextPaint(paint);
			paintTtFontSuffix.setTypeface(CustomHtml.getTtFontTypeface(context));
			ttFontSuffixWidth = paintTtFontSuffix.measureText(ttFontSuffix);
		}
		
		if (style.getForegIcon() != null)
		{
			foregIconDrawable = BitmapUtils.getColoredDrawable(context, style.getForegIcon(), style.getForegIconColorFilter());
			
			foregIconDescent = ViewUtils.getPixelsFromDp(context, 2);
			// With a 30 px icon and 2 dp = 4 px: descent 4, ascent -(30-4-4) = -22, top -26 and
			// bottom 4, so the icon extends 4 px below the baseline.
			foregIconAscent = -(foregIconDrawable.getIntrinsicHeight() - foregIconDescent - ViewUtils.getPixelsFromDp(context, 2));
			
			foregIconTop = -(foregIconDrawable.getIntrinsicHeight() - foregIconDescent);
			foregIconBottom = foregIconDescent;
		}
		else
		{
			foregIconDrawable = null;
			foregIconDescent = foregIconAscent = 0;
			foregIconTop = foregIconBottom = 0;
		}
		
		if (style.getBackgIcon() != null)
		{
			int scaleX = style.getBackgIconScalePixelX(), scaleY = style.getBackgIconScalePixelY();
			// A negative scale pixel means the last column or row of the bitmap; a 20-px-wide
			// bitmap stretches along column 19.
			if (scaleX < 0) scaleX = style.getBackgIcon().getBitmap().getWidth() - 1;
			if (scaleY < 0) scaleY = style.getBackgIcon().getBitmap().getHeight() - 1;
			
			// Each axis gets a one-pixel stretch range from the scale pixel to the next one.
			backIconNinePatch = BitmapUtils.getColoredNinePatchDrawable(context, style.getBackgIcon(), style.getBackgIconColorFilter(), scaleY, scaleX, scaleY + 1, scaleX + 1);
		}
		else
		{
			backIconNinePatch = null;
		}
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		int textLen = end - start; 
		Paint.FontMetricsInt origFm = resolveFontSize(paint, textLen);
		
		String primText = getPrimaryTextToDraw(text, start, end);
		
		float primTextWidth = this.paint.measureText(primText);
		// Adds the width reserved for the suffix, which depends on the text length and the icon
		// layout.
		float factoredPrimTextWidth = primTextWidth + getTtFontSuffixWidthToReserve(textLen);
		
		float width = factoredPrimTextWidth;
		
		if (fm != null) {
            // The style's top and bottom paddings push the line's outer extents outward but leave
            // ascent and descent alone.
            fm.top = origFm.top - style.getPaddingTop();
            fm.ascent = origFm.ascent;
            fm.descent = origFm.descent;
            fm.bottom = origFm.bottom + style.getPaddingBottom();
        }
		
		if (foregIconDrawable != null)
		{
			if (textBelowForegIcon)
			{
				// Stacked layout: the wider of the text and the icon sets the width, and the top
				// rises by the icon's height plus the gap.
				width = Math.max(factoredPrimTextWidth, foregIconDrawable.getIntrinsicWidth());
				if (fm != null) {
					fm.top += foregIconTop - style.getForegIconPrimTextPaddingTop();
					fm.ascent += foregIconAscent - style.getForegIconPrimTextPaddingTop();
				}				
			}
			else
			{
				width = factoredPrimTextWidth + (foregIconDrawable.getIntrinsicWidth()	+ (TextUtils.isEmpty(primText) ? 0 : style.getForegIconPrimTextPaddingLeft()));
				if (fm != null) {
					// Centres the icon against the text; a text ascent of -28 and an icon ascent
					// of -22 give -3, and the metrics then become the union of both.
					int primTextDeltaTop = (origFm.ascent - foregIconAscent) / 2;
					fm.top = Math.min(fm.top, foregIconTop + primTextDeltaTop - style.getPaddingTop());
					fm.ascent = Math.min(fm.ascent, foregIconAscent + primTextDeltaTop);
					fm.descent = Math.max(fm.descent, foregIconDescent + primTextDeltaTop);
					fm.bottom = Math.max(fm.bottom, foregIconBottom + primTextDeltaTop + style.getPaddingBottom());
				}
			}
		}
		
		// Horizontal padding is added in every layout.
		width += style.getPaddingLeft() + style.getPaddingRight();
        
		if (backIconNinePatch != null)
		{
			if (fm != null) {
				int iconHeight = backIconNinePatch.getIntrinsicHeight();
				// Grows the line evenly to fit the background, adding one extra pixel on each side
				// to cover integer rounding.
				if (fm.bottom - fm.top < iconHeight)
				{
					int d = (iconHeight - (fm.bottom - fm.top)) / 2 + 1;
					fm.top -= d;
					fm.bottom += d;
				}
			}
			
			// The width is at least the style's minimum and the nine-patch's intrinsic width.
			width = Math.max(width, Math.max(style.getBackgIconMinWidth(), backIconNinePatch.getIntrinsicWidth()));
		}
        
        return (int) (width + 0.5f);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint)
	{		
		int textLen = end - start; 
		Paint.FontMetricsInt origFm = resolveFontSize(paint, textLen);

		String primText = getPrimaryTextToDraw(text, start, end);
		
		float primTextWidth = this.paint.measureText(primText);
		float factoredPrimTextWidth = primTextWidth + getTtFontSuffixWidthToReserve(textLen);
		
		if (foregIconDrawable != null)
		{
			float iconXOffset, textXOffset, iconYOffset;
			if (textBelowForegIcon)
			{
				float foregIconWidth = foregIconDrawable.getBounds().width();
				if (factoredPrimTextWidth > foregIconWidth){
					// Centres the narrower item: with text 60 and icon 30, the icon shifts 15 px
					// and the text stays at 0.
					iconXOffset = (factoredPrimTextWidth - foregIconWidth) / 2f;
					textXOffset = 0;
				}
				else {
					textXOffset = (foregIconWidth - factoredPrimTextWidth) / 2f;
					iconXOffset = 0;
				}
				// Puts the icon above the text's top with the configured gap.
				iconYOffset = origFm.top - style.getForegIconPrimTextPaddingTop();
			}
			else
			{
				textXOffset = foregIconDrawable.getBounds().width() + style.getForegIconPrimTextPaddingLeft();
				// Uses the same centring delta as getSize.
				iconYOffset = (origFm.ascent - foregIconAscent) / 2;
				iconXOffset = 0;
			}
			
			canvas.save();			
			// The origin moves past the left padding and rises by the bottom padding from the
			// baseline.
			canvas.translate(x + style.getPaddingLeft(), y - style.getPaddingBottom());
			canvas.drawText(primText, textXOffset, 0, this.paint);
			if (paintTtFontSuffix != null)
				canvas.drawText(ttFontSuffix, textXOffset + primTextWidth, 0, paintTtFontSuffix);
			// This translation adds to the previous one, so the icon offsets are relative to the
			// padded text origin.
			canvas.translate(iconXOffset, iconYOffset + foregIconTop);			
			foregIconDrawable.draw(canvas);
			canvas.restore();
		}
		else
		{
			float startXOffset, startYOffset;
			startXOffset = x + style.getPaddingLeft();
			startYOffset = 0;

			// The text box is the reserved width plus paddings; startTop is an absolute y, because
			// top is added to the baseline.
			int width = (int)factoredPrimTextWidth + style.getPaddingLeft() + style.getPaddingRight();
	        int height = -origFm.top + origFm.bottom + style.getPaddingTop() + style.getPaddingBottom();
	        int startTop = y + origFm.top - style.getPaddingTop();
	        
	        if (backIconNinePatch != null)
	        {
		        int minBackIconW = Math.max(backIconNinePatch.getIntrinsicWidth(), style.getBackgIconMinWidth()); 
		        if (width < minBackIconW)
		        {	
		        	// Centres the text when the background is wider; width 40 with a minimum of 60
		        	// shifts the text 10 px.
		        	startXOffset += (minBackIconW - width) / 2;
		        	width = minBackIconW;
		        }
		        if (height < backIconNinePatch.getIntrinsicHeight())
		        {
		        	startTop -= (backIconNinePatch.getIntrinsicHeight() - height) / 2;
		        	height = backIconNinePatch.getIntrinsicHeight();
		        }
		        
	        	// The background starts at x, not at x plus padding, so the padding falls inside
	        	// it.
	        	backIconNinePatch.setBounds((int)x, startTop, (int)x + width, startTop + height);
				backIconNinePatch.draw(canvas);
	        }
	        
	        canvas.drawText(primText, startXOffset, y + startYOffset, this.paint);
	        if (paintTtFontSuffix != null)
	        	canvas.drawText(ttFontSuffix, startXOffset + primTextWidth, y + startYOffset, paintTtFontSuffix);
		}
	}

    private Paint.FontMetricsInt resolveFontSize(Paint paint, int textLen)
    {
    	float textSize;
    	// A style size below 3, or an empty range, uses the layout paint's size instead.
    	if (style.getPrimTextSize() < 3 || textLen <= 0)
    		textSize = paint.getTextSize(); // almost invisible text, use font size of this paint
    	else
    		textSize = style.getPrimTextSize();
    	
        this.paint.setTextSize(textSize);
        if (paintTtFontSuffix != null)
        	paintTtFontSuffix.setTextSize(textSize);

        // Ask the paint for font metrics we can use for layout.
        Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();

        // Return them for the text view to use.
        return fm;
    }    

    private float getTtFontSuffixWidthToReserve(int textLen)
    {
    	// With the icon above the text, the reserve is nothing for up to 2 characters, half for 3,
    	// and the full suffix width otherwise; every other layout reserves the full width.
    	return textBelowForegIcon && foregIconDrawable != null ? (textLen <= 2 ? 0 : (textLen <= 3 ? (ttFontSuffixWidth / 2f) : ttFontSuffixWidth)) : ttFontSuffixWidth; 
    }

	private String getPrimaryTextToDraw(CharSequence text, int start, int end)
	{
		String res;
        // A maximum width of 0 or less turns ellipsizing off.
        if (style.getPrimTextMaxWidth() > 0)
		{
            // Beside an icon the limit is doubled plus the gap; the paddings and the suffix width
            // are then subtracted, so a maximum of 50 below the icon, with paddings of 4 and a
            // suffix of 10, leaves 32.
            float maxPrimaryTextMaxWidth = (int)(
            		(textBelowForegIcon ? style.getPrimTextMaxWidth() : style.getPrimTextMaxWidth() * 2 + style.getForegIconPrimTextPaddingLeft()) - 
            		(style.getPaddingLeft() + ttFontSuffixWidth + style.getPaddingRight())
            );
				
			res = TextUtils.ellipsize(text.subSequence(start, end).toString(), paint, maxPrimaryTextMaxWidth, style.getPrimTextEllipsize()).toString();
	    }
		else
			res = text.subSequence(start, end).toString();

        // a lone non-breaking space stands for no text
        if (res.equals("\u00A0"))
    		return "";
        else
        	return res;
	}
}
