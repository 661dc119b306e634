/*
 * Stand-in for the proprietary DFX extraction library "dfx" (libdfx.so; not served by any
 * registry), written from its Java bindings in ai.dordevik.dfx and their callers (DfxPipeImpl,
 * CloudAnalyzerImpl, AnuraCore). Only the natives those callers use are here.
 *
 * Factory: takes any study bytes (their contents are not read) and the "discrete" mode.
 * Collector: Waiting -> startCollection -> Collecting -> ChunkReady ... -> Completed; misuse gives
 * Error until resetCollection. checkConstraints judges the frame's first detected face against the
 * constraint config (target box, face width against the inter-pupil limits, face brightness
 * against the dark/bright thresholds). extractChannels adds the face region's mean colour of each
 * frame to the current chunk; every chunkDuration * targetFps frames a chunk is readied, up to the
 * number of chunks. Frame quality metrics and the star rating come from the face region's (or the
 * whole image's) brightness histograms.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "jmat.h"

/* ---------------------------------------------------------------- small helpers */

typedef struct { char *s; size_t len, cap; } sb_t;

static void sb_add(sb_t *b, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->len, n + 1, fmt, ap);
    va_end(ap);
    b->len += n;
}

static void sb_json_str(sb_t *b, const char *s)
{
    sb_add(b, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') sb_add(b, "\\%c", *s);
        else if ((unsigned char) *s < 0x20) sb_add(b, "\\u%04x", *s);
        else sb_add(b, "%c", *s);
    }
    sb_add(b, "\"");
}

typedef struct { char *key, *value; } kv_t;
typedef struct { kv_t *items; int n; } kvlist_t;

static kv_t *kv_find(kvlist_t *l, const char *key)
{
    for (int i = 0; i < l->n; i++)
        if (strcmp(l->items[i].key, key) == 0) return &l->items[i];
    return NULL;
}

static void kv_set(kvlist_t *l, const char *key, const char *value)
{
    kv_t *kv = kv_find(l, key);
    if (kv == NULL) {
        l->items = realloc(l->items, (l->n + 1) * sizeof(kv_t));
        kv = &l->items[l->n++];
        kv->key = strdup(key);
    } else {
        free(kv->value);
    }
    kv->value = strdup(value);
}

static void kv_free(kvlist_t *l)
{
    for (int i = 0; i < l->n; i++) { free(l->items[i].key); free(l->items[i].value); }
    free(l->items);
    l->items = NULL;
    l->n = 0;
}

static void kv_json(sb_t *b, kvlist_t *l)
{
    sb_add(b, "{");
    for (int i = 0; i < l->n; i++) {
        if (i) sb_add(b, ",");
        sb_json_str(b, l->items[i].key);
        sb_add(b, ":");
        sb_json_str(b, l->items[i].value);
    }
    sb_add(b, "}");
}

/* Java string -> malloc'd C string (NULL for a null string) */
static char *cstr(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static int parse_number(const char *s, double *out)
{
    char *end;
    if (s == NULL || *s == 0) return 0;
    *out = strtod(s, &end);
    return *end == 0 && isfinite(*out);
}

static jobject enum_value(JNIEnv *env, const char *cls, const char *name)
{
    jclass c = (*env)->FindClass(env, cls);
    char sig[128];
    snprintf(sig, sizeof sig, "L%s;", cls);
    jobject v = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
    (*env)->DeleteLocalRef(env, c);
    return v;
}

static char *enum_name(JNIEnv *env, jobject e)
{
    if (e == NULL) return NULL;
    jclass c = (*env)->GetObjectClass(env, e);
    jstring s = (*env)->CallObjectMethod(env, e, (*env)->GetMethodID(env, c, "name", "()Ljava/lang/String;"));
    return cstr(env, s);
}

static int enum_ordinal(JNIEnv *env, jobject e)
{
    if (e == NULL) return -1;
    jclass c = (*env)->GetObjectClass(env, e);
    return (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, c, "ordinal", "()I"));
}

static jbyteArray byte_array(JNIEnv *env, const char *data, size_t len)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) data);
    return a;
}

/* ---------------------------------------------------------------- pixel statistics */

/* per-channel sums and histograms of a region, channels in R, G, B order */
typedef struct {
    double n, sum[3], sumsq[3];
    unsigned hist[3][256];
} stats_t;

/* VideoFrame.ChannelOrder ordinals: BGR, RGB, BGRA, RGBA, Infrared, Infrared888, BGR_Infrared, RGB_Infrared, Gray */
static void rgb_index(int order, int channels, int idx[3])
{
    if (channels < 3) { idx[0] = idx[1] = idx[2] = 0; return; }
    int rgb_first = order == 1 || order == 3 || order == 7;
    idx[0] = rgb_first ? 0 : 2;
    idx[1] = 1;
    idx[2] = rgb_first ? 2 : 0;
}

/* Accumulates the pixels of rect (x, y, w, h) of the Mat (clipped to it), reading at most ~160 rows. */
static void region_stats(JNIEnv *env, jobject mat, const jmat_t *m, int order, int x, int y, int w, int h, stats_t *st)
{
    memset(st, 0, sizeof *st);
    if (x < 0) { w += x; x = 0; }
    if (y < 0) { h += y; y = 0; }
    if (x + w > m->cols) w = m->cols - x;
    if (y + h > m->rows) h = m->rows - y;
    if (w <= 0 || h <= 0) return;
    int idx[3];
    rgb_index(order, m->channels, idx);
    int step = h > 160 ? h / 160 : 1;
    jbyteArray buf = (*env)->NewByteArray(env, w * m->channels);
    unsigned char *row = malloc((size_t) w * m->channels);
    for (int r = y; r < y + h; r += step) {
        if (!jmat_row(env, mat, m, r, x, w, buf, row)) break;
        for (int i = 0; i < w; i++) {
            const unsigned char *px = row + (size_t) i * m->channels;
            for (int c = 0; c < 3; c++) {
                unsigned v = px[idx[c]];
                st->sum[c] += v;
                st->sumsq[c] += (double) v * v;
                st->hist[c][v]++;
            }
            st->n++;
        }
    }
    free(row);
    (*env)->DeleteLocalRef(env, buf);
}

static double stats_mean(const stats_t *st, int c) { return st->n > 0 ? st->sum[c] / st->n : 0; }

static double stats_luma(const stats_t *st)
{
    return 0.299 * stats_mean(st, 0) + 0.587 * stats_mean(st, 1) + 0.114 * stats_mean(st, 2);
}

/*
 * 18 optical quality metrics, each triple in B, G, R order (as DCResultImpl reads them):
 * 0-2 mean, 3-5 standard deviation, 6-8 deviation / mean, 9-11 entropy shifted by ln(128 / mean),
 * 12-14 DC (255 - mean), 15-17 percent of over-exposed pixels (241 and up).
 */
static void quality_metrics(const stats_t *st, float out[18])
{
    for (int k = 0; k < 3; k++) {
        int c = 2 - k;
        double mean = stats_mean(st, c);
        double var = st->n > 0 ? st->sumsq[c] / st->n - mean * mean : 0;
        double sd = sqrt(var > 0 ? var : 0);
        double entropy = 0, over = 0;
        for (int v = 0; v < 256; v++) {
            if (st->hist[c][v] == 0) continue;
            double p = st->hist[c][v] / st->n;
            entropy -= p * log(p);
            if (v >= 241) over += st->hist[c][v];
        }
        out[k] = (float) mean;
        out[3 + k] = (float) sd;
        out[6 + k] = mean > 0 ? (float) (sd / mean) : 0;
        out[9 + k] = mean > 0 ? (float) (entropy + log(128.0 / mean)) : 0;
        out[12 + k] = (float) (255 - mean);
        out[15 + k] = st->n > 0 ? (float) (over / st->n * 100) : 0;
    }
}

/* ---------------------------------------------------------------- factory */

typedef struct {
    int study;
    char mode[32];
    char error[256];
} factory_t;

#define F ((factory_t *) (intptr_t) factory)

JNIEXPORT jlong JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1create(JNIEnv *env, jclass cls)
{
    factory_t *f = calloc(1, sizeof *f);
    strcpy(f->mode, "discrete");
    return (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1destroy(JNIEnv *env, jclass cls, jlong factory)
{
    free(F);
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1initialize_1study(JNIEnv *env, jclass cls, jlong factory, jbyteArray study)
{
    if (study == NULL) {
        strcpy(F->error, "No study data");
        return JNI_FALSE;
    }
    F->study = 1;
    F->error[0] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1initialize_1study_1from_1file(JNIEnv *env, jclass cls, jlong factory, jstring path)
{
    char *p = cstr(env, path);
    FILE *fp = p ? fopen(p, "rb") : NULL;
    int ok = fp != NULL && fgetc(fp) != EOF;
    if (fp) fclose(fp);
    if (ok) {
        F->study = 1;
        F->error[0] = 0;
    } else {
        snprintf(F->error, sizeof F->error, "Cannot read study file: %s", p ? p : "(null)");
    }
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1set_1mode(JNIEnv *env, jclass cls, jlong factory, jstring mode)
{
    char *m = cstr(env, mode);
    int ok = m != NULL && strcmp(m, "discrete") == 0;
    if (ok) {
        strcpy(F->mode, m);
        F->error[0] = 0;
    } else {
        snprintf(F->error, sizeof F->error, "Unsupported mode: %s", m ? m : "(null)");
    }
    free(m);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1get_1last_1error_1message(JNIEnv *env, jclass cls, jlong factory)
{
    return (*env)->NewStringUTF(env, F->error);
}

/* ---------------------------------------------------------------- frame */

#define MAX_FACES 4
#define MAX_DEVICE 8

typedef struct {
    int x, y, w, h, detected;
    stats_t stats;
} face_t;

typedef struct {
    jobject image;                  /* global ref to the VideoFrame's Mat */
    jmat_t mat;
    int order;
    jlong number, timestamp_ns;
    face_t faces[MAX_FACES];
    int nfaces, regions_defined;
    char device_key[MAX_DEVICE][32];
    double device_value[MAX_DEVICE];
    int ndevice;
    stats_t image_stats;
    int image_stats_done;
} frame_t;

#define FR ((frame_t *) (intptr_t) frame)

static face_t *first_face(frame_t *fr)
{
    for (int i = 0; fr != NULL && i < fr->nfaces; i++)
        if (fr->faces[i].detected) return &fr->faces[i];
    return NULL;
}

/* brightness statistics of the first detected face, else of the whole image */
static const stats_t *frame_stats(JNIEnv *env, frame_t *fr)
{
    face_t *face = first_face(fr);
    if (face != NULL) return &face->stats;
    if (!fr->image_stats_done) {
        region_stats(env, fr->image, &fr->mat, fr->order, 0, 0, fr->mat.cols, fr->mat.rows, &fr->image_stats);
        fr->image_stats_done = 1;
    }
    return &fr->image_stats;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Frame_dfx_1frame_1add_1face(JNIEnv *env, jclass cls, jlong frame, jobject face)
{
    if (frame == 0 || face == NULL || FR->nfaces == MAX_FACES) return JNI_FALSE;
    jclass fc = (*env)->GetObjectClass(env, face);
    jobject rect = (*env)->GetObjectField(env, face, (*env)->GetFieldID(env, fc, "faceRect", "Lorg/opencv/core/Rect;"));
    if (rect == NULL) return JNI_FALSE;
    jclass rc = (*env)->GetObjectClass(env, rect);
    face_t *f = &FR->faces[FR->nfaces++];
    f->x = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "x", "I"));
    f->y = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "y", "I"));
    f->w = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "width", "I"));
    f->h = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "height", "I"));
    /* the face tracker marks a found face with poseValid; other sources set detected */
    int found = (*env)->GetBooleanField(env, face, (*env)->GetFieldID(env, fc, "detected", "Z"))
                || (*env)->GetBooleanField(env, face, (*env)->GetFieldID(env, fc, "poseValid", "Z"));
    region_stats(env, FR->image, &FR->mat, FR->order, f->x, f->y, f->w, f->h, &f->stats);
    f->detected = found && f->stats.n > 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_Frame_dfx_1frame_1set_1device_1attribute(JNIEnv *env, jclass cls, jlong frame, jstring key, jdouble value)
{
    char *k = cstr(env, key);
    if (frame == 0 || k == NULL) { free(k); return; }
    int i = 0;
    while (i < FR->ndevice && strcmp(FR->device_key[i], k) != 0) i++;
    if (i < MAX_DEVICE) {
        snprintf(FR->device_key[i], sizeof FR->device_key[i], "%s", k);
        FR->device_value[i] = value;
        if (i == FR->ndevice) FR->ndevice++;
    }
    free(k);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Frame_dfx_1frame_1get_1optical_1quality_1metrics(JNIEnv *env, jclass cls, jlong frame)
{
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    if (frame == 0) return list;
    float m[18];
    quality_metrics(frame_stats(env, FR), m);
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jclass flc = (*env)->FindClass(env, "java/lang/Float");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, flc, "valueOf", "(F)Ljava/lang/Float;");
    for (int i = 0; i < 18; i++) {
        jobject v = (*env)->CallStaticObjectMethod(env, flc, valueOf, m[i]);
        (*env)->CallBooleanMethod(env, list, add, v);
        (*env)->DeleteLocalRef(env, v);
    }
    return list;
}

/* 5 stars at a mean brightness of 128, one star less for every 25 levels away from it */
JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Frame_dfx_1frame_1get_1optical_1quality_1rating(JNIEnv *env, jclass cls, jlong frame)
{
    jclass sc = (*env)->FindClass(env, "ai/dordevik/dfx/StarRating");
    jobject rating = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "()V"));
    if (frame == 0) return rating;
    double luma = stats_luma(frame_stats(env, FR));
    int stars = (int) lround(5 - fabs(luma - 128) / 25);
    if (stars < 0) stars = 0;
    const char *feedback = stars == 5 ? "Good lighting" : luma < 128 ? "Too dark" : "Too bright";
    (*env)->SetIntField(env, rating, (*env)->GetFieldID(env, sc, "rating", "I"), stars);
    (*env)->SetObjectField(env, rating, (*env)->GetFieldID(env, sc, "feedback", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, feedback));
    return rating;
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_Frame_dfx_1frame_1destroy(JNIEnv *env, jclass cls, jlong frame)
{
    if (frame == 0) return;
    (*env)->DeleteGlobalRef(env, FR->image);
    free(FR);
}

/* ---------------------------------------------------------------- chunk data */

typedef struct chunk {
    struct chunk *next;
    jlong start_frame, end_frame, number, count, first_start_s, start_s, end_s;
    float duration_s;
    sb_t payload, metadata;
} chunk_t;

static void chunk_free(chunk_t *c)
{
    free(c->payload.s);
    free(c->metadata.s);
    free(c);
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_ChunkData_dfx_1chunk_1data_1destroy(JNIEnv *env, jclass cls, jlong chunk)
{
    if (chunk != 0) chunk_free((chunk_t *) (intptr_t) chunk);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_ChunkData_dfx_1chunk_1data_1get_1chunk_1payload(JNIEnv *env, jclass cls, jlong chunk)
{
    if (chunk == 0) return NULL;
    chunk_t *c = (chunk_t *) (intptr_t) chunk;
    jclass pc = (*env)->FindClass(env, "ai/dordevik/dfx/ChunkPayload");
    jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "(BJJJJJJJF[B[B)V");
    return (*env)->NewObject(env, pc, init, (jbyte) 1, c->start_frame, c->end_frame, c->number, c->count,
                             c->first_start_s, c->start_s, c->end_s, c->duration_s,
                             byte_array(env, c->payload.s, c->payload.len), byte_array(env, c->metadata.s, c->metadata.len));
}

/* ---------------------------------------------------------------- collector */

enum { WAITING, COLLECTING, CHUNK_READY, COMPLETED, ERROR };
static const char *STATE_NAMES[] = { "Waiting", "Collecting", "ChunkReady", "Completed", "Error" };

/* constraint config keys the collector knows, with the defaults DfxPipeConfiguration gives */
static const char *CONFIG_DEFAULTS[][2] = {
    { "boxCenterX_pct", "50" }, { "boxCenterY_pct", "75" }, { "boxWidth_pct", "100" }, { "boxHeight_pct", "100" },
    { "minimumFps", "20" }, { "threshDark", "16" }, { "threshBright", "255" },
    { "backLightThresh", "255" }, { "backLightSearchMult", "1.5" }, { "backLightMaxPixels_pct", "85" },
    { "maxFaceRotLR_deg", "15" }, { "maxFaceRotUD_deg", "25" },
    { "minInterPupilDist_px", "100" }, { "maxInterPupilDist_px", "0" },
    { "maxMovement_mm", "30" }, { "movementWindow_ms", "2000" }, { "maxEyebrowMovement_mm", "6" },
    { "cameraRot_chunkThresh", "0.25" }, { "cameraRot_windowThresh", "0.05" },
    { "chunkMovementThresh_pct", "25" }, { "chunkDuration_s", "30" },
    /* on/off constraints, "1" or "0" */
    { "checkMinFps", "1" }, { "checkCentered", "0" }, { "checkDistance", "0" }, { "checkMaxDistance", "0" },
    { "checkFaceDirection", "0" }, { "checkLighting", "0" }, { "checkMovement", "0" }, { "checkBackLight", "0" },
    { "checkCameraMovement", "0" }, { "checkEyebrowMovement", "0" },
};

typedef struct {
    pthread_mutex_t lock;
    int state;
    char error[256];
    char mode[32];
    float fps, chunk_s;
    jlong chunks;
    kvlist_t config, properties, attributes;
    /* the collection */
    jlong made, frames, start_frame, end_frame, first_ts, start_ts, end_ts;
    sb_t records;                   /* the current chunk's frame records */
    chunk_t *ready, *ready_tail;    /* chunks readied and not yet taken */
} collector_t;

#define C ((collector_t *) (intptr_t) collector)

static void set_error(collector_t *c, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(c->error, sizeof c->error, fmt, ap);
    va_end(ap);
}

static double config(collector_t *c, const char *key)
{
    kv_t *kv = kv_find(&c->config, key);
    return kv ? atof(kv->value) : 0;
}

static jobject state_value(JNIEnv *env, int state)
{
    return enum_value(env, "ai/dordevik/dfx/Collector$CollectorState", STATE_NAMES[state]);
}

static void clear_collection(collector_t *c)
{
    while (c->ready) {
        chunk_t *n = c->ready->next;
        chunk_free(c->ready);
        c->ready = n;
    }
    c->ready_tail = NULL;
    c->made = c->frames = 0;
    c->records.len = 0;
}

static int collecting(collector_t *c) { return c->state == COLLECTING || c->state == CHUNK_READY; }

static jlong frames_per_chunk(collector_t *c)
{
    jlong n = lroundf(c->chunk_s * c->fps);
    return n < 1 ? 1 : n;
}

JNIEXPORT jlong JNICALL Java_ai_dordevik_dfx_DFXFactory_dfx_1factory_1create_1collector(JNIEnv *env, jclass cls, jlong factory)
{
    if (!F->study) {
        strcpy(F->error, "Study is not initialized");
        return 0;
    }
    collector_t *c = calloc(1, sizeof *c);
    pthread_mutex_init(&c->lock, NULL);
    strcpy(c->mode, F->mode);
    c->fps = 30;
    c->chunk_s = 5;
    c->chunks = 6;
    for (size_t i = 0; i < sizeof CONFIG_DEFAULTS / sizeof CONFIG_DEFAULTS[0]; i++)
        kv_set(&c->config, CONFIG_DEFAULTS[i][0], CONFIG_DEFAULTS[i][1]);
    F->error[0] = 0;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1destroy(JNIEnv *env, jclass cls, jlong collector)
{
    if (collector == 0) return;
    clear_collection(C);
    free(C->records.s);
    kv_free(&C->config);
    kv_free(&C->properties);
    kv_free(&C->attributes);
    pthread_mutex_destroy(&C->lock);
    free(C);
}

JNIEXPORT jstring JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1get_1last_1error_1message(JNIEnv *env, jclass cls, jlong collector)
{
    return (*env)->NewStringUTF(env, collector == 0 ? "No collector" : C->error);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1get_1state(JNIEnv *env, jclass cls, jlong collector)
{
    return state_value(env, collector == 0 ? ERROR : C->state);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1create_1frame(JNIEnv *env, jclass cls, jlong collector, jobject videoFrame)
{
    if (collector == 0 || videoFrame == NULL) return NULL;
    jclass vc = (*env)->GetObjectClass(env, videoFrame);
    jobject image = (*env)->GetObjectField(env, videoFrame, (*env)->GetFieldID(env, vc, "image", "Lorg/opencv/core/Mat;"));
    frame_t *fr = calloc(1, sizeof *fr);
    if (!jmat_open(env, image, &fr->mat)) {
        free(fr);
        pthread_mutex_lock(&C->lock);
        set_error(C, "Frame image is empty or not 8-bit");
        pthread_mutex_unlock(&C->lock);
        return NULL;
    }
    fr->image = (*env)->NewGlobalRef(env, image);
    fr->order = enum_ordinal(env, (*env)->GetObjectField(env, videoFrame,
                             (*env)->GetFieldID(env, vc, "channelOrder", "Lai/dordevik/dfx/VideoFrame$ChannelOrder;")));
    fr->number = (*env)->GetLongField(env, videoFrame, (*env)->GetFieldID(env, vc, "number", "J"));
    fr->timestamp_ns = (*env)->GetLongField(env, videoFrame, (*env)->GetFieldID(env, vc, "timestamp_ns", "J"));
    jclass frc = (*env)->FindClass(env, "ai/dordevik/dfx/Frame");
    return (*env)->NewObject(env, frc, (*env)->GetMethodID(env, frc, "<init>", "(JLai/dordevik/dfx/VideoFrame;)V"),
                             (jlong) (intptr_t) fr, videoFrame);
}

static jboolean set_collection_value(collector_t *c, const char *what, double value, double min)
{
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    if (collecting(c)) set_error(c, "Cannot set %s while collecting", what);
    else if (value < min) set_error(c, "Invalid %s: %g", what, value);
    else ok = JNI_TRUE;
    if (ok && strcmp(what, "target fps") == 0) c->fps = (float) value;
    if (ok && strcmp(what, "chunk duration") == 0) c->chunk_s = (float) value;
    if (ok && strcmp(what, "number of chunks") == 0) c->chunks = (jlong) value;
    pthread_mutex_unlock(&c->lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1target_1fps(JNIEnv *env, jclass cls, jlong collector, jfloat value)
{
    return collector != 0 && set_collection_value(C, "target fps", value, 1);
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1chunk_1duration_1seconds(JNIEnv *env, jclass cls, jlong collector, jfloat value)
{
    return collector != 0 && set_collection_value(C, "chunk duration", value, 0.1);
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1number_1chunks(JNIEnv *env, jclass cls, jlong collector, jlong value)
{
    return collector != 0 && set_collection_value(C, "number of chunks", (double) value, 1);
}

JNIEXPORT jlong JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1get_1number_1chunks(JNIEnv *env, jclass cls, jlong collector)
{
    return collector == 0 ? 0 : C->chunks;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1constraints_1config(JNIEnv *env, jclass cls, jlong collector, jstring key, jstring value)
{
    if (collector == 0) return JNI_FALSE;
    char *k = cstr(env, key), *v = cstr(env, value);
    double number;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&C->lock);
    if (k == NULL || kv_find(&C->config, k) == NULL) set_error(C, "Unknown constraint config: %s", k ? k : "(null)");
    else if (!parse_number(v, &number)) set_error(C, "Invalid value for %s: %s", k, v ? v : "(null)");
    else { kv_set(&C->config, k, v); ok = JNI_TRUE; }
    pthread_mutex_unlock(&C->lock);
    free(k);
    free(v);
    return ok;
}

/* constraints are the on/off "check..." config keys */
static jboolean switch_constraint(JNIEnv *env, collector_t *c, jstring name, const char *value)
{
    char *n = cstr(env, name);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    if (n != NULL && strncmp(n, "check", 5) == 0 && kv_find(&c->config, n) != NULL) {
        kv_set(&c->config, n, value);
        ok = JNI_TRUE;
    } else {
        set_error(c, "Unknown constraint: %s", n ? n : "(null)");
    }
    pthread_mutex_unlock(&c->lock);
    free(n);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1enable_1constraint(JNIEnv *env, jclass cls, jlong collector, jstring name)
{
    return collector != 0 && switch_constraint(env, C, name, "1");
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1disable_1constraint(JNIEnv *env, jclass cls, jlong collector, jstring name)
{
    return collector != 0 && switch_constraint(env, C, name, "0");
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1property(JNIEnv *env, jclass cls, jlong collector, jstring key, jstring value)
{
    if (collector == 0) return JNI_FALSE;
    char *k = cstr(env, key), *v = cstr(env, value);
    jboolean ok = k != NULL && *k != 0 && v != NULL;
    pthread_mutex_lock(&C->lock);
    if (ok) kv_set(&C->properties, k, v);
    else set_error(C, "Invalid property");
    pthread_mutex_unlock(&C->lock);
    free(k);
    free(v);
    return ok;
}

/* Categorical attributes (sex, diabetes) take the FaceValue constants of their own kind; the others take numbers. */
static int is_categorical(const char *attribute)
{
    return strcmp(attribute, "DFX_SEX_ASSIGNED_AT_BIRTH") == 0 || strcmp(attribute, "DFX_DIABETES") == 0;
}

static jboolean set_attribute(JNIEnv *env, collector_t *c, jstring face, jobject attribute, const char *value, int categorical)
{
    char *f = cstr(env, face), *a = enum_name(env, attribute);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    if (f == NULL || a == NULL || value == NULL) {
        set_error(c, "Invalid face attribute");
    } else if (is_categorical(a) != categorical
               || (categorical && strncmp(value, a, strncmp(a, "DFX_SEX", 7) == 0 ? 8 : 13) != 0)) {
        set_error(c, "Invalid value for %s: %s", a, value);
    } else {
        char key[128];
        snprintf(key, sizeof key, "%s:%s", f, a);
        kv_set(&c->attributes, key, value);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&c->lock);
    free(f);
    free(a);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1face_1attribute_1with_1enum(JNIEnv *env, jclass cls, jlong collector, jstring face, jobject attribute, jobject value)
{
    if (collector == 0) return JNI_FALSE;
    char *v = enum_name(env, value);
    jboolean ok = set_attribute(env, C, face, attribute, v, 1);
    free(v);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1set_1face_1attribute_1with_1value(JNIEnv *env, jclass cls, jlong collector, jstring face, jobject attribute, jdouble value)
{
    if (collector == 0) return JNI_FALSE;
    char v[64];
    snprintf(v, sizeof v, "%g", value);
    return set_attribute(env, C, face, attribute, v, 0);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1start_1collection(JNIEnv *env, jclass cls, jlong collector)
{
    if (collector == 0) return state_value(env, ERROR);
    pthread_mutex_lock(&C->lock);
    if (C->state == WAITING) {
        clear_collection(C);
        C->state = COLLECTING;
    } else {
        set_error(C, "Cannot start a collection in state %s", STATE_NAMES[C->state]);
        C->state = ERROR;
    }
    int state = C->state;
    pthread_mutex_unlock(&C->lock);
    return state_value(env, state);
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1stop_1collection(JNIEnv *env, jclass cls, jlong collector)
{
    if (collector == 0) return;
    pthread_mutex_lock(&C->lock);
    if (collecting(C)) {
        C->state = COMPLETED;
        C->frames = 0;          /* the unfinished chunk is dropped */
        C->records.len = 0;
    }
    pthread_mutex_unlock(&C->lock);
}

JNIEXPORT void JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1reset_1collection(JNIEnv *env, jclass cls, jlong collector)
{
    if (collector == 0) return;
    pthread_mutex_lock(&C->lock);
    clear_collection(C);
    C->state = WAITING;
    C->error[0] = 0;
    pthread_mutex_unlock(&C->lock);
}

static frame_t *frame_of(JNIEnv *env, jobject frame)
{
    if (frame == NULL) return NULL;
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), "handle", "J");
    return (frame_t *) (intptr_t) (*env)->GetLongField(env, frame, handle);
}

/* regions are defined on a frame's first detected face; a frame without one adds nothing to the chunk */
JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1define_1regions(JNIEnv *env, jclass cls, jlong collector, jobject frame)
{
    if (collector == 0) return state_value(env, ERROR);
    frame_t *fr = frame_of(env, frame);
    pthread_mutex_lock(&C->lock);
    if (fr == NULL) {
        set_error(C, "Invalid frame");
        C->state = ERROR;
    } else {
        fr->regions_defined = first_face(fr) != NULL;
    }
    int state = C->state;
    pthread_mutex_unlock(&C->lock);
    return state_value(env, state);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1check_1constraints(JNIEnv *env, jclass cls, jlong collector, jobject frame)
{
    const char *failed[8];
    int nfailed = 0, error = 0;
    frame_t *fr = frame_of(env, frame);
    face_t *face = first_face(fr);
    if (collector == 0 || face == NULL) {
        failed[nfailed++] = "FaceNone";
        error = 1;
    } else {
        pthread_mutex_lock(&C->lock);
        /* a constraint failing while collecting spoils the measurement: Error; before it: Warn */
        error = collecting(C);
        double cx = 100.0 * (face->x + face->w / 2.0) / fr->mat.cols;
        double cy = 100.0 * (face->y + face->h / 2.0) / fr->mat.rows;
        if (config(C, "checkCentered") != 0
            && (fabs(cx - config(C, "boxCenterX_pct")) > config(C, "boxWidth_pct") / 2
                || fabs(cy - config(C, "boxCenterY_pct")) > config(C, "boxHeight_pct") / 2))
            failed[nfailed++] = "FaceOffTarget";
        /* the face box width stands for the distance measure the inter-pupil limits bound */
        if (config(C, "checkDistance") != 0 && face->w < config(C, "minInterPupilDist_px"))
            failed[nfailed++] = "FaceFar";
        if (config(C, "checkMaxDistance") != 0 && config(C, "maxInterPupilDist_px") > 0
            && face->w > config(C, "maxInterPupilDist_px"))
            failed[nfailed++] = "FaceNear";
        double luma = stats_luma(&face->stats);
        if (config(C, "checkLighting") != 0 && luma < config(C, "threshDark"))
            failed[nfailed++] = "ImageDark";
        if (config(C, "checkLighting") != 0 && luma >= config(C, "threshBright"))
            failed[nfailed++] = "ImageBright";
        pthread_mutex_unlock(&C->lock);
    }
    const char *status_cls = "ai/dordevik/dfx/ConstraintResult$ConstraintStatus";
    jobject bad = enum_value(env, status_cls, error ? "Error" : "Warn");
    jclass hc = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, hc, (*env)->GetMethodID(env, hc, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, hc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (int i = 0; i < nfailed; i++)
        (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, failed[i]), bad);
    jobject status = nfailed ? bad : enum_value(env, status_cls, "Good");
    jclass rc = (*env)->FindClass(env, "ai/dordevik/dfx/ConstraintResult");
    jmethodID init = (*env)->GetMethodID(env, rc, "<init>", "(Lai/dordevik/dfx/ConstraintResult$ConstraintStatus;Ljava/util/HashMap;)V");
    return (*env)->NewObject(env, rc, init, status, map);
}

/* closes the current chunk into the ready queue */
static void ready_chunk(collector_t *c)
{
    chunk_t *ch = calloc(1, sizeof *ch);
    ch->number = c->made;
    ch->count = c->chunks;
    ch->start_frame = c->start_frame;
    ch->end_frame = c->end_frame;
    ch->first_start_s = c->first_ts / 1000000000LL;
    ch->start_s = c->start_ts / 1000000000LL;
    ch->end_s = c->end_ts / 1000000000LL;
    ch->duration_s = c->frames / c->fps;
    sb_add(&ch->payload, "{\"chunkOrder\":%lld,\"numberChunks\":%lld,\"startFrame\":%lld,\"endFrame\":%lld,"
           "\"fps\":%g,\"duration_s\":%g,\"frames\":[%s]}", (long long) ch->number, (long long) ch->count,
           (long long) ch->start_frame, (long long) ch->end_frame, c->fps, ch->duration_s, c->records.s);
    sb_add(&ch->metadata, "{\"mode\":");
    sb_json_str(&ch->metadata, c->mode);
    sb_add(&ch->metadata, ",\"properties\":");
    kv_json(&ch->metadata, &c->properties);
    sb_add(&ch->metadata, ",\"faceAttributes\":");
    kv_json(&ch->metadata, &c->attributes);
    sb_add(&ch->metadata, "}");
    if (c->ready_tail) c->ready_tail->next = ch;
    else c->ready = ch;
    c->ready_tail = ch;
    c->made++;
    c->frames = 0;
    c->records.len = 0;
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1extract_1channels(JNIEnv *env, jclass cls, jlong collector, jobject frame)
{
    if (collector == 0) return state_value(env, ERROR);
    frame_t *fr = frame_of(env, frame);
    pthread_mutex_lock(&C->lock);
    if (fr == NULL) {
        set_error(C, "Invalid frame");
        C->state = ERROR;
    } else if (collecting(C) && fr->regions_defined) {
        face_t *face = first_face(fr);
        if (C->frames == 0) {
            C->start_frame = fr->number;
            C->start_ts = fr->timestamp_ns;
            if (C->made == 0) C->first_ts = fr->timestamp_ns;
        }
        C->end_frame = fr->number;
        C->end_ts = fr->timestamp_ns;
        sb_add(&C->records, "%s{\"frame\":%lld,\"timestamp_ns\":%lld,\"rgb\":[%.3f,%.3f,%.3f],\"device\":{",
               C->frames ? "," : "", (long long) fr->number, (long long) fr->timestamp_ns,
               stats_mean(&face->stats, 0), stats_mean(&face->stats, 1), stats_mean(&face->stats, 2));
        for (int i = 0; i < fr->ndevice; i++) {
            if (i) sb_add(&C->records, ",");
            sb_json_str(&C->records, fr->device_key[i]);
            sb_add(&C->records, ":%g", fr->device_value[i]);
        }
        sb_add(&C->records, "}}");
        C->frames++;
        if (C->frames >= frames_per_chunk(C)) {
            double span_s = (C->end_ts - C->start_ts) / 1e9;
            double fps = span_s > 0 ? (C->frames - 1) / span_s : 0;
            if (config(C, "checkMinFps") != 0 && span_s > 0 && fps < config(C, "minimumFps")) {
                set_error(C, "Chunk contained insufficient frames: %.1f fps, %g needed", fps, config(C, "minimumFps"));
                C->state = ERROR;
            } else {
                ready_chunk(C);
                C->state = C->made >= C->chunks ? COMPLETED : CHUNK_READY;
            }
        }
    }
    int state = C->state;
    pthread_mutex_unlock(&C->lock);
    return state_value(env, state);
}

JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_Collector_dfx_1collector_1get_1chunk_1data(JNIEnv *env, jclass cls, jlong collector)
{
    if (collector == 0) return NULL;
    pthread_mutex_lock(&C->lock);
    chunk_t *ch = C->ready;
    if (ch == NULL) {
        set_error(C, "No chunk is ready");
    } else {
        C->ready = ch->next;
        if (C->ready == NULL) C->ready_tail = NULL;
        ch->next = NULL;
        if (C->ready == NULL && C->state == CHUNK_READY) C->state = COLLECTING;
    }
    pthread_mutex_unlock(&C->lock);
    if (ch == NULL) return NULL;
    jclass dc = (*env)->FindClass(env, "ai/dordevik/dfx/ChunkData");
    return (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "(J)V"), (jlong) (intptr_t) ch);
}
