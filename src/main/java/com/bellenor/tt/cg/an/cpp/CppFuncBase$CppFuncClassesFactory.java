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

/**
 * Maps each common parameter or alg-id type to its Cpp implementation. Left abstract because the
 * three delay-spec methods of CppFuncBase$ICppFuncClassesFactory are not implemented here.
 */
public abstract class CppFuncBase$CppFuncClassesFactory implements CppFuncBase$ICppFuncClassesFactory {

    /**
     * Every method passes its arguments straight through in the same order, with no checks or
     * defaults. Many neighbours share a type (ints, booleans, LocPoints), so a swapped argument
     * still compiles but silently changes the meaning.
     */
    @Override
    public CmnAutocomplete$AcAlgId createAcAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IPlaceId> requestedCurrPlaces, ImmutableList<CmnPlaces$IPlaceId> requestedPrevPlaces, ImmutableList<CmnPlaces$IPlaceId> requestedPoiNameInCities, ImmutableList<CmnPlaces$IPlaceId> requestedCurrPlacesAtLocElsewhere, int placesAutocompletePoiNamesMaxResults, int placesAutocompleteCitiesMaxResults) {
        return new CppAutocomplete$CppAcAlgId(groupId, requestedCurrPlaces, requestedPrevPlaces, requestedPoiNameInCities, requestedCurrPlacesAtLocElsewhere, placesAutocompletePoiNamesMaxResults, placesAutocompleteCitiesMaxResults);
    }

    /**
     * The two trailing ints are separate limits, one for stations-around items and one for
     * route-stop items; swapping them still compiles.
     */
    @Override
    public CmnAutocomplete$AcGetSuggestionsParam createAcGetSuggestionsParam(CmnAutocomplete$AcAlgId acAlgId, String textPartial, LocPoint searchLoc, boolean searchAddrInCurrCityOnly, boolean searchFlatInCurrCityOnly, ImmutableList<String> customPoiNames, int maxStationsAroundItems, int maxRouteStopItems) {
        return new CppAutocomplete$CppAcGetSuggestionsParam(acAlgId, textPartial, searchLoc, searchAddrInCurrCityOnly, searchFlatInCurrCityOnly, customPoiNames, maxStationsAroundItems, maxRouteStopItems);
    }

    /**
     * Journey and departure alg ids are built from the group id alone.
     */
    @Override
    public CmnFindJourneysAlg$FjAlgId createFjAlgId(CmnClasses$IGroupId groupId) {
        return new CppFindJourneysAlg$CppFjAlgId(groupId);
    }

    @Override
    public CmnFindJourneysAlg$FjFindJourneysParam createFjFindJourneysParam(CmnFindJourneysAlg$FjAlgId algId, CmnFindJourneysAlg$FjCommonParams commonParams) {
        return new CppFindJourneysAlg$CppFjFindJourneysParam(algId, commonParams);
    }

    @Override
    public CmnFindJourneysAlg$FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(CmnFindJourneysAlg$FjAlgId algId, CmnFindJourneysAlg$FjCommonParams commonParams) {
        return new CppFindJourneysAlg$CppFjFindJourneysOnMapParam(algId, commonParams);
    }

    /**
     * Takes a departures alg id, not a journeys one, even though it builds a journeys parameter.
     */
    @Override
    public CmnFindJourneysAlg$FjFindSiblingTripsParam createFjFindSiblingTripsParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnTrips$ITripSectionIdMult questTripSectionId, boolean depOrArr, int takeCount, ImmutableList<Integer> ttIndsToInclude) {
        return new CppFindJourneysAlg$CppFjFindSiblingTripsParam(fdAlgId, questTripSectionId, depOrArr, takeCount, ttIndsToInclude);
    }

    @Override
    public CmnFindDeparturesAlg$FdAlgId createFdAlgId(CmnClasses$IGroupId groupId) {
        return new CppFindDeparturesAlg$CppFdAlgId(groupId);
    }

    /**
     * Needs no alg id; the group id is passed directly.
     */
    @Override
    public CmnFindDeparturesAlg$FdFindStationsAroundParam createFdFindStationsAroundParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId stationToSearch, LocPoint searchLoc) {
        return new CppFindDeparturesAlg$CppFdFindStationsAroundParam(groupId, stationToSearch, searchLoc);
    }

    /**
     * filterUsingRt and depOrArr sit next to each other and are both booleans, so keep their order
     * in step with the constructor.
     */
    @Override
    public CmnFindDeparturesAlg$FdGetStopPreviewsParam createFdGetStopPreviewsParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnPlaces$IPlaceId stopId, CmnPlaces$IPlaceId vehId, LocPoint timeZoneSearchLoc, DateTime dateTime, boolean filterUsingRt, boolean depOrArr, int maxResults) {
        return new CppFindDeparturesAlg$CppFdGetStopPreviewsParam(fdAlgId, stopId, vehId, timeZoneSearchLoc, dateTime, filterUsingRt, depOrArr, maxResults);
    }

    /**
     * Same leading arguments as createFdGetStopPreviewsParam, but ends with a direction id and a
     * flag instead of a result limit.
     */
    @Override
    public CmnFindDeparturesAlg$FdFindDeparturesParam createFdFindDeparturesParam(CmnFindDeparturesAlg$FdAlgId fdAlgId, CmnPlaces$IPlaceId stopId, CmnPlaces$IPlaceId vehId, LocPoint timeZoneSearchLoc, DateTime dateTime, boolean filterUsingRt, boolean depOrArr, CmnFindDeparturesAlg$FdVehStopDirId vehStopDirId, boolean checkAndAddRtTrip) {
        return new CppFindDeparturesAlg$CppFdFindDeparturesParam(fdAlgId, stopId, vehId, timeZoneSearchLoc, dateTime, filterUsingRt, depOrArr, vehStopDirId, checkAndAddRtTrip);
    }

    /**
     * The requested custom places become part of the alg id, not part of the per-call parameter.
     */
    @Override
    public CmnPlacesOnMapAlg$PmAlgId createPmAlgId(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$ICustomPlace> requestedCustomPlaces) {
        return new CppPlacesOnMapAlg$CppPmAlgId(groupId, requestedCustomPlaces);
    }

    /**
     * loc1 and loc2 are passed on in the order given; nothing here reorders them.
     */
    @Override
    public CmnPlacesOnMapAlg$PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(CmnPlacesOnMapAlg$PmAlgId pmAlgId, LocPoint loc1, LocPoint loc2, int stationsCount) {
        return new CppPlacesOnMapAlg$CppPmGetPlacesOnMapParam(pmAlgId, loc1, loc2, stationsCount);
    }

    @Override
    public CmnVehAutocomplete$VaAlgId createVaAlgId(CmnClasses$IGroupId groupId, LocPoint requestedLoc) {
        return new CppVehAutocomplete$CppVaAlgId(groupId, requestedLoc);
    }

    @Override
    public CmnVehAutocomplete$VaGetSuggestionsParam createVaGetSuggestionsParam(CmnVehAutocomplete$VaAlgId vaAlgId, String textPartial, int maxSuggestsPerVehType) {
        return new CppVehAutocomplete$CppVaGetSuggestionsParam(vaAlgId, textPartial, maxSuggestsPerVehType);
    }

    /**
     * Works from a location instead of a group id, unlike the other group functions.
     */
    @Override
    public CmnGroupFunc$GetTtInfosParam createGetTtInfosParam(LocPoint loc, boolean getDisabledTts) {
        return new CppGroupFunc$CppGetTtInfosParam(loc, getDisabledTts);
    }

    @Override
    public CmnGroupFunc$GetTtCatsParam createGetTtCatsParam(CmnClasses$IGroupId groupId) {
        return new CppGroupFunc$CppGetTtCatsParam(groupId);
    }

    @Override
    public CmnGroupFunc$GetVehicleCatsParam createGetVehicleCatsParam(CmnClasses$IGroupId groupId) {
        return new CppGroupFunc$CppGetVehicleCatsParam(groupId);
    }

    /**
     * The list of POI ids is handed on as given; an empty list is not rejected here.
     */
    @Override
    public CmnGroupFunc$CheckPoisExistParam createCheckPoisExistParam(CmnClasses$IGroupId groupId, ImmutableList<CmnPlaces$IGroupPoiId> groupPoiIds) {
        return new CppGroupFunc$CppCheckPoisExistParam(groupId, groupPoiIds);
    }

    @Override
    public CmnGroupFunc$GetPlaceDescParam createGetPlaceDescParam(CmnClasses$IGroupId groupId, CmnPlaces$IPlaceId placeId, LocPoint coordinatesLoc) {
        return new CppGroupFunc$CppGetPlaceDescParam(groupId, placeId, coordinatesLoc);
    }

    @Override
    public CmnGroupFunc$GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(CmnClasses$IGroupId groupId, ImmutableList<CmnTrips$IJourneySectionIdMult> journeySectionIds, LocPoint coordinatesLoc) {
        return new CppGroupFunc$CppGetJourneySectionDetailsParam(groupId, journeySectionIds, coordinatesLoc);
    }

    @Override
    public CmnGroupFunc$GetTripDetailParam createGetTripDetailParam(CmnClasses$IGroupId groupId, CmnTrips$ITripSectionIdSingle tripSectionId, LocPoint coordinatesLoc, boolean loadMedia) {
        return new CppGroupFunc$CppGetTripDetailParam(groupId, tripSectionId, coordinatesLoc, loadMedia);
    }

    @Override
    public CmnGroupFunc$GetVehPathParam createGetVehPathParam(CmnClasses$IGroupId groupId, CmnTrips$IVehicleId vehId) {
        return new CppGroupFunc$CppGetVehPathParam(groupId, vehId);
    }
}
