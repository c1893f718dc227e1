/*
 * Stand-in for libtwidget, the native widget engine (a JS sandbox renderer), which can't be had.
 * It holds the JNI functions that WidgetSandboxNative and WidgetEngineService declare and keeps
 * just enough state for the Java side to run: the registered bundle tokens and the live handles.
 * It renders nothing and calls nothing back. create hands out a handle for a registered token
 * and 0 otherwise; the per-handle calls are accepted and do nothing; destroy frees a handle.
 * installSeccomp installs nothing and answers 0, exitNow ends the process, fileGate does nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TOKENS 16
#define MAX_HANDLES 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *tokens[MAX_TOKENS];
static int token_count;
static jlong handles[MAX_HANDLES];
static int handle_count;
static jlong next_handle = 1;

/* Copies a Java byte array into a NUL-terminated string, or NULL for null. */
static char *copy_bytes(JNIEnv *env, jbyteArray array) {
    if (array == NULL) return NULL;
    jsize length = (*env)->GetArrayLength(env, array);
    char *text = malloc((size_t) length + 1);
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) text);
    text[length] = '\0';
    return text;
}

static int find_token(const char *token) {
    for (int i = 0; i < token_count; i++) {
        if (strcmp(tokens[i], token) == 0) return i;
    }
    return -1;
}

static int find_handle(jlong handle) {
    for (int i = 0; i < handle_count; i++) {
        if (handles[i] == handle) return i;
    }
    return -1;
}

/* The per-handle calls are accepted and do nothing: the stand-in renders nothing. */
#define PER_HANDLE(name, ...) \
    JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_##name( \
            JNIEnv *env, jclass cls, jlong handle, ##__VA_ARGS__) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_registerResources(
        JNIEnv *env, jclass cls, jbyteArray token, jbyteArray sandbox, jbyteArray validator, jbyteArray renderer) {
    if (token == NULL || sandbox == NULL || validator == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                "a token, a sandbox and a validator bundle are required");
        return;
    }
    char *text = copy_bytes(env, token);
    pthread_mutex_lock(&lock);
    int full = token_count == MAX_TOKENS;
    if (find_token(text) < 0 && !full) {
        tokens[token_count++] = text;
        text = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(text);
    if (full) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "too many bundle sets");
    }
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_prepare(
        JNIEnv *env, jclass cls, jbyteArray token) {
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_create(
        JNIEnv *env, jclass cls, jbyteArray token, jbyteArray widget_id, jbyteArray theme,
        jfloat width, jfloat density, jint mode, jbyteArray locale, jbyteArray config,
        jbyteArray context, jbyteArray stopped_label, jboolean visible, jobject backend) {
    char *text = copy_bytes(env, token);
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    if (text != NULL && find_token(text) >= 0 && handle_count < MAX_HANDLES) {
        handle = next_handle++;
        handles[handle_count++] = handle;
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return handle;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_destroy(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    int index = find_handle(handle);
    if (index >= 0) handles[index] = handles[--handle_count];
    pthread_mutex_unlock(&lock);
}

PER_HANDLE(width, jfloat width)
PER_HANDLE(visible, jboolean visible)
PER_HANDLE(data, jbyteArray data)
PER_HANDLE(safeArea, jbyteArray safe_area)
PER_HANDLE(answerRequest, jlong request_id, jint code, jbyteArray data)
PER_HANDLE(repaint)
PER_HANDLE(tick, jfloat alpha, jboolean has_focus, jboolean star_motion, jboolean tiny_device)
PER_HANDLE(touch, jint action, jfloat x, jfloat y, jint pointer_id, jboolean primary, jboolean mouse, jint modifiers, jint button)
PER_HANDLE(hover, jint action, jfloat x, jfloat y, jint modifiers)
PER_HANDLE(theme, jbyteArray theme)

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_fileGate(
        JNIEnv *env, jclass cls, jobject binder) {
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_installSeccomp(
        JNIEnv *env, jclass cls, jboolean firewall, jboolean proc_gate, jboolean landlock, jint sdk_int) {
    return 0;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_exitNow(
        JNIEnv *env, jclass cls, jint code) {
    exit(code);
}
