/*
 * cg-transit stand-in: data model and native object handles.
 *
 * A stand-in for the timetable engine behind the JNI classes in com.bellenor.tt.cg.an.wrp. It reads
 * timetables in a plain text format (records split on '|', see cgt_data.c) and computes every answer
 * from that data: timetable definition and base data, groups, autocomplete, places on map, stops and
 * stations around a place, path stops for a journey search, vehicle suggestions and vehicle paths;
 * behind the licence check in CppTts$CppTtComp.create, the trip tables (WrpTtComp) and what is built
 * on them.
 */
#ifndef CGT_H
#define CGT_H

#include <stdint.h>

/* ---- timetable data (read-only after load) ---- */

typedef struct { int id; char *name, *abbrev; int iconType; unsigned rgb; int categoryId, orderKey; } VCat;
typedef struct { int id; char *name, *desc; int lat, lon, priority, minZoom; int nLines, *lines; } Poi;
typedef struct { int id, altId, poi, lat, lon, flags, hasDep, hasArr; } Stop;
/* vs = vehicle stops (base stop indices): the longest direction-0 trip, then the longest direction-1 trip;
 * vsInd = the vehicle stop index of each, the same for the same place in both directions (the index of
 * the place's first entry in vs) */
typedef struct { int id, vcat; char *shortName, *longName; unsigned rgb; int nVs, nFw, *vs, *vsInd; } Line;
/* a note on a trip (stop -1) or on one of its trip stops */
typedef struct { char *symbol, *text; int flags, stop; } Note;
/* in/out: minutes after the service day's midnight; dist: metres from the first stop;
 * flags: TRIP_DELAY_INFO, TRIP_RT_INFO */
typedef struct { int id, line, dir, cal, number, flags, n, *stops, *in, *out, *dist, nNote; Note *notes; } Trip;
#define TRIP_DELAY_INFO 1
#define TRIP_RT_INFO 2
/* mask bit 0 = Monday; ex: added days as d, removed days as -1 - d */
typedef struct { char *id; int mask, from, to, nEx, *ex; } Cal;

typedef struct {
	char *ident, *group, *name, *abbrev, *provider, *catname, *productId;
	int type, cat, catorder, flags, format, version, firstDay, lastDay, lastDayBeforeChange, zoom;
	int rtLower, rtUpper; /* minutes from now within which a departure shows real-time information */
	int centerLat, centerLon, minLat, maxLat, minLon, maxLon;
	int nLang; char **langs;
	int nVcat; VCat *vcats;
	int nPoi; Poi *pois;
	int nStop; Stop *stops;
	int nLine; Line *lines;
	int nTrip; Trip *trips;
	int nCal; Cal *cals;
	int (*poiById)[2]; /* {id, index} sorted by id */
	unsigned char hash[16];
	int memBytes;
} Tt;

Tt *tt_load(const char *path, int *err);
void tt_free(Tt *tt);
int tt_poi_by_id(const Tt *tt, int id);
/* whether calendar cal runs on day date */
int tt_cal_runs(const Tt *tt, int cal, int date);
int hash_file(const char *path, unsigned char out[16]);
int crc_check_file(const char *path);

/* dates: days since 2000-01-01; datetimes: date * 1440 + minute of day */
int date_from_dmy(int d, int m, int y);
void dmy_from_date(int date, int *d, int *m, int *y);

/* text with language variants "en~de~..."; returns a malloc'd copy of variant lang (else variant 0) */
char *txt_lang(const char *s, int lang);
int txt_count(const char *s);
/* lower-cases and drops diacritics of Latin letters; malloc'd */
char *txt_norm(const char *s);
int txt_match(const char *normName, char **tokens, int nTokens);
int txt_tokens(char *norm, char ***out);

/* styles: styled icons [0,nVcat) per category, nVcat the place icon, nVcat+1+l per line;
 * trip-name styles [0,nVcat) per category, nVcat+l per line */
int tt_line_icon(const Tt *tt, int line);
int tt_line_tns(const Tt *tt, int line);
int tt_poi_icon(const Tt *tt, int poi);
int tt_poi_tns(const Tt *tt, int poi);
int tt_icon_count(const Tt *tt);
int tt_icon_type(const Tt *tt, int icon);
int tt_icon_colors(const Tt *tt, int icon, int tags[2], unsigned rgbs[2]);
int tt_tns_attr(const Tt *tt, int tns, int id);
char *tt_line_name(const Tt *tt, int line, int lang, int key);
char *tt_vcat_name(const Tt *tt, int vcat, int lang, int key);

double geo_dist(int lat1, int lon1, int lat2, int lon2);
int loc_valid(int lat, int lon);

/* ---- native objects: every handle starts with Obj ---- */

#define OBJ_MAGIC 0x43475431u

enum {
	T_STR = 1, T_MSTR, T_LOCPT, T_LOCLINE, T_TTDEF, T_TTBASE, T_GROUPDEF, T_GROUPBASE, T_STOP, T_STOPWT,
	T_POI, T_GROUPPOI, T_GROUPPOIWT, T_VEHPATH, T_VEHPATHDIR, T_VEHSTOPDIR, T_VEHSTOPPATH, T_PLACE,
	T_STATIONRES, T_STOPRES, T_FJALGPARAMS, T_FJPLACELIST, T_FJPSPARAM, T_FJSTOPWT, T_FJSTOPLIST, T_FJPSRES,
	T_ACGROUP, T_ACSUGG, T_ACLIST, T_PMGROUP, T_PMRES, T_VA, T_VASUGG, T_VALIST,
	T_TTCOMP, T_GROUPCOMP, T_TRIP, T_TRIPSEC, T_TRIPSECS, T_FDALG, T_FJALG,
	T_FDPARAMSTT, T_FDVSD, T_FDPARAMS, T_FDSPPARAMS, T_FDTRIP, T_FDRES, T_FDPREVIEW, T_FDPREVIEWRES,
	T_FJPARAMSTT, T_FJPARAMS, T_FJRES, T_FJJOURNEY, T_FJSEC, T_FDSIBRES
};

typedef struct { uint32_t magic; uint16_t type; uint16_t embedded; } Obj;

typedef struct { Obj h; int len; char *s; } OStr;
typedef struct { Obj h; int n; OStr **v; } OMStr;
typedef struct { Obj h; int lat, lon; } OLocPt;
typedef struct { Obj h; int n; OLocPt *pts; } OLocLine;
typedef struct { Obj h; Tt *tt; } OTtDef;
typedef struct { Obj h; OTtDef *def; } OTtBase;
typedef struct { Obj h; int n; OTtDef **defs; } OGroupDef;
typedef struct { Obj h; int n; OTtBase **bases; } OGroupBase;
typedef struct { Obj h; OTtBase *base; int ind; } OStop;
typedef struct { Obj h; OStop stop; int time32, dist; } OStopWT;
typedef struct { Obj h; OTtBase *base; int cat, ind; } OPoi;
typedef struct { Obj h; int n; OPoi *pois; } OGroupPoi;
typedef struct { Obj h; OGroupPoi *gp; int dist, time32; } OGroupPoiWT;
typedef struct { Obj h; int offset, pathInd, from, to; } OVehStopPath;
typedef struct { Obj h; int vehStopInd, cat, poi, nPaths; OVehStopPath path; } OVehStopDir;
typedef struct { Obj h; int n; OVehStopDir *dirs; } OVehPathDir;
typedef struct { Obj h; OVehPathDir fw, bw; } OVehPath;

/* one struct for the place families of FD, FJ, AC and PM */
enum { PL_LOC, PL_GROUPPOI, PL_NAMED };
typedef struct { Obj h; int kind, lat, lon; OGroupPoi *gp; OStr *name, *mode; int nTt, *tts; } OPlace;

typedef struct { Obj h; int err, n; OGroupPoiWT **v; } OStationRes;
typedef struct { Obj h; int n; OStopWT *v; } OStopRes;
typedef struct { Obj h; int n, *v; } OFjAlgParams;
typedef struct { Obj h; int n; OPlace **v; } OFjPlaceList;
typedef struct { Obj h; int nPath; OFjPlaceList **path; int nTt; OFjAlgParams **tt; int useMult; } OFjPsParam;
typedef struct { Obj h; OStopWT swt; int placeInd, maxAcc, maxInacc, acc; } OFjStopWT;
typedef struct { Obj h; int n; OFjStopWT *v; } OFjStopList;
typedef struct { Obj h; int n; OFjStopList **v; } OFjPsRes;
typedef struct { Obj h; OGroupBase *gb; int nLang, *langs; int n[4]; OPlace **lists[4]; int flagsAny, flagsNone; } OAcGroup;
typedef struct { Obj h; OPlace *place; OStr name, desc; int idx[4]; } OAcSugg;
typedef struct { Obj h; int n; OAcSugg **v; } OAcList;
typedef struct { Obj h; OGroupBase *gb; int n; OPlace **v; } OPmGroup;
typedef struct { Obj h; int n; OPlace **v; int *idx; } OPmRes;
typedef struct { Obj h; int n; OTtBase **v; } OVa;
typedef struct { Obj h; int type, tt, ind; } OVaSugg;
typedef struct { Obj h; int n; OVaSugg *v; } OVaList;

/* trips: a timetable's trip tables, a group's, one trip, a ride on it from trip stop in to out on
 * service day date, and rides by the same vehicle */
typedef struct { Obj h; OTtBase *base; } OTtComp;
typedef struct { Obj h; OGroupBase *gb; int n; OTtComp **comps; } OGroupComp;
typedef struct { Obj h; OTtComp *comp; int ind; } OTrip;
typedef struct { Obj h; OTrip trip; int in, out, date; } OTripSec;
typedef struct { Obj h; int n; OTripSec *v; } OTripSecs;
/* the departure (T_FDALG) and journey (T_FJALG) algorithms on a group */
typedef struct { Obj h; OGroupComp *gc; } OAlg;

/* departures: the forbidden vehicle categories of one timetable; a line's direction at one of its
 * vehicle stops (group timetable index, line, vehicle stop, direction); the params of a departure
 * search (T_FDPARAMS) or of stop previews (T_FDSPPARAMS); a trip met at trip stop k, heading to
 * (for arrivals coming from) trip stop dirK, on service day date; the results */
typedef struct { Obj h; int n, *cats; } OFdParamsTt;
typedef struct { Obj h; int tt, veh, vehStop, dir; } OFdVsd;
typedef struct { Obj h; OPlace *place, *dirPlace; int start, arrivals, forwards, byStops, max, nTt; OFdParamsTt **tt; OFdVsd *vsd; } OFdParams;
typedef struct { Obj h; OTrip trip; int k, dirK, date; } OFdTrip;
typedef struct { Obj h; int err, n; OFdTrip *v; } OFdRes;
typedef struct { Obj h; OStopWT swt; int n; OFdTrip *v; } OFdPreview;
typedef struct { Obj h; int err, n; OFdPreview *v; } OFdPreviewRes;
/* a journey search: per timetable its alg params and forbidden vehicle categories; the path's place
 * lists, the start (a datetime, or the latest arrival with byArr), the offset of the usable start and
 * the group's alg params */
typedef struct { Obj h; OFjAlgParams *params; int n, *cats; } OFjParamsTt;
typedef struct { Obj h; int nPath; OFjPlaceList **path; int start, offset, byArr, nTt; OFjParamsTt **tt; OFjAlgParams *group; } OFjParams;
/* a journey section: type 0 a walk from stop in to stop out (span minutes, dist metres, in/out
 * datetimes, its line), type 1 a ride (sec) with the guaranteed change time from the one before */
typedef struct { Obj h; int type, span, dist, inDt, outDt; OStop in, out; OLocLine line; OTripSec sec; int guar; } OFjSec;
typedef struct { Obj h; int n, from, to; OFjSec *v; } OFjJourney;
typedef struct { Obj h; int err, pathErr, n; OFjJourney *v; } OFjRes;
/* sibling trips: the rides found, one each */
typedef struct { Obj h; int n; OTripSecs *v; } OFdSibRes;

/* marks an object held by a container: Java may read it but never frees it on its own */
#define CHILD(x) ({ __typeof__(x) child_ = (x); child_->h.embedded = 1; child_; })

void *obj_new(int size, int type);
void obj_init(Obj *o, int type);
void *obj_get(int64_t p, int type);
void obj_free(int64_t p);
OStr *str_new(const char *s, int len);
OStr *str_c(const char *s);
void str_set(OStr *o, const char *s);
OPlace *place_copy(const OPlace *p);
OGroupPoi *gp_copy(const OGroupPoi *gp);
OGroupPoi *gp_make(const OGroupBase *gb, int poiId);
void tripsec_set(OTripSec *s, OTtComp *comp, int trip, int in, int out, int date);

#endif
