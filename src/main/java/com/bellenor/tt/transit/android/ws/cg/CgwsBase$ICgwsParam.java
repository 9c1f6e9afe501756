/*
 * Joins the common function parameter contract with the web-service parameter contract and
 * declares nothing of its own.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.ws.WsBase$IWsParam;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IParam;

public interface CgwsBase$ICgwsParam extends CmnFuncBase$IParam, WsBase$IWsParam {
}
