/*
 * Declares a user-defined place that is both its own id and its own description, and can refine
 * transfer stops and query travel between two points.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.google.common.collect.ImmutableList;

public interface CmnPlaces$ICustomPlace extends CmnPlaces$IPlaceId, CmnPlaces$IPlaceDesc {
    <T extends CmnPlaces$IStopWithTransfer> ImmutableList<T> getBetterStopWithTransfers(CmnClasses$IContext context,
            TaskInterfaces$ITask task, ImmutableList<T> stopsWithTransfer, LocPoint locPoint);
    
    /**
     * Single-pair counterpart to getBetterStopWithTransfers, run under the same context and task.
     */
    public CmnClasses$DurDistPolyline tryGetDurDistPolyline(CmnClasses$IContext context,
            TaskInterfaces$ITask task, LocPoint locPoint1, LocPoint locPoint2);
}
