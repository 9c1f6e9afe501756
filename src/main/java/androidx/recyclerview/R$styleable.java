/*
 * Pairs an attribute id array for RecyclerView with index constants that give each attribute's
 * position in that array. obtainStyledAttributes takes an array like this, and the TypedArray it
 * returns keeps the same order, so the array and the constants must change together.
 */
package androidx.recyclerview;

public final class R$styleable {

    /**
     * The eleven entries are in ascending order and are covered exactly by the eleven index
     * constants 0 through 10.
     */
    public static final int[] RecyclerView = { 0x010100c4, 0x010100f1, 0x7f030080, 0x7f030081, 0x7f030082, 0x7f030083, 0x7f030084, 0x7f0300ab, 0x7f0300ea, 0x7f0300f9, 0x7f0300ff };

    /**
     * The constants are listed by name, not by index, so their declaration order says nothing
     * about array position.
     */
    public static final int RecyclerView_android_descendantFocusability = 1;

    public static final int RecyclerView_android_orientation = 0;

    public static final int RecyclerView_fastScrollEnabled = 2;

    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;

    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;

    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;

    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;

    public static final int RecyclerView_layoutManager = 7;

    public static final int RecyclerView_reverseLayout = 8;

    public static final int RecyclerView_spanCount = 9;

    public static final int RecyclerView_stackFromEnd = 10;

}
