/*
 * Builds the parameter and algorithm-id objects for each kind of request, returning Cpp classes
 * behind the common Cmn types that callers work with. Each create method forwards its arguments,
 * unchanged and in the same order, to a single constructor and returns the new object. Nothing is
 * checked, cached or shared between calls, so each call yields a fresh instance. The param
 * factories take an algorithm id as input, such as one from createFjAlgId for
 * createFjFindJourneysParam. The three delay-spec methods of the Cpp factory interface are not
 * defined here and are left to subclasses.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindStationsAroundParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindSiblingTripsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTripDetailParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtCatsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehicleCatsParam;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmAlgId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmGetPlacesOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IJourneySectionIdMult;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdMult;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaGetSuggestionsParam;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public abstract class CppFuncBase$CppFuncClassesFactory implements CppFuncBase$ICppFuncClassesFactory {

    /**
     * The four place lists share one type, so the compiler will not catch a swap among fav, hist,
     * user and spec places; the two int flag sets likewise go through in their declared order.
     */
    @Override
    public CmnAutocomplete$AcAlgId createAcAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IPlaceId> favPlaces, ImmutableList<CmnPlaces$IPlaceId> histPlaces, ImmutableList<CmnPlaces$IPlaceId> userPlaces, ImmutableList<CmnPlaces$IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
        return new CppAutocomplete$CppAcAlgId(groupId, favPlaces, histPlaces, userPlaces, specPlaces, poiCatFlagsAny, poiCatFlagsNone);
    }

    /**
     * The two trailing ints are the page size and the page index; swapping them still compiles.
     */
    @Override
    public CmnAutocomplete$AcGetSuggestionsParam createAcGetSuggestionsParam(CmnAutocomplete$AcAlgId acAlgId, String text, LocPoint locPoint, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority, int pageSize, int pageInd) {
        // priorityForNearbyPois and onlyPrivilPoisIfNoText form another adjacent boolean pair;
        // keep both in the constructor's order.
        return new CppAutocomplete$CppAcGetSuggestionsParam(acAlgId, text, locPoint, priorityForNearbyPois, onlyPrivilPoisIfNoText, ttIdentsWithPriority, pageSize, pageInd);
    }

    /**
     * The journeys algorithm id is made from the group id alone.
     */
    @Override
    public CmnFindJourneysAlg$FjAlgId createFjAlgId(CmnClasses$IGroupId groupId) {
        return new CppFindJourneysAlg$CppFjAlgId(groupId);
    }

    /**
     * Takes the same two arguments as createFjFindJourneysOnMapParam; only the class built
     * differs, so pick the factory by the kind of request.
     */
    @Override
    public CmnFindJourneysAlg$FjFindJourneysParam createFjFindJourneysParam(CmnFindJourneysAlg$FjAlgId algId, CmnFindJourneysAlg$FjCommonParams commonParams) {
        return new CppFindJourneysAlg$CppFjFindJourneysParam(algId, commonParams);
    }

    @Override
    public CmnFindJourneysAlg$FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(CmnFindJourneysAlg$FjAlgId algId, CmnFindJourneysAlg$FjCommonParams commonParams) {
        return new CppFindJourneysAlg$CppFjFindJourneysOnMapParam(algId, commonParams);
    }

    /**
     * Takes a departures algorithm id rather than a journeys one, along with a trip section, a
     * forwards flag, maxTripsCount and forbiddenVehCatIds, all passed on as given.
     */
    @Override
    public CmnFindJourneysAlg$FjFindSiblingTripsParam createFjFindSiblingTripsParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnTrips$ITripSectionIdMult tripSectionId, boolean forwards, int maxTripsCount, ImmutableList<Integer> forbiddenVehCatIds) {
        return new CppFindJourneysAlg$CppFjFindSiblingTripsParam(fdAlgId, tripSectionId, forwards, maxTripsCount, forbiddenVehCatIds);
    }

    /**
     * Like the journeys id, this is built from the group id only.
     */
    @Override
    public CmnFindDeparturesAlg$FdAlgId createFdAlgId(CmnClasses$IGroupId groupId) {
        return new CppFindDeparturesAlg$CppFdAlgId(groupId);
    }

    /**
     * Unlike the other departures params, this one takes the group id directly instead of an
     * FdAlgId.
     */
    @Override
    public CmnFindDeparturesAlg$FdFindStationsAroundParam createFdFindStationsAroundParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint currentLocPoint) {
        return new CppFindDeparturesAlg$CppFdFindStationsAroundParam(groupId, placeId, currentLocPoint);
    }

    /**
     * arrivals and groupByStops sit next to each other and are both booleans, so keep their order
     * in step with the constructor.
     */
    @Override
    public CmnFindDeparturesAlg$FdGetStopPreviewsParam createFdGetStopPreviewsParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd) {
        return new CppFindDeparturesAlg$CppFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
    }

    /**
     * Same leading arguments as createFdGetStopPreviewsParam, but ends with a direction id and a
     * flag instead of a page index.
     */
    @Override
    public CmnFindDeparturesAlg$FdFindDeparturesParam createFdFindDeparturesParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, CmnFindDeparturesAlg$FdVehStopDirId vehStopDirId, boolean tnsVertical) {
        // Where the stop-previews variant has groupByStops, this one has forwards in the same
        // slot, again next to arrivals, so this boolean pair must also follow the constructor's
        // order.
        return new CppFindDeparturesAlg$CppFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
    }

    /**
     * The list of custom places is handed on as given, alongside the group id.
     */
    @Override
    public CmnPlacesOnMapAlg$PmAlgId createPmAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$ICustomPlace> requestedCustomPlaces) {
        return new CppPlacesOnMapAlg$CppPmAlgId(groupId, requestedCustomPlaces);
    }

    /**
     * southWestBound and northEastBound are passed on in the order given; nothing here reorders them.
     */
    @Override
    public CmnPlacesOnMapAlg$PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(CmnPlacesOnMapAlg$PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel) {
        // zoomLevel goes through unchecked; any range it must fall in is not enforced here.
        return new CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam(pmAlgId, southWestBound, northEastBound, zoomLevel);
    }

    /**
     * The vehicle autocomplete id carries a requested location in addition to the group id.
     */
    @Override
    public CmnVehAutocomplete$VaAlgId createVaAlgId(CmnClasses$IGroupId groupId, LocPoint requestedLoc) {
        return new CppVehAutocomplete$CppVaAlgId(groupId, requestedLoc);
    }

    /**
     * Only text and a page index are given; unlike createAcGetSuggestionsParam, there is no page
     * size argument.
     */
    @Override
    public CmnVehAutocomplete$VaGetSuggestionsParam createVaGetSuggestionsParam(CmnVehAutocomplete$VaAlgId vaAlgId, String text, int pageInd) {
        return new CppVehAutocomplete$CppVaGetSuggestionsParam(vaAlgId, text, pageInd);
    }

    /**
     * Needs no group id: only the current location and the loadTtIcons flag are passed.
     */
    @Override
    public CmnGroupFunc$GetTtInfosParam createGetTtInfosParam(LocPoint currLocPoint, boolean loadTtIcons) {
        return new CppGroupFunc$CppGetTtInfosParam(currLocPoint, loadTtIcons);
    }

    /**
     * Takes the same argument as createGetVehicleCatsParam; the two differ only in the class
     * built.
     */
    @Override
    public CmnGroupFunc$GetTtCatsParam createGetTtCatsParam(CmnClasses$IGroupId groupId) {
        return new CppGroupFunc$CppGetTtCatsParam(groupId);
    }

    @Override
    public CmnGroupFunc$GetVehicleCatsParam createGetVehicleCatsParam(CmnClasses$IGroupId groupId) {
        return new CppGroupFunc$CppGetVehicleCatsParam(groupId);
    }

    /**
     * groupPoiIds is passed as one whole list inside a single param object.
     */
    @Override
    public CmnGroupFunc$CheckPoisExistParam createCheckPoisExistParam(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IGroupPoiId> groupPoiIds) {
        return new CppGroupFunc$CppCheckPoisExistParam(groupId, groupPoiIds);
    }

    /**
     * placeId and coordinatesLoc are both forwarded; nothing here decides which of them is used.
     */
    @Override
    public CmnGroupFunc$GetPlaceDescParam createGetPlaceDescParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint coordinatesLoc) {
        return new CppGroupFunc$CppGetPlaceDescParam(groupId, placeId, coordinatesLoc);
    }

    /**
     * Takes a list of journey section ids, so one param object covers several sections.
     */
    @Override
    public CmnGroupFunc$GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(CmnClasses$IGroupId groupId, ImmutableList<CmnTrips$IJourneySectionIdMult> journeySectionIds, LocPoint coordinatesLoc) {
        return new CppGroupFunc$CppGetJourneySectionDetailsParam(groupId, journeySectionIds, coordinatesLoc);
    }

    /**
     * mustBeFirstAndLastStop comes last and is forwarded as is.
     */
    @Override
    public CmnGroupFunc$GetTripDetailParam createGetTripDetailParam(CmnClasses$IGroupId groupId, CmnTrips$ITripSectionIdSingle tripSectionId, LocPoint coordinatesLoc, boolean mustBeFirstAndLastStop) {
        return new CppGroupFunc$CppGetTripDetailParam(groupId, tripSectionId, coordinatesLoc, mustBeFirstAndLastStop);
    }

    /**
     * Builds the vehicle path param from the group id and a vehicle id.
     */
    @Override
    public CmnGroupFunc$GetVehPathParam createGetVehPathParam(CmnClasses$IGroupId groupId, CmnTrips$IVehicleId vehId) {
        return new CppGroupFunc$CppGetVehPathParam(groupId, vehId);
    }
}
