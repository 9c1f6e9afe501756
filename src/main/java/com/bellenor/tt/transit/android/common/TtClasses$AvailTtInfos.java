/*
 * Keeps an immutable snapshot of the available info objects. It is built from a list of infos and
 * a parallel list of flags. The constructor stores the original list, a sorted list of the infos'
 * idents, and two maps keyed by ident: one to the info and one to the flag at the same index. The
 * getters return these without change.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TtClasses$AvailTtInfos {
	private final ImmutableList<CmnGroupFunc$TtInfo> ttInfosList;
	private final ImmutableList<String> sortedTtIdents;
	private final ImmutableMap<String, CmnGroupFunc$TtInfo> ttInfos;
	private final ImmutableMap<String, Boolean> currLocWithinTts;
	
	public TtClasses$AvailTtInfos(ImmutableList<CmnGroupFunc$TtInfo> ttInfosList, ImmutableList<Boolean> currLocWithinTts) {
		this.ttInfosList = ttInfosList;
		
		String[] a = new String[ttInfosList.size()];
		for (int i = 0; i < a.length; i++) a[i] = ttInfosList.get(i).getIdent();
		// Natural String order, so idents come out lexicographic, e.g. "b", "a" becomes ["a",
		// "b"].
		Arrays.sort(a);
		this.sortedTtIdents = ImmutableList.copyOf(a);
		
		{
			Map<String, CmnGroupFunc$TtInfo> ttInfos = new HashMap<String, CmnGroupFunc$TtInfo>();
			Map<String, Boolean> currLocWithinTtsMap = new HashMap<String, Boolean>();
			// currLocWithinTts is read by the same index, so it must be at least as long as
			// ttInfosList. If two infos share an ident, the later one wins in both maps. Guava's
			// ImmutableMap.copyOf rejects null values, so a null flag throws here.
			for (int i = 0; i < ttInfosList.size(); i++) {
				String ident = ttInfosList.get(i).getIdent();
				ttInfos.put(ident, ttInfosList.get(i));
				currLocWithinTtsMap.put(ident, currLocWithinTts.get(i));
			}
			this.ttInfos = ImmutableMap.copyOf(ttInfos);
			this.currLocWithinTts = ImmutableMap.copyOf(currLocWithinTtsMap);
		}
	}
	
	
	public ImmutableList<CmnGroupFunc$TtInfo> getTtInfosList() { return ttInfosList; }
	public ImmutableList<String> getSortedTtIdents() { return sortedTtIdents; }
	public ImmutableMap<String, CmnGroupFunc$TtInfo> getTtInfos() { return ttInfos; }
	public ImmutableMap<String, Boolean> getCurrLocWithinTts() { return currLocWithinTts; }
}
