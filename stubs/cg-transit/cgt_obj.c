/*
 * cg-transit stand-in: native object handles.
 *
 * Part of a stand-in for the timetable engine (see cgt.h). Every handle handed to Java is a heap
 * object with a common header, so one obj_free serves every dispose entry point (Java disposes some
 * objects through another class than the one that created them). Objects inside a container
 * ("embedded") are borrowed and never freed on their own. Inputs that Java may free first (strings,
 * points, places, group pois, trips, params) are copied on create.
 */
#include "cgt.h"

#include <stdlib.h>
#include <string.h>

void obj_init(Obj *o, int type) {
	o->magic = OBJ_MAGIC;
	o->type = (uint16_t)type;
	o->embedded = 1;
}

void *obj_new(int size, int type) {
	Obj *o = calloc(1, size);
	obj_init(o, type);
	o->embedded = 0;
	return o;
}

void *obj_get(int64_t p, int type) {
	Obj *o = (Obj *)(intptr_t)p;
	if (!o || o->magic != OBJ_MAGIC || o->type != type) return NULL;
	return o;
}

OStr *str_new(const char *s, int len) {
	OStr *o = obj_new(sizeof(OStr), T_STR);
	o->len = len;
	o->s = malloc(len + 1);
	if (len) memcpy(o->s, s, len);
	o->s[len] = 0;
	return o;
}

OStr *str_c(const char *s) { return str_new(s, (int)strlen(s)); }

void str_set(OStr *o, const char *s) {
	obj_init(&o->h, T_STR);
	o->len = (int)strlen(s);
	o->s = strdup(s);
}

OGroupPoi *gp_copy(const OGroupPoi *gp) {
	OGroupPoi *r = obj_new(sizeof(OGroupPoi), T_GROUPPOI);
	r->n = gp ? gp->n : 0;
	r->pois = calloc(r->n ? r->n : 1, sizeof(OPoi));
	for (int i = 0; i < r->n; i++) r->pois[i] = gp->pois[i];
	return r;
}

/* every poi with that id across the group's timetables, in group order */
OGroupPoi *gp_make(const OGroupBase *gb, int poiId) {
	OGroupPoi *r = obj_new(sizeof(OGroupPoi), T_GROUPPOI);
	r->pois = calloc(gb->n ? gb->n : 1, sizeof(OPoi));
	for (int i = 0; i < gb->n; i++) {
		int ind = tt_poi_by_id(gb->bases[i]->def->tt, poiId);
		if (ind < 0) continue;
		OPoi *p = &r->pois[r->n++];
		obj_init(&p->h, T_POI);
		p->base = gb->bases[i];
		p->cat = 0;
		p->ind = ind;
	}
	return r;
}

void tripsec_set(OTripSec *s, OTtComp *comp, int trip, int in, int out, int date) {
	obj_init(&s->h, T_TRIPSEC);
	obj_init(&s->trip.h, T_TRIP);
	s->trip.comp = comp;
	s->trip.ind = trip;
	s->in = in;
	s->out = out;
	s->date = date;
}

OPlace *place_copy(const OPlace *p) {
	OPlace *r = obj_new(sizeof(OPlace), T_PLACE);
	r->kind = p->kind;
	r->lat = p->lat;
	r->lon = p->lon;
	if (p->gp) r->gp = CHILD(gp_copy(p->gp));
	if (p->name) r->name = CHILD(str_new(p->name->s, p->name->len));
	if (p->mode) r->mode = CHILD(str_new(p->mode->s, p->mode->len));
	r->nTt = p->nTt;
	if (p->nTt) {
		r->tts = malloc(sizeof(int) * p->nTt);
		memcpy(r->tts, p->tts, sizeof(int) * p->nTt);
	}
	return r;
}

static void obj_release(Obj *o);

/* children held by pointer are owned by their container, even when marked embedded for Java */
static void free_all(Obj **v, int n) {
	for (int i = 0; i < n; i++) if (v[i]) obj_release(v[i]);
	free(v);
}

#define FREE_ALL(v, n) free_all((Obj **)(v), (n))
#define FREE_ONE(x) do { if (x) obj_release((Obj *)(x)); } while (0)

void obj_free(int64_t p) {
	Obj *o = (Obj *)(intptr_t)p;
	if (!o || o->magic != OBJ_MAGIC || o->embedded) return;
	obj_release(o);
}

static void obj_release(Obj *o) {
	if (o->magic != OBJ_MAGIC) return;
	o->magic = 0;
	switch (o->type) {
	case T_STR: free(((OStr *)o)->s); break;
	case T_MSTR: FREE_ALL(((OMStr *)o)->v, ((OMStr *)o)->n); break;
	case T_LOCLINE: free(((OLocLine *)o)->pts); break;
	case T_TTDEF: tt_free(((OTtDef *)o)->tt); break;
	case T_GROUPDEF: free(((OGroupDef *)o)->defs); break;
	case T_GROUPBASE: free(((OGroupBase *)o)->bases); break;
	case T_GROUPPOI: free(((OGroupPoi *)o)->pois); break;
	case T_GROUPPOIWT: FREE_ONE(((OGroupPoiWT *)o)->gp); break;
	case T_VEHPATH: free(((OVehPath *)o)->fw.dirs); free(((OVehPath *)o)->bw.dirs); break;
	case T_PLACE: {
		OPlace *x = (OPlace *)o;
		FREE_ONE(x->gp); FREE_ONE(x->name); FREE_ONE(x->mode);
		free(x->tts);
		break;
	}
	case T_STATIONRES: FREE_ALL(((OStationRes *)o)->v, ((OStationRes *)o)->n); break;
	case T_STOPRES: free(((OStopRes *)o)->v); break;
	case T_FJALGPARAMS: free(((OFjAlgParams *)o)->v); break;
	case T_FJPLACELIST: FREE_ALL(((OFjPlaceList *)o)->v, ((OFjPlaceList *)o)->n); break;
	case T_FJPSPARAM: {
		OFjPsParam *x = (OFjPsParam *)o;
		FREE_ALL(x->path, x->nPath);
		FREE_ALL(x->tt, x->nTt);
		break;
	}
	case T_FJSTOPLIST: free(((OFjStopList *)o)->v); break;
	case T_FJPSRES: FREE_ALL(((OFjPsRes *)o)->v, ((OFjPsRes *)o)->n); break;
	case T_ACGROUP: {
		OAcGroup *x = (OAcGroup *)o;
		free(x->langs);
		for (int i = 0; i < 4; i++) FREE_ALL(x->lists[i], x->n[i]);
		break;
	}
	case T_ACSUGG: {
		OAcSugg *x = (OAcSugg *)o;
		FREE_ONE(x->place);
		free(x->name.s);
		free(x->desc.s);
		break;
	}
	case T_ACLIST: FREE_ALL(((OAcList *)o)->v, ((OAcList *)o)->n); break;
	case T_PMGROUP: FREE_ALL(((OPmGroup *)o)->v, ((OPmGroup *)o)->n); break;
	case T_PMRES: FREE_ALL(((OPmRes *)o)->v, ((OPmRes *)o)->n); free(((OPmRes *)o)->idx); break;
	case T_VA: free(((OVa *)o)->v); break;
	case T_VALIST: free(((OVaList *)o)->v); break;
	case T_GROUPCOMP: free(((OGroupComp *)o)->comps); break;
	case T_TRIPSECS: free(((OTripSecs *)o)->v); break;
	case T_FDPARAMSTT: free(((OFdParamsTt *)o)->cats); break;
	case T_FDPARAMS: case T_FDSPPARAMS: {
		OFdParams *x = (OFdParams *)o;
		FREE_ONE(x->place); FREE_ONE(x->dirPlace); FREE_ONE(x->vsd);
		FREE_ALL(x->tt, x->nTt);
		break;
	}
	case T_FDRES: free(((OFdRes *)o)->v); break;
	case T_FDPREVIEWRES: {
		OFdPreviewRes *x = (OFdPreviewRes *)o;
		for (int i = 0; i < x->n; i++) free(x->v[i].v);
		free(x->v);
		break;
	}
	case T_FJPARAMSTT: FREE_ONE(((OFjParamsTt *)o)->params); free(((OFjParamsTt *)o)->cats); break;
	case T_FJPARAMS: {
		OFjParams *x = (OFjParams *)o;
		FREE_ALL(x->path, x->nPath);
		FREE_ALL(x->tt, x->nTt);
		FREE_ONE(x->group);
		break;
	}
	case T_FJRES: {
		OFjRes *x = (OFjRes *)o;
		for (int i = 0; i < x->n; i++) {
			for (int k = 0; k < x->v[i].n; k++) free(x->v[i].v[k].line.pts);
			free(x->v[i].v);
		}
		free(x->v);
		break;
	}
	case T_FDSIBRES: {
		OFdSibRes *x = (OFdSibRes *)o;
		for (int i = 0; i < x->n; i++) free(x->v[i].v);
		free(x->v);
		break;
	}
	default: break;
	}
	free(o);
}
