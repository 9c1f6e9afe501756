/*
 * Tints an image view's drawable with imageColor, taken from the ColoredImageView attributes or
 * from setImageColor. Each image setter routes through refreshImage. It either applies the color
 * or, when the color is 0, clears the color filter, and then calls the superclass's
 * setImageDrawable.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellenor.tt.cg.an.app.cmn.R$styleable;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredImageView extends ImageView
{
    /**
     * False during the superclass constructor, so drawables set then are shown untinted until the
     * constructor's final refreshImage call.
     */
    private final boolean constructorFinished;

    /**
     * Records whether an earlier refreshImage applied a color; it is passed to getColoredDrawable
     * on the next call and reset when the color is cleared.
     */
    private boolean colorFilterSet;
    private int imageColor;

    public ColoredImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColoredImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.ColoredImageView, defStyle, 0);
        if (a != null)
        {
            imageColor = a.getColor(R$styleable.ColoredImageView_imageColor, 0);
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
        // An unchanged color skips the refresh entirely.
        if (this.imageColor != imageColor)
        {
            this.imageColor = imageColor;
            refreshImage(getDrawable());
        }
    }

    protected void refreshImage(Drawable drawable)
    {
        // Null drawables, and any set before construction ends, are passed straight to the
        // superclass.
        if (constructorFinished && drawable != null)
        {
            if (imageColor != 0)
            {
                drawable = BitmapUtils.getColoredDrawable(drawable, imageColor, true, colorFilterSet);
                colorFilterSet = true;
            }
            else
            {
                drawable.setColorFilter(null);
                colorFilterSet = false;
            }
        }
        super.setImageDrawable(drawable);

    }
}
