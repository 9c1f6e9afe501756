/*
 * Adapts a place id that is a custom place to the native search code. Every method casts the id to
 * the custom place type. It either returns that object itself as description or transfer place, or
 * builds a native place from its name and location for autocomplete, journey search, departure
 * search or the map. Temporary native strings and loc points are released once the native place is
 * built, either explicitly or through a disposer block. The group is used only to turn timetable
 * idents into indices.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg;

import java.util.ArrayList;

public class CppPlaces$CustomPlaceUtils implements CppPlaces$IPlaceIdUtils {
	/**
	 * Throws ClassCastException for any place id that is not a custom place.
	 */
	private CmnPlaces$ICustomPlace get(CmnPlaces$IPlaceId placeId) { return (CmnPlaces$ICustomPlace)placeId; }
	
	/**
	 * The custom place serves as its own description.
	 */
	@Override public CmnPlaces$IPlaceDesc createPlaceDesc(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group) { 
		return get(placeId);
	}

	@Override public long createCppAcPlace(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group) {
		CppNatObjects$CppNatObj name = CppUtils$CppStringUtils.create(get(placeId).getName(context.context));
		// Passes LocPoint.INVALID to getLocPoint, unlike the journey and departure paths, which
		// pass the current location.
		CppNatObjects$CppNatObj locPoint = CppUtils$CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(LocPoint.INVALID));			
		// The suggestion text is the place's simple class name, a '|' and its description.
		CppNatObjects$CppNatObj suggestions = CppUtils$CppStringUtils.create(placeId.getClass().getSimpleName() + "|" + get(placeId).getDesc(context.context));
		
		ArrayList<Integer> tmpTtInds = new ArrayList<Integer>();
		// Idents the group does not contain are skipped, so ttInds may be shorter than the ident
		// list or empty.
		for (String ttIdent : get(placeId).getTtIdents(context.context)) {
			if (group.containsTtByIdent(ttIdent)) 
				tmpTtInds.add(group.getTtIndByIdent(ttIdent));			
		}
		
		int[] ttInds = new int[tmpTtInds.size()];
		for (int i = 0; i < tmpTtInds.size(); i++) {
			ttInds[i] = tmpTtInds.get(i);
		}
		
		long retval = WrpAutoComplete.WrpAcPlace.WrpNamedPlace.create(name.getPointer(), locPoint.getPointer(), suggestions.getPointer(), ttInds, ttInds.length);				
		// The three temporary native objects are disposed only after create has received their
		// pointers; the returned place pointer is not disposed here.
		name.dispose();
		locPoint.dispose();
		suggestions.dispose();
		return retval;		
	}

	/**
	 * The name comes from the native suggestion's formatted name and the description from the
	 * custom place.
	 */
	@Override public CmnAutocomplete$AcSuggestion createAcSuggestion(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cAcSuggestion, LocPoint currentLocPoint) {
		return new CmnAutocomplete$AcSuggestion(get(placeId), 
								CppUtils$CppStringUtils.getFromCpp(WrpAutoComplete.WrpAcSuggestion.getFormattedNameCS(cAcSuggestion), false), 
								get(placeId).getDesc(context.context));
	}

	@Override
	public long createCppFjPlace(final CppCommon$CppContextWrp context, final CmnPlaces$IPlaceId placeId, CppGroups$CppGroup group, final LocPoint currentLoc) {
		return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<Long>() {
			@Override
			public Long using(CppNatObjects$CppDisposer disposer) {
				// addP registers the temporary loc point with the block's disposer and yields its
				// pointer for the native location place.
				return WrpFindJourneysAlg.WrpFjPlace.WrpLocation.create(disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(currentLoc))));
			}
		});
	}
	
	@Override
	public CmnFindJourneysAlg$IFjTransferPlace createTransferPlaceIn(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cFjTransferPlaceIn) {
		// The native transfer pointer is not read; the custom place itself is returned.
		return (CmnFindJourneysAlg$IFjTransferPlace)get(placeId);
	}
	
	@Override
	public CmnFindJourneysAlg$IFjTransferPlace createTransferPlaceOut(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cFjTransferPlaceOut) {
		return (CmnFindJourneysAlg$IFjTransferPlace)get(placeId);
	}
	
	@Override
	public long createCppFdPlace(final CppCommon$CppContextWrp context, final CmnPlaces$IPlaceId placeId, CppGroups$CppGroup group, final LocPoint currentLoc) {
		return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<Long>() {
			@Override
			public Long using(CppNatObjects$CppDisposer disposer) {
				return WrpFindDeparturesAlg.WrpFdPlace.WrpLocation.create(disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(currentLoc))));
			}
		});
	}

	@Override public CmnPlaces$IPlaceDesc createPlaceDescFromPm(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cPlaceOnMap) {
		return get(placeId);
	}

	public long createCppPmCustomPlace(final CmnPlaces$ICustomPlace customPlace, final CppCommon$ICppContext context) {
		return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<Long>() {
			@Override
			public Long using(CppNatObjects$CppDisposer disposer) {
				// Name and loc point are both registered with the disposer and passed as pointers
				// to the native map place.
				return WrpPlacesOnMapAlg.WrpPmPlace.WrpCustomPlace.create(
						disposer.addP(CppUtils$CppStringUtils.create(customPlace.getName(context))),
						disposer.addP(CppUtils$CppLocationUtils.createCppLocPoint(customPlace.getLocPoint(LocPoint.INVALID))));
			}
		});
		
	}
}
