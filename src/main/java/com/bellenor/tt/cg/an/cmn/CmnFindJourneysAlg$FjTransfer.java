/*
 * Describes a transfer leg between two transfer places, with in and out times, time span,
 * distance, an intermediate line of points and an accuracy flag, and saves and restores itself
 * through the ApiDataIO stream. It acts as a journey section under several interfaces, serving as
 * its own section id and reporting that it is not a trip section. The clone methods build new
 * transfers that keep some fields and replace others, without checking that times, span and
 * distance still agree.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnFindJourneysAlg$FjTransfer extends ApiBase$ApiParcelable implements CmnFindJourneysAlg$IFjJourneySection, CmnFindJourneysAlg$IFjJourneySectionOnMap, CmnGroupFunc$IJourneySectionDetail, ApiBase$IApiParcelable, CmnTrips$IJourneySectionIdMult {

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjTransfer> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjTransfer>() {
		@Override
		public CmnFindJourneysAlg$FjTransfer create(final ApiDataIO$ApiDataInput data) { return new CmnFindJourneysAlg$FjTransfer(data); }
		@Override
		public CmnFindJourneysAlg$FjTransfer[] newArray(final int size) { return new CmnFindJourneysAlg$FjTransfer[size];}
	};

	private final CmnFindJourneysAlg$IFjTransferPlace inPlace;
	private final CmnFindJourneysAlg$IFjTransferPlace outPlace;
	private final DateTime inDateTime;
	private final DateTime outDateTime;
	private final Duration timeSpan;
	private final int distance;
	/**
	 * Points between the two places; the in-place and out-place clone methods replace it with an
	 * empty list.
	 */
	private final ImmutableList<LocPoint> intermLine;
	private final boolean isAccurate; // presna transfer/distance
	
	public CmnFindJourneysAlg$FjTransfer(CmnFindJourneysAlg$IFjTransferPlace inPlace, CmnFindJourneysAlg$IFjTransferPlace outPlace, DateTime inDateTime, DateTime outDateTime, Duration timeSpan, int distance, ImmutableList<LocPoint> intermLine, boolean isAccurate) {
		this.inPlace = inPlace;
		this.outPlace = outPlace;
		this.inDateTime = inDateTime;
		this.outDateTime = outDateTime;
		this.timeSpan = timeSpan;
		this.distance = distance;
		this.intermLine = intermLine;
		this.isAccurate = isAccurate;
	}

	public CmnFindJourneysAlg$FjTransfer(ApiDataIO$ApiDataInput data) {
		inPlace = data.readParcelableWithName();
		outPlace = data.readParcelableWithName();
		inDateTime = data.readDateTime();
		outDateTime = data.readDateTime();
		timeSpan = data.readDuration();
		distance = data.readInt();
		// The line has a fixed element type and is read with LocPoint.CREATOR, while the
		// interface-typed places go through the named read.
		intermLine = data.readImmutableList(LocPoint.CREATOR);
		isAccurate = data.readBoolean();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput data, int flags) {
		data.writeWithName(inPlace, flags);
		data.writeWithName(outPlace, flags);
		data.write(inDateTime);
		data.write(outDateTime);
		data.write(timeSpan);
		data.write(distance);
		data.write(intermLine, flags);
		data.write(isAccurate);
	}

	@Override
	public CmnFindJourneysAlg$IFjTransferPlace getInPlace() { return inPlace; }
	@Override
	public CmnFindJourneysAlg$IFjTransferPlace getOutPlace() { return outPlace; }
	@Override
	public DateTime getInDateTime() { return inDateTime; }
	@Override
	public DateTime getOutDateTime() { return outDateTime; }
	@Override
	public Duration getTimeSpan() { return timeSpan; }
	@Override
	public int getDistance() { return distance; }
	public ImmutableList<LocPoint> getIntermLine() { return intermLine; }
	public boolean getIsAccurate() { return isAccurate; }
	
	/**
	 * Keeps both places and both times and swaps in a new span, distance and line, so outDateTime
	 * minus inDateTime need not equal the new timeSpan afterwards.
	 */
	public CmnFindJourneysAlg$FjTransfer clone(Duration timeSpan, int distance, ImmutableList<LocPoint> intermLine) {
		return new CmnFindJourneysAlg$FjTransfer(inPlace, outPlace, inDateTime, outDateTime, timeSpan, distance, intermLine, isAccurate);
	}
	
	/**
	 * Moves the start to a new place and time and puts the end at inDateTime plus the kept
	 * timeSpan, so 10:00 with a 5 minute span ends at 10:05; the line becomes empty.
	 */
	public CmnFindJourneysAlg$FjTransfer cloneWtInPlace(CmnFindJourneysAlg$IFjTransferPlace inPlace, DateTime inDateTime) {
		return new CmnFindJourneysAlg$FjTransfer(inPlace, outPlace, inDateTime, inDateTime.plus(timeSpan), timeSpan, distance, ImmutableList.<LocPoint>of(), isAccurate);
	}

	/**
	 * Mirrors cloneWtInPlace: the end is fixed and the start becomes outDateTime minus timeSpan,
	 * so 10:05 with a 5 minute span starts at 10:00; the line is again emptied.
	 */
	public CmnFindJourneysAlg$FjTransfer cloneWtOutPlace(CmnFindJourneysAlg$IFjTransferPlace outPlace, DateTime outDateTime) {
		return new CmnFindJourneysAlg$FjTransfer(inPlace, outPlace, outDateTime.minus(timeSpan), outDateTime, timeSpan, distance, ImmutableList.<LocPoint>of(), isAccurate);
	}
	
	@Override
	public CmnTrips$IJourneySectionIdMult getSectionId() {
		return this;
	}
	
	@Override
	public CmnTrips$IJourneySectionIdMult getSectionIdMult() {
		return this;
	}
	
	@Override
	public boolean isTripSection() {
		return false;
	}
	
}
