/*
 * Holds the integer id of one attribute resource for a loading view style.
 */
package com.bellenor.liban;

public final class R$attr {

    public static final int lib_loadingViewStyle = 0x7f0300b2;

}
