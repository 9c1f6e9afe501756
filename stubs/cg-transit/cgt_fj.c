/*
 * cg-transit stand-in: the journey algorithm (WrpFindJourneysAlg) and the sibling trips of a ride
 * (WrpFindDeparturesAlg.findSiblingTripsPtr).
 *
 * Part of a stand-in for the timetable engine (see cgt.h). Journeys are computed from the trip
 * tables of the group's timetables on the service days around the start: direct trips and trips
 * with one change, at the same stop or after a walk to a stop near it, with walks from the start
 * place and to the destination place. Of all journeys found, those that no other one beats (leaving
 * later, arriving earlier, with fewer changes) are kept; the answer holds the first FJ_MAX of them
 * leaving at or after the start, or the last FJ_MAX arriving by it, earliest first.
 *
 * Alg params read (-1 = default): the group's 0 (maximum changes, at most 1 here), each
 * timetable's 4 (minimum change time, minutes), 8 (longest walk between stops, seconds) and 10
 * (longest walk at start and end, seconds); each timetable's forbidden vehicle categories.
 */
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#include "cgt.h"
#include "cgt_jni.h"

#define FJ_MAX 5
#define MIN_CHANGE_MIN 2
#define MAX_TRANSFER_S 300

#define FJ(x) WrpFindJourneysAlg_00024##x

/* ---- params, stop lists ---- */

J() jlong F(FJ(WrpFjParamsTt_create))(E, jlong params, jintArray cats, jint n) {
	OFjParamsTt *r = obj_new(sizeof(OFjParamsTt), T_FJPARAMSTT);
	r->params = params_copy(params);
	r->cats = ints(env, cats, n, &r->n);
	return P(r);
}
J() void F(FJ(WrpFjParamsTt_dispose))(E, jlong p) { obj_free(p); }

static OFjPlaceList *placelist_copy(const OFjPlaceList *src) {
	OFjPlaceList *r = obj_new(sizeof(OFjPlaceList), T_FJPLACELIST);
	r->n = src ? src->n : 0;
	r->v = calloc(r->n ? r->n : 1, sizeof(OPlace *));
	for (int i = 0; i < r->n; i++) r->v[i] = place_copy(src->v[i]);
	return r;
}

static OFjParamsTt *paramstt_copy(const OFjParamsTt *src) {
	OFjParamsTt *r = obj_new(sizeof(OFjParamsTt), T_FJPARAMSTT);
	r->params = params_copy(src ? P(src->params) : 0);
	r->n = src ? src->n : 0;
	r->cats = malloc(sizeof(int) * (r->n ? r->n : 1));
	if (r->n) memcpy(r->cats, src->cats, sizeof(int) * r->n);
	return r;
}

J() jlong F(FJ(WrpFjParams_create))(E, jlongArray path, jint n, jint start, jint offset, jboolean byArr, jlongArray tts, jint nTt, jlong group, jlong unused) {
	int m;
	jlong *v = longs(env, path, n, &m);
	OFjParams *r = obj_new(sizeof(OFjParams), T_FJPARAMS);
	r->path = calloc(m ? m : 1, sizeof(OFjPlaceList *));
	for (int i = 0; i < m; i++) r->path[r->nPath++] = placelist_copy(obj_get(v[i], T_FJPLACELIST));
	free(v);
	v = longs(env, tts, nTt, &m);
	r->tt = calloc(m ? m : 1, sizeof(OFjParamsTt *));
	for (int i = 0; i < m; i++) r->tt[r->nTt++] = paramstt_copy(obj_get(v[i], T_FJPARAMSTT));
	free(v);
	r->group = params_copy(group);
	r->start = start;
	r->offset = offset;
	r->byArr = byArr;
	return P(r);
}
J() void F(FJ(WrpFjParams_dispose))(E, jlong p) { obj_free(p); }

static void fjstopwt_set(OFjStopWT *w, const OFjStopWT *src) {
	*w = *src;
	obj_init(&w->h, T_FJSTOPWT);
}

J() jlong F(FJ(WrpFjStopWithTransfer_create))(E, jlong swtp, jint placeInd, jint maxInacc, jint maxAcc, jboolean acc) {
	GET(OStopWT, s, swtp, T_STOPWT, 0);
	OFjStopWT *w = obj_new(sizeof(OFjStopWT), T_FJSTOPWT);
	obj_init(&w->swt.h, T_STOPWT);
	obj_init(&w->swt.stop.h, T_STOP);
	w->swt.stop.base = s->stop.base;
	w->swt.stop.ind = s->stop.ind;
	w->swt.time32 = s->time32;
	w->swt.dist = s->dist;
	w->placeInd = placeInd;
	w->maxInacc = maxInacc;
	w->maxAcc = maxAcc;
	w->acc = acc;
	return P(w);
}
J() void F(FJ(WrpFjStopWithTransfer_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(FJ(WrpFjStopList_create))(E, jlongArray stops, jint n) {
	int m;
	jlong *v = longs(env, stops, n, &m);
	OFjStopList *r = obj_new(sizeof(OFjStopList), T_FJSTOPLIST);
	r->v = calloc(m ? m : 1, sizeof(OFjStopWT));
	for (int i = 0; i < m; i++) {
		OFjStopWT *w = obj_get(v[i], T_FJSTOPWT);
		if (w) fjstopwt_set(&r->v[r->n++], w);
	}
	free(v);
	return P(r);
}
J() void F(FJ(WrpFjStopList_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(FJ(WrpFjPlace_00024WrpGroupPoi_getGroupPoiCPtr))(E, jlong p) { GET(OPlace, x, p, T_PLACE, 0); return P(x->gp); }

/* ---- the search ---- */

/* a stop of a path entry: group timetable index, base stop, walk minutes and metres, place index */
typedef struct { int tti, stop, walk, dist, place; } End;
typedef struct { int n; End *v; } Ends;

/* a boarding of a trip on service day day at trip stop c, from which it reaches the destination
 * by arr (walk included), alighting at e */
typedef struct { int tti, stop, dep, trip, day, c, arr, e; } Ev;

/* a ride: trip on service day day from trip stop a to b */
typedef struct { int tti, trip, day, a, b; } Leg;

/* a journey: start and end (walks included), changes, the ends used, its rides */
typedef struct { int start, end, ch; const End *o, *d; Leg leg[2]; } Jny;

typedef struct {
	const OGroupBase *gb;
	OTtComp **comps;
	const OFjParams *par;
	int day0, maxCh;
	Ends from, to, via;
	int nEv;
	Ev *ev;
} Search;

static int param(const OFjAlgParams *a, int slot, int def) { return a && slot < a->n && a->v[slot] >= 0 ? a->v[slot] : def; }
static const OFjAlgParams *tt_params(const Search *s, int tti) { return tti < s->par->nTt ? s->par->tt[tti]->params : NULL; }
static const Tt *tt_of(const Search *s, int tti) { return s->gb->bases[tti]->def->tt; }

/* the trip runs on that service day and its vehicle category is not forbidden */
static int usable(const Search *s, int tti, const Trip *tr, int day) {
	const Tt *t = tt_of(s, tti);
	if (!tt_cal_runs(t, tr->cal, day)) return 0;
	const OFjParamsTt *p = tti < s->par->nTt ? s->par->tt[tti] : NULL;
	for (int i = 0; p && i < p->n; i++) if (p->cats[i] == t->lines[tr->line].vcat) return 0;
	return 1;
}

/* the end at that stop with the shortest walk */
static const End *end_at(const Ends *e, int tti, int stop) {
	const End *r = NULL;
	for (int i = 0; i < e->n; i++)
		if (e->v[i].tti == tti && e->v[i].stop == stop && (!r || e->v[i].walk < r->walk)) r = &e->v[i];
	return r;
}

static void end_add(Ends *e, End x) {
	e->v = realloc(e->v, sizeof(End) * (e->n + 1));
	e->v[e->n++] = x;
}

/* the stops of path entry i: from its given stop list, or else the stops of its places within
 * each timetable's longest walk at start and end */
static void path_ends(Search *s, const OFjStopList *sl, int i, Ends *out) {
	out->n = 0;
	out->v = NULL;
	if (sl) {
		for (int k = 0; k < sl->n; k++) {
			const OFjStopWT *w = &sl->v[k];
			int tti = gb_index(s->gb, w->swt.stop.base), max = w->acc ? w->maxAcc : w->maxInacc;
			if (tti < 0 || (max >= 0 && w->swt.time32 > max)) continue;
			end_add(out, (End){ tti, w->swt.stop.ind, (w->swt.time32 + 59) / 60, w->swt.dist, w->placeInd });
		}
		return;
	}
	const OFjPlaceList *pl = s->par->path[i];
	int *maxSec = malloc(sizeof(int) * (s->gb->n ? s->gb->n : 1));
	for (int tti = 0; tti < s->gb->n; tti++) maxSec[tti] = param(tt_params(s, tti), 10, MAX_WALK_S);
	for (int j = 0; j < pl->n; j++) {
		Cand *c;
		int n = place_stops(s->gb, pl->v[j], maxSec, &c);
		for (int k = 0; k < n; k++) end_add(out, (End){ c[k].tti, c[k].stop, c[k].time32 / 60, c[k].dist, j });
		free(c);
	}
	free(maxSec);
}

static int cmp_ev(const void *a, const void *b) {
	const Ev *x = a, *y = b;
	if (x->tti != y->tti) return x->tti - y->tti;
	if (x->stop != y->stop) return x->stop - y->stop;
	return x->dep != y->dep ? (x->dep < y->dep ? -1 : 1) : x->arr - y->arr;
}

/* every boarding on the days around the start from which the trip reaches the destination */
static void events(Search *s) {
	int cap = 64;
	s->ev = malloc(sizeof(Ev) * cap);
	s->nEv = 0;
	for (int tti = 0; tti < s->gb->n; tti++) {
		const Tt *t = tt_of(s, tti);
		for (int i = 0; i < t->nTrip; i++) {
			const Trip *tr = &t->trips[i];
			for (int day = s->day0 - 1; day <= s->day0 + 1; day++) {
				if (!usable(s, tti, tr, day)) continue;
				int best = INT_MAX, e = -1;
				for (int c = tr->n - 2; c >= 0; c--) {
					const End *d = end_at(&s->to, tti, tr->stops[c + 1]);
					if (d && day * 1440 + tr->in[c + 1] + d->walk <= best) { best = day * 1440 + tr->in[c + 1] + d->walk; e = c + 1; }
					if (e < 0) continue;
					if (s->nEv == cap) s->ev = realloc(s->ev, sizeof(Ev) * (cap *= 2));
					s->ev[s->nEv++] = (Ev){ tti, tr->stops[c], day * 1440 + tr->out[c], i, day, c, best, e };
				}
			}
		}
	}
	qsort(s->ev, s->nEv, sizeof(Ev), cmp_ev);
}

/* the first boarding at that stop leaving at or after dep */
static int ev_from(const Search *s, int tti, int stop, int dep) {
	int lo = 0, hi = s->nEv;
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		const Ev *e = &s->ev[mid];
		if (e->tti < tti || (e->tti == tti && (e->stop < stop || (e->stop == stop && e->dep < dep)))) lo = mid + 1;
		else hi = mid;
	}
	return lo;
}

/* the walk in minutes between two stops, -1 beyond the longest walk between stops */
static int change_walk(const Search *s, int tti, int x, int tti2, int y, int *dist) {
	const Stop *a = &tt_of(s, tti)->stops[x], *b = &tt_of(s, tti2)->stops[y];
	double d = geo_dist(a->lat, a->lon, b->lat, b->lon);
	*dist = (int)(d + 0.5);
	if (tti == tti2 && x == y) return 0;
	int w = walk_s(d);
	return w > param(tt_params(s, tti), 8, MAX_TRANSFER_S) ? -1 : w / 60;
}

static void jny_add(Jny **v, int *n, int *cap, Jny j) {
	if (*n == *cap) *v = realloc(*v, sizeof(Jny) * (*cap = *cap ? *cap * 2 : 64));
	(*v)[(*n)++] = j;
}

/* for each boarding at a start stop, the earliest arrival by a direct trip (through a via stop
 * when the path has one) and the earlier arrival with one change (at a via stop then) */
static int journeys(Search *s, Jny **out) {
	int n = 0, cap = 0;
	*out = NULL;
	for (int tti = 0; tti < s->gb->n; tti++) {
		const Tt *t = tt_of(s, tti);
		int minChange = param(tt_params(s, tti), 4, MIN_CHANGE_MIN);
		for (int i = 0; i < t->nTrip; i++) {
			const Trip *tr = &t->trips[i];
			for (int day = s->day0 - 1; day <= s->day0 + 1; day++) {
				if (!usable(s, tti, tr, day)) continue;
				for (int a = 0; a + 1 < tr->n; a++) {
					const End *o = end_at(&s->from, tti, tr->stops[a]);
					if (!o) continue;
					int dep = day * 1440 + tr->out[a], passed = !s->via.n;
					Jny direct = { INT_MIN, INT_MAX, 0, o, NULL, { { tti, i, day, a, -1 } } };
					for (int b = a + 1; b < tr->n; b++) {
						if (b - 1 > a && end_at(&s->via, tti, tr->stops[b - 1])) passed = 1;
						const End *d = end_at(&s->to, tti, tr->stops[b]);
						if (d && passed && day * 1440 + tr->in[b] + d->walk < direct.end) {
							direct.end = day * 1440 + tr->in[b] + d->walk;
							direct.d = d;
							direct.leg[0].b = b;
						}
					}
					if (direct.d) {
						direct.start = dep - o->walk;
						jny_add(out, &n, &cap, direct);
					}
					if (s->maxCh < 1) continue;
					Jny change = { dep - o->walk, direct.end, 1, o, NULL, { { tti, i, day, a, -1 } } };
					for (int b = a + 1; b < tr->n; b++) {
						int x = tr->stops[b], arr = day * 1440 + tr->in[b];
						if (s->via.n && !end_at(&s->via, tti, x)) continue;
						for (int tti2 = 0; tti2 < s->gb->n; tti2++) {
							for (int y = 0; y < tt_of(s, tti2)->nStop; y++) {
								int dist, walk = change_walk(s, tti, x, tti2, y, &dist);
								if (walk < 0) continue;
								for (int k = ev_from(s, tti2, y, arr + (walk > minChange ? walk : minChange)); k < s->nEv; k++) {
									const Ev *e = &s->ev[k];
									if (e->tti != tti2 || e->stop != y || e->dep >= change.end) break;
									if ((e->tti == tti && e->trip == i && e->day == day) || e->arr >= change.end) continue;
									change.end = e->arr;
									change.d = end_at(&s->to, tti2, tt_of(s, tti2)->trips[e->trip].stops[e->e]);
									change.leg[0].b = b;
									change.leg[1] = (Leg){ tti2, e->trip, e->day, e->c, e->e };
								}
							}
						}
					}
					if (change.d) jny_add(out, &n, &cap, change);
				}
			}
		}
	}
	return n;
}

/* k beats j: leaves no earlier, arrives no later, changes no more (equal journeys: the first) */
static int beats(const Jny *k, const Jny *j, int kFirst) {
	if (k->start < j->start || k->end > j->end || k->ch > j->ch) return 0;
	return k->start > j->start || k->end < j->end || k->ch < j->ch || kFirst;
}

static int cmp_start(const void *a, const void *b) {
	const Jny *x = a, *y = b;
	if (x->start != y->start) return x->start < y->start ? -1 : 1;
	return x->end != y->end ? (x->end < y->end ? -1 : 1) : x->ch - y->ch;
}
static int cmp_end_desc(const void *a, const void *b) {
	const Jny *x = a, *y = b;
	if (x->end != y->end) return x->end > y->end ? -1 : 1;
	return x->start != y->start ? (x->start > y->start ? -1 : 1) : x->ch - y->ch;
}

static const OPlace *end_place(const Search *s, int entry, const End *e) {
	const OFjPlaceList *pl = entry < s->par->nPath ? s->par->path[entry] : NULL;
	return pl && e->place >= 0 && e->place < pl->n ? pl->v[e->place] : NULL;
}

static void stop_set(OStop *o, const Search *s, int tti, int stop) {
	obj_init(&o->h, T_STOP);
	o->base = s->gb->bases[tti];
	o->ind = stop;
}

/* a walk between two stops, or between a place and a stop (place NULL: the stop's own place) */
static void walk_set(OFjSec *w, const Search *s, int tti1, int stop1, int tti2, int stop2, const OPlace *from, const OPlace *to, int inDt, int span, int dist) {
	const Stop *a = &tt_of(s, tti1)->stops[stop1], *b = &tt_of(s, tti2)->stops[stop2];
	int lat1 = from ? from->lat : a->lat, lon1 = from ? from->lon : a->lon, lat2 = to ? to->lat : b->lat, lon2 = to ? to->lon : b->lon;
	obj_init(&w->h, T_FJSEC);
	w->type = 0;
	w->span = span;
	w->dist = dist;
	w->inDt = inDt;
	w->outDt = inDt + span;
	stop_set(&w->in, s, tti1, stop1);
	stop_set(&w->out, s, tti2, stop2);
	obj_init(&w->line.h, T_LOCLINE);
	if (loc_valid(lat1, lon1) && loc_valid(lat2, lon2)) {
		w->line.n = 2;
		w->line.pts = calloc(2, sizeof(OLocPt));
		obj_init(&w->line.pts[0].h, T_LOCPT);
		obj_init(&w->line.pts[1].h, T_LOCPT);
		w->line.pts[0].lat = lat1; w->line.pts[0].lon = lon1;
		w->line.pts[1].lat = lat2; w->line.pts[1].lon = lon2;
	}
}

static void ride_set(OFjSec *r, const Search *s, const Leg *l, int guar) {
	const Trip *tr = &tt_of(s, l->tti)->trips[l->trip];
	obj_init(&r->h, T_FJSEC);
	r->type = 1;
	r->span = tr->in[l->b] - tr->out[l->a];
	r->dist = tr->dist[l->b] - tr->dist[l->a];
	tripsec_set(&r->sec, s->comps[l->tti], l->trip, l->a, l->b, l->day);
	r->guar = guar;
}

/* walk from the start place, ride, walk between the stops of a change, ride, walk to the
 * destination place: the walks only where there is one */
static void journey_set(OFjJourney *j, const Search *s, const Jny *x) {
	obj_init(&j->h, T_FJJOURNEY);
	j->v = calloc(5, sizeof(OFjSec));
	j->from = x->o->place;
	j->to = x->d->place;
	const Leg *l1 = &x->leg[0], *l2 = &x->leg[x->ch];
	const Trip *t1 = &tt_of(s, l1->tti)->trips[l1->trip], *t2 = &tt_of(s, l2->tti)->trips[l2->trip];
	int arr1 = l1->day * 1440 + t1->in[l1->b];
	if (x->o->walk > 0)
		walk_set(&j->v[j->n++], s, l1->tti, t1->stops[l1->a], l1->tti, t1->stops[l1->a], end_place(s, 0, x->o), NULL,
			x->start, x->o->walk, x->o->dist);
	ride_set(&j->v[j->n++], s, l1, -1);
	if (x->ch) {
		int dist, y = t2->stops[l2->a], walk = change_walk(s, l1->tti, t1->stops[l1->b], l2->tti, y, &dist);
		if (l1->tti != l2->tti || t1->stops[l1->b] != y) walk_set(&j->v[j->n++], s, l1->tti, t1->stops[l1->b], l2->tti, y, NULL, NULL, arr1, walk, dist);
		ride_set(&j->v[j->n++], s, l2, l2->day * 1440 + t2->out[l2->a] - arr1);
	}
	if (x->d->walk > 0) {
		int arr = l2->day * 1440 + t2->in[l2->b];
		walk_set(&j->v[j->n++], s, l2->tti, t2->stops[l2->b], l2->tti, t2->stops[l2->b], NULL, end_place(s, s->par->nPath - 1, x->d),
			arr, x->d->walk, x->d->dist);
	}
}

/* the start date lies in no timetable's days (the day before the first included) */
static int out_of_range(const Search *s) {
	for (int tti = 0; tti < s->gb->n; tti++) if (s->day0 >= tt_of(s, tti)->firstDay - 1 && s->day0 <= tt_of(s, tti)->lastDay) return 0;
	return 1;
}

static jlong find(JNIEnv *env, jlong algp, jlong parp, jlongArray lists, jint nLists) {
	OFjRes *r = obj_new(sizeof(OFjRes), T_FJRES);
	OAlg *alg = obj_get(algp, T_FJALG);
	OFjParams *par = obj_get(parp, T_FJPARAMS);
	r->err = 2;
	r->pathErr = -1;
	if (!alg || !par) return P(r);
	Search s = { alg->gc->gb };
	s.par = par;
	s.comps = calloc(s.gb->n ? s.gb->n : 1, sizeof(OTtComp *));
	for (int i = 0; i < s.gb->n; i++)
		for (int k = 0; k < alg->gc->n; k++) if (alg->gc->comps[k]->base == s.gb->bases[i]) s.comps[i] = alg->gc->comps[k];
	s.day0 = par->start / 1440;
	s.maxCh = param(par->group, 0, 1) > 0 ? 1 : 0;
	int m = 0;
	jlong *v = lists ? longs(env, lists, nLists, &m) : NULL;
	r->err = 0;
	for (int i = 0; i < s.gb->n; i++) if (!s.comps[i]) r->err = 2;
	if (!r->err && (par->nPath < 2 || par->nPath > 3)) r->err = 5;
	if (!r->err && out_of_range(&s)) r->err = 4;
	Ends *ends[3] = { &s.from, par->nPath == 3 ? &s.via : &s.to, &s.to };
	for (int i = 0; i < par->nPath && !r->err; i++) {
		path_ends(&s, v && i < m ? obj_get(v[i], T_FJSTOPLIST) : NULL, i, ends[i]);
		if (!ends[i]->n) { r->err = 6; r->pathErr = i; }
	}
	if (!r->err) {
		events(&s);
		Jny *all;
		int n = journeys(&s, &all), k = 0;
		for (int i = 0; i < n; i++) {
			int beaten = 0;
			for (int j = 0; j < n && !beaten; j++) beaten = j != i && beats(&all[j], &all[i], j < i);
			if (beaten) continue;
			if (par->byArr ? all[i].end <= par->start - par->offset : all[i].start >= par->start + par->offset) all[k++] = all[i];
		}
		qsort(all, k, sizeof(Jny), par->byArr ? cmp_end_desc : cmp_start);
		if (k > FJ_MAX) k = FJ_MAX;
		qsort(all, k, sizeof(Jny), cmp_start);
		r->err = k ? 0 : 1;
		r->v = calloc(k ? k : 1, sizeof(OFjJourney));
		for (int i = 0; i < k; i++) journey_set(&r->v[r->n++], &s, &all[i]);
		free(all);
		free(s.ev);
	}
	free(s.from.v);
	free(s.to.v);
	free(s.via.v);
	free(s.comps);
	free(v);
	return P(r);
}

J() jlong F(WrpFindJourneysAlg_findJourneysPtr)(E, jlong alg, jlong par) { return find(env, alg, par, NULL, 0); }
J() jlong F(WrpFindJourneysAlg_findJourneys2Ptr)(E, jlong alg, jlong par, jlongArray lists, jint n) { return find(env, alg, par, lists, n); }

/* ---- results ---- */

/* the next answer starts a minute after the last departure, the previous one ends a minute before
 * the first arrival */
J() jint F(FJ(WrpFjResult_getJourneyPathWtErrorInd))(E, jlong p) { GET(OFjRes, r, p, T_FJRES, -1); return r->pathErr; }
J() jint F(FJ(WrpFjResult_getNextUsableJourneysStartTimeOffset))(E, jlong p) { return 1; }
J() jint F(FJ(WrpFjResult_getPrevUsableJourneysStartTimeOffset))(E, jlong p) { return 1; }
J() jint F(FJ(WrpFjResult_getFjJourneysCount))(E, jlong p) { GET(OFjRes, r, p, T_FJRES, 0); return r->n; }
J() jlong F(FJ(WrpFjResult_getFjJourneyAtCPtr))(E, jlong p, jint i) { GET(OFjRes, r, p, T_FJRES, 0); return i >= 0 && i < r->n ? P(&r->v[i]) : 0; }
J() jint F(FJ(WrpFjResult_getFjErrorCode))(E, jlong p) { GET(OFjRes, r, p, T_FJRES, 2); return r->err; }
J() void F(FJ(WrpFjResult_dispose))(E, jlong p) { obj_free(p); }

J() jlong F(FJ(WrpFjJourney_getFjJourneySectionAtCPtr))(E, jlong p, jint i) { GET(OFjJourney, j, p, T_FJJOURNEY, 0); return i >= 0 && i < j->n ? P(&j->v[i]) : 0; }
J() jint F(FJ(WrpFjJourney_getFjJourneySectionsCount))(E, jlong p) { GET(OFjJourney, j, p, T_FJJOURNEY, 0); return j->n; }
J() jint F(FJ(WrpFjJourney_getFromParamIndex))(E, jlong p) { GET(OFjJourney, j, p, T_FJJOURNEY, 0); return j->from; }
J() jint F(FJ(WrpFjJourney_getToParamIndex))(E, jlong p) { GET(OFjJourney, j, p, T_FJJOURNEY, 0); return j->to; }

#define SEC(x) WrpFindJourneysAlg_00024WrpFjJourneySection_##x
J() jint F(SEC(getFjJourneySectionType))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, 0); return s->type; }
J() jint F(SEC(getTimeSpan))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, -1); return s->span; }
J() jint F(SEC(getDistance))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, -1); return s->dist; }
/* both ends of a walk are stops (place type 0) */
J() jboolean F(SEC(00024WrpTransfer_getIsAccurate))(E, jlong p) { return JNI_TRUE; }
J() jint F(SEC(00024WrpTransfer_getInDateTime))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, -1); return s->inDt; }
J() jint F(SEC(00024WrpTransfer_getOutDateTime))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, -1); return s->outDt; }
J() jlong F(SEC(00024WrpTransfer_getInPlaceCPtr))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, 0); return P(&s->in); }
J() jlong F(SEC(00024WrpTransfer_getOutPlaceCPtr))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, 0); return P(&s->out); }
J() jint F(SEC(00024WrpTransfer_getOutPlaceType))(E, jlong p) { return 0; }
J() jint F(SEC(00024WrpTransfer_getInPlaceType))(E, jlong p) { return 0; }
J() jlong F(SEC(00024WrpTransfer_getIntermLineCPtr))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, 0); return s->line.n ? P(&s->line) : 0; }
J() jlong F(SEC(00024WrpTripSection_getTripSectionCPtr))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, 0); return s->type == 1 ? P(&s->sec) : 0; }
J() jint F(SEC(00024WrpTripSection_getMaxGuarChangeTimeFromPrev))(E, jlong p) { GET(OFjSec, s, p, T_FJSEC, -1); return s->guar; }
J() jboolean F(SEC(00024WrpTripSection_getIsStayingOnSameVehFromPrev))(E, jlong p) { return JNI_FALSE; }

/* ---- sibling trips ---- */

#define FD(x) WrpFindDeparturesAlg_00024##x

typedef struct { int dep, trip, day, a, b; } Sib;
static int cmp_sib(const void *x, const void *y) { return ((const Sib *)x)->dep - ((const Sib *)y)->dep; }

/* the other rides of the first section's line between its two stops on the days around it,
 * leaving later (forwards) or earlier, the nearest maxCount of them, earliest first */
J() jlong F(WrpFindDeparturesAlg_findSiblingTripsPtr)(E, jlong algp, jint tti, jlong secsp, jboolean forwards, jlongArray tts, jint nTt, jint maxCount) {
	OFdSibRes *r = obj_new(sizeof(OFdSibRes), T_FDSIBRES);
	OTripSecs *secs = obj_get(secsp, T_TRIPSECS);
	if (!obj_get(algp, T_FDALG) || !secs || !secs->n) return P(r);
	const OTripSec *s = &secs->v[0];
	const Tt *t = s->trip.comp->base->def->tt;
	if (s->trip.ind < 0 || s->trip.ind >= t->nTrip) return P(r);
	const Trip *tr = &t->trips[s->trip.ind];
	int m, depDt = s->date * 1440 + tr->out[s->in], from = tr->stops[s->in], to = tr->stops[s->out], n = 0;
	jlong *v = longs(env, tts, nTt, &m);
	OFdParamsTt *pt = tti >= 0 && tti < m ? obj_get(v[tti], T_FDPARAMSTT) : NULL;
	free(v);
	for (int i = 0; pt && i < pt->n; i++) if (pt->cats[i] == t->lines[tr->line].vcat) return P(r);
	Sib *c = malloc(sizeof(Sib) * (3 * t->nTrip + 1));
	for (int i = 0; i < t->nTrip; i++) {
		const Trip *o = &t->trips[i];
		if (o->line != tr->line) continue;
		int a = -1, b = -1;
		for (int k = 0; k < o->n && b < 0; k++) {
			if (a < 0 && o->stops[k] == from) a = k;
			else if (a >= 0 && o->stops[k] == to) b = k;
		}
		if (b < 0) continue;
		for (int day = s->date - 1; day <= s->date + 1; day++) {
			int dep = day * 1440 + o->out[a];
			if (tt_cal_runs(t, o->cal, day) && (forwards ? dep > depDt : dep < depDt)) c[n++] = (Sib){ dep, i, day, a, b };
		}
	}
	qsort(c, n, sizeof(Sib), cmp_sib);
	int first = forwards ? 0 : (n > maxCount ? n - maxCount : 0), count = n - first < maxCount ? n - first : maxCount;
	if (count < 0) count = 0;
	r->v = calloc(count ? count : 1, sizeof(OTripSecs));
	for (int k = 0; k < count; k++) {
		OTripSecs *x = &r->v[r->n++];
		obj_init(&x->h, T_TRIPSECS);
		x->n = 1;
		x->v = calloc(1, sizeof(OTripSec));
		tripsec_set(&x->v[0], s->trip.comp, c[first + k].trip, c[first + k].a, c[first + k].b, c[first + k].day);
	}
	free(c);
	return P(r);
}
J() jint F(FD(WrpFdSiblingTripsResult_getFdSiblingTripSectionListsCount))(E, jlong p) { GET(OFdSibRes, r, p, T_FDSIBRES, 0); return r->n; }
J() jlong F(FD(WrpFdSiblingTripsResult_getFdSiblingTripSectionListAtCPtr))(E, jlong p, jint i) { GET(OFdSibRes, r, p, T_FDSIBRES, 0); return i >= 0 && i < r->n ? P(&r->v[i]) : 0; }
J() void F(FD(WrpFdSiblingTripsResult_dispose))(E, jlong p) { obj_free(p); }
