/*
 * cg-transit stand-in: the departure algorithm (WrpFindDeparturesAlg): departures and arrivals at the
 * stops of a place from a date-time, and stop previews for the stations tab, with their params and
 * results.
 *
 * Part of a stand-in for the timetable engine (see cgt.h). It computes from the trip tables: the
 * events of a trip at a stop are its departures (arrivals) there on the service days before, of and
 * after the start date, each trip running on the days its calendar gives; times of 24:00 and later
 * belong to the next day.
 */
#include <stdlib.h>
#include <string.h>

#include "cgt.h"
#include "cgt_jni.h"

#define FD_MAX 30
#define PREVIEW_PAGE 10
#define PREVIEW_TRIPS 4

#define FD(x) WrpFindDeparturesAlg_00024##x

/* ---- params ---- */

J() jlong F(FD(WrpFdParamsTt_create))(E, jintArray cats, jint n) {
	OFdParamsTt *r = obj_new(sizeof(OFdParamsTt), T_FDPARAMSTT);
	r->cats = ints(env, cats, n, &r->n);
	return P(r);
}
J() void F(FD(WrpFdParamsTt_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(FD(WrpFdVehStopDirId_create))(E, jint tt, jint veh, jint vehStop, jint dir) {
	OFdVsd *r = obj_new(sizeof(OFdVsd), T_FDVSD);
	r->tt = tt;
	r->veh = veh;
	r->vehStop = vehStop;
	r->dir = dir;
	return P(r);
}
J() void F(FD(WrpFdVehStopDirId_dispose))(E, jlong p) { obj_free(p); }

static OFdParams *params_new(JNIEnv *env, int type, jlong place, jlong dirPlace, jint start, jboolean arrivals, jlongArray tts, jint n) {
	OFdParams *r = obj_new(sizeof(OFdParams), type);
	OPlace *pl = obj_get(place, T_PLACE), *dir = obj_get(dirPlace, T_PLACE);
	if (pl) r->place = CHILD(place_copy(pl));
	if (dir) r->dirPlace = CHILD(place_copy(dir));
	r->start = start;
	r->arrivals = arrivals;
	r->forwards = 1;
	r->max = FD_MAX;
	int m;
	jlong *v = longs(env, tts, n, &m);
	r->tt = calloc(m ? m : 1, sizeof(OFdParamsTt *));
	for (int i = 0; i < m; i++) {
		OFdParamsTt *s = obj_get(v[i], T_FDPARAMSTT), *c = obj_new(sizeof(OFdParamsTt), T_FDPARAMSTT);
		c->n = s ? s->n : 0;
		c->cats = malloc(sizeof(int) * (c->n ? c->n : 1));
		if (c->n) memcpy(c->cats, s->cats, sizeof(int) * c->n);
		r->tt[r->nTt++] = CHILD(c);
	}
	free(v);
	return r;
}

J() jlong F(FD(WrpFdParams_create))(E, jlong place, jlong dirPlace, jint start, jboolean arrivals, jboolean forwards, jlongArray tts, jint n,
		jlong vsdp, jint max, jboolean tsConnections) {
	OFdParams *r = params_new(env, T_FDPARAMS, place, dirPlace, start, arrivals, tts, n);
	OFdVsd *vsd = obj_get(vsdp, T_FDVSD);
	r->forwards = forwards;
	if (max > 0) r->max = max;
	if (vsd) {
		r->vsd = obj_new(sizeof(OFdVsd), T_FDVSD);
		*r->vsd = *vsd;
		r->vsd->h.embedded = 1;
	}
	return P(r);
}
J() void F(FD(WrpFdParams_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(FD(WrpFdStopPreviewParams_create))(E, jlong place, jlong dirPlace, jint start, jboolean arrivals, jboolean byStops, jlongArray tts, jint n) {
	OFdParams *r = params_new(env, T_FDSPPARAMS, place, dirPlace, start, arrivals, tts, n);
	r->byStops = byStops;
	return P(r);
}
J() void F(FD(WrpFdStopPreviewParams_dispose))(E, jlong p) { obj_free(p); }

/* ---- events ---- */

/* a trip at origin stop org[o], trip stop k, heading to (coming from) trip stop dirK, on service
 * day date at time (date-time) */
typedef struct { int o, tti, trip, k, dirK, date, time; } Ev;

static int cmp_ev_time(const void *a, const void *b) {
	const Ev *x = a, *y = b;
	if (x->time != y->time) return x->time < y->time ? -1 : 1;
	if (x->tti != y->tti) return x->tti - y->tti;
	return x->trip != y->trip ? x->trip - y->trip : x->k - y->k;
}

static int cmp_ev_run(const void *a, const void *b) {
	const Ev *x = a, *y = b;
	if (x->tti != y->tti) return x->tti - y->tti;
	if (x->trip != y->trip) return x->trip - y->trip;
	if (x->date != y->date) return x->date - y->date;
	return x->o != y->o ? x->o - y->o : x->k - y->k;
}

static OTtComp *comp_of(const OGroupComp *gc, int tti) {
	for (int i = 0; i < gc->n; i++) if (gc->comps[i]->base == gc->gb->bases[tti]) return gc->comps[i];
	return NULL;
}

static int forbidden(const OFdParams *par, int tti, int vcat) {
	if (tti >= par->nTt) return 0;
	for (int i = 0; i < par->tt[tti]->n; i++) if (par->tt[tti]->cats[i] == vcat) return 1;
	return 0;
}

static int is_dir_stop(const Cand *dir, int nDir, int tti, int stop) {
	for (int i = 0; i < nDir; i++) if (dir[i].tti == tti && dir[i].stop == stop) return 1;
	return 0;
}

/* with a vehicle stop direction, only that line's trips of that direction at that vehicle stop */
static int vsd_ok(const OFdVsd *vsd, const Tt *t, int tti, const Trip *tr, int k) {
	if (!vsd) return 1;
	if (vsd->tt != tti || vsd->veh != tr->line || vsd->dir != tr->dir) return 0;
	const Line *l = &t->lines[tr->line];
	return vsd->vehStop >= 0 && vsd->vehStop < l->nVs && t->stops[l->vs[vsd->vehStop]].poi == t->stops[tr->stops[k]].poi;
}

/* The events at the origin stops on the service days date-1..date+1, in time order: departures
 * (arrivals) of trips going on from there (having come there), to (from) a direction stop when there
 * are any, of no forbidden category. With once, a trip run met at several origin stops counts once,
 * at the first of them. */
static int events(const OGroupComp *gc, const OFdParams *par, const Cand *org, int nOrg, const Cand *dir, int nDir, int once, Ev **out) {
	int n = 0, cap = 64, date = par->start / 1440;
	Ev *v = malloc(sizeof(Ev) * cap);
	for (int o = 0; o < nOrg; o++) {
		const Tt *t = gc->gb->bases[org[o].tti]->def->tt;
		for (int i = 0; i < t->nTrip; i++) {
			const Trip *tr = &t->trips[i];
			if (forbidden(par, org[o].tti, t->lines[tr->line].vcat)) continue;
			for (int k = par->arrivals ? 1 : 0; k < (par->arrivals ? tr->n : tr->n - 1); k++) {
				if (tr->stops[k] != org[o].stop || !vsd_ok(par->vsd, t, org[o].tti, tr, k)) continue;
				int dirK = par->arrivals ? 0 : tr->n - 1;
				if (nDir) {
					dirK = -1;
					if (par->arrivals) { for (int j = k - 1; j >= 0 && dirK < 0; j--) if (is_dir_stop(dir, nDir, org[o].tti, tr->stops[j])) dirK = j; }
					else { for (int j = k + 1; j < tr->n && dirK < 0; j++) if (is_dir_stop(dir, nDir, org[o].tti, tr->stops[j])) dirK = j; }
					if (dirK < 0) continue;
				}
				for (int d = date - 1; d <= date + 1; d++) {
					if (!tt_cal_runs(t, tr->cal, d)) continue;
					if (n == cap) v = realloc(v, sizeof(Ev) * (cap *= 2));
					v[n++] = (Ev){ o, org[o].tti, i, k, dirK, d, d * 1440 + (par->arrivals ? tr->in[k] : tr->out[k]) };
				}
			}
		}
	}
	int m = n;
	if (once) {
		qsort(v, n, sizeof(Ev), cmp_ev_run);
		m = 0;
		for (int i = 0; i < n; i++)
			if (!m || v[m - 1].tti != v[i].tti || v[m - 1].trip != v[i].trip || v[m - 1].date != v[i].date) v[m++] = v[i];
	}
	qsort(v, m, sizeof(Ev), cmp_ev_time);
	*out = v;
	return m;
}

/* the start date lies in no timetable of the group: from the day before its first day to its last */
static int date_out_of_range(const OGroupBase *gb, int start) {
	int date = start / 1440;
	for (int i = 0; i < gb->n; i++) {
		const Tt *t = gb->bases[i]->def->tt;
		if (date >= t->firstDay - 1 && date <= t->lastDay) return 0;
	}
	return 1;
}

/* the given stops, else the stops of the place */
static int stops_of(const OGroupBase *gb, JNIEnv *env, jlongArray given, jint n, const OPlace *pl, Cand **out) {
	int m;
	jlong *v = longs(env, given, n, &m);
	Cand *c = malloc(sizeof(Cand) * (m ? m : 1));
	int k = 0;
	for (int i = 0; i < m; i++) {
		OStopWT *w = obj_get(v[i], T_STOPWT);
		int tti = w ? gb_index(gb, w->stop.base) : -1;
		if (tti >= 0) c[k++] = (Cand){ tti, w->stop.ind, w->dist, w->time32, w->dist == 0 };
	}
	free(v);
	if (k || !pl) {
		*out = c;
		return k;
	}
	free(c);
	return place_stops(gb, pl, NULL, out);
}

static void fdtrip_set(OFdTrip *r, const OGroupComp *gc, const Ev *e) {
	obj_init(&r->h, T_FDTRIP);
	obj_init(&r->trip.h, T_TRIP);
	r->trip.comp = comp_of(gc, e->tti);
	r->trip.ind = e->trip;
	r->k = e->k;
	r->dirK = e->dirK;
	r->date = e->date;
}

/* ---- departures ---- */

/* The origin stops and the direction stops of a search, which the caller frees; returns 0 when it
 * can run, else its error: 2 start date out of range, 4 no stop for the place or direction place */
static int search_stops(JNIEnv *env, const OGroupBase *gb, const OFdParams *par, jlongArray stops, jint nStops,
		jlongArray dirStops, jint nDirStops, Cand **org, int *nOrg, Cand **dir, int *nDir) {
	*dir = NULL;
	*nDir = 0;
	*nOrg = stops_of(gb, env, stops, nStops, par->place, org);
	if (nDirStops > 0 || par->dirPlace) *nDir = stops_of(gb, env, dirStops, nDirStops, par->dirPlace, dir);
	if (date_out_of_range(gb, par->start)) return 2;
	return *nOrg && (!par->dirPlace || *nDir) ? 0 : 4;
}

/* the first max events from the start on (forwards), else the last max before it, in time order;
 * errors: 1 none, 2 start date out of range, 4 no stop for the place */
static jlong departures(JNIEnv *env, jlong algp, jlong parp, jlongArray stops, jint nStops, jlongArray dirStops, jint nDirStops) {
	OFdRes *r = obj_new(sizeof(OFdRes), T_FDRES);
	OAlg *alg = obj_get(algp, T_FDALG);
	OFdParams *par = obj_get(parp, T_FDPARAMS);
	r->err = 4;
	if (!alg || !par) return P(r);
	Cand *org, *dir;
	int nOrg, nDir;
	if (!(r->err = search_stops(env, alg->gc->gb, par, stops, nStops, dirStops, nDirStops, &org, &nOrg, &dir, &nDir))) {
		Ev *v;
		int n = events(alg->gc, par, org, nOrg, dir, nDir, 1, &v), from = 0, to = 0;
		if (par->forwards) {
			while (from < n && v[from].time < par->start) from++;
			to = from + par->max < n ? from + par->max : n;
		} else {
			while (to < n && v[to].time < par->start) to++;
			from = to - par->max > 0 ? to - par->max : 0;
		}
		r->v = calloc(to - from + 1, sizeof(OFdTrip));
		for (int i = from; i < to; i++) fdtrip_set(&r->v[r->n++], alg->gc, &v[i]);
		r->err = r->n ? 0 : 1;
		free(v);
	}
	free(org);
	free(dir);
	return P(r);
}

J() jlong F(WrpFindDeparturesAlg_findDeparturesPtr)(E, jlong alg, jlong par) { return departures(env, alg, par, NULL, 0, NULL, 0); }
J() jlong F(WrpFindDeparturesAlg_findDepartures2Ptr)(E, jlong alg, jlong par, jlongArray stops, jint nStops, jlongArray dirStops, jint nDirStops) {
	return departures(env, alg, par, stops, nStops, dirStops, nDirStops);
}

J() jint F(FD(WrpFdResult_getFdErrorCode))(E, jlong p) { GET(OFdRes, r, p, T_FDRES, 1); return r->err; }
J() jint F(FD(WrpFdResult_getFdTripsCount))(E, jlong p) { GET(OFdRes, r, p, T_FDRES, 0); return r->n; }
J() jlong F(FD(WrpFdResult_getFdTripAtCPtr))(E, jlong p, jint i) { GET(OFdRes, r, p, T_FDRES, 0); return i >= 0 && i < r->n ? P(&r->v[i]) : 0; }
J() void F(FD(WrpFdResult_dispose))(E, jlong p) { obj_free(p); }

J() jint F(FD(WrpFdTrip_getTripStopIndex))(E, jlong p) { GET(OFdTrip, t, p, T_FDTRIP, -1); return t->k; }
J() jint F(FD(WrpFdTrip_getDirTripStopIndex))(E, jlong p) { GET(OFdTrip, t, p, T_FDTRIP, -1); return t->dirK; }
J() jlong F(FD(WrpFdTrip_getTripCPtr))(E, jlong p) { GET(OFdTrip, t, p, T_FDTRIP, 0); return P(&t->trip); }
J() jint F(FD(WrpFdTrip_getBaseDate))(E, jlong p) { GET(OFdTrip, t, p, T_FDTRIP, -1); return t->date; }

/* ---- stop previews ---- */

/* every place is its own station */
static int station_id(const OGroupBase *gb, const Cand *c) {
	const Tt *t = gb->bases[c->tti]->def->tt;
	return t->pois[t->stops[c->stop].poi].id;
}

/* Per stop (byStops), else per station, nearest first: the next departure (arrival) of each line and
 * direction from the start on, at most PREVIEW_TRIPS in time order; pages of PREVIEW_PAGE stops or
 * stations; errors as for departures. */
static jlong previews(JNIEnv *env, jlong algp, jlong parp, jlongArray stops, jint nStops, jlongArray dirStops, jint nDirStops, jint page, jobject outMore) {
	OFdPreviewRes *r = obj_new(sizeof(OFdPreviewRes), T_FDPREVIEWRES);
	OAlg *alg = obj_get(algp, T_FDALG);
	OFdParams *par = obj_get(parp, T_FDSPPARAMS);
	set_bool(env, outMore, 0);
	r->err = 4;
	if (!alg || !par) return P(r);
	const OGroupBase *gb = alg->gc->gb;
	Cand *org, *dir;
	int nOrg, nDir;
	if (!(r->err = search_stops(env, gb, par, stops, nStops, dirStops, nDirStops, &org, &nOrg, &dir, &nDir))) {
		Ev *v;
		int n = events(alg->gc, par, org, nOrg, dir, nDir, 0, &v);
		/* group[o] = the first origin stop of o's stop or station */
		int *group = malloc(sizeof(int) * nOrg), nGroups = 0, first = page > 0 ? page * PREVIEW_PAGE : 0;
		for (int o = 0; o < nOrg; o++) {
			group[o] = o;
			for (int p = 0; p < o && group[o] == o && !par->byStops; p++)
				if (station_id(gb, &org[o]) == station_id(gb, &org[p])) group[o] = group[p];
		}
		r->v = calloc(PREVIEW_PAGE, sizeof(OFdPreview));
		Ev *trips = malloc(sizeof(Ev) * (PREVIEW_TRIPS + 1));
		for (int g = 0; g < nOrg; g++) {
			if (group[g] != g) continue;
			int nTrips = 0;
			for (int i = 0; i < n && nTrips < PREVIEW_TRIPS; i++) {
				if (v[i].time < par->start || group[v[i].o] != g) continue;
				const Trip *tr = &gb->bases[v[i].tti]->def->tt->trips[v[i].trip];
				int seen = 0;
				for (int j = 0; j < nTrips && !seen; j++) {
					const Trip *x = &gb->bases[trips[j].tti]->def->tt->trips[trips[j].trip];
					seen = trips[j].tti == v[i].tti && x->line == tr->line && x->dir == tr->dir;
				}
				if (!seen) trips[nTrips++] = v[i];
			}
			if (!nTrips) continue;
			if (nGroups >= first && nGroups < first + PREVIEW_PAGE) {
				OFdPreview *pv = &r->v[r->n++];
				obj_init(&pv->h, T_FDPREVIEW);
				stopwt_set(&pv->swt, gb, &org[g]);
				pv->v = calloc(nTrips, sizeof(OFdTrip));
				for (int j = 0; j < nTrips; j++) fdtrip_set(&pv->v[pv->n++], alg->gc, &trips[j]);
			}
			nGroups++;
		}
		set_bool(env, outMore, nGroups > first + PREVIEW_PAGE);
		/* a later page with nothing left is empty, not an error */
		r->err = r->n || page > 0 ? 0 : 1;
		free(trips);
		free(group);
		free(v);
	}
	free(org);
	free(dir);
	return P(r);
}

J() jlong F(WrpFindDeparturesAlg_getStopPreviewsPtr)(E, jlong alg, jlong par, jint page, jobject outMore) {
	return previews(env, alg, par, NULL, 0, NULL, 0, page, outMore);
}
J() jlong F(WrpFindDeparturesAlg_getStopPreviews3Ptr)(E, jlong alg, jlong par, jlongArray stops, jint nStops, jlongArray dirStops, jint nDirStops, jint page, jobject outMore) {
	return previews(env, alg, par, stops, nStops, dirStops, nDirStops, page, outMore);
}

J() jint F(FD(WrpFdStopPreviewResult_getFdErrorCode))(E, jlong p) { GET(OFdPreviewRes, r, p, T_FDPREVIEWRES, 1); return r->err; }
J() jint F(FD(WrpFdStopPreviewResult_getFdStopPreviewCount))(E, jlong p) { GET(OFdPreviewRes, r, p, T_FDPREVIEWRES, 0); return r->n; }
J() jlong F(FD(WrpFdStopPreviewResult_getFdStopPreviewAtCPtr))(E, jlong p, jint i) { GET(OFdPreviewRes, r, p, T_FDPREVIEWRES, 0); return i >= 0 && i < r->n ? P(&r->v[i]) : 0; }
J() void F(FD(WrpFdStopPreviewResult_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(FD(WrpFdStopPreview_getStopWithTransferCPtr))(E, jlong p) { GET(OFdPreview, pv, p, T_FDPREVIEW, 0); return P(&pv->swt); }
J() jint F(FD(WrpFdStopPreview_getFdTripCount))(E, jlong p) { GET(OFdPreview, pv, p, T_FDPREVIEW, 0); return pv->n; }
J() jlong F(FD(WrpFdStopPreview_getFdTripAtCPtr))(E, jlong p, jint i) { GET(OFdPreview, pv, p, T_FDPREVIEW, 0); return i >= 0 && i < pv->n ? P(&pv->v[i]) : 0; }
