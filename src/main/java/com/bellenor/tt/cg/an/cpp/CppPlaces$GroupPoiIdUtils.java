/*
 * Adapts group POI place ids to the native search code by casting each id to the group POI id type
 * and working from its POI id. For descriptions, a native group POI is turned into a timetable POI
 * with the group POI factories, and its attributes are gathered into a place description. The
 * three description paths differ in where the group POI pointer comes from, where name and
 * description come from, and which trip name style case they request. Native places for
 * autocomplete, journey and departure search are built from a temporary native group POI that is
 * released after the wrapper is created.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceDesc;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpGroupPoi;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;

public class CppPlaces$GroupPoiIdUtils implements CppPlaces$IPlaceIdUtils {
	/**
	 * Throws ClassCastException for any other place id type.
	 */
	private CmnPlaces$IGroupPoiId get(CmnPlaces$IPlaceId placeId) {  return (CmnPlaces$IGroupPoiId)placeId; }
	
	/**
	 * The pointer must stay valid for the whole call, since createFromPtr and getTtIdents both
	 * read it; style case 14 is requested.
	 */
	public CmnPlaces$IPlaceDesc createPlaceDesc(CmnPlaces$IGroupPoiId groupPoiId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long groupPoiCPtr) throws TaskErrors$TaskException {
		CppPlaces$CppGroupPoi poi = CppPlaces$CppGroupPoi.createFromPtr(context, group, groupPoiCPtr);
		
		return new CmnPlaces$PlaceDesc(
				groupPoiId,
				poi.getFullName(context),
				poi.getLocPoint(context),
				poi.getTns(context, 14),
				CppPlaces$CppGroupPoi.getTtIdents(context, group, groupPoiCPtr),
				poi.getDesc(context),
				poi.getPoiVehicles(context),
				poi.getPrimColor(context),
				poi.getSecColor(context),
				poi.getShowSmallPin(context),
				poi.getPrefferedZoomLevel(context),
				poi.getStationPoiIdIfNeeded(context, groupPoiId));
	}
	
	@Override
	public CmnPlaces$IPlaceDesc createPlaceDesc(final CmnPlaces$IPlaceId placeId, final CppCommon$CppContextWrp context, final CppGroups$CppGroup group) throws TaskErrors$TaskException  {
		// The temporary native group POI is registered with the disposer, so it stays alive while
		// the description is built from its pointer.
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<CmnPlaces$IPlaceDesc>() {
			@Override
			public CmnPlaces$IPlaceDesc using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {
				long groupPoiCPtr = disposer.addP(CppPlaces$CppGroupPoi.createInCpp(context, group, get(placeId).getPoiId()));							
				return createPlaceDesc(get(placeId), context, group, groupPoiCPtr);
			}
		});		
	}
	
	public long createCppAcPlace(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group) throws TaskErrors$TaskException {
		// The temporary group POI is created, wrapped for autocomplete, and only then disposed, so
		// the wrapper's create call receives a live pointer.
		long tmpGroupPoi = WrpCommon$WrpGroupPoi.WrpGroupPoiGroup.create(group.getGroupBase(context).getPointer(), get(placeId).getPoiId());
		long cGroupPoi = WrpAutoComplete.WrpAcPlace.WrpGroupPoi.create(tmpGroupPoi);
		WrpCommon$WrpGroupPoi.dispose(tmpGroupPoi);
		return cGroupPoi;
	}
	
	public CmnAutocomplete$AcSuggestion createAcSuggestion(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cAcSuggestion, LocPoint currentLocPoint) throws TaskErrors$TaskException {
		// The group POI is reached through the suggestion's autocomplete place. Here the name and
		// description are the suggestion's formatted texts, used in both the description and the
		// suggestion, and style case 12 is requested.
		long cGroupPoi = WrpAutoComplete.WrpAcPlace.WrpGroupPoi.getGroupPoiCPtr(WrpAutoComplete.WrpAcSuggestion.getAcPlaceCPtr(cAcSuggestion));		
		CppPlaces$CppGroupPoi poi = CppPlaces$CppGroupPoi.createFromPtr(context, group, cGroupPoi);
		String name = CppUtils$CppStringUtils.getFromCpp(WrpAutoComplete.WrpAcSuggestion.getFormattedNameCS(cAcSuggestion), false);
		String desc = CppUtils$CppStringUtils.getFromCpp(WrpAutoComplete.WrpAcSuggestion.getFormattedDescCS(cAcSuggestion), false);
		
		return new CmnAutocomplete$AcSuggestion(
				new CmnPlaces$PlaceDesc(
						placeId,
						name, 
						poi.getLocPoint(context),
						poi.getTns(context, 12),
						CppPlaces$CppGroupPoi.getTtIdents(context, group, cGroupPoi),
						desc,
						poi.getPoiVehicles(context),
						poi.getPrimColor(context),
						poi.getSecColor(context),
						poi.getShowSmallPin(context),
						poi.getPrefferedZoomLevel(context),
						poi.getStationPoiIdIfNeeded(context, placeId)),
				name, 
				desc);
	}
	
	public long createCppFjPlace(final CppCommon$CppContextWrp context, final CmnPlaces$IPlaceId placeId, final CppGroups$CppGroup group, final LocPoint currentLoc) throws TaskErrors$TaskException {
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<Long>() {
			@Override
			public Long using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {				
				// The native group POI lives only for this block; the journey place wrapper is
				// built from it inside the block.
				return WrpFindJourneysAlg.WrpFjPlace.WrpGroupPoi.create(disposer.addP(CppPlaces$CppGroupPoi.createInCpp(context, group, get(placeId).getPoiId())));					
			}
		});
	}
	
	public CmnFindJourneysAlg$IFjTransferPlace createTransferPlaceIn(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cFjTransferPlaceIn) throws TaskErrors$TaskException {
		return createTransferPlace(placeId, context, group,
				WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInPlaceType(cFjTransferPlaceIn),
				WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInPlaceCPtr(cFjTransferPlaceIn));		
	}
	
	public CmnFindJourneysAlg$IFjTransferPlace createTransferPlaceOut(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cFjTransferPlaceOut) throws TaskErrors$TaskException {
		return createTransferPlace(placeId, context, group,
				WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutPlaceType(cFjTransferPlaceOut),
				WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutPlaceCPtr(cFjTransferPlaceOut));		
	}
	
	/**
	 * Name and location are read from the resolved POI's timetable base in its current language,
	 * while placeId is carried through unchanged. Any type other than 0 or 1 throws a
	 * RuntimeException.
	 */
	private CmnFindJourneysAlg$FjTransferPlace createTransferPlace(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, int cFjTransferPlaceType, long cFjTransferPlace) throws TaskErrors$TaskException {
		CppPlaces$CppGroupPoi poi;
		
		// place type: 0 = stop, 1 = group poi
		switch (cFjTransferPlaceType) {
		case 0:
			poi = CppPlaces$CppGroupPoi.createFromStopPtr(context, group, cFjTransferPlace);
			break;
		case 1:
			poi = CppPlaces$CppGroupPoi.createFromPtr(context, group, WrpFindJourneysAlg.WrpFjPlace.WrpGroupPoi.getGroupPoiCPtr(cFjTransferPlace));
			break;
		default:
			throw new RuntimeException("Not implemented");
		}
		
		long ttBaseCPtr = poi.getTt().getTtBase(context).getPointer();
		int langInd = poi.getTt().getCurrentLangIndex(context.context);		
		String name = CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.generateFullNameS(ttBaseCPtr, poi.getPoiCatInd(), poi.getPoiInd(), langInd), true);
		LocPoint locPoint = CppUtils$CppLocationUtils.getLocPointFromCpp(WrpTtBase.WrpPoiCats.WrpPois.getLocationPtr(ttBaseCPtr, poi.getPoiCatInd(), poi.getPoiInd()), true);		
		
		return new CmnFindJourneysAlg$FjTransferPlace(placeId, name, locPoint);
	}
	
	public long createCppFdPlace(final CppCommon$CppContextWrp context, final CmnPlaces$IPlaceId placeId, final CppGroups$CppGroup group, final LocPoint currentLoc) throws TaskErrors$TaskException {				
		return CppNatObjects$CppDisposer.runThrows(new CppNatObjects$ICppDisposerBlockThrows<Long>() {
			@Override
			public Long using(CppNatObjects$CppDisposer disposer) throws TaskErrors$TaskException {				
				// Same pattern as the journey place: the temporary group POI is released by the
				// disposer after the departure place is built.
				return WrpFindDeparturesAlg.WrpFdPlace.WrpGroupPoi.create(disposer.addP(CppPlaces$CppGroupPoi.createInCpp(context, group, get(placeId).getPoiId())));					
			}
		});
	}

	public CmnPlaces$IPlaceDesc createPlaceDescFromPm(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cPlaceOnMap) throws TaskErrors$TaskException {
		// For places from the map; the group POI comes from the map place, and style case 13 is
		// requested.
		long cGroupPoi = WrpPlacesOnMapAlg.WrpPmPlace.WrpGroupPoi.getGroupPoiCPtr(cPlaceOnMap);
		CppPlaces$CppGroupPoi poi = CppPlaces$CppGroupPoi.createFromPtr(context, group, cGroupPoi);
		
		return new CmnPlaces$PlaceDesc(
				placeId,
				poi.getFullName(context),
				poi.getLocPoint(context),
				poi.getTns(context, 13),
				CppPlaces$CppGroupPoi.getTtIdents(context, group, cGroupPoi),
				poi.getDesc(context),
				poi.getPoiVehicles(context),
				poi.getPrimColor(context),
				poi.getSecColor(context),
				poi.getShowSmallPin(context),
				poi.getPrefferedZoomLevel(context),
				poi.getStationPoiIdIfNeeded(context, placeId));
	}
}
