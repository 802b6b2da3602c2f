/*
 * Stand-in for the native RalveTro engine (libralvetro_jni), which is not rebuilt here.
 * It gives every native method of com.ralvetro.RalveTroActivity and prints one line on
 * stdout (through System.out) for each call with its arguments; the per-frame calls
 * RalveTroUpdate, RalveTroDraw, RalveTroMove, RalveTroGetENV and RalveTroSetENV print nothing.
 * RalveTroGetInt/GetString and RalveTroAdvertisingGetInt/GetString answer with the JVM system
 * property "ralvetro." + key (absent: 0 or ""); RalveTroUpdate asks to quit while
 * "ralvetro.EXIT" is "1"; RalveTroGetENV returns what RalveTroSetENV last stored.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jlong saved_env = 0;

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf ("" for null). */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

/* System.getProperty("ralvetro." + key), or NULL when absent. */
static jstring property(JNIEnv *env, jstring key) {
    char name[1024], k[1000];
    snprintf(name, sizeof name, "ralvetro.%s", text(env, key, k, sizeof k));
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getProperty, (*env)->NewStringUTF(env, name));
}

static jint property_int(JNIEnv *env, jstring key) {
    char value[64];
    return atoi(text(env, property(env, key), value, sizeof value));
}

static jstring property_string(JNIEnv *env, jstring key) {
    jstring value = property(env, key);
    return value != NULL ? value : (*env)->NewStringUTF(env, "");
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ralvetro_RalveTroActivity_##name

NATIVE(jint, RalveTroAdvertisingGetInt)(JNIEnv *env, jobject self, jlong handle, jstring key) {
    char k[256];
    jint value = property_int(env, key);
    say(env, "RalveTroAdvertisingGetInt handle=%lld key=%s -> %d", (long long) handle, text(env, key, k, sizeof k), value);
    return value;
}

NATIVE(jstring, RalveTroAdvertisingGetString)(JNIEnv *env, jobject self, jlong handle, jstring key) {
    char k[256], v[1024];
    jstring value = property_string(env, key);
    say(env, "RalveTroAdvertisingGetString handle=%lld key=%s -> %s", (long long) handle, text(env, key, k, sizeof k), text(env, value, v, sizeof v));
    return value;
}

NATIVE(jint, RalveTroDoAction)(JNIEnv *env, jobject self, jstring action) {
    char a[1024];
    say(env, "RalveTroDoAction %s", text(env, action, a, sizeof a));
    return 0;
}

NATIVE(jint, RalveTroDoEvent)(JNIEnv *env, jobject self, jstring module, jstring event, jstring params, jlong handle) {
    char m[256], e[256], p[2048];
    say(env, "RalveTroDoEvent module=%s event=%s params=%s handle=%lld", text(env, module, m, sizeof m),
        text(env, event, e, sizeof e), text(env, params, p, sizeof p), (long long) handle);
    return 0;
}

NATIVE(jboolean, RalveTroDraw)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

NATIVE(void, RalveTroExit)(JNIEnv *env, jobject self) {
    say(env, "RalveTroExit");
}

NATIVE(jlong, RalveTroGetENV)(JNIEnv *env, jobject self) {
    return saved_env;
}

NATIVE(jint, RalveTroGetInt)(JNIEnv *env, jobject self, jstring module, jstring key) {
    char m[256], k[256];
    jint value = property_int(env, key);
    say(env, "RalveTroGetInt module=%s key=%s -> %d", text(env, module, m, sizeof m), text(env, key, k, sizeof k), value);
    return value;
}

NATIVE(jstring, RalveTroGetString)(JNIEnv *env, jobject self, jstring module, jstring key) {
    char m[256], k[256], v[1024];
    jstring value = property_string(env, key);
    say(env, "RalveTroGetString module=%s key=%s -> %s", text(env, module, m, sizeof m), text(env, key, k, sizeof k),
        text(env, value, v, sizeof v));
    return value;
}

NATIVE(jboolean, RalveTroInit)(JNIEnv *env, jobject self, jstring apkPath, jstring dataDir, jstring expansionPath,
                               jint width, jint height, jint debugMode, jint extractPak) {
    char a[1024], d[1024], x[1024];
    say(env, "RalveTroInit apk=%s data=%s expansion=%s size=%dx%d debug=%d extractPak=%d", text(env, apkPath, a, sizeof a),
        text(env, dataDir, d, sizeof d), text(env, expansionPath, x, sizeof x), width, height, debugMode, extractPak);
    return JNI_TRUE;
}

NATIVE(void, RalveTroInputAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    say(env, "RalveTroInputAccelerometer x=%g y=%g z=%g", x, y, z);
}

NATIVE(void, RalveTroInputTouchEvent)(JNIEnv *env, jobject self, jint action, jint x, jint y, jlong time, jint id) {
    say(env, "RalveTroInputTouchEvent action=%d x=%d y=%d time=%lld id=%d", action, x, y, (long long) time, id);
}

NATIVE(jboolean, RalveTroMove)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

NATIVE(void, RalveTroSetENV)(JNIEnv *env, jobject self, jlong value) {
    saved_env = value;
}

NATIVE(void, RalveTroSetResolution)(JNIEnv *env, jobject self, jint width, jint height) {
    say(env, "RalveTroSetResolution %dx%d", width, height);
}

NATIVE(jboolean, RalveTroUpdate)(JNIEnv *env, jobject self) {
    jstring key = (*env)->NewStringUTF(env, "EXIT");
    char value[16];
    return strcmp(text(env, property(env, key), value, sizeof value), "1") == 0 ? JNI_TRUE : JNI_FALSE;
}
