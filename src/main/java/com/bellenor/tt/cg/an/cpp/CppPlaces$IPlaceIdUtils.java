/*
 * Declares the operations that adapt one kind of place id to native code. They build a place
 * description, native places for autocomplete, journey and departure search, transfer places read
 * back from a journey section, and descriptions from map results. Both implementations here cast
 * the place id to their own type, so a caller must use the one that matches the id. Methods
 * returning long return native pointers.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;

public interface CppPlaces$IPlaceIdUtils {	
	CmnPlaces$IPlaceDesc createPlaceDesc(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group) throws TaskErrors$TaskException;
	/**
	 * The returned native autocomplete place is not disposed by either implementation.
	 */
	long createCppAcPlace(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group) throws TaskErrors$TaskException;
	/**
	 * cAcSuggestion is a native suggestion pointer; both implementations read its formatted name.
	 */
	CmnAutocomplete$AcSuggestion createAcSuggestion(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cAcSuggestion, LocPoint currentLocPoint) throws TaskErrors$TaskException;
	long createCppFjPlace(CppCommon$CppContextWrp context, CmnPlaces$IPlaceId placeId, CppGroups$CppGroup group, LocPoint currentLocPoint) throws TaskErrors$TaskException;
	/**
	 * The in and out variants receive the native transfer and, for group POIs, read its in or out
	 * place respectively.
	 */
	CmnFindJourneysAlg$IFjTransferPlace createTransferPlaceIn(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cFjTransferPlaceIn) throws TaskErrors$TaskException;
	CmnFindJourneysAlg$IFjTransferPlace createTransferPlaceOut(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cFjTransferPlaceOut) throws TaskErrors$TaskException;
	long createCppFdPlace(CppCommon$CppContextWrp context, CmnPlaces$IPlaceId placeId, CppGroups$CppGroup group, LocPoint currentLocPoint) throws TaskErrors$TaskException;
	/**
	 * cPlaceOnMap is a native map place; the custom place implementation ignores it.
	 */
	CmnPlaces$IPlaceDesc createPlaceDescFromPm(CmnPlaces$IPlaceId placeId, CppCommon$CppContextWrp context, CppGroups$CppGroup group, long cPlaceOnMap) throws TaskErrors$TaskException;
}
