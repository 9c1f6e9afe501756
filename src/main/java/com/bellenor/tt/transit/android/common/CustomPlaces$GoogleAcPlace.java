/*
 * Holds a place chosen from a Google autocomplete prediction: a name, a description, a place id
 * and a location. A place made by create has the location LocPoint.INVALID, and a copy with a real
 * point is made through clone(LocPoint). Fields are written by save and read back by the input
 * constructor in a fixed order. Equality and hashing use name, description and place id but not
 * the location, so a place compares equal before and after its point is set. Route lookups are
 * cached through CustomCacheablePlace.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GooglePrediction;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleUtils;

public class CustomPlaces$GoogleAcPlace extends CustomPlaces$CustomCacheablePlace implements CustomPlaces$IUserPlaceCandidate
{
	public static final ApiBase$ApiCreator<CustomPlaces$GoogleAcPlace> CREATOR = new ApiBase$ApiCreator<CustomPlaces$GoogleAcPlace>()
	{
		@Override
		public CustomPlaces$GoogleAcPlace create(final ApiDataIO$ApiDataInput input)
		{
			return new CustomPlaces$GoogleAcPlace(input);
		}
		
		@Override
		public CustomPlaces$GoogleAcPlace[] newArray(final int size)
		{
			return new CustomPlaces$GoogleAcPlace[size];
		}
	};

	public static CustomPlaces$GoogleAcPlace create(final WsGoogleApis$GooglePrediction prediction)
	{
		// Splits the prediction's description text into a name and a description pair.
		final CommonClasses$Couple<String, String> nameDesc = WsGoogleApis$GoogleUtils.generateNameDesc(prediction.getDescription());

		// The location is unknown at this stage. It stays INVALID until clone supplies a point.
		return new CustomPlaces$GoogleAcPlace(nameDesc.getFirst(), nameDesc.getSecond(), prediction.getPlaceId(), LocPoint.INVALID);
	}

	private final String name;
	private final String desc;
	private final String googlePlaceId;
	private final LocPoint locPoint;

	public CustomPlaces$GoogleAcPlace(final String name, final String desc, final String googlePlaceId, final LocPoint locPoint)
	{
		this.name = name;
		this.desc = desc;
		this.googlePlaceId = googlePlaceId;
		this.locPoint = locPoint;
	}

	/**
	 * Reads the fields in the order save writes them: name, description, place id, location.
	 */
	public CustomPlaces$GoogleAcPlace(final ApiDataIO$ApiDataInput input)
	{
		name = input.readString();
		desc = input.readString();
		googlePlaceId = input.readString();
		// Data written under app version code 85 or lower has an extra string after the place id.
		// It must be consumed so that the location read lines up, and data from save never
		// contains it.
		if (input.getDataAppVersionCode() <= 85)
			input.readString(); // obsolete field in older data, skipped
		locPoint = input.readObject(LocPoint.CREATOR);
	}
	
	@Override
	public void save(final ApiDataIO$ApiDataOutput output, final int objectFlag)
	{
		output.write(name);
		output.write(desc);
		output.write(googlePlaceId);
		// objectFlag is passed on for writing the nested location object.
		output.write(locPoint, objectFlag);
	}

	public String getName()
	{
		return name;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getGooglePlaceId()
	{
		return googlePlaceId;
	}

	@Override
	public LocPoint getLocPoint()
	{
		return locPoint;
	}

	@Override
	public int hashCode()
	{
		// Hash of name, description and place id using 17 and 29, matching the fields equals
		// compares, so places that differ only in location share a hash.
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(desc);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(googlePlaceId);
		return result;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof CustomPlaces$GoogleAcPlace))
			return false;
		final CustomPlaces$GoogleAcPlace other = (CustomPlaces$GoogleAcPlace)o;
		if (other == null)
			return false;
		if (!EqualsUtils.equalsCheckNull(name, other.name))
			return false;
		if (!EqualsUtils.equalsCheckNull(desc, other.desc))
			return false;
		if (!EqualsUtils.equalsCheckNull(googlePlaceId, other.googlePlaceId))
			return false;
		return true;
	}

	@Override
	public String getName(final CmnClasses$IContext context)
	{
		return name;
	}

	@Override
	public String getDesc(final CmnClasses$IContext context)
	{
		// The description is followed by a space and a suffix from a string resource.
		return desc + " " + context.getAndroidContext().getString(R$string.ac_google_ac_item_suffix);
	}

	/**
	 * Shared by all autocomplete places and built from the first Context that asks for it.
	 */
	private static CmnTrips$TripNameStyle tns;

	@Override
	public CmnTrips$TripNameStyle getTns(final CmnClasses$IContext context)
	{
		return getTns(context.getAndroidContext());
	}

	public static CmnTrips$TripNameStyle getTns(final Context context)
	{
		if (tns == null)
			tns = new CmnTrips$TripNameStyle(-1, CmnUtils$CmnBitmapUtils.getIconFromResource(context, R$drawable.ic_obj_poi), getPrimaryColor(context));
		return tns;
	}

	/**
	 * Ignores the caller's point and returns the stored one, which may still be INVALID.
	 */
	@Override
	public LocPoint getLocPoint(final LocPoint currLocPoint)
	{
		return locPoint;
	}

	@Override
	public int getPrimaryColor(final CmnClasses$IContext context)
	{
		return getPrimaryColor(context.getAndroidContext());
	}

	public static int getPrimaryColor(final Context context)
	{
		return context.getResources().getColor(R$color.primary_normal);
	}

	@Override
	public int getSecondaryColor(final CmnClasses$IContext context)
	{
		return context.getAndroidContext().getResources().getColor(android.R.color.white);
	}

	@Override
	public String getGoogleAnalyticsId()
	{
		return "GoogleAcPlace";
	}

	/**
	 * Returns a new place with the same identity fields and the given point. The copy equals the
	 * original because equals ignores the location.
	 */
	public CustomPlaces$GoogleAcPlace clone(final LocPoint locPoint)
	{
		return new CustomPlaces$GoogleAcPlace(name, desc, googlePlaceId, locPoint);
	}


	@Override
	public String getStringId()
	{
		// Unlike equals, the string id includes the location, so an unresolved place and its
		// resolved clone get different ids.
		return "GoogleAcPlace:" + name + "|" + desc + "|" + googlePlaceId + "|" + locPoint.toString();
	}
}
