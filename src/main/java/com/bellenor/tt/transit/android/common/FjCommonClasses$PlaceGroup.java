/*
 * An immutable ordered list of place descriptions plus an interchange flag, forming one group of a
 * FjPathInfo path. It serializes the places with writeWithNames, followed by the flag, and caches
 * its hash like the other classes here. Its clone helpers return modified copies and leave this
 * group unchanged. The lookups match places by id through EqualsUtils.equalsCheckNull, or match
 * the current-location singleton by equality.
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
import java.util.Set;

public class FjCommonClasses$PlaceGroup extends ApiBase$ApiParcelable
	{
		public final static FjCommonClasses$PlaceGroup DEFAULT = new FjCommonClasses$PlaceGroup(ImmutableList.<CmnPlaces$IPlaceDesc> of(), false);

		private final ImmutableList<CmnPlaces$IPlaceDesc> places;
		private final boolean isPlaceOfinterchange;

		public FjCommonClasses$PlaceGroup(ImmutableList<CmnPlaces$IPlaceDesc> places, boolean isPlaceOfinterchange)
		{
			this.places = places;
			this.isPlaceOfinterchange = isPlaceOfinterchange;
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			// Written with writeWithNames so the stream constructor can read them back with
			// readImmutableListWithNames; the flag follows the list.
			out.writeWithNames(places, flags);
			out.write(isPlaceOfinterchange);
		}

		public static final ApiBase$ApiCreator<FjCommonClasses$PlaceGroup> CREATOR = new ApiBase$ApiCreator<FjCommonClasses$PlaceGroup>() {
			@Override public FjCommonClasses$PlaceGroup create(ApiDataIO$ApiDataInput in) { return new FjCommonClasses$PlaceGroup(in); }
			@Override public FjCommonClasses$PlaceGroup[] newArray(int size) { return new FjCommonClasses$PlaceGroup[size]; }
		};

		public FjCommonClasses$PlaceGroup(ApiDataIO$ApiDataInput in)
		{
			this.places = in.readImmutableListWithNames();
			this.isPlaceOfinterchange = in.readBoolean();
		}

		public ImmutableList<CmnPlaces$IPlaceDesc> getPlaces() { return places; }
		public boolean getIsPlaceOfinterchange() { return isPlaceOfinterchange; }

		/**
		 * Cached hash. A computed value equal to HASHCODE_INVALID is stored as
		 * HASHCODE_INVALID_REPLACEMENT, so it is not recomputed on every call.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		@Override
		public int hashCode()
		{
			if (_hash == EqualsUtils.HASHCODE_INVALID)
			{
				int hash = 17;
				hash = hash * 29 + EqualsUtils.itemsHashCode(places);
				hash = hash * 29 + (isPlaceOfinterchange ? 1 : 0);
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
			else if (o == null || o instanceof FjCommonClasses$PlaceGroup == false)
			{
				return false;
			}
			
			FjCommonClasses$PlaceGroup other = (FjCommonClasses$PlaceGroup)o;
			return EqualsUtils.itemsEqual(places, other.places) &&
					isPlaceOfinterchange == other.isPlaceOfinterchange;
		}

		/**
		 * Asks the database to fix each place, where null from the database means "no change".
		 * Returns null when no place changed, so callers can keep the original group.
		 */
		public FjCommonClasses$PlaceGroup cloneWithFixedUserPlacesIfNeeded(PlacesDb db)
		{
			boolean hasChanged = false;

			ImmutableList.Builder<CmnPlaces$IPlaceDesc> newPlacesBuilder = ImmutableList.builder();
			for (CmnPlaces$IPlaceDesc p : places)
			{
				CmnPlaces$IPlaceDesc newPlace = db.tryFixUserPlace(p);
				if (newPlace == null) { newPlace = p; } else { hasChanged = true; }

				newPlacesBuilder.add(newPlace);
			}
			
			if (hasChanged)
				return new FjCommonClasses$PlaceGroup(newPlacesBuilder.build(), isPlaceOfinterchange);
			else
				return null;
		}

		/**
		 * Replaces every place whose id matches placeIdentifier and keeps the interchange flag.
		 */
		public FjCommonClasses$PlaceGroup cloneWithDiffPlace(CmnPlaces$IPlaceId placeIdentifier, CmnPlaces$IPlaceDesc newPlace)
		{
			ImmutableList.Builder<CmnPlaces$IPlaceDesc> placesBuilder = ImmutableList.builder();
			for (CmnPlaces$IPlaceDesc si : places)
			{
				if (EqualsUtils.equalsCheckNull(si.getPlaceId(), placeIdentifier))
					placesBuilder.add(newPlace);
				else
					placesBuilder.add(si);
			}
			return new FjCommonClasses$PlaceGroup(placesBuilder.build(), isPlaceOfinterchange);
		}

		/**
		 * If idx is in range, that entry is replaced, or removed when newPlace is null. If idx
		 * equals the size, newPlace is appended. A larger idx leaves the list as it is. Example
		 * with [A, B]: idx 1 and X gives [A, X], idx 2 gives [A, B, X], and idx 1 with null gives
		 * [A]. The flag is always set to newIsPlaceOfinterchange.
		 */
		public FjCommonClasses$PlaceGroup cloneWithDiffPlaceAt(int idx, CmnPlaces$IPlaceDesc newPlace, boolean newIsPlaceOfinterchange)
		{
			ImmutableList.Builder<CmnPlaces$IPlaceDesc> placesBuilder = ImmutableList.builder();
			for (int i = 0; i < places.size(); i++)
			{
				if (i == idx)
				{
					if (newPlace != null)
						placesBuilder.add(newPlace);
				}
				else
				{
					placesBuilder.add(places.get(i));
				}	
			}
			if (places.size() == idx && newPlace != null)
				placesBuilder.add(newPlace);
			return new FjCommonClasses$PlaceGroup(placesBuilder.build(), newIsPlaceOfinterchange);
		}

		/**
		 * Drops every place whose id matches placeToRemove's id, not only the first match. The
		 * flag is kept, and the result may be empty.
		 */
		public FjCommonClasses$PlaceGroup cloneWithoutPlace(CmnPlaces$IPlaceDesc placeToRemove)
		{
			ImmutableList.Builder<CmnPlaces$IPlaceDesc> placesBuilder = ImmutableList.builder();
			for (int i = 0; i < places.size(); i++)
			{
				CmnPlaces$IPlaceDesc si = places.get(i);
				if (EqualsUtils.equalsCheckNull(si.getPlaceId(), placeToRemove.getPlaceId()) == false)
					placesBuilder.add(si);
			}
			return new FjCommonClasses$PlaceGroup(placesBuilder.build(), isPlaceOfinterchange);
		}

		public FjCommonClasses$PlaceGroup cloneAsPortable(CmnClasses$IContext ctx)
		{
			ImmutableList.Builder<CmnPlaces$IPlaceDesc> placesBuilder = ImmutableList.builder();
			for (CmnPlaces$IPlaceDesc place : places)
				placesBuilder.add(place.createPortableVersion(ctx));
			return new FjCommonClasses$PlaceGroup(placesBuilder.build(), isPlaceOfinterchange);
		}

		public ImmutableList<CmnPlaces$IPlaceId> generatePlaceIds()
		{
			ImmutableList.Builder<CmnPlaces$IPlaceId> rv =  ImmutableList.builder();
			for (CmnPlaces$IPlaceDesc p : places)
				rv.add(p.getPlaceId());
			return rv.build();
		}

		/**
		 * For this one group, the timetable idents of all places, deduplicated and sorted.
		 */
		public ImmutableList<String> generateTtIdents(GlobalContextBaseCommon ctx)
		{
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < places.size(); i++)
			{
				for (String ttIdent : places.get(i).getTtIdents(ctx))
				{
					if (set.contains(ttIdent) == false)
						set.add(ttIdent);
				}
			}
			ArrayList<String> rv = new ArrayList<String>(set);
			Collections.sort(rv);
			return ImmutableList.copyOf(rv);
		}

		/**
		 * Matches by equality with the CurrentLoc singleton, not by place id.
		 */
		public boolean containtCurrentLoc()
		{
			for (CmnPlaces$IPlaceDesc p : places)
				if (EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), p))
					return true;
			return false;
		}

		public boolean containsPlace(CmnPlaces$IPlaceId placeId)
		{
			for (CmnPlaces$IPlaceDesc p : places)
				if (EqualsUtils.equalsCheckNull(placeId, p.getPlaceId()))
					return true;
			return false;
		}
	}
