/* Stand-in for librtmp_player_sdk (the natives of com.aldavia.RtmpPlayerSdk): the RTMP player.
 * Start with a stream URL reports the first frame (OnRtmpEventInfo 0) from its own thread, sized
 * by the w/h the mixcall_client stand-in puts in its URLs. No network is opened; nothing is
 * received, decoded, rendered or played. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct player {
    jobject obj;
    pthread_t t;
    int running, w, h;
};

static JavaVM *vm;
static jmethodID onRtmpEventInfo;

#define P(h) ((struct player *) (intptr_t) (h))

static void *first_frame(void *arg) {
    struct player *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    (*env)->CallVoidMethod(env, p->obj, onRtmpEventInfo, 0, p->w, p->h);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpPlayerSdk_EnviromentInit(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &vm);
}

JNIEXPORT jlong JNICALL Java_com_aldavia_RtmpPlayerSdk_CreateEx(JNIEnv *env, jobject thiz, jobject surface, jint playMode) {
    onRtmpEventInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "OnRtmpEventInfo", "(III)V");
    struct player *p = calloc(1, sizeof *p);
    p->obj = (*env)->NewGlobalRef(env, thiz);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jlong JNICALL Java_com_aldavia_RtmpPlayerSdk_Create(JNIEnv *env, jobject thiz, jobject surface) {
    return Java_com_aldavia_RtmpPlayerSdk_CreateEx(env, thiz, surface, 0);
}

/* A null or empty URL (a peer that has not published) has no stream, so no frame comes. */
JNIEXPORT void JNICALL Java_com_aldavia_RtmpPlayerSdk_Start(JNIEnv *env, jobject thiz, jlong h, jstring rtmpUrl) {
    struct player *p = P(h);
    if (!rtmpUrl) return;
    const char *u = (*env)->GetStringUTFChars(env, rtmpUrl, NULL);
    const char *q = strstr(u, "?w=");
    if (q) sscanf(q, "?w=%d&h=%d", &p->w, &p->h);
    if (*u) p->running = !pthread_create(&p->t, NULL, first_frame, p);
    (*env)->ReleaseStringUTFChars(env, rtmpUrl, u);
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpPlayerSdk_Stop(JNIEnv *env, jobject thiz, jlong h) {
    struct player *p = P(h);
    if (p->running) pthread_join(p->t, NULL);
    p->running = 0;
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpPlayerSdk_Delete(JNIEnv *env, jobject thiz, jlong h) {
    Java_com_aldavia_RtmpPlayerSdk_Stop(env, thiz, h);
    (*env)->DeleteGlobalRef(env, P(h)->obj);
    free(P(h));
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpPlayerSdk_UpdateSurface(JNIEnv *env, jobject thiz, jlong h, jobject surface) {
}

JNIEXPORT jint JNICALL Java_com_aldavia_RtmpPlayerSdk_GetRtmpErrCode(JNIEnv *env, jobject thiz, jlong h) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_aldavia_RtmpPlayerSdk_GetWidth(JNIEnv *env, jobject thiz, jlong h) {
    return P(h)->w;
}

JNIEXPORT jint JNICALL Java_com_aldavia_RtmpPlayerSdk_GetHeight(JNIEnv *env, jobject thiz, jlong h) {
    return P(h)->h;
}

JNIEXPORT jlong JNICALL Java_com_aldavia_RtmpPlayerSdk_GetRecvBytes(JNIEnv *env, jobject thiz, jlong h) {
    return 0;
}
