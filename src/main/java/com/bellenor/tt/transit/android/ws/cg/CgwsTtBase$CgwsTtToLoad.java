/*
 * Holds the server's configuration for choosing which timetable idents to load, and turns it into
 * ordered or filtered ident lists. Priority groups, combinations and the per-ident ordering lists
 * are all stored as '$'-separated strings. They are parsed lazily into cached structures on first
 * use. generateIdentsToLoad first reduces each point's idents to its best priority group, then
 * returns the idents of the first combination that accepts that reduced set.
 * sortAndRemoveTtIdentsForVa separately filters and orders a caller's list by positions taken from
 * vaTtsToLoad.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CgwsTtBase$CgwsTtToLoad extends ApiBase$ApiParcelable
{
	private static final String TAG = CgwsTtBase$CgwsTtToLoad.class.getSimpleName();

	/**
	 * An empty configuration with version -1, used when no real configuration exists. Every method
	 * on it yields an empty ident list.
	 */
	public static final CgwsTtBase$CgwsTtToLoad DEFAULT = new CgwsTtBase$CgwsTtToLoad(ImmutableList.<String>of(), -1, ImmutableList.<CgwsTtBase$CgwsTtToLoadCombination>of(), ImmutableList.<String>of(), ImmutableList.<Integer>of());

	private final int version;
	private final ImmutableList<String> priorities;
	private final ImmutableList<CgwsTtBase$CgwsTtToLoadCombination> combinations;
	/**
	 * vaTtsToLoad and vaLoadOnlyNearbyTts are parallel lists, so entry i of the second holds the
	 * flag for entry i of the first and both need the same length.
	 */
	private final ImmutableList<String> vaTtsToLoad;
	private final ImmutableList<Integer> vaLoadOnlyNearbyTts;

	/**
	 * Lazily parsed form of priorities. Each entry is the set of idents in one '$'-separated
	 * group, and the list is ordered from first to last priority.
	 */
	private ImmutableList<ImmutableSet<String>> listPriorities;
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.writeStrings(priorities);
		out.write(version);
		out.write(combinations, flags);
		out.writeStrings(vaTtsToLoad);
		out.writeIntegers(vaLoadOnlyNearbyTts);
	}

	public static final ApiBase$ApiCreator<CgwsTtBase$CgwsTtToLoad> CREATOR = new ApiBase$ApiCreator<CgwsTtBase$CgwsTtToLoad>()
	{
		public CgwsTtBase$CgwsTtToLoad create(ApiDataIO$ApiDataInput in)
		{
			return new CgwsTtBase$CgwsTtToLoad(in);
		}
		public CgwsTtBase$CgwsTtToLoad[] newArray(int size)
		{
			return new CgwsTtBase$CgwsTtToLoad[size];
		}
	};

	public CgwsTtBase$CgwsTtToLoad(ImmutableList<String> priorities, int version, ImmutableList<CgwsTtBase$CgwsTtToLoadCombination> combinations, ImmutableList<String> vaTtsToLoad, ImmutableList<Integer> vaLoadOnlyNearbyTts)
	{
		this.priorities = priorities;
		this.version = version;
		this.combinations = combinations;
		this.vaTtsToLoad = vaTtsToLoad;
		this.vaLoadOnlyNearbyTts = vaLoadOnlyNearbyTts;
	}

	public CgwsTtBase$CgwsTtToLoad(ApiDataIO$ApiDataInput in)
	{
		priorities = in.readStrings();
		version = in.readInt();
		combinations = in.readImmutableList(CgwsTtBase$CgwsTtToLoadCombination.CREATOR);
		vaTtsToLoad = in.readStrings();
		vaLoadOnlyNearbyTts = in.readIntegers();
 	}

	public int getVersion(){return version;}


	/**
	 * Cache from ident to its position in vaTtsToLoad, built on the first call to
	 * sortAndRemoveTtIdentsForVa.
	 */
	private ImmutableMap<String, VaTtToLoad> vaTtsToLoadMap;
	
	/**
	 * Works in place on the caller's list, where each couple holds an ident and a flag. When
	 * onlyIfWithinTt is set, it removes entries before sorting.
	 */
	public void sortAndRemoveTtIdentsForVa(List<CommonClasses$Couple<String, Boolean>> ttIdents, boolean onlyIfWithinTt)
	{
		ImmutableMap<String, VaTtToLoad> vaTtsToLoadMap = this.vaTtsToLoadMap;
		if (vaTtsToLoadMap == null)
		{
			// The outer index is the entry's position in vaTtsToLoad, and the inner index is the
			// position within its '$' split. For example, entries "A$B" and "C" give A=(0,0),
			// B=(0,1) and C=(1,0). If an ident appears twice, the later put wins.
			HashMap<String, VaTtToLoad> map = new HashMap<String, VaTtToLoad>();
			for (int i = 0; i < vaTtsToLoad.size(); i++)
			{
				String[] insideTtIdents = vaTtsToLoad.get(i).split("\\$");
				boolean loadOnlyNearby = vaLoadOnlyNearbyTts.get(i) != 0;
				for (int j = 0; j < insideTtIdents.length; j++)
					map.put(insideTtIdents[j], new VaTtToLoad(i, j, loadOnlyNearby));
			}
			this.vaTtsToLoadMap = ImmutableMap.copyOf(map);
		}
		if (onlyIfWithinTt)
		{
			// This removes idents missing from the map, and idents whose entry is marked
			// nearby-only when the couple's flag is false. The i-- step re-checks the element that
			// shifts into the freed slot.
			for (int i = 0; i < ttIdents.size(); i++)
			{
				CommonClasses$Couple<String, Boolean> couple = ttIdents.get(i);
				VaTtToLoad vaTtToLoad = this.vaTtsToLoadMap.get(couple.getFirst());
				if (vaTtToLoad == null || (vaTtToLoad.getLoadOnlyIfWithinTt() ? !couple.getSecond() : false))
				{
					ttIdents.remove(i);
					i--;
				}
			}
		}

		// Unknown idents go last. The others are ordered by outer index, then with flag true
		// before false, then by inner index. With the example above, couples (B,true), (A,false)
		// and (C,true) sort as B, A, C, because A and B share outer index 0 and the flag is
		// compared before the inner index.
		Collections.sort(ttIdents, new Comparator<CommonClasses$Couple<String, Boolean>>()
		{
			@Override
			public int compare(CommonClasses$Couple<String, Boolean> O1, CommonClasses$Couple<String, Boolean> O2)
			{
				VaTtToLoad vaTtToLoad1 = CgwsTtBase$CgwsTtToLoad.this.vaTtsToLoadMap.get(O1.getFirst());
				VaTtToLoad vaTtToLoad2 = CgwsTtBase$CgwsTtToLoad.this.vaTtsToLoadMap.get(O2.getFirst());
				if (vaTtToLoad1 == null && vaTtToLoad2 == null)
					return 0;
				else if (vaTtToLoad1 == null)
					return 1;
				else if (vaTtToLoad2 == null)
					return -1;
				else
				{
					if (vaTtToLoad1.getPriorityOuter() != vaTtToLoad2.getPriorityOuter())
						return vaTtToLoad1.getPriorityOuter() < vaTtToLoad2.getPriorityOuter() ? -1 : 1;
					else if (!O1.getSecond().equals(O2.getSecond()))
						return O1.getSecond() ? -1 : 1;
					else if (vaTtToLoad1.getPriorityInner() != vaTtToLoad2.getPriorityInner())
						return vaTtToLoad1.getPriorityInner() < vaTtToLoad2.getPriorityInner() ? -1 : 1;
					else
						return 0;
				}
			}
		});
	}
	
	/**
	 * Only the first combination in list order that satisfies the reduced set is used. If no point
	 * yields an ident, or no combination matches, the result is an empty list.
	 */
	public ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> listIdentsPointsTtCities, Set<String> additionallyLoadedTtIdents)
	{
		Set<String> identsByPriorities = generateIdentsToLoadByPriorities(listIdentsPointsTtCities);
		logIdents("Idents generated by priorities: ", identsByPriorities);

		if (identsByPriorities.size() > 0)
		{
			for (CgwsTtBase$CgwsTtToLoadCombination comb : combinations)
			{
				if (comb.satisfies(identsByPriorities))
				{
					ImmutableList<String> combIdents = comb.generateIdents(identsByPriorities, additionallyLoadedTtIdents);
					logIdents("Found combination, loading idents: ", combIdents);
					return combIdents;
				}
			}
		}
		LogUtils.d(TAG, "No combination found!");
		return ImmutableList.of();
	}

	/**
	 * For each point, only its idents in the first priority group that contains any of them are
	 * kept, and the results are unioned. For example, with priorities "A$B" and "C", a point [C,
	 * B] contributes only B, while a point [C] contributes C.
	 */
	private Set<String> generateIdentsToLoadByPriorities(Iterable<? extends List<String>> listIdentsPointsWithTt)
	{
		loadPriorities();
		Set<String> identsByPriorities = new HashSet<String>();
		Set<String> pointPriorities = new HashSet<String>();

		for (List<String> pointTtIdents : listIdentsPointsWithTt)
		{
			// The set is reused across points, so it is cleared here to stop one point's matches
			// leaking into the next.
			pointPriorities.clear();
			for (Set<String> priority : listPriorities)
			{
				for (String tt : pointTtIdents)
					if (priority.contains(tt))
						pointPriorities.add(tt);
				if (pointPriorities.size() > 0)
					break;
			}
			identsByPriorities.addAll(pointPriorities);
		}

		return identsByPriorities;
	}

	/**
	 * Synchronized so that concurrent first calls build the cache only once.
	 */
	private synchronized void loadPriorities()
	{
		if (listPriorities == null)
		{
			ImmutableList.Builder<ImmutableSet<String>> builder = ImmutableList.builder();
			for (String strPriority : priorities)
				builder.add(ImmutableSet.copyOf(strPriority.split("\\$")));
			listPriorities = builder.build();
		}
	}

	/**
	 * The cast selects the Iterable overload instead of calling this method again, and the same
	 * list is returned so the call can be used inline.
	 */
	private ImmutableList<String> logIdents(String prefix, ImmutableList<String> idents)
	{
		logIdents(prefix, (Iterable<String>)idents);
		return idents;
	}

	private void logIdents(String prefix, Iterable<String> idents)
	{
	}
	
	/**
	 * Records where an ident sits in vaTtsToLoad, together with that entry's nearby-only flag.
	 */
	private static class VaTtToLoad
	{
		private final int priorityOuter, priorityInner;
		private final boolean loadOnlyIfWithinTt;
		public VaTtToLoad(int priorityOuter, int priorityInner, boolean loadOnlyIfWithinTt)
		{
			this.priorityOuter = priorityOuter;
			this.priorityInner = priorityInner;
			this.loadOnlyIfWithinTt = loadOnlyIfWithinTt;
		}
		public int getPriorityOuter(){return priorityOuter;}
		public int getPriorityInner(){return priorityInner;}
		public boolean getLoadOnlyIfWithinTt(){return loadOnlyIfWithinTt;}
	}

}
