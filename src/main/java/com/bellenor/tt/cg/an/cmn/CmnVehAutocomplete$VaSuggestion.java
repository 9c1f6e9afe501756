/*
 * Common shape of one autocomplete suggestion: an id, a name style, a name, a description, a
 * location name and symbol notes. The id is written with its name so the stream records its
 * concrete type, while the style, name and notes use their fixed creators and the two strings are
 * written plainly. The input constructor reads all six back in the same order. The class is
 * abstract and is extended by the trip and vehicle suggestion types, which narrow the id type.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

public abstract class CmnVehAutocomplete$VaSuggestion extends ApiBase$ApiParcelable {
	private final CmnTrips$IVehOrTripSectionId id;
	private final CmnTrips$TripNameStyle style;
	private final CmnTrips$TripName name;
	private final String desc;
	private final String locName;
	private final ImmutableList<CmnGroupFunc$Note> symbolNotes;
	
	public CmnVehAutocomplete$VaSuggestion(final CmnTrips$IVehOrTripSectionId id, final CmnTrips$TripNameStyle style, 
			final CmnTrips$TripName name, final String desc, final String locName, final ImmutableList<CmnGroupFunc$Note> symbolNotes) {
		this.id = id;
		this.style = style;
		this.name = name;
		this.desc = desc;
		this.locName = locName;
		this.symbolNotes = symbolNotes;
	}
	
	/**
	 * The notes list is read with the Note creator rather than by name, matching the unnamed write
	 * of that list in save.
	 */
	public CmnVehAutocomplete$VaSuggestion(final ApiDataIO$ApiDataInput in) {
		id = in.readParcelableWithName();
		style = in.readObject(CmnTrips$TripNameStyle.CREATOR);
		name = in.readObject(CmnTrips$TripName.CREATOR);
		desc = in.readString();
		locName = in.readString();
		symbolNotes = in.readImmutableList(CmnGroupFunc$Note.CREATOR);
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.writeWithName(id, flags);
		out.write(style, flags);
		out.write(name, flags);
		out.write(desc);
		out.write(locName);
		out.write(symbolNotes, flags);
	}

	public CmnTrips$IVehOrTripSectionId getId() { return id; }
	public CmnTrips$TripNameStyle getStyle() { return style; }
	public CmnTrips$TripName getName() { return name; }
	public String getDesc() { return desc; }
	public String getLocName() { return locName; }
}
