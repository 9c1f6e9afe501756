/*
 * Describes one ride on a trip between an in stop and an out stop, together with naming, timing,
 * notes and delay data, and saves and restores it through the ApiDataIO stream. Its in and out
 * times and places come from the two stops rather than from separate fields. It reports itself as
 * a trip section whose section id is its trip section id. The data constructor reads fields in
 * exactly the order save writes them, and includes a vehicle category id that older data does not
 * carry.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnFindJourneysAlg$FjTripSection extends ApiBase$ApiParcelable implements CmnFindJourneysAlg$IFjTripSection {

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjTripSection> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjTripSection>() {
		@Override
		public CmnFindJourneysAlg$FjTripSection create(final ApiDataIO$ApiDataInput data) { return new CmnFindJourneysAlg$FjTripSection(data); }
		@Override
		public CmnFindJourneysAlg$FjTripSection[] newArray(final int size) { return new CmnFindJourneysAlg$FjTripSection[size];}
	};

	private final CmnTrips$ITripSectionIdMult tripSectionId;
	private final String name;
	private final String nameLong;
	private final CmnTrips$TripNameStyle style;
	private final CmnFindJourneysAlg$FjTripStop inStop;
	private final CmnFindJourneysAlg$FjTripStop outStop;
	private final Duration timeSpan;
	private final int distance;
	/**
	 * Stored as given; nothing in this class derives or checks it.
	 */
	private final Duration maxGuarChangeTimeFromPrev;
	private final ImmutableList<CmnGroupFunc$Note> symbolNotes;
	private final CmnOnlineInfo$IDelaySpec delaySpec;
	private final String inmiteSmsTicketArea;
	private final ImmutableList<String> routeChanges;
	private final int vehCatId;

	/**
	 * Stores each argument as given, without checks. inStop and outStop must be non-null, because
	 * the time and place getters call through them.
	 */
	public CmnFindJourneysAlg$FjTripSection(CmnTrips$ITripSectionIdMult tripSectionId, String name, String nameLong, CmnTrips$TripNameStyle style, CmnFindJourneysAlg$FjTripStop inStop, CmnFindJourneysAlg$FjTripStop outStop,
			Duration timeSpan, int distance, Duration maxGuarChangeTimeFromPrev, ImmutableList<CmnGroupFunc$Note> symbolNotes, CmnOnlineInfo$IDelaySpec delaySpec, String inmiteSmsTicketArea, ImmutableList<String> routeChanges, int vehCatId) {
		this.tripSectionId = tripSectionId;
		this.name = name;
		this.nameLong = nameLong;
		this.style = style;
		this.inStop = inStop;
		this.outStop = outStop;
		this.timeSpan = timeSpan;
		this.distance = distance;
		this.maxGuarChangeTimeFromPrev = maxGuarChangeTimeFromPrev;
		this.symbolNotes = symbolNotes;
		this.delaySpec = delaySpec;
		this.inmiteSmsTicketArea = inmiteSmsTicketArea;
		this.routeChanges = routeChanges;
		this.vehCatId = vehCatId;
	}

	public CmnFindJourneysAlg$FjTripSection(ApiDataIO$ApiDataInput data) {
		tripSectionId = data.readParcelableWithName();
		name = data.readString();
		nameLong = data.readString();
		// The style uses the cached read, matching writeCached in save, while the two stops are
		// read as plain objects through FjTripStop.CREATOR.
		style = data.readObjectCached(CmnTrips$TripNameStyle.CREATOR);
		inStop = data.readObject(CmnFindJourneysAlg$FjTripStop.CREATOR);
		outStop = data.readObject(CmnFindJourneysAlg$FjTripStop.CREATOR);
		timeSpan = data.readDuration();
		distance = data.readInt();
		maxGuarChangeTimeFromPrev = data.readDuration();
		symbolNotes = data.readImmutableList(CmnGroupFunc$Note.CREATOR);
		// delaySpec is the one field that goes through the Opt named read, paired with
		// writeOptWithName in save.
		delaySpec = data.readOptParcelableWithName();
		inmiteSmsTicketArea = data.readString();
		routeChanges = data.readStrings();
		// data written by app versions up to 56 has no vehicle category
		vehCatId = data.getDataAppVersionCode() <= 56 ? -1 : data.readInt();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput data, int flags) {
		data.writeWithName(tripSectionId, flags);
		data.write(name);
		data.write(nameLong);
		data.writeCached(style, flags);
		data.write(inStop, flags);
		data.write(outStop, flags);
		data.write(timeSpan);
		data.write(distance);
		data.write(maxGuarChangeTimeFromPrev);
		data.write(symbolNotes, flags);
		data.writeOptWithName(delaySpec, flags);
		data.write(inmiteSmsTicketArea);
		data.writeStrings(routeChanges);
		// Written unconditionally, so a section restored with -1 and saved again stores that -1
		// explicitly.
		data.write(vehCatId);
	}
	
	public CmnTrips$ITripSectionIdMult getTripSectionId() { return tripSectionId; }
	@Override
	public String getName() { return name; }
	@Override
	public String getNameLong() { return nameLong; }
	public CmnTrips$TripNameStyle getStyle() { return style; }
	@Override
	public CmnFindJourneysAlg$FjTripStop getInStop() { return inStop; }
	@Override
	public CmnFindJourneysAlg$FjTripStop getOutStop() { return outStop; }
	@Override
	public Duration getTimeSpan() { return timeSpan; }
	@Override
	public int getDistance() { return distance; }
	public ImmutableList<CmnGroupFunc$Note> getSymbolNotes() { return symbolNotes; }
	public CmnOnlineInfo$IDelaySpec getDelaySpec() { return delaySpec; }

	/**
	 * Times are not stored separately: each call takes them from the stops, so changing a stop's
	 * time changes the section's time.
	 */
	@Override
	public DateTime getInDateTime() { return inStop.getDateTime();	}
	@Override
	public DateTime getOutDateTime() { return outStop.getDateTime(); }
	/**
	 * The stops also serve as the places, and the return type narrows to FjTripStop.
	 */
	@Override
	public CmnFindJourneysAlg$FjTripStop getInPlace() { return inStop; }
	@Override
	public CmnFindJourneysAlg$FjTripStop getOutPlace() { return outStop; }
	
	@Override
	public CmnTrips$ITripSectionIdMult getSectionId() {
		return tripSectionId;
	}
	
	@Override
	public CmnTrips$ITripSectionIdMult getSectionIdMult() {
		return tripSectionId;
	}
	
	@Override
	public boolean isTripSection() {
		// Returning true separates this from FjTransfer, whose isTripSection returns false.
		return true;
	}
	
}
