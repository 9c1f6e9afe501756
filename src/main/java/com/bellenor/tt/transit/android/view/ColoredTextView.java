/*
 * Tints the compound drawables of a ResizingTextView with a color read at index 0 of the
 * ColoredTextView styled attributes. The constructor reads the color and calls
 * refreshCompoundImages once; drawables set later are retinted only if that method is called
 * again.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bellenor.tt.cg.an.app.R$styleable;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredTextView extends ResizingTextView
{
    private int imageColor;

    public ColoredTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColoredTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.ColoredTextView, defStyle, 0);
        if (a != null )
        {
            imageColor = a.getColor(0, 0);
            a.recycle();
        }

        refreshCompoundImages();
    }

    protected void refreshCompoundImages()
    {
        boolean hasCompoundImage = false;
        Drawable[] compoundDrawables = getCompoundDrawables();
        for (int i = 0; i < compoundDrawables.length; i++)
        {
            if (compoundDrawables[i] != null)
            {
                hasCompoundImage = true;
                // A nonzero color replaces the slot with the drawable returned by
                // BitmapUtils.getColoredDrawable; a color of 0 clears any existing filter on the
                // drawable in place.
                if (imageColor != 0) compoundDrawables[i] = BitmapUtils.getColoredDrawable(compoundDrawables[i], imageColor);
                else compoundDrawables[i].setColorFilter(null);
            }
        }
        if (hasCompoundImage)
        {
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
    }
}
