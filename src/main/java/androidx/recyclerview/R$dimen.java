/*
 * Holds integer ids of three fast-scroll dimension resources, each a fixed static constant.
 */
package androidx.recyclerview;

public final class R$dimen {

    public static final int fastscroll_default_thickness = 0x7f0600c4;

    public static final int fastscroll_margin = 0x7f0600c5;

    public static final int fastscroll_minimum_range = 0x7f0600c6;

}
