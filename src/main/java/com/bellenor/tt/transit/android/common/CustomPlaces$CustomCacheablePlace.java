/*
 * Puts a database cache in front of the directions and distance-matrix lookups inherited from the
 * base place. Each lookup first checks the places database for the pair of place point and origin.
 * Only misses go to the base class, and non-null results are written back. When the matching
 * feature flag on the context is off, both methods defer straight to the base, which checks the
 * same flag and returns null.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.tt.cg.an.cmn.CmnClasses$DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses$DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CustomPlaces$CustomCacheablePlace extends CustomPlaces$CustomPlaceBase
{
	@Override
	public CmnClasses$DurDistPolyline tryGetDurDistPolyline(final CmnClasses$IContext context, final TaskInterfaces$ITask task, final LocPoint origin, final LocPoint destPoint)
	{
		if (!context.isCustomPlaceGetDirDistPolylineEnabled())
			return super.tryGetDurDistPolyline(context, task, origin, destPoint);
		else
		{
			final GlobalContextBaseCommon gc = GlobalContextBaseCommon.get();
			final PlacesDb placesDb = gc.getPlacesDb();
			
			// The destination is resolved through the place, so subclasses with a fixed point
			// ignore destPoint.
			final LocPoint customPlaceLocPoint = getLocPoint(destPoint);
			
			// The key is built with the place point first and the origin second, the same order
			// used when entries are stored below.
			final PlacesDb.LocPath cachedResult = placesDb.getLocPath(new PlacesDb.LocPointCouple(customPlaceLocPoint, origin));
			// An entry stored by tryGetDurDists has a null polyline, so it counts as a miss here
			// and a full directions request is made.
			if (cachedResult != null && cachedResult.getPolylineByOrigin(customPlaceLocPoint) != null)
			{
				return new CmnClasses$DurDistPolyline(cachedResult.getDurDist(), cachedResult.getPolylineByOrigin(customPlaceLocPoint));
			}
			else
			{
				final CmnClasses$DurDistPolyline result = super.tryGetDurDistPolyline(context, task, origin, destPoint);
			
				// A null result, which the base gives on failure, skip or cancel, is not stored,
				// so the next call tries again.
				if (result != null)
					placesDb.addLocPaths(ImmutableList.of(new PlacesDb.LocPath(customPlaceLocPoint, origin, result.getDurDist(), result.getPolyLine())));
				
				return result;
			}
		}
	}
	
	@Override
	protected List<? extends CmnClasses$DurDist> tryGetDurDists(final CmnClasses$IContext context, final TaskInterfaces$ITask task, final List<? extends LocPoint> origins, final LocPoint destPoint)
	{
		if (!context.isCustomPlaceGetDirDistEnabled())
			return super.tryGetDurDists(context, task, origins, destPoint);
		else
		{
			final GlobalContextBaseCommon gc = GlobalContextBaseCommon.get();
			final PlacesDb placesDb = gc.getPlacesDb();
			
			final LocPoint customPlaceLocPoint = getLocPoint(destPoint);
			
			// Origins are split into those already in the database and those that still need a
			// request.
			final List<LocPoint> uncachedOrigins = new ArrayList<LocPoint>();
			final Map<LocPoint, CmnClasses$DurDist> cachedLocCouples = new HashMap<LocPoint, CmnClasses$DurDist>();

			for (final LocPoint origin : origins)
			{
				final PlacesDb.LocPath cachedResult = placesDb.getLocPath(new PlacesDb.LocPointCouple(customPlaceLocPoint, origin));
				
				if (cachedResult != null)
					cachedLocCouples.put(origin, cachedResult.getDurDist());
				else
					uncachedOrigins.add(origin);
			}
			
			if (uncachedOrigins.size() > 0)
			{
				// The base returns one entry per uncached origin in the same order, so index i
				// pairs each origin with its value. Entries marked INVALID are stored too.
				final List<? extends CmnClasses$DurDist> durDists = super.tryGetDurDists(context, task, uncachedOrigins, destPoint);
				if (durDists != null)
				{
					List<PlacesDb.LocPath> locPaths = new ArrayList<PlacesDb.LocPath>();
					
					for (int i = 0; i < uncachedOrigins.size(); i++)
					{
						// Stored without a polyline, which makes a later polyline request treat
						// the entry as a miss.
						locPaths.add(new PlacesDb.LocPath(customPlaceLocPoint, uncachedOrigins.get(i), durDists.get(i), null));
						cachedLocCouples.put(uncachedOrigins.get(i), durDists.get(i));
					}
					
					placesDb.addLocPaths(locPaths);
				}
			}
			
			final List<CmnClasses$DurDist> result = new ArrayList<CmnClasses$DurDist>();
			
			// The result is rebuilt in the caller's order. For example, with origins A, B and C
			// where only B is cached, the request covers [A, C] and the result is [dA, dB, dC]. If
			// the base returns null, the result is [null, dB, null]. Duplicate origins share one
			// map entry.
			for (final LocPoint origin : origins)
			{
				result.add(cachedLocCouples.get(origin));
			}
			
			return result;
		}
	}
}
