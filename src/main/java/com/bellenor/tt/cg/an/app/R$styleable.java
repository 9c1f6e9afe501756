/*
 * Android resource-id arrays for five custom view styles, in the attribute-array form
 * obtainStyledAttributes takes; ColoredButton and ColoredTextView list one identical attribute.
 */
package com.bellenor.tt.cg.an.app;

public final class R$styleable {
    public static final int[] ColoredButton = new int[]{2130903199};
    public static final int[] ColoredTextView = new int[]{2130903199};
    public static final int[] FjParamPlace = new int[]{16843088};
    public static final int[] ResizingTextView = new int[]{2130903237, 2130903239};
    public static final int[] ScrimInsetsView = new int[]{2130903205};
}
