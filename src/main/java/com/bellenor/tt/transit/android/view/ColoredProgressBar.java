/*
 * Recolors a progress bar from its styled attributes in one of two ways. For the non-horizontal
 * style it replaces the indeterminate drawable with a looping animation of four squares, in which
 * one square at a time is drawn in the highlight color; the nested
 * ProgressIndeterminateSmallDrawable draws each frame. For the horizontal style it keeps the
 * existing drawables and multiplies the highlight color into the indeterminate drawable and the
 * progress layer. Colors are applied once, in the constructor.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$dimen;
import com.bellenor.tt.cg.an.app.cmn.R$styleable;

public class ColoredProgressBar extends ProgressBar
{
    private boolean progressStyleHorizontal;

    public ColoredProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColoredProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.ColoredProgressBar, defStyle, 0);
        // Defaults to white, which is also used when the styled attributes come back null; with
        // MULTIPLY, white leaves the horizontal drawables' colors unchanged.
        int progressHighlightColor = Color.WHITE;
        if (a != null)
        {
            progressStyleHorizontal = a.getBoolean(R$styleable.ColoredProgressBar_progressStyleHorizontal, false);
            progressHighlightColor = a.getColor(R$styleable.ColoredProgressBar_progressHighlightColor, Color.WHITE);
            a.recycle();
        }

        if (!progressStyleHorizontal)
        {
            AnimationDrawable anim = new AnimationDrawable();
            // Frame i highlights square i; four frames of 150 ms give a 600 ms cycle, which
            // repeats because the animation is not one-shot.
            for (int i = 0; i < 4; i++)
            {
                ProgressIndeterminateSmallDrawable drawable = new ProgressIndeterminateSmallDrawable(context, i, progressHighlightColor);
                anim.addFrame(drawable, 150);
            }
            anim.setOneShot(false);

            setIndeterminateDrawable(anim);
        }
        else
        {
            Drawable indeterminateDrawable = getIndeterminateDrawable();
            if (indeterminateDrawable != null)
            {
                indeterminateDrawable.setColorFilter(progressHighlightColor, PorterDuff.Mode.MULTIPLY);
            }
            Drawable progressDrawable = getProgressDrawable();
            // Only a layered progress drawable is tinted, and only its layer with id
            // android.R.id.progress; other drawable types are left as they are.
            if (progressDrawable instanceof LayerDrawable)
            {
                LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
                Drawable secondaryProgress = layerDrawable.findDrawableByLayerId(android.R.id.progress);
                if (secondaryProgress != null)
                {
                    secondaryProgress.setColorFilter(progressHighlightColor, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * One frame of the indeterminate animation: four squares in a row, with the one at
     * highlightedSquareInd in the highlight color and the rest in the progress_bar_secondary
     * color.
     */
    private static class ProgressIndeterminateSmallDrawable extends Drawable
    {
        private final int highlightedSquareInd;
        private final int spaceSize;
        private final int intrinsicWidth;
        private final int itemSize;
        private final Paint paintNormal;
        private final Paint paintHighlight;

        public ProgressIndeterminateSmallDrawable(Context context, int highlightedSquareInd, int progressHighlightColor)
        {
            Resources res = context.getResources();
            this.highlightedSquareInd = highlightedSquareInd;
            paintHighlight = new Paint();
            paintHighlight.setColor(progressHighlightColor);
            paintHighlight.setAntiAlias(true);
            paintHighlight.setStyle(Paint.Style.FILL);

            // Copies the fill style and anti-aliasing from paintHighlight, so that only the color
            // differs.
            paintNormal = new Paint(paintHighlight);
            paintNormal.setColor(res.getColor(R$color.progress_bar_secondary));

            itemSize = res.getDimensionPixelSize(R$dimen.dp6);
            spaceSize = res.getDimensionPixelSize(R$dimen.dp3);
            // Four squares with three gaps between them; for example, itemSize 12 px and spaceSize
            // 6 px give 4*12 + 3*6 = 66 px.
            intrinsicWidth = 4 * itemSize + 3 * spaceSize;
        }

        @Override
        public int getIntrinsicHeight()
        {
            return itemSize;
        }

        @Override
        public int getIntrinsicWidth()
        {
            return intrinsicWidth;
        }

        @Override
        public void draw(Canvas canvas)
        {
            Rect bounds = getBounds();
            // Centers the row inside the bounds; with bounds 100 px wide and a 66 px row, the
            // first square starts (100-66)/2 = 17 px from the left edge. Bounds narrower than the
            // row give a negative offset, and the row then spills past both edges.
            int left = bounds.left + (bounds.width() - intrinsicWidth) / 2;
            int top = bounds.top + (bounds.height() - itemSize) / 2;

            int radius = itemSize / 2;

            for (int i = 0; i < 4; i++)
            {
                canvas.drawRect(left, top, left + itemSize, top + itemSize, (i == highlightedSquareInd) ? paintHighlight
                        : paintNormal);
                left += itemSize + spaceSize;
            }
        }

        /**
         * Alpha and color filter go to both paints so that all four squares change together.
         */
        @Override
        public void setAlpha(int alpha)
        {
            paintHighlight.setAlpha(alpha);
            paintNormal.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            paintHighlight.setColorFilter(cf);
            paintNormal.setColorFilter(cf);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.UNKNOWN;
        }
    }
}
