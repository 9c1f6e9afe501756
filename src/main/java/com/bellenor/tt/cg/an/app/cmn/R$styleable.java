/*
 * Android resource ids and index constants for three custom views, in the pattern of an attribute
 * array plus one position constant per attribute.
 */
package com.bellenor.tt.cg.an.app.cmn;

public final class R$styleable {
    /**
     * Each index constant is a position in its view's array, e.g.
     * ColoredImageButton_imageColorPressed = 1 selects the second id of ColoredImageButton.
     */
    public static final int ColoredImageButton_imageColor = 0;
    public static final int ColoredImageButton_imageColorPressed = 1;
    public static final int[] ColoredImageButton = new int[]{2130903199, 2130903200};
    public static final int ColoredImageView_imageColor = 0;
    public static final int[] ColoredImageView = new int[]{2130903199};
    public static final int ColoredProgressBar_progressHighlightColor = 0;
    public static final int ColoredProgressBar_progressStyleHorizontal = 1;
    public static final int[] ColoredProgressBar = new int[]{2130903263, 2130903264};
}
