/*
 * Resource id of one plurals resource, whose text varies with a quantity.
 */
package com.bellenor.tt.cg.an.app.cmn;

public final class R$plurals {
    public static final int minute_long = 2131558420;
}
