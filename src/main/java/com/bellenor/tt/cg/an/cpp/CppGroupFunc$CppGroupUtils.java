/*
 * Shared helpers that turn native timetable data for one trip stop into TripStop and Note objects.
 * createTripStop resolves the stop's group POI and its station POI. It collects the POI's notes
 * through createPoiNote and the trip stop's own notes through createTripStopNote. It reads the in
 * and out times for the base date and adds the line to the next stop when asked. The
 * journey-section and trip-detail params call createTripStop once for each stop they list.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;

public class CppGroupFunc$CppGroupUtils {
	public static CmnGroupFunc$TripStop createTripStop(CppCommon$CppContextWrp ctx, CppTrips$CppTrip trip, int tripStopInd, DateMidnight baseDate, boolean hasNextTripStop) throws TaskErrors$TaskException {
		long ttPtr = trip.getTt().getTtBase(ctx).getPointer();

		// The timetable stop index of this trip stop keys both the station POI and the alt id.
		int stopStopInd = trip.getTripStopStopInd(ctx, tripStopInd);
		CppPlaces$CppGroupPoi currGroupPoi = CppPlaces$CppGroupPoi.createFromTripStop(ctx, trip, tripStopInd);
		CppPlaces$CppGroupPoi stationGroupPoi = CppPlaces$CppGroupPoi.createStationPoiFromStopInd(ctx, trip.getTt(), stopStopInd);
		
		ImmutableList.Builder<CmnGroupFunc$Note> noteBuilder = ImmutableList.builder();
		// POI notes are indexed by POI category, POI index and note index in the timetable base.
		// Trip-stop notes below come from the compiled timetable by trip, trip stop and note
		// index.
		for (int i = 0, pC = WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getLength(ttPtr, 
				currGroupPoi.getPoiCatInd(), currGroupPoi.getPoiInd()); 
				i < pC; i++)  noteBuilder.add(createPoiNote(ctx, currGroupPoi, i));

		long ttCompPtr = trip.getTt().getTtComp(ctx).getPointer();
		
		ImmutableList.Builder<CmnGroupFunc$Note> notesBuilder = ImmutableList.builder();
		for (int i = 0, nC = WrpTtComp.WrpTrips.WrpStops.WrpNotes.getLength(ttCompPtr, trip.getTripInd(), tripStopInd); i < nC; i++) 
			notesBuilder.add(createTripStopNote(ctx, trip, tripStopInd, i));
		
		return new CmnGroupFunc$TripStop(tripStopInd,    
				currGroupPoi.getGroupPoiId(ctx), 
				stationGroupPoi.getGroupPoiId(ctx), 
				WrpTtBase.WrpStops.getAltId(ttPtr, stopStopInd) & 0xffffffffL, // the alt id is read as unsigned
				currGroupPoi.getFullName(ctx),
				currGroupPoi.getLocPoint(ctx),  
				noteBuilder.build(), 
				trip.getTripStopInTime(ctx, baseDate, tripStopInd), 
				trip.getTripStopOutTime(ctx, baseDate, tripStopInd),
				notesBuilder.build(), 
				hasNextTripStop ? CppUtils$CppLocationUtils.getLocLineFromCpp(WrpTtComp.WrpTrips.WrpStops.getIntermLineNextPtr(trip.getTt().getTtComp(ctx).getPointer(), 
						trip.getTripInd(), tripStopInd), true) : ImmutableList.<LocPoint>of());
	}
	
	/**
	 * Symbol and text are multi-language strings read in the timetable's current language. Font
	 * char and flags are passed from the native note as they are.
	 */
	public static CmnGroupFunc$Note createPoiNote(CppCommon$CppContextWrp ctx, CppPlaces$CppGroupPoi groupPoi, int noteInd) throws TaskErrors$TaskException {
		long ttPtr = groupPoi.getTt().getTtBase(ctx).getPointer();
		int langIndex = groupPoi.getTt().getCurrentLangIndex(ctx.context);
		int poiCatInd = groupPoi.getPoiCatInd();
		int poiInd = groupPoi.getPoiInd();
		
		return new CmnGroupFunc$Note(
				CppUtils$CppMStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getSymbolMs(ttPtr, poiCatInd, poiInd, noteInd), langIndex, true), 
				CppUtils$CppMStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getTextMs(ttPtr, poiCatInd, poiInd, noteInd), langIndex, true), 
				WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getTtFontChar(ttPtr, poiCatInd, poiInd, noteInd), 
				WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getFlags(ttPtr, poiCatInd, poiInd, noteInd), 0);
	}
	
	/**
	 * Builds the note the same way as createPoiNote, but addresses it by trip index, trip stop and
	 * note index in the compiled timetable.
	 */
	public static CmnGroupFunc$Note createTripStopNote(CppCommon$CppContextWrp ctx, CppTrips$CppTrip trip, int tripStopInd, int noteInd) throws TaskErrors$TaskException {
		int tripInd = trip.getTripInd();
		long ttCompPtr = trip.getTt().getTtComp(ctx).getPointer();
		int langIndex = trip.getTt().getCurrentLangIndex(ctx.context);

		return new CmnGroupFunc$Note(
				CppUtils$CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpStops.WrpNotes.getSymbolMs(ttCompPtr, tripInd, tripStopInd, noteInd), langIndex, true),
				CppUtils$CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpStops.WrpNotes.getTextMs(ttCompPtr, tripInd, tripStopInd, noteInd), langIndex, true),
				WrpTtComp.WrpTrips.WrpStops.WrpNotes.getTtFontChar(ttCompPtr, tripInd, tripStopInd, noteInd),
				WrpTtComp.WrpTrips.WrpStops.WrpNotes.getFlags(ttCompPtr, tripInd, tripStopInd, noteInd), 0);
	}
}
