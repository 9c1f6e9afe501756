/*
 * Joins the common function result contract with the web-service result contract and declares
 * nothing of its own.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.ws.WsBase$IWsResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;

public interface CgwsBase$ICgwsResult extends CmnFuncBase$IResult, WsBase$IWsResult {

}
