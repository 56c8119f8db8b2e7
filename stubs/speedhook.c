/*
 * Stand-in for the native hook library "speedhook", which patches the game engine's time
 * functions on a device and is not rebuilt here. It implements SpeedNative's native methods,
 * keeps what they hand on, and prints one line to stderr for each call.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static char lib_path[4096];
static int hook_type;
static float speed = 1.0f;
static int enabled;

JNIEXPORT void JNICALL Java_com_toolkit_speed_SpeedNative_nativeSetLibPath(JNIEnv *env, jclass cls, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(lib_path, sizeof lib_path, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    fprintf(stderr, "speedhook: setLibPath %s\n", lib_path);
}

/* Answers whether the file at the lib path can be read. */
JNIEXPORT jboolean JNICALL Java_com_toolkit_speed_SpeedNative_nativeInstallHook(JNIEnv *env, jclass cls, jint type) {
    int ok = access(lib_path, R_OK) == 0;
    hook_type = type;
    fprintf(stderr, "speedhook: installHook type=%d lib=%s ok=%d\n", hook_type, lib_path, ok);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_toolkit_speed_SpeedNative_nativeSetSpeed(JNIEnv *env, jclass cls, jfloat value) {
    speed = value;
    fprintf(stderr, "speedhook: setSpeed %.1f\n", speed);
}

JNIEXPORT void JNICALL Java_com_toolkit_speed_SpeedNative_nativeSetEnabled(JNIEnv *env, jclass cls, jboolean value) {
    enabled = value;
    fprintf(stderr, "speedhook: setEnabled %d (speed %.1f, type %d)\n", enabled, speed, hook_type);
}
