/* Stand-in for librtmp_enc_sdk (the natives of com.aldavia.RtmpEncSdk): the RTMP publisher. It
 * takes the encoded H.264/AAC frames and drops them; it connects nowhere and encodes nothing. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

struct enc {
    int started;
};

#define E(h) ((struct enc *) (intptr_t) (h))

JNIEXPORT void JNICALL Java_com_aldavia_RtmpEncSdk_EnviromentInit(JNIEnv *env, jobject thiz) {
}

JNIEXPORT jlong JNICALL Java_com_aldavia_RtmpEncSdk_Create(JNIEnv *env, jobject thiz, jstring rtmpUrl,
        jboolean isRtmpLog, jboolean isHasAudio, jboolean isHasVideo, jint samRate, jint channels,
        jint width, jint height, jint fps, jint bitrate, jint keyInter) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct enc));
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpEncSdk_Delete(JNIEnv *env, jobject thiz, jlong h) {
    free(E(h));
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpEncSdk_Start(JNIEnv *env, jobject thiz, jlong h) {
    E(h)->started = 1;
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpEncSdk_Stop(JNIEnv *env, jobject thiz, jlong h) {
    E(h)->started = 0;
}

JNIEXPORT jboolean JNICALL Java_com_aldavia_RtmpEncSdk_SendH264(JNIEnv *env, jobject thiz, jlong h, jbyteArray h264Bytes) {
    return E(h)->started;
}

JNIEXPORT void JNICALL Java_com_aldavia_RtmpEncSdk_SendAAC(JNIEnv *env, jobject thiz, jlong h, jbyteArray aacBytes) {
}

JNIEXPORT jboolean JNICALL Java_com_aldavia_RtmpEncSdk_IsStarted(JNIEnv *env, jobject thiz, jlong h) {
    return E(h)->started;
}

JNIEXPORT jboolean JNICALL Java_com_aldavia_RtmpEncSdk_IsConnectFailed(JNIEnv *env, jobject thiz, jlong h) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_aldavia_RtmpEncSdk_IsSendFailed(JNIEnv *env, jobject thiz, jlong h) {
    return JNI_FALSE;
}
