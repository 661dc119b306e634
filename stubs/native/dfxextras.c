/*
 * Stand-in for the proprietary DFX extras library "dfxextras" (libdfxextras.so; not served by any
 * registry), written from its Java bindings in ai.dordevik.dfx.extras and their caller
 * RenderingVideoSinkImpl. Only the DFXRegions natives that caller uses are here.
 *
 * Regions are polygons over the MPEG-4 facial feature points the face tracker reports (keys such
 * as "4.1"): forehead, both cheeks, nose, and the face outline (not rendered). A region's
 * histogram counts the green values of the image pixels inside its polygon, 256 rows of one float.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "jmat.h"

typedef struct {
    const char *name;
    int render;
    const char *points[20];
} region_t;

static const region_t REGIONS[] = {
    { "3", 1, { "4.6", "4.4", "4.2", "4.1", "4.3", "4.5", "11.3", "11.1", "11.2" } },
    { "10", 1, { "3.12", "9.14", "9.2", "8.4", "13.8", "13.6" } },
    { "12", 1, { "3.7", "9.13", "9.1", "8.3", "13.7", "13.5" } },
    { "17", 1, { "9.12", "9.13", "9.1", "9.15", "9.2", "9.14" } },
    { "18", 0, { "11.1", "11.3", "13.1", "13.3", "13.5", "13.7", "13.9", "13.11", "13.13", "13.15", "13.17",
                 "13.16", "13.14", "13.12", "13.10", "13.8", "13.6", "13.4", "13.2", "11.2" } },
};
#define REGION_COUNT ((int) (sizeof REGIONS / sizeof REGIONS[0]))

static const region_t *region(JNIEnv *env, jstring name)
{
    if (name == NULL) return NULL;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const region_t *r = NULL;
    for (int i = 0; i < REGION_COUNT && r == NULL; i++)
        if (strcmp(REGIONS[i].name, n) == 0) r = &REGIONS[i];
    (*env)->ReleaseStringUTFChars(env, name, n);
    return r;
}

static int point_count(const region_t *r)
{
    int n = 0;
    while (n < 20 && r->points[n] != NULL) n++;
    return n;
}

/* the region's polygon from the point positions; returns its corner count, 0 when a point is missing */
static int polygon(JNIEnv *env, const region_t *r, jobject positions, double xy[][2])
{
    if (r == NULL || positions == NULL) return 0;
    jclass mc = (*env)->FindClass(env, "java/util/Map");
    jmethodID get = (*env)->GetMethodID(env, mc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jclass pc = (*env)->FindClass(env, "org/opencv/core/Point3");
    jfieldID fx = (*env)->GetFieldID(env, pc, "x", "D"), fy = (*env)->GetFieldID(env, pc, "y", "D");
    int n = point_count(r);
    for (int i = 0; i < n; i++) {
        jstring key = (*env)->NewStringUTF(env, r->points[i]);
        jobject p = (*env)->CallObjectMethod(env, positions, get, key);
        (*env)->DeleteLocalRef(env, key);
        if (p == NULL) return 0;
        xy[i][0] = (*env)->GetDoubleField(env, p, fx);
        xy[i][1] = (*env)->GetDoubleField(env, p, fy);
        (*env)->DeleteLocalRef(env, p);
    }
    return n;
}

static int inside(double x, double y, double xy[][2], int n)
{
    int in = 0;
    for (int i = 0, j = n - 1; i < n; j = i++)
        if ((xy[i][1] > y) != (xy[j][1] > y)
            && x < (xy[j][0] - xy[i][0]) * (y - xy[i][1]) / (xy[j][1] - xy[i][1]) + xy[i][0])
            in = !in;
    return in;
}

JNIEXPORT jlong JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1create(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) REGIONS;
}

/* the region table is static: nothing to free */
JNIEXPORT void JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1destroy(JNIEnv *env, jclass cls, jlong handle)
{
}

JNIEXPORT jint JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1name_1count(JNIEnv *env, jclass cls, jlong handle)
{
    return REGION_COUNT;
}

JNIEXPORT jstring JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1name(JNIEnv *env, jclass cls, jlong handle, jint index)
{
    return index >= 0 && index < REGION_COUNT ? (*env)->NewStringUTF(env, REGIONS[index].name) : NULL;
}

JNIEXPORT jint JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1point_1name_1count(JNIEnv *env, jclass cls, jlong handle, jstring name)
{
    const region_t *r = region(env, name);
    return r ? point_count(r) : 0;
}

JNIEXPORT jstring JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1point_1name(JNIEnv *env, jclass cls, jlong handle, jstring name, jint index)
{
    const region_t *r = region(env, name);
    return r && index >= 0 && index < point_count(r) ? (*env)->NewStringUTF(env, r->points[index]) : NULL;
}

JNIEXPORT jboolean JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1render_1polygon(JNIEnv *env, jclass cls, jlong handle, jstring name)
{
    const region_t *r = region(env, name);
    return r && r->render ? JNI_TRUE : JNI_FALSE;
}

/* Vector<Point> of the region's corners; empty for an unknown region or a missing point */
JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1get_1region_1polygon(JNIEnv *env, jclass cls, jlong handle, jstring name, jobject positions)
{
    double xy[20][2];
    int n = polygon(env, region(env, name), positions, xy);
    jclass vc = (*env)->FindClass(env, "java/util/Vector");
    jobject vector = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, vc, "add", "(Ljava/lang/Object;)Z");
    jclass pc = (*env)->FindClass(env, "org/opencv/core/Point");
    jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "(DD)V");
    for (int i = 0; i < n; i++) {
        jobject p = (*env)->NewObject(env, pc, init, xy[i][0], xy[i][1]);
        (*env)->CallBooleanMethod(env, vector, add, p);
        (*env)->DeleteLocalRef(env, p);
    }
    return vector;
}

/* 256 x 1 CV_32F Mat counting the green values inside the region; null without a polygon or an 8-bit image */
JNIEXPORT jobject JNICALL Java_ai_dordevik_dfx_extras_DFXRegions_dfx_1extras_1regions_1get_1region_1histogram(JNIEnv *env, jclass cls, jlong handle, jstring name, jobject image, jobject positions)
{
    double xy[20][2];
    jmat_t m;
    int n = polygon(env, region(env, name), positions, xy);
    if (n < 3 || !jmat_open(env, image, &m)) return NULL;
    double x0 = xy[0][0], x1 = x0, y0 = xy[0][1], y1 = y0;
    for (int i = 1; i < n; i++) {
        if (xy[i][0] < x0) x0 = xy[i][0];
        if (xy[i][0] > x1) x1 = xy[i][0];
        if (xy[i][1] < y0) y0 = xy[i][1];
        if (xy[i][1] > y1) y1 = xy[i][1];
    }
    int left = x0 < 0 ? 0 : (int) x0, right = x1 >= m.cols ? m.cols - 1 : (int) x1;
    int top = y0 < 0 ? 0 : (int) y0, bottom = y1 >= m.rows ? m.rows - 1 : (int) y1;
    int green = m.channels >= 3 ? 1 : 0;
    float hist[256] = { 0 };
    if (right >= left && bottom >= top) {
        int w = right - left + 1;
        jbyteArray buf = (*env)->NewByteArray(env, w * m.channels);
        unsigned char *row = malloc((size_t) w * m.channels);
        for (int y = top; y <= bottom && jmat_row(env, image, &m, y, left, w, buf, row); y++)
            for (int i = 0; i < w; i++)
                if (inside(left + i + 0.5, y + 0.5, xy, n)) hist[row[(size_t) i * m.channels + green]]++;
        free(row);
        (*env)->DeleteLocalRef(env, buf);
    }
    jclass mc = (*env)->FindClass(env, "org/opencv/core/Mat");
    jobject mat = (*env)->NewObject(env, mc, (*env)->GetMethodID(env, mc, "<init>", "(III)V"), 256, 1, 5 /* CV_32FC1 */);
    jfloatArray data = (*env)->NewFloatArray(env, 256);
    (*env)->SetFloatArrayRegion(env, data, 0, 256, hist);
    (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, mc, "put", "(II[F)I"), 0, 0, data);
    return mat;
}
