/*
 * Holds the Android resource id of a single boolean resource.
 */
package com.bellenor.tt.cg.an.app.cmn;

public final class R$bool {
    public static final int units_metric = 2130968609;
}
