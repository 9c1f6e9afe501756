/*
 * Immutable pair of sibling trip-section lists for one trip section, one for following and one for
 * preceding trips, kept together as a single cache entry; both fields are set once in the
 * constructor.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSection;
import com.google.common.collect.ImmutableList;

class CppFindJourneysAlg$SiblingTripsCacheElem
{
	public final ImmutableList<CmnFindJourneysAlg$FjTripSection> siblingsNext;
	public final ImmutableList<CmnFindJourneysAlg$FjTripSection> siblingsPrev;
	
	public CppFindJourneysAlg$SiblingTripsCacheElem(ImmutableList<CmnFindJourneysAlg$FjTripSection> siblingsNext, ImmutableList<CmnFindJourneysAlg$FjTripSection> siblingsPrev) {
		this.siblingsNext = siblingsNext;
		this.siblingsPrev = siblingsPrev;
	}
}
