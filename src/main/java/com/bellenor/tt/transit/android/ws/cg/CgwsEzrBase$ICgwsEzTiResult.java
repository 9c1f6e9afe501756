/*
 * Extends the Ti result with a CgwsEzTt list, the products info and an int license value.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.google.common.collect.ImmutableList;

public interface CgwsEzrBase$ICgwsEzTiResult extends CgwsTtBase$ICgwsTiResult {

	ImmutableList<CgwsEzrBase$CgwsEzTt> generateAllEzTts();
	
	CgwsEzrBase$CgwsEzProductsInfo getProductsInfo();
	
	int getLicenseTo();
}
