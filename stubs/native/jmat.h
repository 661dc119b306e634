/*
 * Part of the stand-ins for the proprietary DFX libraries (dfx.c, dfxextras.c; not served by any
 * registry): reads the pixels of an 8-bit org.opencv.core.Mat through its own Java methods
 * (rows, cols, channels, depth, get(row, col, byte[])), one row segment at a time.
 */
#ifndef DFX_STUB_JMAT_H
#define DFX_STUB_JMAT_H

#include <jni.h>
#include <stdlib.h>

typedef struct {
    int rows, cols, channels;
    jmethodID get;
} jmat_t;

/* Fills m; returns 1 for a non-empty Mat of 8-bit unsigned pixels (CV_8U), else 0. */
static int jmat_open(JNIEnv *env, jobject mat, jmat_t *m)
{
    if (mat == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, mat);
    m->rows = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "rows", "()I"));
    m->cols = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "cols", "()I"));
    m->channels = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "channels", "()I"));
    int depth = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "depth", "()I"));
    m->get = (*env)->GetMethodID(env, c, "get", "(II[B)I");
    (*env)->DeleteLocalRef(env, c);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return depth == 0 && m->rows > 0 && m->cols > 0 && m->channels > 0;
}

/* Copies w pixels of row y from column x into out (w * channels bytes); buf is a byte[] of that size. */
static int jmat_row(JNIEnv *env, jobject mat, const jmat_t *m, int y, int x, int w, jbyteArray buf, unsigned char *out)
{
    (*env)->CallIntMethod(env, mat, m->get, y, x, buf);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    (*env)->GetByteArrayRegion(env, buf, 0, w * m->channels, (jbyte *) out);
    return 1;
}

#endif
