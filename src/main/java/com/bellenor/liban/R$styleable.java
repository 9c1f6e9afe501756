/*
 * Holds three attribute id arrays, each with index constants that name its slots: BoundedView has
 * two, LoadingView seven and PaddedView two. A TypedArray read with one of these arrays keeps its
 * order, so each constant must equal its entry's position.
 */
package com.bellenor.liban;

public final class R$styleable {

    /**
     * maxWidth is slot 0 and maxHeight is slot 1, the reverse of their declaration order here.
     */
    public static final int BoundedView_android_maxHeight = 1;

    public static final int BoundedView_android_maxWidth = 0;

    public static final int LoadingView_android_text = 2;

    public static final int LoadingView_android_textColor = 1;

    public static final int LoadingView_android_textSize = 0;

    public static final int LoadingView_progressBarMarginBottom = 3;

    public static final int LoadingView_progressBarMarginTop = 4;

    public static final int LoadingView_progressBarVisible = 5;

    public static final int LoadingView_textMarginFromProgressBar = 6;

    public static final int PaddedView_maxPaddedWidth = 0;

    public static final int PaddedView_paddedAlign = 1;

    public static final int[] BoundedView = { 16843039, 16843040 };

    /**
     * The seven entries are in ascending order and are covered exactly by the LoadingView_ indexes
     * 0 through 6.
     */
    public static final int[] LoadingView = { 16842901, 16842904, 16843087, 2130903258, 2130903259, 2130903262, 2130903323 };

    public static final int[] PaddedView = { 2130903236, 2130903246 };

}
