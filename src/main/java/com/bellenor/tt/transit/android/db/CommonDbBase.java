/*
 * Abstract base declaring four operations a subclass must supply: a combinations version, the Tts
 * to load, the available infos, and a setter for a Ti result.
 */
package com.bellenor.tt.transit.android.db;

import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase$CgwsTtToLoad;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase$ICgwsTiResult;

public abstract class CommonDbBase
{
	public abstract int getCombinationsVersion();
	public abstract CgwsTtBase$CgwsTtToLoad getTtsToLoad();
	public abstract TtClasses$AvailTtInfos getAvailTtInfos();
	public abstract void setTiResult(CgwsTtBase$ICgwsTiResult tiResult);
}
