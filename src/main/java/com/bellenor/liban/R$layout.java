/*
 * Holds integer ids of two layout resources, both named for loading views.
 */
package com.bellenor.liban;

public final class R$layout {

    public static final int adapter_loading_view = 0x7f0a0026;

    public static final int loading_view = 0x7f0a0085;

}
