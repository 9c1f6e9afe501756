/*
 * Adds no members to CmnFuncBase$IParam; it only narrows the parameter type.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IParam;

public interface CgwsEzrBase$ICgwsEzTiParam extends CmnFuncBase$IParam {
	

}
