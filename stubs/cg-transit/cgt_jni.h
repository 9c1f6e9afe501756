/*
 * cg-transit stand-in: what the JNI entry points share (see cgt.h).
 */
#ifndef CGT_JNI_H
#define CGT_JNI_H

#include <jni.h>

#include "cgt.h"

#define J() JNIEXPORT
#define F(x) F_(x)
#define F_(x) JNICALL Java_com_bellenor_tt_cg_an_wrp_##x
#define E JNIEnv *env, jclass cls
#define P(x) ((jlong)(intptr_t)(x))
#define GET(T, v, p, type, bad) T *v = obj_get((p), (type)); if (!v) return bad

#define WALK_M_PER_MIN 75
#define MAX_WALK_S 900
#define MAX_STOPS 20
#define STATION_RADIUS_M 1500
#define AC_PAGE 20
#define VA_PAGE 20
#define PM_MAX 300

/* a stop of a place: group timetable index, base stop, walk metres and seconds, accurate (no walk) */
typedef struct { int tti, stop, dist, time32, acc; } Cand;

void set_int(JNIEnv *env, jobject o, int v);
void set_bool(JNIEnv *env, jobject o, int v);
jlong *longs(JNIEnv *env, jlongArray a, int n, int *outN);
int *ints(JNIEnv *env, jintArray a, int n, int *outN);
char *cstr(jlong p);
jlong str_own(char *s);
jlong mstr(const char *raw);
jlong locpt(int lat, int lon);
jlong locline(int lat1, int lon1, int lat2, int lon2);
Tt *def_tt(jlong p);
Tt *base_tt(jlong p);
int gb_index(const OGroupBase *gb, const OTtBase *b);
int walk_s(double dist);
void loc_of(jlong p, int *lat, int *lon);
int place_stops(const OGroupBase *gb, const OPlace *pl, const int *maxSec, Cand **out);
void stopwt_set(OStopWT *w, const OGroupBase *gb, const Cand *c);
OFjAlgParams *params_copy(jlong p);

#endif
