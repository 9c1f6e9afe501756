/*
 * A text view that shrinks its text size, one pixel at a time, from a styled maximum toward a
 * styled minimum until the whole text fits on one line within the view's width. The size is
 * recomputed whenever the text or the view's size changes. A copy of the view's paint does the
 * measuring, so trial sizes never touch the drawn text.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.bellenor.roboto.RobotoTextView;
import com.bellenor.tt.cg.an.app.R$styleable;

public class ResizingTextView extends RobotoTextView {

	private final float minTextSize;
	private final float maxTextSize;
	
	private final TextPaint tempPaint;
	
	public ResizingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ResizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        tempPaint = new TextPaint(getPaint());
		
		if (attrs != null) {			
			TypedArray a = getContext().obtainStyledAttributes(attrs, R$styleable.ResizingTextView);
			// Index 0 is the maximum and index 1 the minimum. A missing attribute reads as 0,
			// which disables resizing.
			maxTextSize = a.getDimensionPixelSize(0, 0);
			minTextSize = a.getDimensionPixelSize(1, 0);
			a.recycle();
        }
		else {
			maxTextSize = 0;
			minTextSize = 0;
		}
    }
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
	    super.onTextChanged(text, start, before, after);
	    refreshTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    refreshTextSize();
	}
	
	private void refreshTextSize() {
		int width = getWidth();
		// Skipped until the view has a width, or when either bound is 0. This also covers
		// onTextChanged calls made before the constructor assigns the fields, since they still
		// read 0 then.
		if (width > 0 && maxTextSize > 0 && minTextSize > 0) {	    	
	    	String sText = (getText() != null ? getText().toString() : "");
	    
	    	// Keeps a 4dp margin beyond the horizontal padding, so text must fall strictly under
	    	// this width.
	    	final int availableWidth = width - getPaddingLeft() - getPaddingRight() - (int)(4 * getContext().getResources().getDisplayMetrics().density);
	        
	        tempPaint.setTextSize(maxTextSize);
	        if (tempPaint.measureText(sText) < availableWidth) {
	            // max size works, our work here is done
	        	setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
	            return;
	        }
	        else {
	        	boolean textSet = false;
	        	// Steps down in whole pixels. With max 24px and min 12px it re-tries 24, then 23,
	        	// and so on, and the first size that fits wins. If even 12 is too wide, the
	        	// minimum is kept and the text may overflow.
	        	for (int textSize = (int)maxTextSize; textSize >= minTextSize; textSize--) {
		        	tempPaint.setTextSize(textSize);
		        	if (tempPaint.measureText(sText) < availableWidth) {
		        		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		        		textSet = true;
		        		break;
		        	}
		        }
	        	
	        	if (!textSet)
	        		setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
	        }
	        
	    }
	}
	
}
