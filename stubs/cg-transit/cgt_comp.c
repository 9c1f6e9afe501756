/*
 * cg-transit stand-in: trip tables (WrpTtComp), group comp, the algorithm objects on it, trip handles
 * and the base natives that name stops and places by id.
 *
 * Part of a stand-in for the timetable engine (see cgt.h). Trips come from the timetable file's TRIP
 * records: their stops with in/out minutes after the service day's midnight, distances along the
 * stops, the calendar that says on which days they run, and their NOTE records.
 */
#include <stdlib.h>
#include <string.h>

#include "cgt.h"
#include "cgt_jni.h"

static Tt *comp_tt(jlong p) { OTtComp *c = obj_get(p, T_TTCOMP); return c ? c->base->def->tt : NULL; }
static const Trip *trip_of(jlong p, int i) { Tt *t = comp_tt(p); return t && i >= 0 && i < t->nTrip ? &t->trips[i] : NULL; }
#define TRIP(v, p, i, bad) const Trip *v = trip_of((p), (i)); if (!v) return bad
#define K_OK(t, k) ((k) >= 0 && (k) < (t)->n)

/* the notes of trip stop k (k -1: of the trip itself) */
static const Note *note_at(const Trip *t, int k, int i) {
	for (int j = 0; j < t->nNote; j++) if (t->notes[j].stop == k && i-- == 0) return &t->notes[j];
	return NULL;
}
static int note_count(const Trip *t, int k) {
	int n = 0;
	for (int j = 0; j < t->nNote; j++) n += t->notes[j].stop == k;
	return n;
}

J() jlong F(WrpTtComp_create)(E, jlong base, jlong path, jlong cachePath) {
	GET(OTtBase, b, base, T_TTBASE, 0);
	OTtComp *c = obj_new(sizeof(OTtComp), T_TTCOMP);
	c->base = b;
	return P(c);
}
J() void F(WrpTtComp_dispose)(E, jlong p) { obj_free(p); }

#define TRIPS(x) WrpTtComp_00024WrpTrips_##x
/* the given day when the trip runs on it, else the next day it runs, else the last day before */
J() jint F(TRIPS(findValidDateIfAny))(E, jlong p, jint i, jint date) {
	Tt *t = comp_tt(p);
	TRIP(tr, p, i, -1);
	for (int d = date < t->firstDay ? t->firstDay : date; d <= t->lastDay; d++) if (tt_cal_runs(t, tr->cal, d)) return d;
	for (int d = date > t->lastDay ? t->lastDay : date - 1; d >= t->firstDay; d--) if (tt_cal_runs(t, tr->cal, d)) return d;
	return -1;
}
J() jint F(TRIPS(getVehicleIndex))(E, jlong p, jint i, jint k) { TRIP(tr, p, i, -1); return tr->line; }
J() jint F(TRIPS(getTripNameStyleInd))(E, jlong p, jint i, jint k, jint tag) { TRIP(tr, p, i, -1); return tt_line_tns(comp_tt(p), tr->line); }
J() jboolean F(TRIPS(getHasRtInfo))(E, jlong p, jint i) { TRIP(tr, p, i, JNI_FALSE); return (tr->flags & TRIP_RT_INFO) != 0; }
J() jboolean F(TRIPS(getHasDelayInfo))(E, jlong p, jint i) { TRIP(tr, p, i, JNI_FALSE); return (tr->flags & TRIP_DELAY_INFO) != 0; }

/* the line's names; towards (keys 30001, 30002) the trip's last stop */
J() jlong F(TRIPS(generateNameS))(E, jlong p, jint i, jint k, jint lang, jint key, jboolean unused, jint unique) {
	Tt *t = comp_tt(p);
	TRIP(tr, p, i, P(str_c("")));
	if (key == 30001 || key == 30002) {
		char *last = txt_lang(t->pois[t->stops[tr->stops[tr->n - 1]].poi].name, lang), *r = malloc(strlen(last) + 5);
		sprintf(r, "\xe2\x86\x92 %s", last);
		free(last);
		return str_own(r);
	}
	return str_own(tt_line_name(t, tr->line, lang, key));
}

/* the trips of that route with a stop depStopId left at depDateTime and a later stop arrStopId
 * reached at arrDateTime, each as one section (a trip is one vehicle's run here) */
J() jlong F(TRIPS(findTripSectionsBySameVehPtr))(E, jlong p, jlong routep, jint key, jint lang, jint depStopId, jint depDt, jint arrStopId, jint arrDt, jboolean firstAndLast, jboolean wholeVeh) {
	OTtComp *c = obj_get(p, T_TTCOMP);
	OTripSecs *r = obj_new(sizeof(OTripSecs), T_TRIPSECS);
	OStr *route = obj_get(routep, T_STR);
	if (!c || !route) return P(r);
	Tt *t = c->base->def->tt;
	for (int i = 0; i < t->nTrip; i++) {
		const Trip *tr = &t->trips[i];
		char *name = tt_line_name(t, tr->line, 0, 2);
		int same = !strcmp(name, route->s);
		free(name);
		for (int d = depDt / 1440 - 1; same && d <= depDt / 1440; d++) {
			if (!tt_cal_runs(t, tr->cal, d)) continue;
			for (int a = 0; a < tr->n; a++) {
				if (t->stops[tr->stops[a]].id != depStopId || d * 1440 + tr->out[a] != depDt) continue;
				for (int b = a + 1; b < tr->n; b++) {
					if (t->stops[tr->stops[b]].id != arrStopId || d * 1440 + tr->in[b] != arrDt) continue;
					if (firstAndLast && (a != 0 || b != tr->n - 1)) continue;
					r->v = realloc(r->v, sizeof(OTripSec) * (r->n + 1));
					tripsec_set(&r->v[r->n++], c, i, a, b, d);
				}
			}
		}
	}
	return P(r);
}

#define TSTOPS(x) WrpTtComp_00024WrpTrips_00024WrpStops_##x
J() jint F(TSTOPS(getLength))(E, jlong p, jint i) { TRIP(tr, p, i, 0); return tr->n; }
J() jint F(TSTOPS(getStopIndex))(E, jlong p, jint i, jint k) { TRIP(tr, p, i, -1); return K_OK(tr, k) ? tr->stops[k] : -1; }
J() jint F(TSTOPS(getInTime))(E, jlong p, jint i, jint k) { TRIP(tr, p, i, -1); return K_OK(tr, k) ? tr->in[k] : -1; }
J() jint F(TSTOPS(getOutTime))(E, jlong p, jint i, jint k) { TRIP(tr, p, i, -1); return K_OK(tr, k) ? tr->out[k] : -1; }
J() jint F(TSTOPS(getDistanceBetweenStops))(E, jlong p, jint i, jint a, jint b) {
	TRIP(tr, p, i, -1);
	return K_OK(tr, a) && K_OK(tr, b) ? abs(tr->dist[b] - tr->dist[a]) : -1;
}
J() jint F(TSTOPS(getTimeSpanBetweenStops))(E, jlong p, jint i, jint a, jint b) {
	TRIP(tr, p, i, -1);
	return K_OK(tr, a) && K_OK(tr, b) && a <= b ? tr->in[b] - tr->out[a] : -1;
}
J() jlong F(TSTOPS(getIntermLineNextPtr))(E, jlong p, jint i, jint k) {
	Tt *t = comp_tt(p);
	TRIP(tr, p, i, 0);
	if (!K_OK(tr, k) || k + 1 >= tr->n) return 0;
	const Stop *a = &t->stops[tr->stops[k]], *b = &t->stops[tr->stops[k + 1]];
	return locline(a->lat, a->lon, b->lat, b->lon);
}

/* trip notes (trip stop -1) and trip stop notes read alike */
static jlong note_ms(const Trip *t, int k, int n, int text) {
	const Note *x = t ? note_at(t, k, n) : NULL;
	return x ? mstr(text ? x->text : x->symbol) : 0;
}
static int note_flags(const Trip *t, int k, int n) {
	const Note *x = t ? note_at(t, k, n) : NULL;
	return x ? x->flags : 0;
}
#define TNOTES(x) WrpTtComp_00024WrpTrips_00024WrpNotes_##x
J() jint F(TNOTES(getLength))(E, jlong p, jint i) { TRIP(tr, p, i, 0); return note_count(tr, -1); }
J() jlong F(TNOTES(getSymbolMs))(E, jlong p, jint i, jint n) { return note_ms(trip_of(p, i), -1, n, 0); }
J() jlong F(TNOTES(getTextMs))(E, jlong p, jint i, jint n) { return note_ms(trip_of(p, i), -1, n, 1); }
J() jint F(TNOTES(getFlags))(E, jlong p, jint i, jint n) { return note_flags(trip_of(p, i), -1, n); }
J() jint F(TNOTES(getTtFontChar))(E, jlong p, jint i, jint n) { return 0; }
#define SNOTES(x) WrpTtComp_00024WrpTrips_00024WrpStops_00024WrpNotes_##x
J() jint F(SNOTES(getLength))(E, jlong p, jint i, jint k) { TRIP(tr, p, i, 0); return note_count(tr, k); }
J() jlong F(SNOTES(getSymbolMs))(E, jlong p, jint i, jint k, jint n) { return note_ms(trip_of(p, i), k, n, 0); }
J() jlong F(SNOTES(getTextMs))(E, jlong p, jint i, jint k, jint n) { return note_ms(trip_of(p, i), k, n, 1); }
J() jint F(SNOTES(getFlags))(E, jlong p, jint i, jint k, jint n) { return note_flags(trip_of(p, i), k, n); }
J() jint F(SNOTES(getTtFontChar))(E, jlong p, jint i, jint k, jint n) { return 0; }

/* the format holds no name changes along a trip */
J() jint F(WrpTtComp_00024WrpTrips_00024WrpNameChanges_getLength)(E, jlong p, jint i) { return 0; }
J() jint F(WrpTtComp_00024WrpTrips_00024WrpNameChanges_getTripStopInd)(E, jlong p, jint i, jint n) { return -1; }

/* ---- group comp ---- */

J() jlong F(WrpGroups_00024WrpGroupComp_create)(E, jlong gbp, jlongArray comps, jint n) {
	GET(OGroupBase, gb, gbp, T_GROUPBASE, 0);
	int m;
	jlong *v = longs(env, comps, n, &m);
	OGroupComp *g = obj_new(sizeof(OGroupComp), T_GROUPCOMP);
	g->gb = gb;
	g->comps = calloc(m ? m : 1, sizeof(OTtComp *));
	for (int i = 0; i < m; i++) if ((g->comps[g->n] = obj_get(v[i], T_TTCOMP))) g->n++;
	free(v);
	return P(g);
}
J() void F(WrpGroups_00024WrpGroupComp_dispose)(E, jlong p) { obj_free(p); }

static jlong alg_new(jlong gcp, int type) {
	GET(OGroupComp, gc, gcp, T_GROUPCOMP, 0);
	OAlg *a = obj_new(sizeof(OAlg), type);
	a->gc = gc;
	return P(a);
}
J() jlong F(WrpFindDeparturesAlg_create)(E, jlong gc) { return alg_new(gc, T_FDALG); }
J() void F(WrpFindDeparturesAlg_dispose)(E, jlong p) { obj_free(p); }
J() jlong F(WrpFindJourneysAlg_create)(E, jlong gc) { return alg_new(gc, T_FJALG); }
J() void F(WrpFindJourneysAlg_dispose)(E, jlong p) { obj_free(p); }

/* ---- trip, trip section, sections by the same vehicle ---- */

#define CMN(x) WrpCommon_00024##x
J() jlong F(CMN(WrpTrip_create))(E, jlong comp, jint i) {
	GET(OTtComp, c, comp, T_TTCOMP, 0);
	OTrip *t = obj_new(sizeof(OTrip), T_TRIP);
	t->comp = c;
	t->ind = i;
	return P(t);
}
J() jint F(CMN(WrpTrip_getTripIndex))(E, jlong p) { GET(OTrip, t, p, T_TRIP, -1); return t->ind < t->comp->base->def->tt->nTrip ? t->ind : -1; }
J() jlong F(CMN(WrpTrip_getTtCompCPtr))(E, jlong p) { GET(OTrip, t, p, T_TRIP, 0); return P(t->comp); }
J() void F(CMN(WrpTrip_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(CMN(WrpTripSection_create))(E, jlong trip, jint in, jint out, jint date) {
	GET(OTrip, t, trip, T_TRIP, 0);
	OTripSec *s = obj_new(sizeof(OTripSec), T_TRIPSEC);
	tripsec_set(s, t->comp, t->ind, in, out, date);
	s->h.embedded = 0;
	return P(s);
}
J() jlong F(CMN(WrpTripSection_getTripCPtr))(E, jlong p) { GET(OTripSec, s, p, T_TRIPSEC, 0); return P(&s->trip); }
J() jint F(CMN(WrpTripSection_getInTripStopIndex))(E, jlong p) { GET(OTripSec, s, p, T_TRIPSEC, -1); return s->in; }
J() jint F(CMN(WrpTripSection_getOutTripStopIndex))(E, jlong p) { GET(OTripSec, s, p, T_TRIPSEC, -1); return s->out; }
J() jint F(CMN(WrpTripSection_getBaseDate))(E, jlong p) { GET(OTripSec, s, p, T_TRIPSEC, -1); return s->date; }
J() void F(CMN(WrpTripSection_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(CMN(WrpTripSectionsBySameVeh_create))(E, jlongArray secs, jint n) {
	int m;
	jlong *v = longs(env, secs, n, &m);
	OTripSecs *r = obj_new(sizeof(OTripSecs), T_TRIPSECS);
	r->v = calloc(m ? m : 1, sizeof(OTripSec));
	for (int i = 0; i < m; i++) {
		OTripSec *s = obj_get(v[i], T_TRIPSEC);
		if (s) tripsec_set(&r->v[r->n++], s->trip.comp, s->trip.ind, s->in, s->out, s->date);
	}
	free(v);
	return P(r);
}
J() jlong F(CMN(WrpTripSectionsBySameVeh_getTripSectionAtCPtr))(E, jlong p, jint i) { GET(OTripSecs, r, p, T_TRIPSECS, 0); return i >= 0 && i < r->n ? P(&r->v[i]) : 0; }
J() jint F(CMN(WrpTripSectionsBySameVeh_getTripSectionsLength))(E, jlong p) { GET(OTripSecs, r, p, T_TRIPSECS, 0); return r->n; }
J() void F(CMN(WrpTripSectionsBySameVeh_dispose))(E, jlong p) { obj_free(p); }

/* ---- stop and place handles made by Java ---- */

J() jlong F(CMN(WrpStop_create))(E, jlong base, jint i) {
	GET(OTtBase, b, base, T_TTBASE, 0);
	OStop *s = obj_new(sizeof(OStop), T_STOP);
	s->base = b;
	s->ind = i;
	return P(s);
}
J() void F(CMN(WrpStop_dispose))(E, jlong p) { obj_free(p); }
J() jlong F(CMN(WrpStopWithTransfer_create))(E, jlong stop, jint time32, jint dist) {
	GET(OStop, s, stop, T_STOP, 0);
	OStopWT *w = obj_new(sizeof(OStopWT), T_STOPWT);
	obj_init(&w->stop.h, T_STOP);
	w->stop.base = s->base;
	w->stop.ind = s->ind;
	w->time32 = time32;
	w->dist = dist;
	return P(w);
}
J() void F(CMN(WrpStopWithTransfer_dispose))(E, jlong p) { obj_free(p); }
J() void F(CMN(WrpPoi_dispose))(E, jlong p) { obj_free(p); }

/* every place is its own station */
static jlong poi_new(OTtBase *b, int ind) {
	OPoi *r = obj_new(sizeof(OPoi), T_POI);
	r->base = b;
	r->ind = ind;
	return P(r);
}
J() jlong F(WrpTtBase_00024WrpStops_getStationPoiPtr)(E, jlong p, jint i) {
	GET(OTtBase, b, p, T_TTBASE, 0);
	return i >= 0 && i < b->def->tt->nStop ? poi_new(b, b->def->tt->stops[i].poi) : 0;
}
J() jlong F(WrpTtBase_00024WrpPoiCats_00024WrpPois_getStationPoiPtr)(E, jlong p, jint c, jint i) {
	GET(OTtBase, b, p, T_TTBASE, 0);
	return c == 0 && i >= 0 && i < b->def->tt->nPoi ? poi_new(b, i) : 0;
}
J() jint F(WrpTtBase_00024WrpStops_getId)(E, jlong p, jint i) { Tt *t = base_tt(p); return t && i >= 0 && i < t->nStop ? t->stops[i].id : 0; }
J() jint F(WrpTtBase_00024WrpStops_getAltId)(E, jlong p, jint i) { Tt *t = base_tt(p); return t && i >= 0 && i < t->nStop ? t->stops[i].altId : 0; }

/* the format holds no place notes */
#define PNOTES(x) WrpTtBase_00024WrpPoiCats_00024WrpPois_00024WrpNotes_##x
J() jint F(PNOTES(getLength))(E, jlong p, jint c, jint i) { return 0; }
J() jlong F(PNOTES(getSymbolMs))(E, jlong p, jint c, jint i, jint n) { return 0; }
J() jlong F(PNOTES(getTextMs))(E, jlong p, jint c, jint i, jint n) { return 0; }
J() jint F(PNOTES(getFlags))(E, jlong p, jint c, jint i, jint n) { return 0; }
J() jint F(PNOTES(getTtFontChar))(E, jlong p, jint c, jint i, jint n) { return 0; }

/* the vehicle stop of the line at that place nearest to the approximate index */
J() jint F(WrpTtBase_00024WrpVehicles_findVehStopIndIfAny)(E, jlong p, jint line, jint poiId, jint approx, jint unused) {
	Tt *t = base_tt(p);
	if (!t || line < 0 || line >= t->nLine) return -1;
	const Line *l = &t->lines[line];
	int best = -1;
	for (int k = 0; k < l->nVs; k++)
		if (t->pois[t->stops[l->vs[k]].poi].id == poiId && (best < 0 || abs(l->vsInd[k] - approx) < abs(best - approx))) best = l->vsInd[k];
	return best;
}

J() jlong F(WrpTtDef_00024WrpSmsTickets_getInmiteAreaS)(E, jlong p) { return P(str_c("")); }
