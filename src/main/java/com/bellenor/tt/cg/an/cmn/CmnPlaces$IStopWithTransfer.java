/*
 * Candidate transfer stop with a time span, a distance and a location; CustomPlace sorts by the
 * first two and replaces them through clone.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.location.LocPoint;

import org.joda.time.Duration;

public interface CmnPlaces$IStopWithTransfer {
    public CmnPlaces$IStopWithTransfer clone(Duration timeSpan, int distance, boolean walk);

    public Duration getTimeSpan();
    public int getDistance();
    public LocPoint getLocPoint();
}
