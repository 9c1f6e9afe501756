/*
 * A single ident-combination rule, made of groups of '$'-separated idents plus two per-group
 * integer flags, all read and written in a fixed order. satisfies checks whether a set of idents
 * can be covered by the groups. generateIdents then picks the idents to load from those groups.
 * Both methods share a lazily parsed list of group sets. The hash is cached because every field is
 * immutable.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CgwsTtBase$CgwsTtToLoadCombination extends ApiBase$ApiParcelable
{
	private final ImmutableList<String> items;
	/**
	 * These lists run parallel to items. A nonzero rescursiveUse value lets that group match more
	 * than one ident, and a nonzero loadAll value makes generateIdents take every available ident
	 * in the group.
	 */
	private final ImmutableList<Integer> rescursiveUse;
	private final ImmutableList<Integer> loadAll;

	private ImmutableList<ImmutableSet<String>> listIdents;
	/**
	 * Cached hash code. The sentinel value means it has not been computed yet.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.writeStrings(items);
		out.writeIntegers(rescursiveUse);
		out.writeIntegers(loadAll);
	}

	public static final ApiBase$ApiCreator<CgwsTtBase$CgwsTtToLoadCombination> CREATOR = new ApiBase$ApiCreator<CgwsTtBase$CgwsTtToLoadCombination>()
	{
		public CgwsTtBase$CgwsTtToLoadCombination create(ApiDataIO$ApiDataInput in)
		{
			return new CgwsTtBase$CgwsTtToLoadCombination(in);
		}
		public CgwsTtBase$CgwsTtToLoadCombination[] newArray(int size)
		{
			return new CgwsTtBase$CgwsTtToLoadCombination[size];
		}
	};

	public CgwsTtBase$CgwsTtToLoadCombination(ApiDataIO$ApiDataInput in)
	{
		items = in.readStrings();
		rescursiveUse = in.readIntegers();
		loadAll = in.readIntegers();
	}

	@Override public int hashCode()
	{
		int hash = _hash;
		if (hash == EqualsUtils.HASHCODE_INVALID)
		{
			hash = 17;
			hash = 29 * hash + EqualsUtils.itemsHashCode(items);
			hash = 29 * hash + EqualsUtils.itemsHashCode(rescursiveUse);
			hash = 29 * hash + EqualsUtils.itemsHashCode(loadAll);
			// A computed hash that happens to equal the sentinel is swapped for a replacement
			// value, so the cache is not recomputed on every call.
			_hash = hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		return hash;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		else if (!(obj instanceof CgwsTtBase$CgwsTtToLoadCombination))
			return false;
		else
		{
			CgwsTtBase$CgwsTtToLoadCombination other = (CgwsTtBase$CgwsTtToLoadCombination)obj;
			if (other == null)
				return false;

			if (!EqualsUtils.itemsEqual(items, other.items))
				return false;
			if (!EqualsUtils.itemsEqual(rescursiveUse, other.rescursiveUse))
				return false;
			if (!EqualsUtils.itemsEqual(loadAll, other.loadAll))
				return false;

			return true;
		}
	}

	// Returns true if every ident matches some group; groups without recursive use can be matched only once
	public boolean satisfies(Iterable<? extends String> checkIdents)
	{
		loadListIdents();

		// Matching is greedy, with each ident taking the first usable group. For example, with
		// groups "A$B" (no recursive use) and "B", the idents A and B pass because B skips the
		// used first group. An empty input always passes.
		boolean[] tmpUsedMultiSetItems = new boolean[listIdents.size()];
		for (String identToCheck : checkIdents)
		{
			boolean found = false;
			for (int i = 0; i < listIdents.size(); i++)
			{
				if (tmpUsedMultiSetItems[i] && rescursiveUse.get(i) == 0)
					continue;
				if (listIdents.get(i).contains(identToCheck))
				{
					tmpUsedMultiSetItems[i] = true;
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * Groups are scanned in order, and each ident must appear in availableIdents. For groups whose
	 * loadAll is 0, the ident must also appear in selectedIdents. An ident that sits in several
	 * groups is added once per group. The result is sorted in natural string order.
	 */
	public ImmutableList<String> generateIdents(Set<String> selectedIdents, Set<String> availableIdents)
	{
		loadListIdents();

		List<String> generatedIdents = new ArrayList<String>();
		for (int i = 0; i < listIdents.size(); i++)
		{
			for (String ttIdent : listIdents.get(i))
			{
				if (!availableIdents.contains(ttIdent) || (loadAll.get(i) == 0 && !selectedIdents.contains(ttIdent)))
					continue;
				generatedIdents.add(ttIdent);
			}
		}
		Collections.sort(generatedIdents);
		return ImmutableList.copyOf(generatedIdents);
	}

	/**
	 * Synchronized so that concurrent callers build the parsed group list only once.
	 */
	private synchronized void loadListIdents()
	{
		if (listIdents == null)
		{
			ImmutableList.Builder<ImmutableSet<String>> builder = ImmutableList.builder();
			for (String strIdents : items)
				builder.add(ImmutableSet.copyOf(strIdents.split("\\$")));
			listIdents = builder.build();
		}
	}

}
