/*
 * Stand-in for the native game library (libmw2.so: the recompiled game's engine and renderer), which
 * is not rebuilt here. It implements the JNI functions of com.mw2.recomp.NativeBridge and keeps the
 * state they imply: log lines go into a ring buffer that nativeLogTail returns, nativeSelectDriver
 * records the driver that nativeRendererInfo reports, console commands and surface changes are
 * logged. It renders nothing and runs no game.
 * Built by the Maven build (gcc, JDK include dirs) into target/native/libmw2.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define LOG_SIZE 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char ring[LOG_SIZE];     /* the newest LOG_SIZE bytes of the log */
static size_t ring_start;       /* index of the oldest byte */
static size_t ring_len;         /* bytes held */
static char driver[1024];       /* selected driver library path; empty = system driver */

/* Appends one line to the ring; the oldest bytes make room. Call with lock held. */
static void append_line(const char *line) {
    size_t n = strlen(line);
    for (size_t i = 0; i <= n; i++) {
        char c = i < n ? line[i] : '\n';
        ring[(ring_start + ring_len) % LOG_SIZE] = c;
        if (ring_len < LOG_SIZE) ring_len++;
        else ring_start = (ring_start + 1) % LOG_SIZE;
    }
}

static void log_line(const char *line) {
    pthread_mutex_lock(&lock);
    append_line(line);
    pthread_mutex_unlock(&lock);
}

/* Logs prefix and text as one line. */
static void log_text(JNIEnv *env, const char *prefix, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    if (s == NULL) return;
    char line[4096];
    snprintf(line, sizeof line, "%s%s", prefix, s);
    (*env)->ReleaseStringUTFChars(env, text, s);
    log_line(line);
}

JNIEXPORT void JNICALL
Java_com_mw2_recomp_NativeBridge_nativeLog(JNIEnv *env, jobject self, jboolean error, jstring text) {
    log_text(env, error ? "E " : "", text);
}

JNIEXPORT jstring JNICALL
Java_com_mw2_recomp_NativeBridge_nativeLogTail(JNIEnv *env, jobject self) {
    static char copy[LOG_SIZE + 1];
    pthread_mutex_lock(&lock);
    for (size_t i = 0; i < ring_len; i++) copy[i] = ring[(ring_start + i) % LOG_SIZE];
    copy[ring_len] = 0;
    jstring result = (*env)->NewStringUTF(env, copy);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_mw2_recomp_NativeBridge_nativeRendererInfo(JNIEnv *env, jobject self) {
    char info[1200];
    pthread_mutex_lock(&lock);
    snprintf(info, sizeof info, "stand-in renderer|%s", driver[0] ? driver : "system");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, info);
}

/* Empty dir and library select the system driver. */
JNIEXPORT void JNICALL
Java_com_mw2_recomp_NativeBridge_nativeSelectDriver(JNIEnv *env, jobject self, jstring dir, jstring library) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    const char *l = (*env)->GetStringUTFChars(env, library, NULL);
    char line[1100];
    pthread_mutex_lock(&lock);
    if (d[0] && l[0]) snprintf(driver, sizeof driver, "%s/%s", d, l);
    else driver[0] = 0;
    snprintf(line, sizeof line, "driver: %s", driver[0] ? driver : "system");
    append_line(line);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->ReleaseStringUTFChars(env, library, l);
}

JNIEXPORT void JNICALL
Java_com_mw2_recomp_NativeBridge_nativeRunConsoleCommand(JNIEnv *env, jobject self, jstring command) {
    log_text(env, "console: ", command);
}

JNIEXPORT void JNICALL
Java_com_mw2_recomp_NativeBridge_nativeSurfaceChanged(JNIEnv *env, jobject self, jobject s, jint width, jint height, jint bpp) {
    char line[128];
    snprintf(line, sizeof line, "surface: %dx%d, %d bpp", width, height, bpp);
    log_line(line);
}

JNIEXPORT void JNICALL
Java_com_mw2_recomp_NativeBridge_nativeSurfaceDestroyed(JNIEnv *env, jobject self) {
    log_line("surface: released");
}
