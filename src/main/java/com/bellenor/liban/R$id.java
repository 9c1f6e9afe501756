/*
 * Holds integer ids of four id resources; the three lv_ ids take consecutive values.
 */
package com.bellenor.liban;

public final class R$id {

    public static final int lv_inner_root = 0x7f0800f4;

    public static final int lv_progress_bar = 0x7f0800f5;

    public static final int lv_text = 0x7f0800f6;

    public static final int sdl__message = 0x7f08016b;

}
