/*
 * cg-transit stand-in: JNI entry points.
 *
 * Part of a stand-in for the timetable engine (see cgt.h). It exports the natives of
 * com.bellenor.tt.cg.an.wrp that runs here reach and computes each answer from the loaded timetable
 * files: strings, points, dates, hash and CRC; timetable def and base (stops, places, lines, vehicle
 * categories, names, styles, icons); group def and base; autocomplete; places on map; stops and
 * stations around a place; path stops for a journey search; vehicle suggestions and vehicle paths.
 * The trip tables and what is built on them are in the other cgt_*.c files.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "cgt.h"
#include "cgt_jni.h"

/* ---- helpers ---- */

void set_int(JNIEnv *env, jobject o, int v) {
	if (!o) return;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", "I");
	if (f) (*env)->SetIntField(env, o, f, v);
}

void set_bool(JNIEnv *env, jobject o, int v) {
	if (!o) return;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", "Z");
	if (f) (*env)->SetBooleanField(env, o, f, v ? JNI_TRUE : JNI_FALSE);
}

jlong *longs(JNIEnv *env, jlongArray a, int n, int *outN) {
	int len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (n > len) n = len;
	if (n < 0) n = 0;
	jlong *r = calloc(n ? n : 1, sizeof(jlong));
	if (n) (*env)->GetLongArrayRegion(env, a, 0, n, r);
	*outN = n;
	return r;
}

int *ints(JNIEnv *env, jintArray a, int n, int *outN) {
	int len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (n > len) n = len;
	if (n < 0) n = 0;
	int *r = calloc(n ? n : 1, sizeof(int));
	if (n) (*env)->GetIntArrayRegion(env, a, 0, n, (jint *)r);
	*outN = n;
	return r;
}

char *cstr(jlong p) {
	OStr *s = obj_get(p, T_STR);
	return s ? strdup(s->s) : NULL;
}

jlong str_own(char *s) {
	OStr *o = str_c(s);
	free(s);
	return P(o);
}

jlong mstr(const char *raw) {
	OMStr *m = obj_new(sizeof(OMStr), T_MSTR);
	m->n = txt_count(raw);
	m->v = malloc(sizeof(OStr *) * m->n);
	for (int i = 0; i < m->n; i++) {
		char *t = txt_lang(raw, i);
		m->v[i] = CHILD(str_c(t));
		free(t);
	}
	return P(m);
}

jlong locpt(int lat, int lon) {
	OLocPt *o = obj_new(sizeof(OLocPt), T_LOCPT);
	o->lat = lat;
	o->lon = lon;
	return P(o);
}

Tt *def_tt(jlong p) { OTtDef *d = obj_get(p, T_TTDEF); return d ? d->tt : NULL; }
Tt *base_tt(jlong p) { OTtBase *b = obj_get(p, T_TTBASE); return b ? b->def->tt : NULL; }
int gb_index(const OGroupBase *gb, const OTtBase *b) {
	for (int i = 0; i < gb->n; i++) if (gb->bases[i] == b) return i;
	return -1;
}
int walk_s(double dist) { return (int)ceil(dist / WALK_M_PER_MIN) * 60; }

void loc_of(jlong p, int *lat, int *lon) {
	OLocPt *l = obj_get(p, T_LOCPT);
	*lat = l ? l->lat : INT_MIN;
	*lon = l ? l->lon : INT_MIN;
}

/* small open-addressing set of ints */
typedef struct { int cap, *v; unsigned char *used; } ISet;
static void iset_init(ISet *s, int n) { s->cap = 16; while (s->cap < n * 2) s->cap *= 2; s->v = calloc(s->cap, sizeof(int)); s->used = calloc(s->cap, 1); }
static void iset_free(ISet *s) { free(s->v); free(s->used); }
static int iset_add(ISet *s, int x) {
	unsigned h = ((unsigned)x * 2654435761u) & (s->cap - 1);
	while (s->used[h]) { if (s->v[h] == x) return 0; h = (h + 1) & (s->cap - 1); }
	s->used[h] = 1;
	s->v[h] = x;
	return 1;
}
static int iset_has(ISet *s, int x) {
	unsigned h = ((unsigned)x * 2654435761u) & (s->cap - 1);
	while (s->used[h]) { if (s->v[h] == x) return 1; h = (h + 1) & (s->cap - 1); }
	return 0;
}
static int group_poi_count(const OGroupBase *gb) {
	int n = 0;
	for (int i = 0; i < gb->n; i++) n += gb->bases[i]->def->tt->nPoi;
	return n;
}

/* ---- strings, points, utility ---- */

J() jint F(WrpCommon_00024WrpString_getStringLength)(E, jlong p) { GET(OStr, s, p, T_STR, 0); return s->len; }
J() void F(WrpCommon_00024WrpString_getString)(E, jlong p, jbyteArray buf) {
	GET(OStr, s, p, T_STR, );
	int n = buf ? (*env)->GetArrayLength(env, buf) : 0;
	if (n > s->len) n = s->len;
	if (n > 0) (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)s->s);
}
J() jlong F(WrpCommon_00024WrpString_create)(E, jbyteArray data, jint len) {
	int n = data ? (*env)->GetArrayLength(env, data) : 0;
	if (len < n) n = len < 0 ? 0 : len;
	char *b = malloc(n + 1);
	if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
	OStr *s = str_new(b, n);
	free(b);
	return P(s);
}
J() void F(WrpCommon_00024WrpString_dispose)(E, jlong p) { obj_free(p); }

J() jlong F(WrpCommon_00024WrpMString_getStringInLangCS)(E, jlong p, jint lang) {
	GET(OMStr, m, p, T_MSTR, 0);
	return P(m->v[lang >= 0 && lang < m->n ? lang : 0]);
}
J() void F(WrpCommon_00024WrpMString_dispose)(E, jlong p) { obj_free(p); }

J() void F(WrpCommon_00024WrpLocation_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpCommon_00024WrpLocation_00024WrpLocPoint_create)(E, jint lat, jint lon) { return locpt(lat, lon); }
J() jint F(WrpCommon_00024WrpLocation_00024WrpLocPoint_getLatE6)(E, jlong p) { GET(OLocPt, l, p, T_LOCPT, 0); return l->lat; }
J() jint F(WrpCommon_00024WrpLocation_00024WrpLocPoint_getLonE6)(E, jlong p) { GET(OLocPt, l, p, T_LOCPT, 0); return l->lon; }
J() jlong F(WrpCommon_00024WrpLocation_00024WrpLocLine_getLocPointAtCPtr)(E, jlong p, jint i) {
	GET(OLocLine, l, p, T_LOCLINE, 0);
	return i >= 0 && i < l->n ? P(&l->pts[i]) : 0;
}
J() jint F(WrpCommon_00024WrpLocation_00024WrpLocLine_getLocPointsCount)(E, jlong p) { GET(OLocLine, l, p, T_LOCLINE, 0); return l->n; }

jlong locline(int lat1, int lon1, int lat2, int lon2) {
	OLocLine *l = obj_new(sizeof(OLocLine), T_LOCLINE);
	l->n = 2;
	l->pts = calloc(2, sizeof(OLocPt));
	obj_init(&l->pts[0].h, T_LOCPT);
	obj_init(&l->pts[1].h, T_LOCPT);
	l->pts[0].lat = lat1; l->pts[0].lon = lon1;
	l->pts[1].lat = lat2; l->pts[1].lon = lon2;
	return P(l);
}

J() void F(WrpUtility_getDateTime_1DMY_1HM)(E, jint dt, jobject d, jobject m, jobject y, jobject h, jobject mi) {
	int date = dt >= 0 ? dt / 1440 : 0, min = dt >= 0 ? dt % 1440 : 0, dd, mm, yy;
	dmy_from_date(date, &dd, &mm, &yy);
	set_int(env, d, dd); set_int(env, m, mm); set_int(env, y, yy);
	set_int(env, h, min / 60); set_int(env, mi, min % 60);
}
J() void F(WrpUtility_getDate_1DMY)(E, jint date, jobject d, jobject m, jobject y) {
	int dd, mm, yy;
	dmy_from_date(date >= 0 ? date : 0, &dd, &mm, &yy);
	set_int(env, d, dd); set_int(env, m, mm); set_int(env, y, yy);
}
J() jint F(WrpUtility_getDMY_1Date)(E, jint d, jint m, jint y) { return date_from_dmy(d, m, y); }
J() jint F(WrpUtility_getDMY_1HM_1DateTime)(E, jint d, jint m, jint y, jint h, jint mi) {
	return date_from_dmy(d, m, y) * 1440 + h * 60 + mi;
}
J() jboolean F(WrpUtility_checkSameHash)(E, jlong path, jbyteArray hash) {
	char *fn = cstr(path);
	unsigned char h[16];
	int ok = fn && hash && hash_file(fn, h) && (*env)->GetArrayLength(env, hash) == 16;
	if (ok) {
		jbyte b[16];
		(*env)->GetByteArrayRegion(env, hash, 0, 16, b);
		ok = memcmp(b, h, 16) == 0;
	}
	free(fn);
	return ok ? JNI_TRUE : JNI_FALSE;
}
J() jboolean F(WrpUtility_checkTimetableCRC)(E, jlong path) {
	char *fn = cstr(path);
	int ok = fn && crc_check_file(fn);
	free(fn);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- timetable def ---- */

J() jlong F(WrpTtDef_create)(E, jlong path, jint instanceId, jint unused, jobject outErr) {
	char *fn = cstr(path);
	int err = 1;
	Tt *tt = fn ? tt_load(fn, &err) : NULL;
	free(fn);
	set_int(env, outErr, tt ? 0 : (err ? err : 1));
	if (!tt) return 0;
	OTtDef *d = obj_new(sizeof(OTtDef), T_TTDEF);
	d->tt = tt;
	return P(d);
}
J() void F(WrpTtDef_dispose)(E, jlong p) { obj_free(p); }

#define DEF_INT(name, expr) J() jint F(WrpTtDef_##name)(E, jlong p) { Tt *t = def_tt(p); return t ? (expr) : 0; }
DEF_INT(getDataFormatVersion, t->format)
DEF_INT(getMemBytesCount, t->memBytes)
DEF_INT(getFirstDay, t->firstDay)
DEF_INT(getLastDayBeforeChange, t->lastDayBeforeChange)
DEF_INT(getLastDay, t->lastDay)
DEF_INT(getVersionDateTime, t->version)
DEF_INT(getFlags, t->flags)
DEF_INT(getTtType, t->type)
DEF_INT(getTtZoomLevel, t->zoom)
DEF_INT(getHashLength, 16)
DEF_INT(getCrwsTrCat, 0)
DEF_INT(getCrwsTrSubCat, 0)
DEF_INT(getRtInfoDepTimeLowerBound, t->rtLower)
DEF_INT(getRtInfoDepTimeUpperBound, t->rtUpper)
DEF_INT(getTtCatId, t->cat)
DEF_INT(getTtCatOrderKey, t->catorder)

#define DEF_MS(name, field) J() jlong F(WrpTtDef_##name)(E, jlong p) { Tt *t = def_tt(p); return t ? mstr(t->field) : 0; }
DEF_MS(getNameMs, name)
DEF_MS(getProviderNameMs, provider)
DEF_MS(getAbbrevMs, abbrev)
DEF_MS(getTtCatNameMs, catname)

#define DEF_S(name, expr) J() jlong F(WrpTtDef_##name)(E, jlong p) { Tt *t = def_tt(p); return t ? P(str_c(expr)) : 0; }
DEF_S(getProductIdS, t->productId)
DEF_S(getIdentS, t->ident)
DEF_S(getIdentGroupS, t->group)
DEF_S(getCrwsCombIdS, "")
DEF_S(getCrwsCombIdFallbackS, "")
DEF_S(getPlatformLegendsS, "")

J() void F(WrpTtDef_getHash)(E, jlong p, jbyteArray out) {
	Tt *t = def_tt(p);
	if (!t || !out) return;
	int n = (*env)->GetArrayLength(env, out);
	(*env)->SetByteArrayRegion(env, out, 0, n < 16 ? n : 16, (const jbyte *)t->hash);
}
/* inside the stops' bounding box grown by 5 km */
J() jboolean F(WrpTtDef_getTtContainsLocPoint)(E, jlong p, jlong pt) {
	Tt *t = def_tt(p);
	int lat, lon;
	loc_of(pt, &lat, &lon);
	if (!t || !t->nStop || !loc_valid(lat, lon)) return JNI_FALSE;
	int dLat = 45000, dLon = (int)(45000 / fmax(0.1, cos(t->centerLat * 1e-6 * M_PI / 180)));
	return lat >= t->minLat - dLat && lat <= t->maxLat + dLat && lon >= t->minLon - dLon && lon <= t->maxLon + dLon;
}
J() jlong F(WrpTtDef_getTtLocPointPtr)(E, jlong p) { Tt *t = def_tt(p); return t ? locpt(t->centerLat, t->centerLon) : 0; }
J() jint F(WrpTtDef_00024WrpLangs_getLength)(E, jlong p) { Tt *t = def_tt(p); return t ? t->nLang : 0; }
J() jlong F(WrpTtDef_00024WrpLangs_getAbbrevS)(E, jlong p, jint i) {
	Tt *t = def_tt(p);
	return t && i >= 0 && i < t->nLang ? P(str_c(t->langs[i])) : 0;
}

/* ---- timetable base ---- */

J() jlong F(WrpTtBase_create)(E, jlong def, jlong path) {
	GET(OTtDef, d, def, T_TTDEF, 0);
	OTtBase *b = obj_new(sizeof(OTtBase), T_TTBASE);
	b->def = d;
	return P(b);
}
J() void F(WrpTtBase_dispose)(E, jlong p) { obj_free(p); }

#define STOP_OK(t, i) ((t) && (i) >= 0 && (i) < (t)->nStop)
J() jint F(WrpTtBase_00024WrpStops_getFlags)(E, jlong p, jint i) { Tt *t = base_tt(p); return STOP_OK(t, i) ? t->stops[i].flags : 0; }
J() jint F(WrpTtBase_00024WrpStops_getPoiInd)(E, jlong p, jint i) { Tt *t = base_tt(p); return STOP_OK(t, i) ? t->stops[i].poi : -1; }
J() jint F(WrpTtBase_00024WrpStops_getPoiCatInd)(E, jlong p, jint i) { Tt *t = base_tt(p); return STOP_OK(t, i) ? 0 : -1; }

/* one place category: every place is a station and a stop */
J() jint F(WrpTtBase_00024WrpPoiCats_getTypeFlags)(E, jlong p, jint cat) { return cat == 0 ? 3 : 0; }

#define POI_OK(t, c, i) ((t) && (c) == 0 && (i) >= 0 && (i) < (t)->nPoi)
#define POIS(x) WrpTtBase_00024WrpPoiCats_00024WrpPois_##x
J() jint F(POIS(getPriority))(E, jlong p, jint c, jint i) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? t->pois[i].priority : 0; }
J() jint F(POIS(getId))(E, jlong p, jint c, jint i) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? t->pois[i].id : 0; }
J() jint F(POIS(getStyledIconInd))(E, jlong p, jint c, jint i) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? tt_poi_icon(t, i) : 0; }
J() jint F(POIS(getTripNameStyleInd))(E, jlong p, jint c, jint i, jint tag) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? tt_poi_tns(t, i) : -1; }
J() jlong F(POIS(getLocationPtr))(E, jlong p, jint c, jint i) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? locpt(t->pois[i].lat, t->pois[i].lon) : 0; }
J() jlong F(POIS(generateFullNameS))(E, jlong p, jint c, jint i, jint lang) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? str_own(txt_lang(t->pois[i].name, lang)) : P(str_c("")); }
J() jlong F(POIS(generateDescNameS))(E, jlong p, jint c, jint i, jint lang) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? str_own(txt_lang(t->pois[i].desc, lang)) : P(str_c("")); }
J() jint F(POIS(00024WrpZoomLevels_getLength))(E, jlong p, jint c, jint i) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? 1 : 0; }
J() jint F(POIS(00024WrpZoomLevels_getZoomLevel))(E, jlong p, jint c, jint i, jint k) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? t->pois[i].minZoom : 16; }
J() jint F(POIS(00024WrpVehicles_getLength))(E, jlong p, jint c, jint i) { Tt *t = base_tt(p); return POI_OK(t, c, i) ? t->pois[i].nLines : 0; }
J() jint F(POIS(00024WrpVehicles_getVehicleInd))(E, jlong p, jint c, jint i, jint k) {
	Tt *t = base_tt(p);
	return POI_OK(t, c, i) && k >= 0 && k < t->pois[i].nLines ? t->pois[i].lines[k] : -1;
}
J() jint F(POIS(00024WrpVehicles_getTnsTag))(E, jlong p, jint c, jint i, jint k) { return 0; }
J() jint F(POIS(00024WrpVehicles_getFlags))(E, jlong p, jint c, jint i, jint k) { return 0; }

#define LINE_OK(t, i) ((t) && (i) >= 0 && (i) < (t)->nLine)
#define VEHS(x) WrpTtBase_00024WrpVehicles_##x
J() jint F(VEHS(getId))(E, jlong p, jint i) { Tt *t = base_tt(p); return LINE_OK(t, i) ? t->lines[i].id : 0; }
J() jint F(VEHS(getVehicleCatIndex))(E, jlong p, jint i) { Tt *t = base_tt(p); return LINE_OK(t, i) ? t->lines[i].vcat : 0; }
J() jint F(VEHS(getTripNameStyleInd))(E, jlong p, jint i, jint tag) { Tt *t = base_tt(p); return LINE_OK(t, i) ? tt_line_tns(t, i) : -1; }
J() jint F(VEHS(getStyledIconInd))(E, jlong p, jint i) { Tt *t = base_tt(p); return LINE_OK(t, i) ? tt_line_icon(t, i) : 0; }
J() jint F(VEHS(findVehicle))(E, jlong p, jint id) {
	Tt *t = base_tt(p);
	for (int i = 0; t && i < t->nLine; i++) if (t->lines[i].id == id) return i;
	return -1;
}
J() jlong F(VEHS(generateNameS))(E, jlong p, jint i, jint trip, jint lang, jint key, jint unique) {
	Tt *t = base_tt(p);
	return LINE_OK(t, i) ? str_own(tt_line_name(t, i, lang, key)) : P(str_c(""));
}

static void vpd_fill(OVehPathDir *d, const Tt *t, const Line *l, int from, int to) {
	obj_init(&d->h, T_VEHPATHDIR);
	d->n = to - from;
	d->dirs = calloc(d->n ? d->n : 1, sizeof(OVehStopDir));
	for (int k = from; k < to; k++) {
		OVehStopDir *s = &d->dirs[k - from];
		obj_init(&s->h, T_VEHSTOPDIR);
		obj_init(&s->path.h, T_VEHSTOPPATH);
		s->vehStopInd = l->vsInd[k];
		s->cat = 0;
		s->poi = t->stops[l->vs[k]].poi;
		s->nPaths = k + 1 < to ? 1 : 0;
		s->path.offset = 1;
		s->path.pathInd = from == 0 ? 0 : 1;
		s->path.from = l->vs[k];
		s->path.to = k + 1 < to ? l->vs[k + 1] : l->vs[k];
	}
}

/* forward = the line's direction-0 stops, backward = direction 1; a vehicle stop's path to the next
 * stop is path 0 forward, path 1 backward */
J() jlong F(VEHS(generateVehPathPtr))(E, jlong p, jint i, jint type) {
	Tt *t = base_tt(p);
	if (!LINE_OK(t, i)) return 0;
	const Line *l = &t->lines[i];
	OVehPath *v = obj_new(sizeof(OVehPath), T_VEHPATH);
	vpd_fill(&v->fw, t, l, 0, l->nFw);
	vpd_fill(&v->bw, t, l, l->nFw, l->nVs);
	return P(v);
}
J() jlong F(VEHS(getIntermLinePtr))(E, jlong p, jint i, jint vehStop, jint pathInd) {
	Tt *t = base_tt(p);
	if (!LINE_OK(t, i)) return 0;
	const Line *l = &t->lines[i];
	int from = pathInd == 0 ? 0 : l->nFw, to = pathInd == 0 ? l->nFw : l->nVs;
	for (int k = from; pathInd >= 0 && pathInd <= 1 && k + 1 < to; k++) {
		if (l->vsInd[k] != vehStop) continue;
		const Stop *a = &t->stops[l->vs[k]], *b = &t->stops[l->vs[k + 1]];
		return locline(a->lat, a->lon, b->lat, b->lon);
	}
	return 0;
}

#define VCAT_OK(t, i) ((t) && (i) >= 0 && (i) < (t)->nVcat)
#define VCATS(x) WrpTtBase_00024WrpVehicleCats_##x
J() jint F(VCATS(getId))(E, jlong p, jint i) { Tt *t = base_tt(p); return VCAT_OK(t, i) ? t->vcats[i].id : 0; }
J() jint F(VCATS(getLength))(E, jlong p) { Tt *t = base_tt(p); return t ? t->nVcat : 0; }
J() jint F(VCATS(getOrderKey))(E, jlong p, jint i) { Tt *t = base_tt(p); return VCAT_OK(t, i) ? t->vcats[i].orderKey : 0; }
J() jint F(VCATS(getCategoryId))(E, jlong p, jint i) { Tt *t = base_tt(p); return VCAT_OK(t, i) ? t->vcats[i].categoryId : 0; }
J() jint F(VCATS(getStyledIconInd))(E, jlong p, jint i) { Tt *t = base_tt(p); return VCAT_OK(t, i) ? i : 0; }
J() jlong F(VCATS(generateNameS))(E, jlong p, jint i, jint lang, jint key) {
	Tt *t = base_tt(p);
	return VCAT_OK(t, i) ? str_own(tt_vcat_name(t, i, lang, key)) : P(str_c(""));
}
J() jint F(VCATS(getTripNameStyleInd))(E, jlong p, jint i, jint tag) { Tt *t = base_tt(p); return VCAT_OK(t, i) ? i : -1; }

J() jint F(WrpTtBase_00024WrpStyledIcons_getIconType)(E, jlong p, jint i) { Tt *t = base_tt(p); return t ? tt_icon_type(t, i) : 13; }
J() jint F(WrpTtBase_00024WrpStyledIcons_00024WrpColors_getLength)(E, jlong p, jint i) {
	Tt *t = base_tt(p);
	int tags[2]; unsigned rgbs[2];
	return t ? tt_icon_colors(t, i, tags, rgbs) : 0;
}
J() jint F(WrpTtBase_00024WrpStyledIcons_00024WrpColors_getColor)(E, jlong p, jint i, jint k) {
	Tt *t = base_tt(p);
	int tags[2]; unsigned rgbs[2];
	if (!t || k < 0 || k >= tt_icon_colors(t, i, tags, rgbs)) return 0;
	return (int)(((rgbs[k] & 0xff) << 16) | (rgbs[k] & 0xff00) | ((rgbs[k] >> 16) & 0xff));
}
J() jint F(WrpTtBase_00024WrpStyledIcons_00024WrpColors_getTag)(E, jlong p, jint i, jint k) {
	Tt *t = base_tt(p);
	int tags[2]; unsigned rgbs[2];
	if (!t || k < 0 || k >= tt_icon_colors(t, i, tags, rgbs)) return -1;
	return tags[k];
}
J() jint F(WrpTtBase_00024WrpTripNameStyles_getAttr)(E, jlong p, jint tns, jint id) { Tt *t = base_tt(p); return t ? tt_tns_attr(t, tns, id) : 0; }
J() jint F(WrpTtBase_00024WrpTripNameStyles_getTagByCaseInd)(E, jlong p, jint c) { return c; }

/* ---- groups ---- */

J() jlong F(WrpGroups_00024WrpGroupDef_create)(E, jlongArray defs, jint n) {
	int m;
	jlong *v = longs(env, defs, n, &m);
	OGroupDef *g = obj_new(sizeof(OGroupDef), T_GROUPDEF);
	g->defs = calloc(m ? m : 1, sizeof(OTtDef *));
	for (int i = 0; i < m; i++) if ((g->defs[g->n] = obj_get(v[i], T_TTDEF))) g->n++;
	free(v);
	return P(g);
}
J() void F(WrpGroups_00024WrpGroupDef_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpGroups_00024WrpGroupBase_create)(E, jlong gd, jlongArray bases, jint n) {
	int m;
	jlong *v = longs(env, bases, n, &m);
	OGroupBase *g = obj_new(sizeof(OGroupBase), T_GROUPBASE);
	g->bases = calloc(m ? m : 1, sizeof(OTtBase *));
	for (int i = 0; i < m; i++) if ((g->bases[g->n] = obj_get(v[i], T_TTBASE))) g->n++;
	free(v);
	return P(g);
}
J() void F(WrpGroups_00024WrpGroupBase_dispose)(E, jlong p) { obj_free(p); }
J() jboolean F(WrpGroups_00024WrpGroupBase_checkPoiExistsById)(E, jlong p, jint id) {
	GET(OGroupBase, g, p, T_GROUPBASE, JNI_FALSE);
	for (int i = 0; i < g->n; i++) if (tt_poi_by_id(g->bases[i]->def->tt, id) >= 0) return JNI_TRUE;
	return JNI_FALSE;
}

/* ---- place handles ---- */

J() jint F(WrpCommon_00024WrpStop_getStopIndex)(E, jlong p) { GET(OStop, s, p, T_STOP, -1); return s->ind; }
J() jlong F(WrpCommon_00024WrpStop_getTtBaseCPtr)(E, jlong p) { GET(OStop, s, p, T_STOP, 0); return P(s->base); }
J() jlong F(WrpCommon_00024WrpStopWithTransfer_getStopCPtr)(E, jlong p) { GET(OStopWT, s, p, T_STOPWT, 0); return P(&s->stop); }
J() jint F(WrpCommon_00024WrpStopWithTransfer_getDistance)(E, jlong p) { GET(OStopWT, s, p, T_STOPWT, -1); return s->dist; }
J() jint F(WrpCommon_00024WrpStopWithTransfer_getTimeSpan32)(E, jlong p) { GET(OStopWT, s, p, T_STOPWT, -1); return s->time32; }
J() jint F(WrpCommon_00024WrpPoi_getPoiCatIndex)(E, jlong p) { GET(OPoi, x, p, T_POI, -1); return x->cat; }
J() jint F(WrpCommon_00024WrpPoi_getPoiIndex)(E, jlong p) { GET(OPoi, x, p, T_POI, -1); return x->ind; }
J() jlong F(WrpCommon_00024WrpPoi_getTtBaseCPtr)(E, jlong p) { GET(OPoi, x, p, T_POI, 0); return P(x->base); }
J() jlong F(WrpCommon_00024WrpGroupPoi_getPoiAtCPtr)(E, jlong p, jint i) {
	GET(OGroupPoi, g, p, T_GROUPPOI, 0);
	return i >= 0 && i < g->n ? P(&g->pois[i]) : 0;
}
J() jint F(WrpCommon_00024WrpGroupPoi_getPoisCount)(E, jlong p) { GET(OGroupPoi, g, p, T_GROUPPOI, 0); return g->n; }
J() void F(WrpCommon_00024WrpGroupPoi_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpCommon_00024WrpGroupPoi_00024WrpGroupPoiGroup_create)(E, jlong gb, jint poiId) {
	GET(OGroupBase, g, gb, T_GROUPBASE, 0);
	return P(gp_make(g, poiId));
}
J() jlong F(WrpCommon_00024WrpGroupPoiWithTransfer_getGroupPoiCPtr)(E, jlong p) { GET(OGroupPoiWT, g, p, T_GROUPPOIWT, 0); return P(g->gp); }

#define VP(x) WrpCommon_00024##x
J() jlong F(VP(WrpVehPath_getVehPathFwCPtr))(E, jlong p) { GET(OVehPath, v, p, T_VEHPATH, 0); return P(&v->fw); }
J() jlong F(VP(WrpVehPath_getVehPathBwCPtr))(E, jlong p) { GET(OVehPath, v, p, T_VEHPATH, 0); return P(&v->bw); }
J() void F(VP(WrpVehPath_dispose))(E, jlong p) { obj_free(p); }
J() jlong F(VP(WrpVehPathDir_getVehStopDirAtCPtr))(E, jlong p, jint i) { GET(OVehPathDir, d, p, T_VEHPATHDIR, 0); return i >= 0 && i < d->n ? P(&d->dirs[i]) : 0; }
J() jint F(VP(WrpVehPathDir_getVehStopDirCount))(E, jlong p) { GET(OVehPathDir, d, p, T_VEHPATHDIR, 0); return d->n; }
J() jlong F(VP(WrpVehStopDir_getVehStopPathAtCPtr))(E, jlong p, jint i) { GET(OVehStopDir, d, p, T_VEHSTOPDIR, 0); return i >= 0 && i < d->nPaths ? P(&d->path) : 0; }
J() jint F(VP(WrpVehStopDir_getVehStopPathCount))(E, jlong p) { GET(OVehStopDir, d, p, T_VEHSTOPDIR, 0); return d->nPaths; }
J() jint F(VP(WrpVehStopDir_getVehStopInd))(E, jlong p) { GET(OVehStopDir, d, p, T_VEHSTOPDIR, -1); return d->vehStopInd; }
J() jint F(VP(WrpVehStopDir_getPoiCatInd))(E, jlong p) { GET(OVehStopDir, d, p, T_VEHSTOPDIR, -1); return d->cat; }
J() jint F(VP(WrpVehStopDir_getPoiInd))(E, jlong p) { GET(OVehStopDir, d, p, T_VEHSTOPDIR, -1); return d->poi; }
J() jint F(VP(WrpVehStopPath_getVehStopDirIndOffset))(E, jlong p) { GET(OVehStopPath, s, p, T_VEHSTOPPATH, 0); return s->offset; }
J() jint F(VP(WrpVehStopPath_getVehStopPathInd))(E, jlong p) { GET(OVehStopPath, s, p, T_VEHSTOPPATH, 0); return s->pathInd; }
J() jint F(VP(WrpVehStopPath_getStopFromInd))(E, jlong p) { GET(OVehStopPath, s, p, T_VEHSTOPPATH, -1); return s->from; }
J() jint F(VP(WrpVehStopPath_getStopToInd))(E, jlong p) { GET(OVehStopPath, s, p, T_VEHSTOPPATH, -1); return s->to; }

/* ---- places (FD, FJ, AC, PM families share one struct) ---- */

static jlong place_loc(jlong pt) {
	OPlace *r = obj_new(sizeof(OPlace), T_PLACE);
	r->kind = PL_LOC;
	loc_of(pt, &r->lat, &r->lon);
	return P(r);
}

static jlong place_gp(jlong gp) {
	OPlace *r = obj_new(sizeof(OPlace), T_PLACE);
	r->kind = PL_GROUPPOI;
	r->gp = CHILD(gp_copy(obj_get(gp, T_GROUPPOI)));
	r->lat = r->lon = INT_MIN;
	if (r->gp->n) {
		const Poi *p = &r->gp->pois[0].base->def->tt->pois[r->gp->pois[0].ind];
		r->lat = p->lat;
		r->lon = p->lon;
	}
	return P(r);
}

static jlong place_gp_of(jlong p) { GET(OPlace, x, p, T_PLACE, 0); return P(x->gp); }

J() void F(WrpFindDeparturesAlg_00024WrpFdPlace_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpFindDeparturesAlg_00024WrpFdPlace_00024WrpLocation_create)(E, jlong pt) { return place_loc(pt); }
J() jlong F(WrpFindDeparturesAlg_00024WrpFdPlace_00024WrpGroupPoi_create)(E, jlong gp) { return place_gp(gp); }
J() void F(WrpFindJourneysAlg_00024WrpFjPlace_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpFindJourneysAlg_00024WrpFjPlace_00024WrpLocation_create)(E, jlong pt) { return place_loc(pt); }
J() jlong F(WrpFindJourneysAlg_00024WrpFjPlace_00024WrpGroupPoi_create)(E, jlong gp) { return place_gp(gp); }
J() void F(WrpAutoComplete_00024WrpAcPlace_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpAutoComplete_00024WrpAcPlace_00024WrpGroupPoi_create)(E, jlong gp) { return place_gp(gp); }
J() jlong F(WrpAutoComplete_00024WrpAcPlace_00024WrpGroupPoi_getGroupPoiCPtr)(E, jlong p) { return place_gp_of(p); }
J() jlong F(WrpAutoComplete_00024WrpAcPlace_00024WrpNamedPlace_create)(E, jlong name, jlong pt, jlong mode, jintArray tts, jint n) {
	OPlace *r = obj_new(sizeof(OPlace), T_PLACE);
	OStr *s = obj_get(name, T_STR), *m = obj_get(mode, T_STR);
	r->kind = PL_NAMED;
	loc_of(pt, &r->lat, &r->lon);
	r->name = CHILD(s ? str_new(s->s, s->len) : str_c(""));
	r->mode = CHILD(m ? str_new(m->s, m->len) : str_c(""));
	r->tts = ints(env, tts, n, &r->nTt);
	return P(r);
}
J() void F(WrpPlacesOnMapAlg_00024WrpPmPlace_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpPlacesOnMapAlg_00024WrpPmPlace_00024WrpGroupPoi_getGroupPoiCPtr)(E, jlong p) { return place_gp_of(p); }
J() jlong F(WrpPlacesOnMapAlg_00024WrpPmPlace_00024WrpCustomPlace_create)(E, jlong name, jlong pt) {
	OPlace *r = obj_new(sizeof(OPlace), T_PLACE);
	OStr *s = obj_get(name, T_STR);
	r->kind = PL_NAMED;
	loc_of(pt, &r->lat, &r->lon);
	r->name = CHILD(s ? str_new(s->s, s->len) : str_c(""));
	return P(r);
}

/* ---- stops of a place ---- */

static int cmp_cand(const void *a, const void *b) {
	const Cand *x = a, *y = b;
	return x->dist != y->dist ? (x->dist < y->dist ? -1 : 1) : (x->tti != y->tti ? x->tti - y->tti : x->stop - y->stop);
}

/* a group poi gives all its stops (no walk); a location gives the stops within maxSec[tti] walk,
 * nearest first, at most MAX_STOPS */
int place_stops(const OGroupBase *gb, const OPlace *pl, const int *maxSec, Cand **out) {
	int n = 0, cap = 16;
	Cand *v = malloc(sizeof(Cand) * cap);
	if (pl->kind == PL_GROUPPOI && pl->gp) {
		for (int i = 0; i < pl->gp->n; i++) {
			const OPoi *po = &pl->gp->pois[i];
			int tti = gb_index(gb, po->base);
			if (tti < 0) continue;
			const Tt *t = po->base->def->tt;
			for (int s = 0; s < t->nStop; s++) {
				if (t->stops[s].poi != po->ind) continue;
				if (n == cap) v = realloc(v, sizeof(Cand) * (cap *= 2));
				v[n++] = (Cand){ tti, s, 0, 0, 1 };
			}
		}
	} else if (loc_valid(pl->lat, pl->lon)) {
		for (int tti = 0; tti < gb->n; tti++) {
			const Tt *t = gb->bases[tti]->def->tt;
			for (int s = 0; s < t->nStop; s++) {
				double d = geo_dist(pl->lat, pl->lon, t->stops[s].lat, t->stops[s].lon);
				int w = walk_s(d);
				if (w > (maxSec ? maxSec[tti] : MAX_WALK_S)) continue;
				if (n == cap) v = realloc(v, sizeof(Cand) * (cap *= 2));
				v[n++] = (Cand){ tti, s, (int)lround(d), w, 0 };
			}
		}
		qsort(v, n, sizeof(Cand), cmp_cand);
		if (n > MAX_STOPS) n = MAX_STOPS;
	}
	*out = v;
	return n;
}

void stopwt_set(OStopWT *w, const OGroupBase *gb, const Cand *c) {
	obj_init(&w->h, T_STOPWT);
	obj_init(&w->stop.h, T_STOP);
	w->stop.base = gb->bases[c->tti];
	w->stop.ind = c->stop;
	w->time32 = c->time32;
	w->dist = c->dist;
}

/* ---- departures alg: the base-only searches ---- */

J() jlong F(WrpFindDeparturesAlg_findStopsAroundPtr)(E, jlong gbp, jlong placep, jboolean departs) {
	GET(OGroupBase, gb, gbp, T_GROUPBASE, 0);
	OStopRes *r = obj_new(sizeof(OStopRes), T_STOPRES);
	OPlace *pl = obj_get(placep, T_PLACE);
	Cand *c = NULL;
	int n = pl ? place_stops(gb, pl, NULL, &c) : 0;
	r->v = calloc(n ? n : 1, sizeof(OStopWT));
	for (int i = 0; i < n; i++) {
		const Stop *s = &gb->bases[c[i].tti]->def->tt->stops[c[i].stop];
		if (departs ? s->hasDep : s->hasArr) stopwt_set(&r->v[r->n++], gb, &c[i]);
	}
	free(c);
	return P(r);
}
J() jint F(WrpFindDeparturesAlg_00024WrpFdStopAroundResult_getStopWithTransferCount)(E, jlong p) { GET(OStopRes, r, p, T_STOPRES, 0); return r->n; }
J() jlong F(WrpFindDeparturesAlg_00024WrpFdStopAroundResult_getStopWithTransferAtCPtr)(E, jlong p, jint i) {
	GET(OStopRes, r, p, T_STOPRES, 0);
	return i >= 0 && i < r->n ? P(&r->v[i]) : 0;
}
J() void F(WrpFindDeparturesAlg_00024WrpFdStopAroundResult_dispose)(E, jlong p) { obj_free(p); }

typedef struct { int id, dist; } IdDist;
static int cmp_iddist(const void *a, const void *b) {
	const IdDist *x = a, *y = b;
	return x->dist != y->dist ? (x->dist < y->dist ? -1 : 1) : (x->id < y->id ? -1 : x->id > y->id);
}

/* group pois within STATION_RADIUS_M of the place, nearest first */
J() jlong F(WrpFindDeparturesAlg_findStationsAroundPtr)(E, jlong gbp, jlong placep) {
	GET(OGroupBase, gb, gbp, T_GROUPBASE, 0);
	OStationRes *r = obj_new(sizeof(OStationRes), T_STATIONRES);
	OPlace *pl = obj_get(placep, T_PLACE);
	int n = 0, total = group_poi_count(gb);
	IdDist *v = malloc(sizeof(IdDist) * (total ? total : 1));
	if (pl && loc_valid(pl->lat, pl->lon)) {
		ISet seen;
		iset_init(&seen, total);
		for (int tti = 0; tti < gb->n; tti++) {
			const Tt *t = gb->bases[tti]->def->tt;
			for (int i = 0; i < t->nPoi; i++) {
				if (!iset_add(&seen, t->pois[i].id)) continue;
				double d = geo_dist(pl->lat, pl->lon, t->pois[i].lat, t->pois[i].lon);
				if (d <= STATION_RADIUS_M) v[n++] = (IdDist){ t->pois[i].id, (int)lround(d) };
			}
		}
		iset_free(&seen);
	}
	qsort(v, n, sizeof(IdDist), cmp_iddist);
	if (n > MAX_STOPS) n = MAX_STOPS;
	r->err = n ? 0 : 1;
	r->v = calloc(n ? n : 1, sizeof(OGroupPoiWT *));
	for (int i = 0; i < n; i++) {
		OGroupPoiWT *w = obj_new(sizeof(OGroupPoiWT), T_GROUPPOIWT);
		w->gp = CHILD(gp_make(gb, v[i].id));
		w->dist = v[i].dist;
		w->time32 = walk_s(v[i].dist);
		r->v[r->n++] = CHILD(w);
	}
	free(v);
	return P(r);
}
J() jint F(WrpFindDeparturesAlg_00024WrpFdStationAroundResult_getErrorCode)(E, jlong p) { GET(OStationRes, r, p, T_STATIONRES, 1); return r->err; }
J() jlong F(WrpFindDeparturesAlg_00024WrpFdStationAroundResult_getStationWithTransferAtCPtr)(E, jlong p, jint i) {
	GET(OStationRes, r, p, T_STATIONRES, 0);
	return i >= 0 && i < r->n ? P(r->v[i]) : 0;
}
J() jint F(WrpFindDeparturesAlg_00024WrpFdStationAroundResult_getStationWithTransferCount)(E, jlong p) { GET(OStationRes, r, p, T_STATIONRES, 0); return r->n; }
J() void F(WrpFindDeparturesAlg_00024WrpFdStationAroundResult_dispose)(E, jlong p) { obj_free(p); }

/* ---- journeys alg: path stops ---- */

#define FJ(x) WrpFindJourneysAlg_00024##x
J() jlong F(FJ(WrpFjAlgParams_create))(E, jintArray v, jint n) {
	OFjAlgParams *r = obj_new(sizeof(OFjAlgParams), T_FJALGPARAMS);
	r->v = ints(env, v, n, &r->n);
	return P(r);
}
J() void F(FJ(WrpFjAlgParams_dispose))(E, jlong p) { obj_free(p); }
J() jlong F(FJ(WrpFjPlaceList_create))(E, jlongArray places, jint n, jboolean interchange) {
	int m;
	jlong *v = longs(env, places, n, &m);
	OFjPlaceList *r = obj_new(sizeof(OFjPlaceList), T_FJPLACELIST);
	r->v = calloc(m ? m : 1, sizeof(OPlace *));
	for (int i = 0; i < m; i++) {
		OPlace *pl = obj_get(v[i], T_PLACE);
		r->v[r->n++] = pl ? place_copy(pl) : obj_new(sizeof(OPlace), T_PLACE);
		if (!pl) r->v[r->n - 1]->lat = r->v[r->n - 1]->lon = INT_MIN;
	}
	free(v);
	return P(r);
}
J() void F(FJ(WrpFjPlaceList_dispose))(E, jlong p) { obj_free(p); }

OFjAlgParams *params_copy(jlong p) {
	OFjAlgParams *s = obj_get(p, T_FJALGPARAMS), *r = obj_new(sizeof(OFjAlgParams), T_FJALGPARAMS);
	r->n = s ? s->n : 0;
	r->v = malloc(sizeof(int) * (r->n ? r->n : 1));
	if (r->n) memcpy(r->v, s->v, sizeof(int) * r->n);
	return r;
}

J() jlong F(FJ(WrpFjPathStopsParam_create))(E, jlongArray path, jint n, jlong groupParams, jlongArray ttParams, jint nTt, jboolean useMult) {
	int m;
	jlong *v = longs(env, path, n, &m);
	OFjPsParam *r = obj_new(sizeof(OFjPsParam), T_FJPSPARAM);
	r->path = calloc(m ? m : 1, sizeof(OFjPlaceList *));
	for (int i = 0; i < m; i++) {
		OFjPlaceList *src = obj_get(v[i], T_FJPLACELIST), *c = obj_new(sizeof(OFjPlaceList), T_FJPLACELIST);
		c->n = src ? src->n : 0;
		c->v = calloc(c->n ? c->n : 1, sizeof(OPlace *));
		for (int j = 0; j < c->n; j++) c->v[j] = place_copy(src->v[j]);
		r->path[r->nPath++] = c;
	}
	free(v);
	v = longs(env, ttParams, nTt, &m);
	r->tt = calloc(m ? m : 1, sizeof(OFjAlgParams *));
	for (int i = 0; i < m; i++) r->tt[r->nTt++] = params_copy(v[i]);
	free(v);
	r->useMult = useMult;
	return P(r);
}
J() void F(FJ(WrpFjPathStopsParam_dispose))(E, jlong p) { obj_free(p); }

/* per path entry, the stops of each of its places; the begin/end walk limit is the timetable's alg
 * param 10 (seconds, default MAX_WALK_S), times 1.5 for inaccurate (location) places with useMult */
J() jlong F(WrpFindJourneysAlg_findPathStopsPtr)(E, jlong gbp, jlong paramp) {
	GET(OGroupBase, gb, gbp, T_GROUPBASE, 0);
	GET(OFjPsParam, par, paramp, T_FJPSPARAM, 0);
	int *acc = malloc(sizeof(int) * (gb->n ? gb->n : 1)), *inacc = malloc(sizeof(int) * (gb->n ? gb->n : 1));
	for (int i = 0; i < gb->n; i++) {
		acc[i] = i < par->nTt && par->tt[i]->n > 10 && par->tt[i]->v[10] >= 0 ? par->tt[i]->v[10] : MAX_WALK_S;
		inacc[i] = par->useMult ? acc[i] * 3 / 2 : acc[i];
	}
	OFjPsRes *r = obj_new(sizeof(OFjPsRes), T_FJPSRES);
	r->v = calloc(par->nPath ? par->nPath : 1, sizeof(OFjStopList *));
	for (int i = 0; i < par->nPath; i++) {
		OFjPlaceList *pl = par->path[i];
		OFjStopList *sl = obj_new(sizeof(OFjStopList), T_FJSTOPLIST);
		int cap = 0;
		for (int j = 0; j < pl->n; j++) {
			Cand *c;
			int n = place_stops(gb, pl->v[j], inacc, &c);
			if (sl->n + n > cap) sl->v = realloc(sl->v, sizeof(OFjStopWT) * (cap = sl->n + n));
			for (int k = 0; k < n; k++) {
				OFjStopWT *w = &sl->v[sl->n++];
				memset(w, 0, sizeof(*w));
				obj_init(&w->h, T_FJSTOPWT);
				stopwt_set(&w->swt, gb, &c[k]);
				w->placeInd = j;
				w->maxAcc = acc[c[k].tti];
				w->maxInacc = inacc[c[k].tti];
				w->acc = c[k].acc;
			}
			free(c);
		}
		r->v[r->n++] = CHILD(sl);
	}
	free(acc);
	free(inacc);
	return P(r);
}
J() jint F(FJ(WrpFjPathStopsResult_getStopListCount))(E, jlong p) { GET(OFjPsRes, r, p, T_FJPSRES, 0); return r->n; }
J() jlong F(FJ(WrpFjPathStopsResult_getStopListAtCPtr))(E, jlong p, jint i) { GET(OFjPsRes, r, p, T_FJPSRES, 0); return i >= 0 && i < r->n ? P(r->v[i]) : 0; }
J() void F(FJ(WrpFjPathStopsResult_dispose))(E, jlong p) { obj_free(p); }
J() jlong F(FJ(WrpFjStopList_getStopAtCPtr))(E, jlong p, jint i) { GET(OFjStopList, l, p, T_FJSTOPLIST, 0); return i >= 0 && i < l->n ? P(&l->v[i]) : 0; }
J() jint F(FJ(WrpFjStopList_getStopsCount))(E, jlong p) { GET(OFjStopList, l, p, T_FJSTOPLIST, 0); return l->n; }
J() jboolean F(FJ(WrpFjStopWithTransfer_getIsAccurate))(E, jlong p) { GET(OFjStopWT, w, p, T_FJSTOPWT, JNI_FALSE); return w->acc ? JNI_TRUE : JNI_FALSE; }
J() jint F(FJ(WrpFjStopWithTransfer_getMaxTimeSpan32Accurate))(E, jlong p) { GET(OFjStopWT, w, p, T_FJSTOPWT, -1); return w->maxAcc; }
J() jint F(FJ(WrpFjStopWithTransfer_getMaxTimeSpan32Inaccurate))(E, jlong p) { GET(OFjStopWT, w, p, T_FJSTOPWT, -1); return w->maxInacc; }
J() jlong F(FJ(WrpFjStopWithTransfer_getStopWithTransferCPtr))(E, jlong p) { GET(OFjStopWT, w, p, T_FJSTOPWT, 0); return P(&w->swt); }
J() jint F(FJ(WrpFjStopWithTransfer_getPlaceInd))(E, jlong p) { GET(OFjStopWT, w, p, T_FJSTOPWT, 0); return w->placeInd; }

/* ---- autocomplete ---- */

#define AC(x) WrpAutoComplete_00024##x
static OPlace **places_copy(JNIEnv *env, jlongArray a, int n, int *outN) {
	int m;
	jlong *v = longs(env, a, n, &m);
	OPlace **r = calloc(m ? m : 1, sizeof(OPlace *));
	*outN = 0;
	for (int i = 0; i < m; i++) {
		OPlace *pl = obj_get(v[i], T_PLACE);
		r[(*outN)++] = pl ? place_copy(pl) : NULL;
	}
	free(v);
	return r;
}

J() jlong F(AC(WrpAutoCompleteGroup_create))(E, jlong gbp, jintArray langs, jint nLang, jlongArray fav, jint nFav, jlongArray hist, jint nHist,
		jlongArray user, jint nUser, jlongArray spec, jint nSpec, jint flagsAny, jint flagsNone) {
	GET(OGroupBase, gb, gbp, T_GROUPBASE, 0);
	OAcGroup *g = obj_new(sizeof(OAcGroup), T_ACGROUP);
	g->gb = gb;
	g->langs = ints(env, langs, nLang, &g->nLang);
	g->lists[0] = places_copy(env, fav, nFav, &g->n[0]);
	g->lists[1] = places_copy(env, hist, nHist, &g->n[1]);
	g->lists[2] = places_copy(env, user, nUser, &g->n[2]);
	g->lists[3] = places_copy(env, spec, nSpec, &g->n[3]);
	g->flagsAny = flagsAny;
	g->flagsNone = flagsNone;
	return P(g);
}
J() void F(WrpAutoComplete_dispose)(E, jlong p) { obj_free(p); }

typedef struct { int id, tti, poi; double key1; char *norm; } AcCand;
static int cmp_accand(const void *a, const void *b) {
	const AcCand *x = a, *y = b;
	if (x->key1 != y->key1) return x->key1 < y->key1 ? -1 : 1;
	int c = strcmp(x->norm, y->norm);
	return c ? c : (x->id < y->id ? -1 : x->id > y->id);
}

static char *poi_name(const OGroupBase *gb, const OAcGroup *g, const OPoi *po, int desc) {
	int tti = gb_index(gb, po->base), lang = tti >= 0 && tti < g->nLang ? g->langs[tti] : 0;
	const Poi *p = &po->base->def->tt->pois[po->ind];
	return txt_lang(desc ? p->desc : p->name, lang);
}

static OAcSugg *ac_sugg(OPlace *place, char *name, char *desc, int list, int ind) {
	OAcSugg *s = obj_new(sizeof(OAcSugg), T_ACSUGG);
	s->place = CHILD(place);
	str_set(&s->name, name);
	str_set(&s->desc, desc);
	free(name);
	free(desc);
	for (int i = 0; i < 4; i++) s->idx[i] = i == list ? ind : -1;
	return s;
}

/* fav, hist, user and spec places whose name matches, then the group's places, the given
 * timetables first (every query word a prefix of a word of the name), nearest or most important
 * first */
J() jlong F(WrpAutoComplete_getAcSuggestionsPtr)(E, jlong gp, jlong textp, jlong locp, jboolean nearby, jint maxPrio,
		jintArray allowed, jint nAllowed, jboolean unused, jint pageSize, jint pageInd, jobject outMore) {
	OAcList *res = obj_new(sizeof(OAcList), T_ACLIST);
	OAcGroup *g = obj_get(gp, T_ACGROUP);
	set_bool(env, outMore, 0);
	if (!g) return P(res);
	const OGroupBase *gb = g->gb;
	OStr *text = obj_get(textp, T_STR);
	char *norm = txt_norm(text ? text->s : ""), **tok;
	int nTok = txt_tokens(norm, &tok), lat, lon;
	loc_of(locp, &lat, &lon);
	int byDist = nearby && loc_valid(lat, lon);
	if (pageSize <= 0) pageSize = AC_PAGE;
	int total = group_poi_count(gb), nAll = 0, cap = 16;
	for (int l = 0; l < 4; l++) cap += g->n[l];
	OAcSugg **all = malloc(sizeof(OAcSugg *) * (cap + total));
	ISet seen;
	iset_init(&seen, total + cap);

	for (int l = 0; l < 4; l++) {
		for (int i = 0; i < g->n[l]; i++) {
			OPlace *pl = g->lists[l][i];
			if (!pl) continue;
			char *name, *desc;
			if (pl->kind == PL_GROUPPOI) {
				if (!pl->gp || !pl->gp->n) continue;
				int id = pl->gp->pois[0].base->def->tt->pois[pl->gp->pois[0].ind].id;
				if (iset_has(&seen, id)) continue;
				name = poi_name(gb, g, &pl->gp->pois[0], 0);
				desc = poi_name(gb, g, &pl->gp->pois[0], 1);
				char *nn = txt_norm(name);
				int ok = txt_match(nn, tok, nTok);
				free(nn);
				if (!ok) { free(name); free(desc); continue; }
				iset_add(&seen, id);
			} else {
				name = strdup(pl->name ? pl->name->s : "");
				const char *bar = pl->mode ? strchr(pl->mode->s, '|') : NULL;
				desc = strdup(bar ? bar + 1 : "");
				char *nn = txt_norm(name);
				int ok = txt_match(nn, tok, nTok);
				free(nn);
				if (!ok) { free(name); free(desc); continue; }
			}
			all[nAll++] = ac_sugg(place_copy(pl), name, desc, l, i);
		}
	}

	int nAllowedTt;
	int *allowedTt = ints(env, allowed, nAllowed, &nAllowedTt);
	/* the given timetables have priority; the group's other timetables follow them */
	allowedTt = realloc(allowedTt, sizeof(int) * (nAllowedTt + gb->n + 1));
	for (int t = 0; t < gb->n; t++) {
		int given = 0;
		for (int a = 0; a < nAllowedTt && !given; a++) given = allowedTt[a] == t;
		if (!given) allowedTt[nAllowedTt++] = t;
	}
	AcCand *cand = malloc(sizeof(AcCand) * (total ? total : 1));
	int nCand = 0, flags = 3;
	if ((g->flagsAny == 0 || (flags & g->flagsAny)) && !(flags & g->flagsNone)) {
		for (int a = 0; a < nAllowedTt; a++) {
			int tti = allowedTt[a];
			if (tti < 0 || tti >= gb->n) continue;
			const Tt *t = gb->bases[tti]->def->tt;
			int lang = tti < g->nLang ? g->langs[tti] : 0;
			for (int i = 0; i < t->nPoi; i++) {
				const Poi *p = &t->pois[i];
				if (iset_has(&seen, p->id)) continue;
				if (nTok == 0 && p->priority > maxPrio) continue;
				char *name = txt_lang(p->name, lang), *nn = txt_norm(name);
				free(name);
				if (!txt_match(nn, tok, nTok)) { free(nn); continue; }
				iset_add(&seen, p->id);
				double key = byDist ? geo_dist(lat, lon, p->lat, p->lon) : p->priority;
				cand[nCand++] = (AcCand){ p->id, tti, i, key, nn };
			}
		}
	}
	qsort(cand, nCand, sizeof(AcCand), cmp_accand);

	int count = nAll + nCand, from = pageInd > 0 ? pageInd * pageSize : 0, to = pageSize < count - from ? from + pageSize : count;
	set_bool(env, outMore, count > to);
	res->v = calloc(count + 1, sizeof(OAcSugg *));
	for (int k = 0; k < count; k++) {
		if (k < from || k >= to) {
			if (k < nAll) obj_free(P(all[k]));
			continue;
		}
		if (k < nAll) { res->v[res->n++] = CHILD(all[k]); continue; }
		const AcCand *c = &cand[k - nAll];
		OPlace *pl = obj_new(sizeof(OPlace), T_PLACE);
		const Poi *p = &gb->bases[c->tti]->def->tt->pois[c->poi];
		pl->kind = PL_GROUPPOI;
		pl->gp = CHILD(gp_make(gb, c->id));
		pl->lat = p->lat;
		pl->lon = p->lon;
		int lang = c->tti < g->nLang ? g->langs[c->tti] : 0;
		res->v[res->n++] = CHILD(ac_sugg(pl, txt_lang(p->name, lang), txt_lang(p->desc, lang), -1, -1));
	}
	for (int i = 0; i < nCand; i++) free(cand[i].norm);
	free(cand);
	free(allowedTt);
	free(all);
	iset_free(&seen);
	free(tok);
	free(norm);
	return P(res);
}
J() jlong F(AC(WrpAcSuggestionList_getSuggestionAtCPtr))(E, jlong p, jint i) { GET(OAcList, l, p, T_ACLIST, 0); return i >= 0 && i < l->n ? P(l->v[i]) : 0; }
J() jint F(AC(WrpAcSuggestionList_getSuggestionsCount))(E, jlong p) { GET(OAcList, l, p, T_ACLIST, 0); return l->n; }
J() void F(AC(WrpAcSuggestionList_dispose))(E, jlong p) { obj_free(p); }
J() jlong F(AC(WrpAcSuggestion_getAcPlaceCPtr))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, 0); return P(s->place); }
J() jlong F(AC(WrpAcSuggestion_getFormattedNameCS))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, 0); return P(&s->name); }
J() jlong F(AC(WrpAcSuggestion_getFormattedDescCS))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, 0); return P(&s->desc); }
J() jint F(AC(WrpAcSuggestion_getIndexInFav))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, -1); return s->idx[0]; }
J() jint F(AC(WrpAcSuggestion_getIndexInHist))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, -1); return s->idx[1]; }
J() jint F(AC(WrpAcSuggestion_getIndexInUser))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, -1); return s->idx[2]; }
J() jint F(AC(WrpAcSuggestion_getIndexInSpec))(E, jlong p) { GET(OAcSugg, s, p, T_ACSUGG, -1); return s->idx[3]; }

/* ---- places on map ---- */

J() jlong F(WrpPlacesOnMapAlg_00024WrpPlacesOnMapAlgGroup_create)(E, jlong gbp, jlongArray customs, jint n) {
	GET(OGroupBase, gb, gbp, T_GROUPBASE, 0);
	OPmGroup *g = obj_new(sizeof(OPmGroup), T_PMGROUP);
	g->gb = gb;
	g->v = places_copy(env, customs, n, &g->n);
	return P(g);
}

static int in_box(int lat, int lon, int sLat, int wLon, int nLat, int eLon) {
	if (lat < sLat || lat > nLat) return 0;
	return wLon <= eLon ? lon >= wLon && lon <= eLon : lon >= wLon || lon <= eLon;
}

typedef struct { int id, prio; } IdPrio;
static int cmp_idprio(const void *a, const void *b) {
	const IdPrio *x = a, *y = b;
	return x->prio != y->prio ? (x->prio < y->prio ? -1 : 1) : (x->id < y->id ? -1 : x->id > y->id);
}

/* group places inside the box shown from their zoom level on, most important first; then the
 * custom places inside the box */
J() jlong F(WrpPlacesOnMapAlg_getPlacesOnMapPtr)(E, jlong gp, jlong swp, jlong nep, jint zoom) {
	GET(OPmGroup, g, gp, T_PMGROUP, 0);
	const OGroupBase *gb = g->gb;
	int sLat, wLon, nLat, eLon, total = group_poi_count(gb), n = 0;
	loc_of(swp, &sLat, &wLon);
	loc_of(nep, &nLat, &eLon);
	OPmRes *r = obj_new(sizeof(OPmRes), T_PMRES);
	IdPrio *v = malloc(sizeof(IdPrio) * (total ? total : 1));
	if (loc_valid(sLat, wLon) && loc_valid(nLat, eLon)) {
		ISet seen;
		iset_init(&seen, total);
		for (int tti = 0; tti < gb->n; tti++) {
			const Tt *t = gb->bases[tti]->def->tt;
			for (int i = 0; i < t->nPoi; i++) {
				const Poi *p = &t->pois[i];
				if (p->minZoom > zoom || !in_box(p->lat, p->lon, sLat, wLon, nLat, eLon) || !iset_add(&seen, p->id)) continue;
				v[n++] = (IdPrio){ p->id, p->priority };
			}
		}
		iset_free(&seen);
	}
	qsort(v, n, sizeof(IdPrio), cmp_idprio);
	if (n > PM_MAX) n = PM_MAX;
	r->v = calloc(n + g->n + 1, sizeof(OPlace *));
	r->idx = calloc(n + g->n + 1, sizeof(int));
	for (int i = 0; i < n; i++) {
		OPlace *pl = obj_new(sizeof(OPlace), T_PLACE);
		pl->kind = PL_GROUPPOI;
		pl->gp = CHILD(gp_make(gb, v[i].id));
		r->idx[r->n] = -1;
		r->v[r->n++] = CHILD(pl);
	}
	for (int i = 0; i < g->n; i++) {
		if (!g->v[i] || !in_box(g->v[i]->lat, g->v[i]->lon, sLat, wLon, nLat, eLon)) continue;
		r->idx[r->n] = i;
		r->v[r->n++] = CHILD(place_copy(g->v[i]));
	}
	free(v);
	return P(r);
}
J() jint F(WrpPlacesOnMapAlg_00024WrpPmResult_getPlacesCount)(E, jlong p) { GET(OPmRes, r, p, T_PMRES, 0); return r->n; }
J() jint F(WrpPlacesOnMapAlg_00024WrpPmResult_getPlaceIndexInParam)(E, jlong p, jint i) { GET(OPmRes, r, p, T_PMRES, -1); return i >= 0 && i < r->n ? r->idx[i] : -1; }
J() jlong F(WrpPlacesOnMapAlg_00024WrpPmResult_getPlaceAtCPtr)(E, jlong p, jint i) { GET(OPmRes, r, p, T_PMRES, 0); return i >= 0 && i < r->n ? P(r->v[i]) : 0; }
J() void F(WrpPlacesOnMapAlg_00024WrpPmResult_dispose)(E, jlong p) { obj_free(p); }

/* ---- vehicle suggestions ---- */

#define VA(x) WrpVehAutoComplete_00024##x
J() jlong F(VA(WrpVaAutoComplete_create))(E, jlongArray tts, jint n) {
	int m;
	jlong *v = longs(env, tts, n, &m);
	OVa *r = obj_new(sizeof(OVa), T_VA);
	r->v = calloc(m ? m : 1, sizeof(OTtBase *));
	for (int i = 0; i < m; i++) r->v[r->n++] = obj_get(v[i], T_TTBASE);
	free(v);
	return P(r);
}
J() void F(VA(WrpVaAutoComplete_dispose))(E, jlong p) { obj_free(p); }

typedef struct { int tti, line, order; const char *shortName; } VaCand;
static int cmp_vacand(const void *a, const void *b) {
	const VaCand *x = a, *y = b;
	if (x->tti != y->tti) return x->tti - y->tti;
	if (x->order != y->order) return x->order < y->order ? -1 : 1;
	long nx = strtol(x->shortName, NULL, 10), ny = strtol(y->shortName, NULL, 10);
	if (nx != ny) return nx < ny ? -1 : 1;
	int c = strcmp(x->shortName, y->shortName);
	return c ? c : x->line - y->line;
}

/* lines (vehicles) whose short name, long name or category name has a word starting with each query
 * word, then the trips whose number is the query */
J() jlong F(VA(WrpVaAutoComplete_getSuggestionsPtr))(E, jlong vap, jlong textp, jint maxRet, jboolean skip, jintArray ign, jint nIgn, jint pageInd, jobject outMore) {
	OVaList *r = obj_new(sizeof(OVaList), T_VALIST);
	OVa *va = obj_get(vap, T_VA);
	set_bool(env, outMore, 0);
	if (!va) return P(r);
	OStr *text = obj_get(textp, T_STR);
	char *norm = txt_norm(text ? text->s : ""), **tok;
	int nTok = txt_tokens(norm, &tok), total = 0, n = 0;
	for (int i = 0; i < va->n; i++) if (va->v[i]) total += va->v[i]->def->tt->nLine + va->v[i]->def->tt->nTrip;
	VaCand *c = malloc(sizeof(VaCand) * (total ? total : 1));
	for (int tti = 0; tti < va->n; tti++) {
		if (!va->v[tti]) continue;
		const Tt *t = va->v[tti]->def->tt;
		for (int l = 0; l < t->nLine; l++) {
			const Line *ln = &t->lines[l];
			const VCat *vc = &t->vcats[ln->vcat];
			char *all = malloc(strlen(ln->shortName) + strlen(ln->longName) + strlen(vc->name) + strlen(vc->abbrev) + 4);
			sprintf(all, "%s %s %s %s", ln->shortName, ln->longName, vc->name, vc->abbrev);
			char *nn = txt_norm(all);
			for (char *q = nn; *q; q++) if (*q == '~') *q = ' ';
			if (txt_match(nn, tok, nTok)) c[n++] = (VaCand){ tti, l, vc->orderKey, ln->shortName };
			free(nn);
			free(all);
		}
	}
	qsort(c, n, sizeof(VaCand), cmp_vacand);
	char *end;
	long number = text ? strtol(text->s, &end, 10) : 0;
	for (int tti = 0; tti < va->n && text && *text->s && !*end; tti++) {
		if (!va->v[tti]) continue;
		const Tt *t = va->v[tti]->def->tt;
		for (int i = 0; i < t->nTrip; i++) if (t->trips[i].number == number) c[n++] = (VaCand){ tti, i, -1, NULL };
	}
	int from = pageInd > 0 ? pageInd * VA_PAGE : 0, to = from + VA_PAGE;
	set_bool(env, outMore, n > to);
	r->v = calloc(VA_PAGE, sizeof(OVaSugg));
	for (int k = from; k < n && k < to; k++) {
		OVaSugg *s = &r->v[r->n++];
		obj_init(&s->h, T_VASUGG);
		s->type = c[k].shortName ? 0 : 1;
		s->tt = c[k].tti;
		s->ind = c[k].line;
	}
	free(c);
	free(tok);
	free(norm);
	return P(r);
}
J() jint F(VA(WrpVaSuggestion_getVaSuggestionType))(E, jlong p) { GET(OVaSugg, s, p, T_VASUGG, 0); return s->type; }
J() jint F(VA(WrpVaSuggestion_getTtInd))(E, jlong p) { GET(OVaSugg, s, p, T_VASUGG, 0); return s->tt; }
J() jint F(VA(WrpVaSuggestion_00024WrpVehicle_getVehicleInd))(E, jlong p) { GET(OVaSugg, s, p, T_VASUGG, -1); return s->ind; }
J() jint F(VA(WrpVaSuggestion_00024WrpTrip_getTripInd))(E, jlong p) { GET(OVaSugg, s, p, T_VASUGG, -1); return s->ind; }
J() void F(VA(WrpVaSuggestionList_dispose))(E, jlong p) { obj_free(p); }
J() jint F(VA(WrpVaSuggestionList_getSuggestionsCount))(E, jlong p) { GET(OVaList, l, p, T_VALIST, 0); return l->n; }
J() jlong F(VA(WrpVaSuggestionList_getSuggestionAtCPtr))(E, jlong p, jint i) { GET(OVaList, l, p, T_VALIST, 0); return i >= 0 && i < l->n ? P(&l->v[i]) : 0; }
