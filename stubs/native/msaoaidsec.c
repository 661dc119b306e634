/*
 * Stand-in for the OAID SDK (com.bun.miitmdid)'s native library msaoaidsec (not served by any registry): the
 * plug-in only loads it, so it holds nothing but the JNI entry that loading calls.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
