/*
 * An immutable route made of a from group, a to group and an ordered list of via groups. They are
 * addressed by one flat index: 0 is from, getPlaceGroupCount()-1 is to, and anything between maps
 * to via index minus one. Every clone method returns a new instance and leaves this one unchanged,
 * and the generate and contains methods walk groups in flat index order. Serialization writes
 * from, to, vias; the stream constructor also upgrades older data that stored single places
 * instead of groups. isEmpty compares against DEFAULT.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FjCommonClasses$FjPathInfo extends ApiBase$ApiParcelable
{
	/**
	 * Two empty default groups and no vias. Because isEmpty compares against this, a path with
	 * empty endpoints but some vias does not count as empty.
	 */
	public final static FjCommonClasses$FjPathInfo DEFAULT = new FjCommonClasses$FjPathInfo(FjCommonClasses$PlaceGroup.DEFAULT, FjCommonClasses$PlaceGroup.DEFAULT, ImmutableList.<FjCommonClasses$PlaceGroup> of());

	private final FjCommonClasses$PlaceGroup placeGroupFrom;
	private final FjCommonClasses$PlaceGroup placeGroupTo;
	private final ImmutableList<FjCommonClasses$PlaceGroup> placeGroupsVia;

	public FjCommonClasses$FjPathInfo(FjCommonClasses$PlaceGroup placeGroupFrom, FjCommonClasses$PlaceGroup placeGroupTo, ImmutableList<FjCommonClasses$PlaceGroup> placeGroupsVia)
	{
		this.placeGroupFrom = placeGroupFrom;
		this.placeGroupTo = placeGroupTo;
		this.placeGroupsVia = placeGroupsVia;
	}

	/**
	 * The stored order is from, to, vias, which differs from the flat index order (from, vias,
	 * to).
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write(placeGroupFrom, flags);
		out.write(placeGroupTo, flags);
		out.write(placeGroupsVia, flags);
	}

	public static final ApiBase$ApiCreator<FjCommonClasses$FjPathInfo> CREATOR = new ApiBase$ApiCreator<FjCommonClasses$FjPathInfo>() {
		@Override public FjCommonClasses$FjPathInfo create(ApiDataIO$ApiDataInput in) { return new FjCommonClasses$FjPathInfo(in); }
		@Override public FjCommonClasses$FjPathInfo[] newArray(int size) { return new FjCommonClasses$FjPathInfo[size]; }
	};

	public FjCommonClasses$FjPathInfo(ApiDataIO$ApiDataInput in)
	{
		// older data stored single places instead of place groups
		if (in.getDataAppVersionCode() <= 24)
		{
			CmnPlaces$IPlaceDesc pFrom = (CmnPlaces$IPlaceDesc) in.readOptParcelableWithName();
			CmnPlaces$IPlaceDesc pTo = (CmnPlaces$IPlaceDesc) in.readOptParcelableWithName();
			ImmutableList<CmnPlaces$IPlaceDesc> pVia = in.readImmutableListWithNames();
			List<Boolean> piv = in.readBooleans();

			ImmutableList.Builder<FjCommonClasses$PlaceGroup> pgViaBuilder =  ImmutableList.builder();
			// Each via place is paired by position with the boolean list, so piv needs at least as
			// many entries as pVia.
			for (int i = 0; i < pVia.size(); i++)
				pgViaBuilder.add(new FjCommonClasses$PlaceGroup(ImmutableList.of(pVia.get(i)), piv.get(i)));

			this.placeGroupFrom = new FjCommonClasses$PlaceGroup(pFrom != null ? ImmutableList.of(pFrom) : ImmutableList.<CmnPlaces$IPlaceDesc>of(), false);
			this.placeGroupTo = new FjCommonClasses$PlaceGroup(pTo != null ? ImmutableList.of(pTo) : ImmutableList.<CmnPlaces$IPlaceDesc>of(), false);
			this.placeGroupsVia = pgViaBuilder.build();
		}
		else
		{
			this.placeGroupFrom = in.readObject(FjCommonClasses$PlaceGroup.CREATOR);
			this.placeGroupTo = in.readObject(FjCommonClasses$PlaceGroup.CREATOR);
			this.placeGroupsVia = in.readImmutableList(FjCommonClasses$PlaceGroup.CREATOR);
		}
	}

	public FjCommonClasses$PlaceGroup getPlaceGroupFrom() { return placeGroupFrom; }
	public FjCommonClasses$PlaceGroup getPlaceGroupTo() { return placeGroupTo; }
	public ImmutableList<FjCommonClasses$PlaceGroup> getPlaceGroupsVia() { return placeGroupsVia; }

	/**
	 * Cached hash, using the same invalid-marker and replacement scheme as the other classes here.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;

	@Override
	public int hashCode()
	{
		if (_hash == EqualsUtils.HASHCODE_INVALID)
		{
			int hash = 17;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(placeGroupFrom);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(placeGroupTo);
			hash = hash * 29 + EqualsUtils.itemsHashCode(placeGroupsVia);
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		return _hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || o instanceof FjCommonClasses$FjPathInfo == false)
		{
			return false;
		}
		
		FjCommonClasses$FjPathInfo other = (FjCommonClasses$FjPathInfo)o;
		return EqualsUtils.equalsCheckNull(placeGroupFrom, other.placeGroupFrom) &&
				EqualsUtils.equalsCheckNull(placeGroupTo, other.placeGroupTo) &&
				EqualsUtils.itemsEqual(placeGroupsVia, other.placeGroupsVia);
	}

	public boolean isEmpty()
	{
		return equals(DEFAULT);
	}

	/**
	 * Always at least 2, because from and to exist even when empty; with 3 vias the count is 5.
	 */
	public int getPlaceGroupCount()
	{
		return 2 + placeGroupsVia.size();
	}

	public int getPlacesTotalCount()
	{
		int rv = 0;
		for (int i = 0; i < getPlaceGroupCount(); i++)
			rv += getPlaceGroupAt(i).getPlaces().size();
		return rv;
	}

	/**
	 * With two vias the count is 4: index 0 is from, 1 is via 0, 2 is via 1, and 3 is to. Index 0
	 * is checked first, so from wins even when the count is 1-based tested.
	 */
	public FjCommonClasses$PlaceGroup getPlaceGroupAt(int placeGrIdx)
	{		
		if (placeGrIdx == 0)
			return placeGroupFrom;
		else if (placeGrIdx + 1 == getPlaceGroupCount())
			return placeGroupTo;
		else
			return placeGroupsVia.get(placeGrIdx - 1);
	}

	public CmnPlaces$IPlaceDesc getPlaceAt(int placeGrIdx, int placeIdx)
	{
		return getPlaceGroupAt(placeGrIdx).getPlaces().get(placeIdx);
	}

	/**
	 * Endpoints always report false here, whatever flag their own group carries. Only via groups
	 * can be interchange points.
	 */
	public boolean isPlaceOfInterchangeAt(int placeGrIdx)
	{
		if (placeGrIdx == 0)
			return false;
		else if (placeGrIdx + 1 == getPlaceGroupCount())
			return false;
		else
			return placeGroupsVia.get(placeGrIdx - 1).getIsPlaceOfinterchange();
	}

	/**
	 * True if any group contains the current-location singleton.
	 */
	public boolean containsCurrentLoc()
	{
		for (int i = 0; i < getPlaceGroupCount(); i++)
			if (getPlaceGroupAt(i).containtCurrentLoc())
				return true;
		return false;
	}

	public boolean containsPlace(CmnPlaces$IPlaceId placeId)
	{
		for (int i = 0; i < getPlaceGroupCount(); i++)
			if (getPlaceGroupAt(i).containsPlace(placeId))
				return true;
		return false;
	}

	/**
	 * Collects the timetable idents of every non-null place across all groups. The result has no
	 * duplicates and is sorted, so the same places give the same list regardless of group order.
	 */
	public ImmutableList<String> generateTtIdents(GlobalContextBaseCommon ctx)
	{
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < getPlaceGroupCount(); i++)
		{
			FjCommonClasses$PlaceGroup g = getPlaceGroupAt(i);
			for (int j = 0; j < g.getPlaces().size(); j++)
			{
				CmnPlaces$IPlaceDesc p = g.getPlaces().get(j);
				if (p != null)
				{
					for (String ttIdent : p.getTtIdents(ctx))
					{
						if (set.contains(ttIdent) == false)
							set.add(ttIdent);
					}
				}
			}
		}
		ArrayList<String> rv = new ArrayList<String>(set);
		Collections.sort(rv);
		return ImmutableList.copyOf(rv);
	}

	/**
	 * Returns one inner list per group in flat index order, with names in place order; an empty
	 * group gives an empty inner list.
	 */
	public ImmutableList<ImmutableList<String>> generatePlaceNames(GlobalContextBaseCommon ctx)
	{
		ImmutableList.Builder<ImmutableList<String>> rv =  ImmutableList.builder();
		for (int i = 0; i < getPlaceGroupCount(); i++)
		{
			ImmutableList.Builder<String> l = ImmutableList.builder();
			for (CmnPlaces$IPlaceDesc p : getPlaceGroupAt(i).getPlaces())
				l.add(p.getName(ctx));
			rv.add(l.build());
		}
		return rv.build();
	}

	/**
	 * Uses from, vias, to order, the same as createCommonParams.
	 */
	public ImmutableList<FjCommonClasses$PlaceIdList> generatePlaceIds()
	{
		ImmutableList.Builder<FjCommonClasses$PlaceIdList> rv =  ImmutableList.builder();
		rv.add(new FjCommonClasses$PlaceIdList(placeGroupFrom.generatePlaceIds()));
		for (FjCommonClasses$PlaceGroup pg : placeGroupsVia)
			rv.add(new FjCommonClasses$PlaceIdList(pg.generatePlaceIds()));
		rv.add(new FjCommonClasses$PlaceIdList(placeGroupTo.generatePlaceIds()));
		return rv.build();
	}

	/**
	 * Returns null when no group changed, so callers can keep this instance. Each group's own
	 * method returns null when unchanged, and the original group is used in that case.
	 */
	public FjCommonClasses$FjPathInfo cloneWithFixedUserPlacesIfNeeded(PlacesDb db)
	{
		boolean hasChanged = false;

		FjCommonClasses$PlaceGroup newFrom = placeGroupFrom.cloneWithFixedUserPlacesIfNeeded(db);
		if (newFrom == null) { newFrom = placeGroupFrom; } else { hasChanged = true; }
		FjCommonClasses$PlaceGroup newTo = placeGroupTo.cloneWithFixedUserPlacesIfNeeded(db);
		if (newTo == null) { newTo = placeGroupTo; } else { hasChanged = true; }

		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
		for (FjCommonClasses$PlaceGroup pg : placeGroupsVia)
		{
			FjCommonClasses$PlaceGroup newPg = pg.cloneWithFixedUserPlacesIfNeeded(db);
			if (newPg == null) { newPg = pg; } else { hasChanged = true; }
			newViaBuilder.add(newPg);
		}

		if (hasChanged)
			return new FjCommonClasses$FjPathInfo(newFrom, newTo, newViaBuilder.build());
		else
			return null;
	}

	/**
	 * Swaps the endpoints and reverses the vias: A→[B, C]→D becomes D→[C, B]→A. Each group keeps
	 * its interchange flag.
	 */
	public FjCommonClasses$FjPathInfo cloneOppositeDir()
	{
		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
		for (int i = placeGroupsVia.size() - 1; i >= 0; i--)
			newViaBuilder.add(placeGroupsVia.get(i));
		return new FjCommonClasses$FjPathInfo(placeGroupTo, placeGroupFrom, newViaBuilder.build());
	}

	/**
	 * The replaced from group always gets interchange flag false. A null place removes the entry
	 * at placeFromIdx, and an index equal to the group size appends the place.
	 */
	public FjCommonClasses$FjPathInfo cloneWithPlaceFromAt(int placeFromIdx, CmnPlaces$IPlaceDesc placeFrom)
	{
		return new FjCommonClasses$FjPathInfo(placeGroupFrom.cloneWithDiffPlaceAt(placeFromIdx, placeFrom, false), placeGroupTo, placeGroupsVia);
	}

	public FjCommonClasses$FjPathInfo cloneWithPlaceToAt(int placeToIdx, CmnPlaces$IPlaceDesc placeTo)
	{
		return new FjCommonClasses$FjPathInfo(placeGroupFrom, placeGroupTo.cloneWithDiffPlaceAt(placeToIdx, placeTo, false), placeGroupsVia);
	}

	/**
	 * Appends a new single-place via group at the end. With replaceLast, the last via is dropped
	 * first, so [B, C] becomes [B, X]. On an empty via list the loop bound is -1, so nothing is
	 * copied and only X is added.
	 */
	public FjCommonClasses$FjPathInfo cloneWithPlaceVia(CmnPlaces$IPlaceDesc placeVia, boolean replaceLast, boolean isPlaceOfInterchange)
	{
		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newVia = ImmutableList.builder();
		for (int i = 0, e = replaceLast ? placeGroupsVia.size() - 1 : placeGroupsVia.size(); i < e; i++)
			newVia.add(placeGroupsVia.get(i));
		newVia.add(new FjCommonClasses$PlaceGroup(ImmutableList.of(placeVia), isPlaceOfInterchange));
		return new FjCommonClasses$FjPathInfo(placeGroupFrom, placeGroupTo, newVia.build());
	}

	/**
	 * Removes places matching placeVia's id from every via group, and drops any via group left
	 * empty. The endpoints are never touched.
	 */
	public FjCommonClasses$FjPathInfo cloneWithoutVia(CmnPlaces$IPlaceDesc placeVia)
	{
		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
		for (int i = 0; i < placeGroupsVia.size(); i++)
		{
			FjCommonClasses$PlaceGroup g = placeGroupsVia.get(i).cloneWithoutPlace(placeVia);
			if (g.getPlaces().size() > 0)
				newViaBuilder.add(g);
		}
		return new FjCommonClasses$FjPathInfo(placeGroupFrom, placeGroupTo, newViaBuilder.build());
	}

	/**
	 * placeViaIdx is an index into the via list, not a flat index. An out-of-range value copies
	 * every via.
	 */
	public FjCommonClasses$FjPathInfo cloneWithoutViaAt(int placeViaIdx)
	{
		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
		for (int i = 0; i < placeGroupsVia.size(); i++)
		if (i != placeViaIdx)
			newViaBuilder.add(placeGroupsVia.get(i));

		return new FjCommonClasses$FjPathInfo(placeGroupFrom, placeGroupTo, newViaBuilder.build());
	}

	/**
	 * Dispatches on the flat index. For an endpoint, a null place removes just the entry at
	 * placeIdx. For a via group, a null place drops the whole group; otherwise only that entry is
	 * replaced and the group's flag becomes placeOfInterchange.
	 */
	public FjCommonClasses$FjPathInfo cloneWithPlace(int placeGrIdx, int placeIdx, CmnPlaces$IPlaceDesc place, boolean placeOfInterchange)
	{
		if (placeGrIdx == 0)
		{
			return cloneWithPlaceFromAt(placeIdx, place);
		}
		else if (placeGrIdx + 1 == getPlaceGroupCount())
		{
			return cloneWithPlaceToAt(placeIdx, place);
		}
		else
		{
			ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
			for (int i = 0; i < placeGroupsVia.size(); i++)
			{
				if (i != placeGrIdx - 1)
					newViaBuilder.add(placeGroupsVia.get(i));
				else if (place != null)
					newViaBuilder.add(placeGroupsVia.get(i).cloneWithDiffPlaceAt(placeIdx, place, placeOfInterchange));
			}
			return new FjCommonClasses$FjPathInfo(placeGroupFrom, placeGroupTo, newViaBuilder.build());
		}
	}

	/**
	 * Replaces the whole group at the flat index, using the same dispatch as getPlaceGroupAt.
	 */
	public FjCommonClasses$FjPathInfo cloneWithPlaceGroup(int placeGrIdx, FjCommonClasses$PlaceGroup newPlaceGroup)
	{
		if (placeGrIdx == 0)
		{
			return new FjCommonClasses$FjPathInfo(newPlaceGroup, placeGroupTo, placeGroupsVia);
		}
		else if (placeGrIdx + 1 == getPlaceGroupCount())
		{
			return new FjCommonClasses$FjPathInfo(placeGroupFrom, newPlaceGroup, placeGroupsVia);
		}
		else
		{
			ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
			for (int i = 0; i < placeGroupsVia.size(); i++)
			{
				if (i != placeGrIdx - 1)
					newViaBuilder.add(placeGroupsVia.get(i));
				else
					newViaBuilder.add(newPlaceGroup);
			}
			return new FjCommonClasses$FjPathInfo(placeGroupFrom, placeGroupTo, newViaBuilder.build());
		}
	}

	/**
	 * Every place in every group whose id matches diffPlaceId is replaced, so a place repeated in
	 * several groups changes everywhere.
	 */
	public FjCommonClasses$FjPathInfo cloneWithDiffPlace(CmnPlaces$IPlaceId diffPlaceId, CmnPlaces$IPlaceDesc newPlace)
	{
		FjCommonClasses$PlaceGroup newFrom = placeGroupFrom.cloneWithDiffPlace(diffPlaceId, newPlace);
		FjCommonClasses$PlaceGroup newTo = placeGroupTo.cloneWithDiffPlace(diffPlaceId, newPlace);

		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
		for (FjCommonClasses$PlaceGroup pg : placeGroupsVia)
			newViaBuilder.add(pg.cloneWithDiffPlace(diffPlaceId, newPlace));

		return new FjCommonClasses$FjPathInfo(newFrom, newTo, newViaBuilder.build());
	}

	/**
	 * Converts every place in every group with createPortableVersion, keeping the group structure
	 * and flags.
	 */
	public FjCommonClasses$FjPathInfo cloneAsPortable(CmnClasses$IContext ctx)
	{
		ImmutableList.Builder<FjCommonClasses$PlaceGroup> newViaBuilder = ImmutableList.builder();
		for (FjCommonClasses$PlaceGroup pg : placeGroupsVia)
			newViaBuilder.add(pg.cloneAsPortable(ctx));

		return new FjCommonClasses$FjPathInfo(placeGroupFrom.cloneAsPortable(ctx), placeGroupTo.cloneAsPortable(ctx), newViaBuilder.build());
	}
}
