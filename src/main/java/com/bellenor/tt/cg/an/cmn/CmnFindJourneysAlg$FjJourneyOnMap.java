/*
 * Holds a journey for map display, made of map-capable sections with endpoint times and places
 * that are passed in explicitly rather than derived from the section list. Nothing here checks
 * those endpoints against the first or last section. Besides the total time span and distance it
 * keeps a separate transfers time span. Fields are saved and read back in one fixed order, with
 * the section list and both places going through the named write and read. The data constructor
 * must mirror save exactly.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnFindJourneysAlg$FjJourneyOnMap extends ApiBase$ApiParcelable implements CmnTrips$IJourneyWtDepArr {

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjJourneyOnMap> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjJourneyOnMap>() {
		@Override
		public CmnFindJourneysAlg$FjJourneyOnMap create(final ApiDataIO$ApiDataInput data) { return new CmnFindJourneysAlg$FjJourneyOnMap(data); }
		@Override
		public CmnFindJourneysAlg$FjJourneyOnMap[] newArray(final int size) { return new CmnFindJourneysAlg$FjJourneyOnMap[size];}
	};

	private final ImmutableList<CmnFindJourneysAlg$IFjJourneySectionOnMap> sections;
	private final DateTime inDateTime;
	private final DateTime outDateTime;
	private final CmnPlaces$IPlace inPlace;
	private final CmnPlaces$IPlace outPlace;
	private final Duration timeSpan;
	private final int distance;
	/**
	 * Kept apart from timeSpan, and nothing in this class relates the two, so any bound such as
	 * transfers not exceeding the total is left to the caller.
	 */
	private final Duration transfersTimeSpan;

	public CmnFindJourneysAlg$FjJourneyOnMap(ImmutableList<CmnFindJourneysAlg$IFjJourneySectionOnMap> sections, DateTime inDateTime, DateTime outDateTime, CmnPlaces$IPlace inPlace, CmnPlaces$IPlace outPlace, Duration timeSpan, int distance, Duration transfersTimeSpan) {
		this.sections = sections;
		this.inDateTime = inDateTime;
		this.outDateTime = outDateTime;
		this.inPlace = inPlace;
		this.outPlace = outPlace;
		this.timeSpan = timeSpan;
		this.distance = distance;
		this.transfersTimeSpan = transfersTimeSpan;
	}

	public CmnFindJourneysAlg$FjJourneyOnMap(ApiDataIO$ApiDataInput data) {
		// Read order matches save: sections, the two times, the two places, time span, distance,
		// then transfers time span. Moving one line on either side shifts every later field.
		sections = data.readImmutableListWithNames();
		inDateTime = data.readDateTime();
		outDateTime = data.readDateTime();
		inPlace = data.readParcelableWithName();
		outPlace = data.readParcelableWithName();
		timeSpan = data.readDuration();
		distance = data.readInt();
		transfersTimeSpan = data.readDuration();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput data, int flags) {
		data.writeWithNames(sections, flags);
		data.write(inDateTime);
		data.write(outDateTime);
		data.writeWithName(inPlace, flags);
		data.writeWithName(outPlace, flags);
		data.write(timeSpan);
		data.write(distance);
		data.write(transfersTimeSpan);
	}

	public ImmutableList<CmnFindJourneysAlg$IFjJourneySectionOnMap> getSections() { return sections; }
	@Override
	public Duration getTimeSpan() { return timeSpan; }
	@Override
	public int getDistance() { return distance; }
	public Duration getTransfersTimeSpan() { return transfersTimeSpan; }

	@Override
	public DateTime getInDateTime() { return inDateTime; }

	@Override
	public DateTime getOutDateTime() { return outDateTime; }
	
	@Override
	public CmnPlaces$IPlace getInPlace() { return inPlace; }
	
	@Override
	public CmnPlaces$IPlace getOutPlace() { return outPlace; }
	
}
