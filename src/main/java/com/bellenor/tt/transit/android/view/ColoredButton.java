/*
 * Tints a button's compound drawables with a color read from the ColoredButton styled attributes.
 * The constructor reads the color, then refreshCompoundImages rewrites the drawable slots once;
 * compound drawables set later are not retinted unless refreshCompoundImages is called again.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bellenor.roboto.RobotoButton;
import com.bellenor.tt.cg.an.app.R$styleable;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredButton extends RobotoButton
{
    /**
     * Tint color from attribute index 0; 0 means no tint, in which case any color filter already
     * on a drawable is cleared instead.
     */
    private int imageColor;

    public ColoredButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColoredButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.ColoredButton, defStyle, 0);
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
                if (imageColor != 0) compoundDrawables[i] = BitmapUtils.getColoredDrawable(compoundDrawables[i], imageColor);
                else compoundDrawables[i].setColorFilter(null);
            }
        }
        if (hasCompoundImage)
        {
            // Reassigns the slots in left, top, right, bottom order so that replaced drawables
            // take effect; this is skipped when no slot holds a drawable.
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
    }
}
