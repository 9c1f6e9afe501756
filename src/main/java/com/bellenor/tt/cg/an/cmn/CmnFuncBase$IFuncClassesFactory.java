/*
 * Declares the creation points for the parameter and algorithm-id objects of the common timetable
 * functions, so callers get them from an implementation instead of naming concrete classes.
 * Algorithm ids are created from a group id, sometimes with place lists or a location. They are
 * then passed as the first argument to the matching parameter creators; for example, createFjAlgId
 * feeds createFjFindJourneysParam and createFjFindJourneysOnMapParam.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.location.LocPoint;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public interface CmnFuncBase$IFuncClassesFactory {
   /**
    * Takes four place-id lists and two integers by position only; the resulting id is the first
    * argument of createAcGetSuggestionsParam.
    */
   CmnAutocomplete$AcAlgId createAcAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IPlaceId> placeIds1, ImmutableList<CmnPlaces$IPlaceId> placeIds2, ImmutableList<CmnPlaces$IPlaceId> placeIds3, ImmutableList<CmnPlaces$IPlaceId> placeIds4, int value1, int value2);

   CmnAutocomplete$AcGetSuggestionsParam createAcGetSuggestionsParam(CmnAutocomplete$AcAlgId algId, String text, LocPoint loc, boolean flag1, boolean flag2, ImmutableList<String> strings, int value1, int value2);

   CmnGroupFunc$CheckPoisExistParam createCheckPoisExistParam(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IGroupPoiId> poiIds);

   /**
    * The departures algorithm id is used by createFdFindDeparturesParam and
    * createFdGetStopPreviewsParam, and also by createFjFindSiblingTripsParam, which takes an
    * FdAlgId as well.
    */
   CmnFindDeparturesAlg$FdAlgId createFdAlgId(CmnClasses$IGroupId groupId);

   CmnFindDeparturesAlg$FdFindDeparturesParam createFdFindDeparturesParam(CmnFindDeparturesAlg$FdAlgId algId, CmnPlaces$IPlaceId placeId1, CmnPlaces$IPlaceId placeId2, LocPoint loc, DateTime dateTime, boolean flag1, boolean flag2, CmnFindDeparturesAlg$FdVehStopDirId vehStopDirId, boolean flag3);

   CmnFindDeparturesAlg$FdFindStationsAroundParam createFdFindStationsAroundParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint loc);

   CmnFindDeparturesAlg$FdGetStopPreviewsParam createFdGetStopPreviewsParam(CmnFindDeparturesAlg$FdAlgId algId, CmnPlaces$IPlaceId placeId1, CmnPlaces$IPlaceId placeId2, LocPoint loc, DateTime dateTime, boolean flag1, boolean flag2, int value);

   CmnFindJourneysAlg$FjAlgId createFjAlgId(CmnClasses$IGroupId groupId);

   /**
    * Both journey-search creators take the same common-params type, so one search setup can be
    * passed to either the list variant or the map variant.
    */
   CmnFindJourneysAlg$FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(CmnFindJourneysAlg$FjAlgId algId, CmnFindJourneysAlg$FjCommonParams commonParams);

   CmnFindJourneysAlg$FjFindJourneysParam createFjFindJourneysParam(CmnFindJourneysAlg$FjAlgId algId, CmnFindJourneysAlg$FjCommonParams commonParams);

   CmnFindJourneysAlg$FjFindSiblingTripsParam createFjFindSiblingTripsParam(CmnFindDeparturesAlg$FdAlgId algId, CmnTrips$ITripSectionIdMult tripSectionId, boolean flag, int value, ImmutableList<Integer> values);

   CmnGroupFunc$GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(CmnClasses$IGroupId groupId, ImmutableList<CmnTrips$IJourneySectionIdMult> journeySectionIds, LocPoint loc);

   CmnGroupFunc$GetPlaceDescParam createGetPlaceDescParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint loc);

   CmnGroupFunc$GetTripDetailParam createGetTripDetailParam(CmnClasses$IGroupId groupId, CmnTrips$ITripSectionIdSingle tripSectionId, LocPoint loc, boolean flag);

   CmnGroupFunc$GetTtCatsParam createGetTtCatsParam(CmnClasses$IGroupId groupId);

   /**
    * Unlike most creators here, it takes no group id, only a location and a flag.
    */
   CmnGroupFunc$GetTtInfosParam createGetTtInfosParam(LocPoint loc, boolean flag);

   CmnGroupFunc$GetVehPathParam createGetVehPathParam(CmnClasses$IGroupId groupId, CmnTrips$IVehicleId vehicleId);

   CmnGroupFunc$GetVehicleCatsParam createGetVehicleCatsParam(CmnClasses$IGroupId groupId);

   /**
    * The places-on-map id is the first argument of createPmGetPlacesOnMapParam, which adds two
    * locations and an integer.
    */
   CmnPlacesOnMapAlg$PmAlgId createPmAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$ICustomPlace> customPlaces);

   CmnPlacesOnMapAlg$PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(CmnPlacesOnMapAlg$PmAlgId algId, LocPoint loc1, LocPoint loc2, int value);

   /**
    * The vehicle autocomplete id binds a group id to a location; createVaGetSuggestionsParam then
    * adds the text and an integer.
    */
   CmnVehAutocomplete$VaAlgId createVaAlgId(CmnClasses$IGroupId groupId, LocPoint loc);

   CmnVehAutocomplete$VaGetSuggestionsParam createVaGetSuggestionsParam(CmnVehAutocomplete$VaAlgId algId, String text, int value);
}
