/*
 * Tints an image button's drawable, with an optional separate color for the pressed state. Every
 * image setter funnels into refreshImage, which builds the tinted drawable and hands it to the
 * superclass's setImageDrawable, and the color setters rerun it on the current drawable. When a
 * pressed color is set, the shown drawable is a state list built from origDrawable. refreshImage
 * therefore swaps back to origDrawable before retinting, rather than tinting the state list
 * itself.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bellenor.tt.cg.an.app.cmn.R$styleable;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredImageButton extends ImageButton
{
    /**
     * False while the superclass constructor runs, so any image it sets from XML passes through
     * untinted before the colors are read; the constructor then retints it.
     */
    private final boolean constructorFinished;

    private int imageColor;
    private int imageColorPressed;
    private Drawable origDrawable;
    private StateListDrawable stateListDrawable;

    public ColoredImageButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColoredImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.ColoredImageButton, defStyle, 0);
        if (a != null)
        {
            imageColor = a.getColor(R$styleable.ColoredImageButton_imageColor, 0);
            imageColorPressed = a.getColor(R$styleable.ColoredImageButton_imageColorPressed, 0);
            a.recycle();
        }

        constructorFinished = true;
        refreshImage(getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        refreshImage(getDrawable());
    }

    @Override
    public void setImageResource(int resId)
    {
        // Loads the resource here instead of calling the superclass method, so that the drawable
        // goes through refreshImage.
        refreshImage(getResources().getDrawable(resId));
    }

    @Override
    public void setImageURI(Uri uri)
    {
        super.setImageURI(uri);
        refreshImage(getDrawable());
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        refreshImage(drawable);
    }

    public void setImageColor(int imageColor)
    {
        if (this.imageColor != imageColor)
        {
            this.imageColor = imageColor;
            refreshImage(getDrawable());
        }
    }

    public void setImageColorPressed(int imageColorPressed)
    {
        if (this.imageColorPressed != imageColorPressed)
        {
            this.imageColorPressed = imageColorPressed;
            refreshImage(getDrawable());
        }
    }

    protected void refreshImage(Drawable drawable)
    {
        if (constructorFinished)
        {
            // getDrawable() returns the state list built on the previous call, for example after
            // setImageColor, so retinting has to start again from the untinted original.
            if (drawable == stateListDrawable)
            {
                drawable = origDrawable;
            }
            if (drawable != null)
            {
                // A pressed color of 0 means there is no pressed state, so only imageColor is
                // applied.
                if (imageColorPressed == 0)
                {
                    drawable = BitmapUtils.getColoredDrawable(drawable, imageColor, true, false);
                }
                else
                {
                    origDrawable = drawable;
                    drawable = stateListDrawable = BitmapUtils.getColoredDrawable(drawable, imageColor, imageColorPressed);
                }
            }
        }
        super.setImageDrawable(drawable);
    }
}
