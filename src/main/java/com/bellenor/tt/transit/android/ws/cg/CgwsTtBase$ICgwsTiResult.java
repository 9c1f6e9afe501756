/*
 * A result contract that extends the common result type. It exposes the combination nodes and
 * their icons, the load configuration with its combinations version, an API key string, and an
 * online-info title and link.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

public interface CgwsTtBase$ICgwsTiResult extends CmnFuncBase$IResult
{
	public List<? extends CgwsTtBase$ICgwsCombNode> getCombNodes();
	public CgwsTtBase$CgwsTtToLoad getTtToLoad();
	public int getCombinationsVersion();
	public String getGoogleAPIKey();
	public String getOnlineInfoTitle();
	public String getOnlineInfoLink();
	public ImmutableList<CmnClasses$CmnIcon> getCombNodeIcons();
}
