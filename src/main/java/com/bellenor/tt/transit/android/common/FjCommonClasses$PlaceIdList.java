/*
 * Wraps an immutable list of place ids as a parcelable value with content-based equality and a
 * cached hash. FjPathInfo.generatePlaceIds builds one per place group. The ids are written with
 * writeWithNames and read back with readImmutableListWithNames.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.google.common.collect.ImmutableList;

public class FjCommonClasses$PlaceIdList extends ApiBase$ApiParcelable
	{
		private final ImmutableList<CmnPlaces$IPlaceId> placeIds;

		public FjCommonClasses$PlaceIdList(ImmutableList<CmnPlaces$IPlaceId> placeIds)
		{
			this.placeIds = placeIds;
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.writeWithNames(placeIds, flags);
		}

		public static final ApiBase$ApiCreator<FjCommonClasses$PlaceIdList> CREATOR = new ApiBase$ApiCreator<FjCommonClasses$PlaceIdList>() {
			@Override public FjCommonClasses$PlaceIdList create(ApiDataIO$ApiDataInput in) { return new FjCommonClasses$PlaceIdList(in); }
			@Override public FjCommonClasses$PlaceIdList[] newArray(int size) { return new FjCommonClasses$PlaceIdList[size]; }
		};

		public FjCommonClasses$PlaceIdList(ApiDataIO$ApiDataInput in)
		{
			this.placeIds = in.readImmutableListWithNames();
		}

		/**
		 * HASHCODE_INVALID marks "not computed yet". A real hash equal to it is stored as
		 * HASHCODE_INVALID_REPLACEMENT so the cache still holds.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		@Override
		public int hashCode()
		{
			if (_hash == EqualsUtils.HASHCODE_INVALID)
			{
				int hash = 17;
				hash = hash * 29 + EqualsUtils.itemsHashCode(placeIds);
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
			else if (o == null || o instanceof FjCommonClasses$PlaceIdList == false)
			{
				return false;
			}

			FjCommonClasses$PlaceIdList other = (FjCommonClasses$PlaceIdList)o;
			// Two lists are equal only when they hold equal ids in the same order.
			return EqualsUtils.itemsEqual(placeIds, other.placeIds);
		}
	}
