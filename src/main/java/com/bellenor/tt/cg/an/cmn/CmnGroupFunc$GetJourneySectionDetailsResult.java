/*
 * Holds the answer to a journey-section details request. It carries the ordered section details,
 * departure and arrival times taken from the first and last of them, a combination id string and
 * platform legends. For a valid result all five are written and read in one fixed order after the
 * base part; an error result carries none of them. addSymbolNotes walks the details and lets each
 * trip section add its symbol notes to a list the caller supplies.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

public class CmnGroupFunc$GetJourneySectionDetailsResult extends CmnFuncBase$Result<CmnGroupFunc$GetJourneySectionDetailsParam> {
	private final ImmutableList<CmnGroupFunc$IJourneySectionDetail> details;
	private final DateTime depTime;
	private final DateTime arrTime;
	private final String crwsCombId;
	private final CmnGroupFunc$PlatformLegends platformLegends;
	public CmnGroupFunc$GetJourneySectionDetailsResult(CmnGroupFunc$GetJourneySectionDetailsParam param, TaskErrors$ITaskError error, ImmutableList<CmnGroupFunc$IJourneySectionDetail> details, String crwsCombId, CmnGroupFunc$PlatformLegends platformLegends) {
		super(param, error);
		this.details = details;
		this.crwsCombId = crwsCombId;
		this.platformLegends = platformLegends;
		// The times come from the ends of the list. With three details, depTime is the in-time of
		// entry 0 and arrTime is the out-time of entry 2. A null list, as createErrorResult
		// passes, leaves both null; a non-null list must hold at least one entry.
		if (details != null) {
			depTime = details.get(0).getInDateTime();
			arrTime = details.get(details.size()-1).getOutDateTime();
		} else {
			depTime = null;
			arrTime = null;
		}
	}
	public CmnGroupFunc$GetJourneySectionDetailsResult(ApiDataIO$ApiDataInput input) {
		super(input);
		// depTime and arrTime are read back as stored, not recomputed from details, so these five
		// reads must match the five writes in save one to one.
		if (isValidResult()) {
			details = input.readImmutableListWithNames();
			depTime = input.readDateTime();
			arrTime = input.readDateTime();
			crwsCombId = input.readString();
			platformLegends = input.readObject(CmnGroupFunc$PlatformLegends.CREATOR);
		} else {
			details = null;
			depTime = null;
			arrTime = null;
			crwsCombId = null;
			platformLegends = null;
		}
	}

	@Override public void save(ApiDataIO$ApiDataOutput output, int flags) {
		super.save(output, flags);
		if (isValidResult()) {
			output.writeWithNames(details, flags);
			output.write(depTime);
			output.write(arrTime);
			output.write(crwsCombId);
			output.write(platformLegends, flags);
		}
	}


	public ImmutableList<CmnGroupFunc$IJourneySectionDetail> getDetails() {
		return details;
	}
	public DateTime getDepTime() {
		return depTime;
	}
	public DateTime getArrTime() {
		return arrTime;
	}


	public static final ApiBase$ApiCreator<CmnGroupFunc$GetJourneySectionDetailsResult> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$GetJourneySectionDetailsResult>() {
		public CmnGroupFunc$GetJourneySectionDetailsResult create(ApiDataIO$ApiDataInput input) {
			return new CmnGroupFunc$GetJourneySectionDetailsResult(input);
		}
		public CmnGroupFunc$GetJourneySectionDetailsResult[] newArray(int size) {
			return new CmnGroupFunc$GetJourneySectionDetailsResult[size];
		}
	};

	/**
	 * Appends to the given list in detail order, and a section for which isTripSection() is false
	 * adds nothing. The cast relies on every trip section here being a
	 * CmnGroupFunc$TripSectionDetail. details is expected to be set.
	 */
	public void addSymbolNotes(ArrayList<CmnGroupFunc$Note> notes) {
		Iterator<CmnGroupFunc$IJourneySectionDetail> iterator = details.iterator();
		while (iterator.hasNext()) {
			CmnTrips$IJourneySectionBase journeySectionBase = iterator.next();
			if (journeySectionBase.isTripSection()) {
				CmnGroupFunc$TripSectionDetail s = (CmnGroupFunc$TripSectionDetail)journeySectionBase;
				s.addSymbolNotes(notes);
			}
		}
	}
}
