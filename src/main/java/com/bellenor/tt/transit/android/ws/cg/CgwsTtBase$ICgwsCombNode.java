/*
 * A read-only combination node that exposes a name, a description, an ident and its combination
 * rules.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.google.common.collect.ImmutableList;

public interface CgwsTtBase$ICgwsCombNode
{
	public String getName();
	public String getDescList();
	public String getIdent();
	public ImmutableList<CgwsTtBase$CgwsTtCombinationRule> getRules();
}
