/*
 * Resource ids of two dimension resources, not the sizes themselves.
 */
package com.bellenor.tt.cg.an.app.cmn;

public final class R$dimen {
    public static final int dp3 = 2131099809;
    public static final int dp6 = 2131099826;
}
