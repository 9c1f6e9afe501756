/*
 * Provides shared behaviour for user-defined places: fixed defaults for flags, zoom, pin and
 * station, the CUSTOM_PLACE type, and the object serving as its own place id and portable
 * description. Its main work is getBetterStopWithTransfers. That method sorts candidate transfer
 * stops, asks the subclass through tryGetDurDists for duration and distance from up to 50 of them
 * to a given point, and returns the stops with those measured values swapped in. Subclasses supply
 * the name, the location and that lookup.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public abstract class CmnPlaces$CustomPlace extends ApiBase$ApiParcelable implements CmnPlaces$ICustomPlace,
        CmnFindJourneysAlg$IFjTransferPlace {

    /**
     * Progress keys built by appending a fixed suffix to this class's fully qualified name.
     */
    public static final String TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX =
            CmnPlaces$CustomPlace.class.getName() + ".TASK_PROGRESS_STATE_START_DISTANCE_MATRIX";
    public static final String TASK_PROGRESS_END_DISTANCE_MATRIX =
            CmnPlaces$CustomPlace.class.getName() + ".TASK_PROGRESS_STATE_END_DISTANCE_MATRIX";

    public static final String TASK_PROGRESS_START_DIRECTIONS_PREFIX =
            CmnPlaces$CustomPlace.class.getName() + ".TASK_PROGRESS_START_DIRECTIONS_PREFIX";
    public static final String TASK_PROGRESS_END_DIRECTIONS =
            CmnPlaces$CustomPlace.class.getName() + ".TASK_PROGRESS_END_DIRECTIONS";


    /**
     * Subclass lookup of duration and distance from each start to dest. The caller reads element i
     * as the result for starts.get(i), and a null return means no data, which leaves the stops
     * untouched.
     */
    protected abstract List<? extends CmnClasses$DurDist> tryGetDurDists(CmnClasses$IContext context, TaskInterfaces$ITask task,
            final List<? extends LocPoint> starts, final LocPoint dest);

    @Override
	public int getFlags() {
        return 0;
    }

	@Override
	public CmnPlaces$GroupPoiId getOptStationId() {
		// No station id is attached to a custom place, so callers get null.
		return null;
	}

	@Override
	public int getPrefferedZoomLevel() {
		// Default zoom for showing a custom place; subclasses may override it.
		return 16;
	}

	@Override
	public boolean getShowSmallPin() {
		return false;
	}

    @Override
    public CmnPlaces$PlaceType getPlaceType() {
    	return CmnPlaces$PlaceType.CUSTOM_PLACE;
    }

    @Override
    public CmnPlaces$CustomPlace getPlaceId() {
    	// The place serves as its own id object.
    	return this;
    }

    @Override
    public abstract String getName(CmnClasses$IContext context);

    @Override
    public abstract LocPoint getLocPoint(LocPoint viewMapLocPoint);

    @Override
    public ImmutableList<CmnTrips$PoiVehicle> getPoiVehicles() {
        return ImmutableList.<CmnTrips$PoiVehicle>of();
    }

    @Override
    public String toString() {
        // Names the place with the global context cast to CmnClasses$IContext; the cast throws if
        // the global object is not of that type.
        return getName((CmnClasses$IContext) GlobalContextLib.get());
    }

    @Override
    public CmnPlaces$IPlaceDesc createPortableVersion(CmnClasses$IContext context) {
        return this;
    }

    /**
     * Replaces the stored transfer time and distance of candidate stops with values measured to
     * locPoint. The input list comes back unchanged when no stop has a valid point, when this
     * place's point for locPoint is invalid, or when the lookup returns null.
     */
    @Override
    public <T extends CmnPlaces$IStopWithTransfer> ImmutableList<T> getBetterStopWithTransfers(
            final CmnClasses$IContext context, final TaskInterfaces$ITask task, final ImmutableList<T> stopsWithTransfer, final LocPoint locPoint) {

        ArrayList<T> arr = new ArrayList<T>();
        for (T i : stopsWithTransfer) {
            if (i.getLocPoint().isValid()) {
                arr.add(i);//ktere chci nahradit
            }
        }

        if (arr.size() > 0 && getLocPoint(locPoint).isValid()) {

            // Orders by stored time span, then distance, both ascending, so the cap below keeps
            // the closest stops; e.g. 5 min/100 m, 3 min/200 m and 5 min/400 m sort as 3/200,
            // 5/100, 5/400.
            Collections.sort(arr, new Comparator<CmnPlaces$IStopWithTransfer>() {
                @Override
                public int compare(CmnPlaces$IStopWithTransfer lhs, CmnPlaces$IStopWithTransfer rhs) {
                    if (!lhs.getTimeSpan().isEqual(rhs.getTimeSpan())) {
                        return lhs.getTimeSpan().getMillis() < rhs.getTimeSpan().getMillis() ? -1 : 1;
                    } else if (lhs.getDistance() != rhs.getDistance()) {
                        return lhs.getDistance() < rhs.getDistance() ? -1 : 1;
                    } else {
                        return 0;
                    }
                }
            });

            ArrayList<LocPoint> startLocPoints = new ArrayList<LocPoint>();
            for (CmnPlaces$IStopWithTransfer i : arr) {
                // Only the first 50 sorted stops are measured; with 60 valid stops the 10 slowest
                // are skipped and later kept with their old values.
                if (startLocPoints.size() < 50) {
                    startLocPoints.add(i.getLocPoint());
                }
            }

            List<? extends CmnClasses$DurDist> durDists = tryGetDurDists(context, task, startLocPoints, locPoint);
            if (durDists != null) {
                // Maps each measured point to its result by index; stops whose points are equal
                // keys share the last result stored.
                HashMap<LocPoint, CmnClasses$DurDist> lTimeSpanMap = new HashMap<LocPoint, CmnClasses$DurDist>();
                for (int i = 0; i < startLocPoints.size(); i++) {
                    lTimeSpanMap.put(startLocPoints.get(i), durDists.get(i));
                }

                ImmutableList.Builder<T> builder = ImmutableList.builder();
                // Walks the original list, not the sorted copy, so the output keeps the caller's
                // order.
                for (T i : stopsWithTransfer) {
                    if (i.getLocPoint().isValid()) {
                        CmnClasses$DurDist durDist = lTimeSpanMap.get(i.getLocPoint());
                        if (durDist != null) {
                            // A measured stop with an invalid result is dropped; a valid one is
                            // cloned with the new duration and distance and the walk flag set to
                            // true.
                            if (durDist.isValid()) {
                                builder.add(((T) i.clone(durDist.getDuration(), durDist.getDistance(), true)));
                            }
                        } else {
                            // Its point was not among the measured ones, so the stop is kept as
                            // given.
                            builder.add(i);
                        }
                    } else {
                        builder.add(i);
                    }
                }
                return builder.build();
            } else {
                return stopsWithTransfer;
            }
        } else {
            return stopsWithTransfer;
        }
    }
}
