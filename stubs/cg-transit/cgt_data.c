/*
 * cg-transit stand-in: timetable file reader and the data derived from it.
 *
 * Part of a stand-in for the timetable engine (see cgt.h); it computes everything from the file it
 * reads: the base data (places, stops, lines, line paths) and the trip tables with their calendars
 * and notes.
 *
 * File format: UTF-8, one record per line, fields split on '|', '#' starts a comment line, blank
 * lines and unknown record types are ignored. Times HH:MM (HH may pass 24), dates YYYY-MM-DD,
 * coordinates as degrees * 1e6, colours RRGGBB. Texts may hold language variants "text~text2" in
 * LANG order.
 *   CG|1                                                   first record
 *   TT|key=value|...                                       ident group name abbrev provider type cat
 *                                                          catname catorder flags format version
 *                                                          firstDay lastDay lastDayBeforeChange zoom
 *                                                          centerLatE6 centerLonE6 productId
 *                                                          rtLower rtUpper (minutes from now within
 *                                                          which a departure shows real-time
 *                                                          information, default 0)
 *   LANG|abbrev                                            languages in index order (default en)
 *   VCAT|id|name|abbrev|iconType|color|categoryId|orderKey
 *   POI|id|name|desc|latE6|lonE6|priority[|minZoom]
 *   STOP|id|poiId|latE6|lonE6[|platform][|altId][|flags]
 *   LINE|id|vcatId|shortName|longName[|color]
 *   CAL|id|mask(Mo..Su)|from|to[|+date|-date ...]
 *   TRIP|id|lineId|dir|calId|number|stopId@[arr>]dep;...[|flags]
 *                                                          flags: 1 the trip has online delay
 *                                                          information, 2 real-time information
 *   NOTE|tripId|symbol|text|flags[|stopId]                 a note on a trip, or on its stop stopId
 *                                                          (flags 16: shown in lists)
 *   CRC|xxxxxxxx                                           last line: CRC-32 (zlib) of every byte
 *                                                          before this line, 8 lower-case hex digits
 * Timetable files are named <ident>.cgt. Defaults: ident = file name without extension, group =
 * ident, format 7, flags 0x2, cat 200, zoom 13, first and last day from the CALs, centre = mean of
 * the stops. All places are in one category (station and stop); a lower priority is more important;
 * minZoom (default 14) is the first map zoom that shows the place.
 */
#include "cgt.h"

#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PUSH(arr, n, cap, val) do { if ((n) == (cap)) { (cap) = (cap) ? (cap) * 2 : 16; \
	(arr) = realloc((arr), sizeof(*(arr)) * (cap)); } (arr)[(n)++] = (val); } while (0)

static char *read_all(const char *path, long *len) {
	FILE *f = fopen(path, "rb");
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *buf = malloc(n + 1);
	if (n < 0 || fread(buf, 1, n, f) != (size_t)n) { free(buf); fclose(f); return NULL; }
	fclose(f);
	buf[n] = 0;
	*len = n;
	return buf;
}

/* ---- dates ---- */

int date_from_dmy(int d, int m, int y) {
	y -= m <= 2;
	int era = (y >= 0 ? y : y - 399) / 400;
	unsigned yoe = (unsigned)(y - era * 400);
	unsigned doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
	unsigned doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
	return era * 146097 + (int)doe - 719468 - 10957;
}

void dmy_from_date(int date, int *d, int *m, int *y) {
	int z = date + 10957 + 719468;
	int era = (z >= 0 ? z : z - 146096) / 146097;
	unsigned doe = (unsigned)(z - era * 146097);
	unsigned yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
	unsigned doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
	unsigned mp = (5 * doy + 2) / 153;
	*d = doy - (153 * mp + 2) / 5 + 1;
	*m = mp < 10 ? mp + 3 : mp - 9;
	*y = (int)yoe + era * 400 + (*m <= 2);
}

static int parse_date(const char *s) {
	int y, m, d;
	if (sscanf(s, "%d-%d-%d", &y, &m, &d) != 3 || m < 1 || m > 12 || d < 1 || d > 31) return -1;
	return date_from_dmy(d, m, y);
}

static int parse_time(const char *s) {
	int h, mi;
	if (sscanf(s, "%d:%d", &h, &mi) != 2 || h < 0 || mi < 0 || mi > 59) return -1;
	return h * 60 + mi;
}

/* ---- hash and CRC ---- */

int hash_file(const char *path, unsigned char out[16]) {
	long n;
	unsigned char *b = (unsigned char *)read_all(path, &n);
	if (!b) return 0;
	uint64_t h1 = 0xcbf29ce484222325ULL, h2 = 0x84222325cbf29ce4ULL;
	for (long i = 0; i < n; i++) {
		h1 = (h1 ^ b[i]) * 0x100000001b3ULL;
		h2 = (h2 ^ b[i]) * 0x100000001b3ULL;
	}
	for (int i = 0; i < 8; i++) {
		out[i] = (unsigned char)(h1 >> (56 - 8 * i));
		out[8 + i] = (unsigned char)(h2 >> (56 - 8 * i));
	}
	free(b);
	return 1;
}

static uint32_t crc32_buf(const unsigned char *b, long n) {
	uint32_t c = 0xffffffffu;
	for (long i = 0; i < n; i++) {
		c ^= b[i];
		for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xedb88320u & (0u - (c & 1)));
	}
	return c ^ 0xffffffffu;
}

/* The last line must be "CRC|" + 8 hex digits of the CRC-32 of all bytes before that line. */
int crc_check_file(const char *path) {
	long n;
	char *b = read_all(path, &n);
	if (!b) return 0;
	long end = n;
	while (end > 0 && (b[end - 1] == '\n' || b[end - 1] == '\r')) end--;
	long start = end;
	while (start > 0 && b[start - 1] != '\n') start--;
	int ok = 0;
	if (end - start == 12 && strncmp(b + start, "CRC|", 4) == 0) {
		char hex[9];
		memcpy(hex, b + start + 4, 8);
		hex[8] = 0;
		char *e;
		unsigned long v = strtoul(hex, &e, 16);
		ok = *e == 0 && (uint32_t)v == crc32_buf((unsigned char *)b, start);
	}
	free(b);
	return ok;
}

/* ---- texts ---- */

int txt_count(const char *s) {
	int n = 1;
	for (; *s; s++) if (*s == '~') n++;
	return n;
}

char *txt_lang(const char *s, int lang) {
	const char *p = s;
	if (lang < 0 || lang >= txt_count(s)) lang = 0;
	for (int i = 0; i < lang; i++) p = strchr(p, '~') + 1;
	const char *e = strchr(p, '~');
	int len = e ? (int)(e - p) : (int)strlen(p);
	char *r = malloc(len + 1);
	memcpy(r, p, len);
	r[len] = 0;
	return r;
}

/* base letters of U+00C0..U+017F */
static const char *fold_c0 = "aaaaaaaceeeeiiiidnooooo*ouuuuyts" "aaaaaaaceeeeiiiidnooooo/ouuuuyty";
static const char *fold_100 = "aaaaaaccccccccddddeeeeeeeeeegggggggghhhhiiiiiiiiiiiijjkkkllllllllllnnnnnnnnnoooooooorrrrrrssssssssttttttuuuuuuuuuuuuwwyyyzzzzzzs";

char *txt_norm(const char *s) {
	int len = (int)strlen(s);
	char *r = malloc(len + 1), *o = r;
	const unsigned char *p = (const unsigned char *)s;
	while (*p) {
		if (*p < 0x80) { *o++ = (char)tolower(*p); p++; continue; }
		if ((p[0] & 0xe0) == 0xc0 && p[1]) {
			int cp = ((p[0] & 0x1f) << 6) | (p[1] & 0x3f);
			if (cp >= 0xc0 && cp < 0x100) { *o++ = fold_c0[cp - 0xc0]; p += 2; continue; }
			if (cp >= 0x100 && cp < 0x180) { *o++ = fold_100[cp - 0x100]; p += 2; continue; }
		}
		*o++ = (char)*p++;
	}
	*o = 0;
	return r;
}

static int is_sep(char c) { return c == ' ' || c == ',' || c == '.' || c == '-' || c == '/' || c == '(' || c == ')' || c == '&' || c == '\t'; }

/* splits norm in place; *out is malloc'd */
int txt_tokens(char *norm, char ***out) {
	int n = 0, cap = 0;
	char **v = NULL;
	char *p = norm;
	while (*p) {
		while (*p && is_sep(*p)) *p++ = 0;
		if (!*p) break;
		PUSH(v, n, cap, p);
		while (*p && !is_sep(*p)) p++;
	}
	*out = v;
	return n;
}

/* every token is a prefix of some word of normName */
int txt_match(const char *normName, char **tokens, int nTokens) {
	for (int t = 0; t < nTokens; t++) {
		size_t tl = strlen(tokens[t]);
		int found = 0;
		const char *p = normName;
		while (*p && !found) {
			while (*p && is_sep(*p)) p++;
			if (!*p) break;
			if (strncmp(p, tokens[t], tl) == 0) found = 1;
			while (*p && !is_sep(*p)) p++;
		}
		if (!found) return 0;
	}
	return 1;
}

/* ---- geometry ---- */

double geo_dist(int lat1, int lon1, int lat2, int lon2) {
	double f1 = lat1 * 1e-6 * M_PI / 180, f2 = lat2 * 1e-6 * M_PI / 180;
	double df = f2 - f1, dl = (lon2 - lon1) * 1e-6 * M_PI / 180;
	double a = sin(df / 2) * sin(df / 2) + cos(f1) * cos(f2) * sin(dl / 2) * sin(dl / 2);
	return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a));
}

int loc_valid(int lat, int lon) {
	return lat >= -90000000 && lat <= 90000000 && lon >= -180000000 && lon <= 180000000;
}

/* ---- styles and names ---- */

int tt_line_icon(const Tt *tt, int line) { return tt->nVcat + 1 + line; }
int tt_line_tns(const Tt *tt, int line) { return tt->nVcat + line; }
int tt_poi_icon(const Tt *tt, int poi) {
	const Poi *p = &tt->pois[poi];
	return p->nLines > 0 ? tt_line_icon(tt, p->lines[0]) : tt->nVcat;
}
int tt_poi_tns(const Tt *tt, int poi) {
	const Poi *p = &tt->pois[poi];
	return p->nLines > 0 ? tt_line_tns(tt, p->lines[0]) : (tt->nVcat > 0 ? 0 : -1);
}
int tt_icon_count(const Tt *tt) { return tt->nVcat + 1 + tt->nLine; }

int tt_icon_type(const Tt *tt, int icon) {
	if (icon >= 0 && icon < tt->nVcat) return tt->vcats[icon].iconType;
	if (icon > tt->nVcat && icon < tt_icon_count(tt)) return tt->vcats[tt->lines[icon - tt->nVcat - 1].vcat].iconType;
	return 13;
}

static unsigned tns_rgb(const Tt *tt, int tns) {
	if (tns >= 0 && tns < tt->nVcat) return tt->vcats[tns].rgb;
	if (tns >= tt->nVcat && tns < tt->nVcat + tt->nLine) return tt->lines[tns - tt->nVcat].rgb;
	return 0x185EA4;
}

int tt_icon_colors(const Tt *tt, int icon, int tags[2], unsigned rgbs[2]) {
	if (icon == tt->nVcat || icon < 0 || icon >= tt_icon_count(tt)) {
		tags[0] = 0; rgbs[0] = 0x185EA4;
		return 1;
	}
	tags[0] = 0; rgbs[0] = icon < tt->nVcat ? tt->vcats[icon].rgb : tt->lines[icon - tt->nVcat - 1].rgb;
	tags[1] = 4; rgbs[1] = 0xFFFFFF;
	return 2;
}

/* native colours are 0xAABBGGRR with alpha inverted (0 = opaque) */
static int native_color(unsigned rgb) {
	return (int)(((rgb & 0xff) << 16) | (rgb & 0xff00) | ((rgb >> 16) & 0xff));
}

int tt_tns_attr(const Tt *tt, int tns, int id) {
	unsigned c = tns_rgb(tt, tns);
	switch (id) {
	case 4: case 6: return 3;
	case 5: case 7: return 1;
	case 11: case 12: return 1;
	case 13: return 14;
	case 14: return 1;
	case 17: return 12;
	case 65536: case 65537: case 65538: case 65540: return native_color(c);
	case 65539: return native_color(0x666666);
	default: return 0;
	}
}

static char *join2(const char *a, const char *b) {
	char *r = malloc(strlen(a) + strlen(b) + 2);
	sprintf(r, "%s %s", a, b);
	return r;
}

static char *join_free(char *a, char *b) {
	char *r = join2(a, b);
	free(a);
	free(b);
	return r;
}

char *tt_line_name(const Tt *tt, int line, int lang, int key) {
	const Line *l = &tt->lines[line];
	const VCat *v = &tt->vcats[l->vcat];
	if (key == 2) return txt_lang(l->shortName, 0);
	if (key == 20001 || key == 20002) return txt_lang(l->longName, lang);
	if (key == 30001 || key == 30002) {
		if (l->nFw <= 0) return txt_lang(l->longName, lang);
		char *last = txt_lang(tt->pois[tt->stops[l->vs[l->nFw - 1]].poi].name, lang);
		char *r = join2("\xe2\x86\x92", last);
		free(last);
		return r;
	}
	if ((key >= 2000 && key <= 2004) || key == 10000) return join_free(txt_lang(v->name, lang), txt_lang(l->shortName, lang));
	if (key < 1000 && !(key >= 100 && key <= 107) && key != 0) return txt_lang(l->shortName, lang);
	return join_free(txt_lang(v->abbrev, lang), txt_lang(l->shortName, lang));
}

char *tt_vcat_name(const Tt *tt, int vcat, int lang, int key) {
	const VCat *v = &tt->vcats[vcat];
	return txt_lang(key < 1000 ? v->abbrev : v->name, lang);
}

/* ---- loading ---- */

static int split(char *line, char **f, int max) {
	int n = 0;
	f[n++] = line;
	for (char *p = line; *p && n < max; p++)
		if (*p == '|') { *p = 0; f[n++] = p + 1; }
	return n;
}

static int cmp_pair(const void *a, const void *b) {
	const int *x = a, *y = b;
	return x[0] < y[0] ? -1 : x[0] > y[0];
}

static int (*make_index(int n, const int *ids))[2] {
	int (*ix)[2] = malloc(sizeof(*ix) * (n ? n : 1));
	for (int i = 0; i < n; i++) { ix[i][0] = ids[i]; ix[i][1] = i; }
	qsort(ix, n, sizeof(*ix), cmp_pair);
	return ix;
}

static int find_index(int (*ix)[2], int n, int id) {
	int key[2] = { id, 0 };
	int *r = bsearch(key, ix, n, sizeof(*ix), cmp_pair);
	return r ? r[1] : -1;
}

int tt_poi_by_id(const Tt *tt, int id) { return find_index(tt->poiById, tt->nPoi, id); }

static int parse_int(const char *s, int *out) {
	const char *d = strncmp(s, "0x", 2) ? s : s + 2;
	char *e;
	long v = strtol(d, &e, d == s ? 10 : 16);
	if (e == d || *e) return 0;
	*out = (int)v;
	return 1;
}

typedef struct { int id, line, dir, number, flags; char *cal; char *spec; } RawTrip;
typedef struct { int trip, stop; Note note; } RawNote;

int tt_cal_runs(const Tt *tt, int cal, int date) {
	if (cal < 0 || cal >= tt->nCal) return 0;
	const Cal *c = &tt->cals[cal];
	for (int i = 0; i < c->nEx; i++) {
		if (c->ex[i] == date) return 1;
		if (c->ex[i] == -1 - date) return 0;
	}
	return date >= c->from && date <= c->to && (c->mask >> ((date + 5) % 7) & 1);
}

void tt_free(Tt *tt) {
	if (!tt) return;
	free(tt->ident); free(tt->group); free(tt->name); free(tt->abbrev); free(tt->provider);
	free(tt->catname); free(tt->productId);
	for (int i = 0; i < tt->nLang; i++) free(tt->langs[i]);
	free(tt->langs);
	for (int i = 0; i < tt->nVcat; i++) { free(tt->vcats[i].name); free(tt->vcats[i].abbrev); }
	free(tt->vcats);
	for (int i = 0; i < tt->nPoi; i++) { free(tt->pois[i].name); free(tt->pois[i].desc); free(tt->pois[i].lines); }
	free(tt->pois);
	free(tt->stops);
	for (int i = 0; i < tt->nLine; i++) { free(tt->lines[i].shortName); free(tt->lines[i].longName); free(tt->lines[i].vs); free(tt->lines[i].vsInd); }
	free(tt->lines);
	for (int i = 0; i < tt->nTrip; i++) {
		Trip *t = &tt->trips[i];
		free(t->stops); free(t->in); free(t->out); free(t->dist);
		for (int k = 0; k < t->nNote; k++) { free(t->notes[k].symbol); free(t->notes[k].text); }
		free(t->notes);
	}
	free(tt->trips);
	for (int i = 0; i < tt->nCal; i++) { free(tt->cals[i].id); free(tt->cals[i].ex); }
	free(tt->cals);
	free(tt->poiById);
	free(tt);
}

static int tt_header(Tt *tt, char **f, int nf) {
	for (int i = 1; i < nf; i++) {
		char *eq = strchr(f[i], '=');
		if (!eq) return 0;
		*eq = 0;
		const char *k = f[i], *v = eq + 1;
		int ok = 1;
		if (!strcmp(k, "ident")) { free(tt->ident); tt->ident = strdup(v); }
		else if (!strcmp(k, "group")) { free(tt->group); tt->group = strdup(v); }
		else if (!strcmp(k, "name")) { free(tt->name); tt->name = strdup(v); }
		else if (!strcmp(k, "abbrev")) { free(tt->abbrev); tt->abbrev = strdup(v); }
		else if (!strcmp(k, "provider")) { free(tt->provider); tt->provider = strdup(v); }
		else if (!strcmp(k, "catname")) { free(tt->catname); tt->catname = strdup(v); }
		else if (!strcmp(k, "productId")) { free(tt->productId); tt->productId = strdup(v); }
		else if (!strcmp(k, "type")) ok = parse_int(v, &tt->type);
		else if (!strcmp(k, "cat")) ok = parse_int(v, &tt->cat);
		else if (!strcmp(k, "catorder")) ok = parse_int(v, &tt->catorder);
		else if (!strcmp(k, "flags")) ok = parse_int(v, &tt->flags);
		else if (!strcmp(k, "format")) ok = parse_int(v, &tt->format);
		else if (!strcmp(k, "zoom")) ok = parse_int(v, &tt->zoom);
		else if (!strcmp(k, "rtLower")) ok = parse_int(v, &tt->rtLower);
		else if (!strcmp(k, "rtUpper")) ok = parse_int(v, &tt->rtUpper);
		else if (!strcmp(k, "centerLatE6")) ok = parse_int(v, &tt->centerLat);
		else if (!strcmp(k, "centerLonE6")) ok = parse_int(v, &tt->centerLon);
		else if (!strcmp(k, "firstDay")) ok = (tt->firstDay = parse_date(v)) >= 0;
		else if (!strcmp(k, "lastDay")) ok = (tt->lastDay = parse_date(v)) >= 0;
		else if (!strcmp(k, "lastDayBeforeChange")) ok = (tt->lastDayBeforeChange = parse_date(v)) >= 0;
		else if (!strcmp(k, "version")) {
			int d = parse_date(v), t = strchr(v, ' ') ? parse_time(strchr(v, ' ') + 1) : 0;
			ok = d >= 0 && t >= 0;
			tt->version = d * 1440 + t;
		}
		if (!ok) return 0;
	}
	return 1;
}

/* Reads one file; *err = 0 on success. */
Tt *tt_load(const char *path, int *err) {
	long len;
	char *buf = read_all(path, &len);
	*err = 1;
	if (!buf) return NULL;
	Tt *tt = calloc(1, sizeof(Tt));
	tt->flags = 0x2; tt->format = 7; tt->cat = 200; tt->zoom = 13;
	tt->version = tt->firstDay = tt->lastDay = tt->lastDayBeforeChange = -1;
	tt->centerLat = tt->centerLon = 0x7fffffff;
	int capLang = 0, capVcat = 0, capPoi = 0, capStop = 0, capLine = 0, nRaw = 0, capRaw = 0;
	int capCal = 0, calFirst = 0x7fffffff, calLast = -1, nRawNote = 0, capRawNote = 0;
	RawTrip *raw = NULL;
	RawNote *rawNotes = NULL;
	int *stopPoiIds = NULL, *lineVcatIds = NULL, nStopPoiIds = 0, capStopPoiIds = 0, nLineVcatIds = 0, capLineVcatIds = 0;
	int nRec = 0, bad = 0;
	char *f[40];

	for (char *line = buf, *next; line && !bad; line = next) {
		next = strchr(line, '\n');
		if (next) *next++ = 0;
		int l = (int)strlen(line);
		while (l > 0 && (line[l - 1] == '\r' || line[l - 1] == ' ' || line[l - 1] == '\t')) line[--l] = 0;
		if (!l || line[0] == '#') continue;
		int nf = split(line, f, 40);
		if (nRec++ == 0) { if (strcmp(f[0], "CG") || nf < 2 || strcmp(f[1], "1")) bad = 1; continue; }
		if (!strcmp(f[0], "TT")) { if (!tt_header(tt, f, nf)) bad = 1; }
		else if (!strcmp(f[0], "LANG")) { if (nf < 2) bad = 1; else PUSH(tt->langs, tt->nLang, capLang, strdup(f[1])); }
		else if (!strcmp(f[0], "VCAT")) {
			VCat v = { 0 };
			if (nf < 8 || !parse_int(f[1], &v.id) || !parse_int(f[4], &v.iconType) || !parse_int(f[6], &v.categoryId) || !parse_int(f[7], &v.orderKey)) { bad = 1; break; }
			v.rgb = (unsigned)strtoul(f[5], NULL, 16);
			v.name = strdup(f[2]); v.abbrev = strdup(f[3]);
			PUSH(tt->vcats, tt->nVcat, capVcat, v);
		}
		else if (!strcmp(f[0], "POI")) {
			Poi p = { 0 };
			p.minZoom = 14;
			if (nf < 7 || !parse_int(f[1], &p.id) || !parse_int(f[4], &p.lat) || !parse_int(f[5], &p.lon) || !parse_int(f[6], &p.priority)
				|| (nf > 7 && !parse_int(f[7], &p.minZoom))) { bad = 1; break; }
			p.name = strdup(f[2]); p.desc = strdup(f[3]);
			PUSH(tt->pois, tt->nPoi, capPoi, p);
		}
		else if (!strcmp(f[0], "STOP")) {
			Stop s = { 0 };
			int poiId;
			if (nf < 5 || !parse_int(f[1], &s.id) || !parse_int(f[2], &poiId) || !parse_int(f[3], &s.lat) || !parse_int(f[4], &s.lon)) { bad = 1; break; }
			s.altId = s.id;
			if (nf > 6 && *f[6] && !parse_int(f[6], &s.altId)) { bad = 1; break; }
			if (nf > 7 && *f[7] && !parse_int(f[7], &s.flags)) { bad = 1; break; }
			PUSH(tt->stops, tt->nStop, capStop, s);
			PUSH(stopPoiIds, nStopPoiIds, capStopPoiIds, poiId);
		}
		else if (!strcmp(f[0], "LINE")) {
			Line ln = { 0 };
			int vcatId;
			if (nf < 5 || !parse_int(f[1], &ln.id) || !parse_int(f[2], &vcatId)) { bad = 1; break; }
			ln.shortName = strdup(f[3]); ln.longName = strdup(f[4]);
			ln.rgb = nf > 5 && *f[5] ? (unsigned)strtoul(f[5], NULL, 16) : 0xFFFFFFFFu;
			PUSH(tt->lines, tt->nLine, capLine, ln);
			PUSH(lineVcatIds, nLineVcatIds, capLineVcatIds, vcatId);
		}
		else if (!strcmp(f[0], "CAL")) {
			if (nf < 5 || strlen(f[2]) != 7) { bad = 1; break; }
			Cal c = { 0 };
			c.from = parse_date(f[3]);
			c.to = parse_date(f[4]);
			if (c.from < 0 || c.to < c.from) { bad = 1; break; }
			if (c.from < calFirst) calFirst = c.from;
			if (c.to > calLast) calLast = c.to;
			for (int i = 0; i < 7; i++) if (f[2][i] == '1') c.mask |= 1 << i;
			c.ex = malloc(sizeof(int) * nf);
			for (int i = 5; i < nf; i++) {
				int d = parse_date(f[i] + 1);
				if ((f[i][0] != '+' && f[i][0] != '-') || d < 0) { bad = 1; break; }
				if (f[i][0] == '+' && d < calFirst) calFirst = d;
				if (f[i][0] == '+' && d > calLast) calLast = d;
				c.ex[c.nEx++] = f[i][0] == '+' ? d : -1 - d;
			}
			c.id = strdup(f[1]);
			PUSH(tt->cals, tt->nCal, capCal, c);
		}
		else if (!strcmp(f[0], "TRIP")) {
			RawTrip r;
			r.flags = 0;
			if (nf < 7 || !parse_int(f[1], &r.id) || !parse_int(f[2], &r.line) || !parse_int(f[3], &r.dir) || r.dir < 0 || r.dir > 1
				|| !parse_int(f[5], &r.number) || (nf > 7 && *f[7] && !parse_int(f[7], &r.flags))) { bad = 1; break; }
			r.cal = strdup(f[4]);
			r.spec = strdup(f[6]);
			PUSH(raw, nRaw, capRaw, r);
		}
		else if (!strcmp(f[0], "NOTE")) {
			RawNote r;
			r.stop = -1;
			if (nf < 5 || !parse_int(f[1], &r.trip) || !parse_int(f[4], &r.note.flags) || (nf > 5 && !parse_int(f[5], &r.stop))) { bad = 1; break; }
			r.note.symbol = strdup(f[2]);
			r.note.text = strdup(f[3]);
			PUSH(rawNotes, nRawNote, capRawNote, r);
		}
	}
	if (nRec == 0) bad = 1;

	/* references */
	int (*stopIx)[2] = NULL, (*lineIx)[2] = NULL, (*vcatIx)[2] = NULL;
	if (!bad) {
		int nMax = tt->nPoi + tt->nStop + tt->nLine + tt->nVcat + 1, *ids = malloc(sizeof(int) * nMax);
		for (int i = 0; i < tt->nPoi; i++) ids[i] = tt->pois[i].id;
		tt->poiById = make_index(tt->nPoi, ids);
		for (int i = 0; i < tt->nStop; i++) ids[i] = tt->stops[i].id;
		stopIx = make_index(tt->nStop, ids);
		for (int i = 0; i < tt->nLine; i++) ids[i] = tt->lines[i].id;
		lineIx = make_index(tt->nLine, ids);
		for (int i = 0; i < tt->nVcat; i++) ids[i] = tt->vcats[i].id;
		vcatIx = make_index(tt->nVcat, ids);
		free(ids);
		for (int i = 0; i < tt->nStop && !bad; i++) if ((tt->stops[i].poi = tt_poi_by_id(tt, stopPoiIds[i])) < 0) bad = 2;
		for (int i = 0; i < tt->nLine && !bad; i++) {
			if ((tt->lines[i].vcat = find_index(vcatIx, tt->nVcat, lineVcatIds[i])) < 0) bad = 2;
			else if (tt->lines[i].rgb == 0xFFFFFFFFu) tt->lines[i].rgb = tt->vcats[tt->lines[i].vcat].rgb;
		}
	}
	if (!bad) {
		tt->trips = calloc(nRaw ? nRaw : 1, sizeof(Trip));
		for (int i = 0; i < nRaw && !bad; i++) {
			Trip *t = &tt->trips[tt->nTrip++];
			t->id = raw[i].id;
			t->dir = raw[i].dir;
			t->number = raw[i].number;
			t->flags = raw[i].flags;
			if ((t->line = find_index(lineIx, tt->nLine, raw[i].line)) < 0) { bad = 2; break; }
			t->cal = -1;
			for (int c = 0; c < tt->nCal; c++) if (!strcmp(tt->cals[c].id, raw[i].cal)) t->cal = c;
			if (t->cal < 0) { bad = 2; break; }
			int cap = 0, prev = -100000;
			char *save;
			for (char *tok = strtok_r(raw[i].spec, ";", &save); tok && !bad; tok = strtok_r(NULL, ";", &save)) {
				char *at = strchr(tok, '@');
				int sid, arr, dep;
				if (!at) { bad = 2; break; }
				*at = 0;
				char *gt = strchr(at + 1, '>');
				if (gt) { *gt = 0; arr = parse_time(at + 1); dep = parse_time(gt + 1); }
				else arr = dep = parse_time(at + 1);
				if (!parse_int(tok, &sid) || arr < 0 || dep < arr || arr < prev) { bad = 2; break; }
				prev = dep;
				int si = find_index(stopIx, tt->nStop, sid);
				if (si < 0) { bad = 2; break; }
				const Stop *s = &tt->stops[si], *last = t->n ? &tt->stops[t->stops[t->n - 1]] : s;
				int dist = t->n ? t->dist[t->n - 1] + (int)lround(geo_dist(last->lat, last->lon, s->lat, s->lon)) : 0;
				PUSH(t->stops, t->n, cap, si);
				t->in = realloc(t->in, sizeof(int) * cap);
				t->out = realloc(t->out, sizeof(int) * cap);
				t->dist = realloc(t->dist, sizeof(int) * cap);
				t->in[t->n - 1] = arr;
				t->out[t->n - 1] = dep;
				t->dist[t->n - 1] = dist;
			}
			if (t->n < 2) bad = 2;
		}
		for (int i = 0; i < nRawNote && !bad; i++) {
			RawNote *r = &rawNotes[i];
			Trip *t = NULL;
			for (int k = 0; k < tt->nTrip; k++) if (tt->trips[k].id == r->trip) t = &tt->trips[k];
			int si = r->stop < 0 ? -1 : find_index(stopIx, tt->nStop, r->stop), k = -1;
			for (int j = 0; t && si >= 0 && j < t->n; j++) if (t->stops[j] == si) k = j;
			if (!t || (r->stop >= 0 && k < 0)) { bad = 2; break; }
			r->note.stop = k;
			t->notes = realloc(t->notes, sizeof(Note) * (t->nNote + 1));
			t->notes[t->nNote++] = r->note;
			r->note.symbol = r->note.text = NULL;
		}
	}
	if (!bad) {
		/* served stops, lines per place, line paths */
		for (int i = 0; i < tt->nTrip; i++) {
			Trip *t = &tt->trips[i];
			for (int k = 0; k < t->n; k++) {
				Stop *s = &tt->stops[t->stops[k]];
				if (k < t->n - 1) s->hasDep = 1;
				if (k > 0) s->hasArr = 1;
				Poi *p = &tt->pois[s->poi];
				int have = 0;
				for (int j = 0; j < p->nLines; j++) if (p->lines[j] == t->line) have = 1;
				if (!have) {
					p->lines = realloc(p->lines, sizeof(int) * (p->nLines + 1));
					p->lines[p->nLines++] = t->line;
				}
			}
		}
		for (int l = 0; l < tt->nLine; l++) {
			Line *ln = &tt->lines[l];
			int best[2] = { -1, -1 };
			for (int i = 0; i < tt->nTrip; i++) {
				Trip *t = &tt->trips[i];
				if (t->line == l && (best[t->dir] < 0 || tt->trips[best[t->dir]].n < t->n)) best[t->dir] = i;
			}
			int n0 = best[0] >= 0 ? tt->trips[best[0]].n : 0, n1 = best[1] >= 0 ? tt->trips[best[1]].n : 0;
			ln->vs = malloc(sizeof(int) * (n0 + n1 + 1));
			ln->nFw = n0;
			ln->nVs = n0 + n1;
			if (n0) memcpy(ln->vs, tt->trips[best[0]].stops, sizeof(int) * n0);
			if (n1) memcpy(ln->vs + n0, tt->trips[best[1]].stops, sizeof(int) * n1);
			ln->vsInd = malloc(sizeof(int) * (n0 + n1 + 1));
			for (int k = 0; k < n0 + n1; k++) {
				int j = 0;
				while (tt->stops[ln->vs[j]].poi != tt->stops[ln->vs[k]].poi) j++;
				ln->vsInd[k] = j;
			}
		}
		/* header defaults */
		const char *base = strrchr(path, '/');
		base = base ? base + 1 : path;
		if (!tt->ident) { tt->ident = strdup(base); char *dot = strrchr(tt->ident, '.'); if (dot) *dot = 0; }
		if (!tt->group) tt->group = strdup(tt->ident);
		if (!tt->name) tt->name = strdup(tt->ident);
		if (!tt->abbrev) tt->abbrev = strdup(tt->ident);
		if (!tt->provider) tt->provider = strdup("");
		if (!tt->catname) tt->catname = strdup("");
		if (!tt->productId) tt->productId = strdup(tt->ident);
		if (!tt->nLang) { tt->langs = malloc(sizeof(char *)); tt->langs[0] = strdup("en"); tt->nLang = 1; }
		if (tt->firstDay < 0) tt->firstDay = calLast >= 0 ? calFirst : 0;
		if (tt->lastDay < 0) tt->lastDay = calLast >= 0 ? calLast : tt->firstDay;
		if (tt->lastDayBeforeChange < 0) tt->lastDayBeforeChange = tt->lastDay;
		if (tt->version < 0) {
			struct stat st;
			tt->version = stat(path, &st) == 0 ? (int)(st.st_mtime / 60) - 10957 * 1440 : 0;
		}
		tt->minLat = tt->minLon = 0x7fffffff;
		tt->maxLat = tt->maxLon = -0x7fffffff;
		long long sLat = 0, sLon = 0;
		for (int i = 0; i < tt->nStop; i++) {
			Stop *s = &tt->stops[i];
			sLat += s->lat; sLon += s->lon;
			if (s->lat < tt->minLat) tt->minLat = s->lat;
			if (s->lat > tt->maxLat) tt->maxLat = s->lat;
			if (s->lon < tt->minLon) tt->minLon = s->lon;
			if (s->lon > tt->maxLon) tt->maxLon = s->lon;
		}
		if (tt->centerLat == 0x7fffffff) {
			tt->centerLat = tt->nStop ? (int)(sLat / tt->nStop) : 0;
			tt->centerLon = tt->nStop ? (int)(sLon / tt->nStop) : 0;
		}
		if (!hash_file(path, tt->hash)) bad = 1;
		tt->memBytes = (int)(len + sizeof(Tt) + tt->nPoi * sizeof(Poi) + tt->nStop * sizeof(Stop)
			+ tt->nLine * sizeof(Line) + tt->nTrip * sizeof(Trip) + tt->nVcat * sizeof(VCat));
	}

	for (int i = 0; i < nRaw; i++) { free(raw[i].cal); free(raw[i].spec); }
	free(raw);
	for (int i = 0; i < nRawNote; i++) { free(rawNotes[i].note.symbol); free(rawNotes[i].note.text); }
	free(rawNotes);
	free(stopPoiIds); free(lineVcatIds); free(stopIx); free(lineIx); free(vcatIx);
	free(buf);
	if (bad || tt->format < 7) { tt_free(tt); *err = bad ? bad : 3; return NULL; }
	*err = 0;
	return tt;
}
