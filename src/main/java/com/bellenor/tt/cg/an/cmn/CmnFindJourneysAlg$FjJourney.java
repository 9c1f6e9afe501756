/*
 * Holds one found journey as an ordered list of sections with its total time span and distance,
 * and saves and restores itself through the ApiDataIO stream. Departure and arrival times are
 * taken from the first and last section when the journey is built in memory, but are read back as
 * stored values when it is rebuilt from data. The data constructor must therefore read fields in
 * exactly the order save writes them.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnFindJourneysAlg$FjJourney extends ApiBase$ApiParcelable implements CmnTrips$IJourneyWtDepArr {

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjJourney> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjJourney>() {
		@Override
		public CmnFindJourneysAlg$FjJourney create(final ApiDataIO$ApiDataInput data) { return new CmnFindJourneysAlg$FjJourney(data); }
		@Override
		public CmnFindJourneysAlg$FjJourney[] newArray(final int size) { return new CmnFindJourneysAlg$FjJourney[size];}
	};

	private final ImmutableList<CmnFindJourneysAlg$IFjJourneySection> sections;
	private final Duration timeSpan;
	private final int distance;

	private final DateTime depTime;
	private final DateTime arrTime;

	public CmnFindJourneysAlg$FjJourney(ImmutableList<CmnFindJourneysAlg$IFjJourneySection> sections, Duration timeSpan, int distance) {
		this.sections = sections;
		this.timeSpan = timeSpan;
		this.distance = distance;

		// An empty section list makes get(0) throw IndexOutOfBoundsException here, so at least one
		// section is needed.
		this.depTime = sections.get(0).getInDateTime();
		this.arrTime = sections.get(sections.size() - 1).getOutDateTime();
	}

	public CmnFindJourneysAlg$FjJourney(ApiDataIO$ApiDataInput data) {
		sections = data.readImmutableListWithNames();
		timeSpan = data.readDuration();
		distance = data.readInt();

		// The times are read as stored rather than recomputed from the sections, so they hold
		// whatever was saved.
		depTime = data.readDateTime();
		arrTime = data.readDateTime();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput data, int flags) {
		data.writeWithNames(sections, flags);
		data.write(timeSpan);
		data.write(distance);

		data.write(depTime);
		data.write(arrTime);

	}

	public ImmutableList<CmnFindJourneysAlg$IFjJourneySection> getSections() { return sections; }
	@Override
	public Duration getTimeSpan() { return timeSpan; }
	@Override
	public int getDistance() { return distance; }

	@Override
	public DateTime getInDateTime() { return depTime;	}

	@Override
	public DateTime getOutDateTime() { return arrTime; }
	
	/**
	 * Endpoint places are not cached: each call looks up the first or last section, so they follow
	 * the section list and fail the same way on an empty list.
	 */
	@Override
	public CmnPlaces$IPlace getInPlace() { return sections.get(0).getInPlace(); }
	
	@Override
	public CmnPlaces$IPlace getOutPlace() { return sections.get(sections.size() - 1).getOutPlace(); }
	
}
