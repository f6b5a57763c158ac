/* Stand-in for libmixcall_client (the natives of com.aldavia.MixCallSdk): the call (MCU) server
 * client, with the server kept inside this process. A client is online once Start has run, which
 * HbsCallSepClient reaches only after its HTTP licence check; rooms, members and publishers are
 * kept here, and each request is answered with the events the real client sends, in order, from
 * one worker thread. No network is opened: stream URLs name the unresolvable host mixcall.invalid. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct client {
    jobject obj;
    char *peer;
    int online, room, owns, publishing, rotation, front;
    char url[256];
    jlong pub_bytes, play_bytes, play_secs;
    struct client *next;
};

struct room {
    int id, type, w, h;
    char *owner, *desc;
    struct room *next;
};

/* One callback on `to`; m == NULL frees `to` instead. fmt gives each argument: I int, S string. */
struct event {
    struct client *to, *reply_to;  /* reply_to: the inviter, told OnBeingInvited's answer */
    jmethodID m;
    const char *fmt;
    jvalue a[8];
    char *s[8];
    struct event *next;
};

static JavaVM *vm;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static struct client *clients;
static struct room *rooms;
static struct event *head, *tail;
static int next_room_id = 1;
static jmethodID onAuthCheck, onServerConnect, onCreateRoomResult, onInviteResult, onBeingInvited,
        onFromPeerSetVideo, onJoinRoomResult, onRoomPeerListInfo, onRoomClose, onRoomPeerJoinInfo,
        onRoomPeerPublish, onNeedPublish, onRoomListInfo;

#define C(h) ((struct client *) (intptr_t) (h))

static char *dupstr(JNIEnv *env, jstring js) {
    if (!js) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, js, NULL);
    char *s = strdup(u);
    (*env)->ReleaseStringUTFChars(env, js, u);
    return s;
}

static struct event *ev(struct client *to, jmethodID m, const char *fmt, ...) {
    struct event *e = calloc(1, sizeof *e);
    va_list ap;
    va_start(ap, fmt);
    e->to = to;
    e->m = m;
    e->fmt = fmt;
    for (int i = 0; fmt[i]; i++) {
        if (fmt[i] == 'S') {
            const char *s = va_arg(ap, const char *);
            e->s[i] = s ? strdup(s) : NULL;
        } else {
            e->a[i].i = va_arg(ap, int);
        }
    }
    va_end(ap);
    return e;
}

/* Called with lock held. */
static void post(struct event *e) {
    if (tail) tail->next = e; else head = e;
    tail = e;
    pthread_cond_signal(&cond);
}

static void deliver(JNIEnv *env, struct event *e) {
    jint ret = 0;
    for (int i = 0; e->fmt[i]; i++)
        if (e->fmt[i] == 'S') e->a[i].l = e->s[i] ? (*env)->NewStringUTF(env, e->s[i]) : NULL;
    if (e->reply_to) ret = (*env)->CallIntMethodA(env, e->to->obj, e->m, e->a);
    else (*env)->CallVoidMethodA(env, e->to->obj, e->m, e->a);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    /* 1 accepts the invitation; anything else declines it. */
    if (e->reply_to)
        deliver(env, ev(e->reply_to, onInviteResult, "ISIS", ret == 1 ? 0 : -112,
                        ret == 1 ? "" : "declined", e->a[0].i, e->to->peer));
    for (int i = 0; e->fmt[i]; i++) {
        if (e->fmt[i] != 'S') continue;
        if (e->a[i].l) (*env)->DeleteLocalRef(env, e->a[i].l);
        free(e->s[i]);
    }
    free(e);
}

static void *worker(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&lock);
        while (!head) pthread_cond_wait(&cond, &lock);
        struct event *e = head;
        if (!(head = e->next)) tail = NULL;
        pthread_mutex_unlock(&lock);
        if (e->m) {
            deliver(env, e);
        } else {
            (*env)->DeleteGlobalRef(env, e->to->obj);
            free(e->to->peer);
            free(e->to);
            free(e);
        }
    }
    return NULL;
}

static void start_worker(void) {
    pthread_t t;
    pthread_create(&t, NULL, worker, NULL);
    pthread_detach(t);
}

/* The newest online client of peer. */
static struct client *find(const char *peer) {
    for (struct client *x = clients; x; x = x->next)
        if (x->online && peer && x->peer && !strcmp(x->peer, peer)) return x;
    return NULL;
}

static struct room *find_room(int id) {
    for (struct room *r = rooms; r; r = r->next)
        if (r->id == id) return r;
    return NULL;
}

static void stop_publish(struct client *c) {
    c->publishing = 0;
    for (struct client *x = clients; x; x = x->next)
        if (x != c && x->room == c->room)
            post(ev(x, onRoomPeerPublish, "ISSII", 1, c->peer, c->url, c->rotation, c->front));
}

static void quit(struct client *c) {
    if (c->publishing) stop_publish(c);
    int id = c->room;
    c->room = -1;
    for (struct client *x = clients; x; x = x->next)
        if (x->room == id) post(ev(x, onRoomPeerJoinInfo, "IS", 1, c->peer));
}

static void go_offline(struct client *c) {
    if (c->room >= 0) quit(c);
    c->online = 0;
}

JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_EnviromentInit(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &vm);
    pthread_once(&once, start_worker);
}

JNIEXPORT jlong JNICALL Java_com_aldavia_MixCallSdk_Create(JNIEnv *env, jobject thiz, jstring appid, jstring peerid) {
    jclass k = (*env)->GetObjectClass(env, thiz);
    onAuthCheck = (*env)->GetMethodID(env, k, "OnAuthCheck", "(ILjava/lang/String;)V");
    onServerConnect = (*env)->GetMethodID(env, k, "OnServerConnect", "(III)V");
    onCreateRoomResult = (*env)->GetMethodID(env, k, "OnCreateRoomResult", "(I)V");
    onInviteResult = (*env)->GetMethodID(env, k, "OnInviteResult", "(ILjava/lang/String;ILjava/lang/String;)V");
    onBeingInvited = (*env)->GetMethodID(env, k, "OnBeingInvited", "(ILjava/lang/String;Ljava/lang/String;)I");
    onFromPeerSetVideo = (*env)->GetMethodID(env, k, "OnFromPeerSetVideo", "(Ljava/lang/String;II)V");
    onJoinRoomResult = (*env)->GetMethodID(env, k, "OnJoinRoomResult",
                                           "(ILjava/lang/String;IIIILjava/lang/String;Ljava/lang/String;)V");
    onRoomPeerListInfo = (*env)->GetMethodID(env, k, "OnRoomPeerListInfo", "(IIILjava/lang/String;ILjava/lang/String;II)V");
    onRoomClose = (*env)->GetMethodID(env, k, "OnRoomClose", "(I)V");
    onRoomPeerJoinInfo = (*env)->GetMethodID(env, k, "OnRoomPeerJoinInfo", "(ILjava/lang/String;)V");
    onRoomPeerPublish = (*env)->GetMethodID(env, k, "OnRoomPeerPublish", "(ILjava/lang/String;Ljava/lang/String;II)V");
    onNeedPublish = (*env)->GetMethodID(env, k, "OnNeedPublish", "(Ljava/lang/String;)V");
    onRoomListInfo = (*env)->GetMethodID(env, k, "OnRoomListInfo", "(IIIILjava/lang/String;I)V");
    struct client *c = calloc(1, sizeof *c);
    c->obj = (*env)->NewGlobalRef(env, thiz);
    c->peer = dupstr(env, peerid);
    c->room = c->owns = -1;
    pthread_mutex_lock(&lock);
    c->next = clients;
    clients = c;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_Delete(JNIEnv *env, jobject thiz, jlong h) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    go_offline(c);
    for (struct client **p = &clients; *p; p = &(*p)->next)
        if (*p == c) { *p = c->next; break; }
    post(ev(c, NULL, ""));
    pthread_mutex_unlock(&lock);
}

/* Connecting to a given address without the licence check is not offered: there is no server
 * there, so the connection fails. */
JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_XXX(JNIEnv *env, jobject thiz, jlong h, jstring ip, jint port) {
    pthread_mutex_lock(&lock);
    post(ev(C(h), onServerConnect, "III", 0, 1, 0));
    pthread_mutex_unlock(&lock);
}

/* authurl is the body of the passed licence check; any body is accepted as the session. */
JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_Start(JNIEnv *env, jobject thiz, jlong h, jstring authurl) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    c->online = 1;
    post(ev(c, onAuthCheck, "IS", 1, "ok"));
    post(ev(c, onServerConnect, "III", 1, 0, 0));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_Stop(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    go_offline(C(h));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_GetRoomList(JNIEnv *env, jobject thiz, jlong h) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    if (c->online) {
        int count = 0, no = 0;
        for (struct room *r = rooms; r; r = r->next) count++;
        for (struct room *r = rooms; r; r = r->next) {
            int peers = 0;
            for (struct client *x = clients; x; x = x->next) peers += x->room == r->id;
            post(ev(c, onRoomListInfo, "IIIISI", no++, count, r->id, r->type, r->owner, peers));
        }
        if (!count) post(ev(c, onRoomListInfo, "IIIISI", 0, 0, -1, 0, "", 0));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_CreateRoom(JNIEnv *env, jobject thiz, jlong h, jint roomtype,
        jstring room_desc, jint width, jint height, jint bitrate, jint fps, jint sample_rate, jint channel_count) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    int ok = c->online;
    if (ok) {
        struct room *r = calloc(1, sizeof *r);
        r->id = next_room_id++;
        r->type = roomtype;
        r->w = width;
        r->h = height;
        r->owner = strdup(c->peer);
        r->desc = dupstr(env, room_desc);
        r->next = rooms;
        rooms = r;
        c->owns = r->id;
        post(ev(c, onCreateRoomResult, "I", r->id));
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_DeleteRoom(JNIEnv *env, jobject thiz, jlong h) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    int id = c->owns, ok = id >= 0;
    if (ok) {
        if (c->room == id) quit(c);
        for (struct client *x = clients; x; x = x->next) {
            if (x->room != id) continue;
            x->room = -1;
            x->publishing = 0;
            post(ev(x, onRoomClose, "I", id));
        }
        for (struct room **p = &rooms; *p; p = &(*p)->next) {
            struct room *r = *p;
            if (r->id != id) continue;
            *p = r->next;
            free(r->owner);
            free(r->desc);
            free(r);
            break;
        }
        c->owns = -1;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* The joiner hears the result and then the other members, one OnRoomPeerListInfo each (one with
 * count 0 if none); each member hears the join. */
JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_JoinRoom(JNIEnv *env, jobject thiz, jlong h, jint room_id) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    int ok = c->online && c->room < 0;
    struct room *r = find_room(room_id);
    if (ok && !r) {
        post(ev(c, onJoinRoomResult, "ISIIIISS", -1, "room not found", room_id, 0, 0, 0, "", ""));
    } else if (ok) {
        int n = 0, no = 0;
        for (struct client *x = clients; x; x = x->next) n += x->room == room_id;
        post(ev(c, onJoinRoomResult, "ISIIIISS", 0, "", room_id, r->type, r->w, r->h, r->owner, ""));
        for (struct client *x = clients; x; x = x->next) {
            if (x->room != room_id) continue;
            post(ev(c, onRoomPeerListInfo, "IIISISII", room_id, no++, n, x->peer, x->publishing,
                    x->publishing ? x->url : NULL, x->rotation, x->front));
            post(ev(x, onRoomPeerJoinInfo, "IS", 0, c->peer));
        }
        if (!n) post(ev(c, onRoomPeerListInfo, "IIISISII", room_id, 0, 0, "", 0, NULL, 0, 0));
        c->room = room_id;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_QuitRoom(JNIEnv *env, jobject thiz, jlong h) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    int ok = c->room >= 0;
    if (ok) quit(c);
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_StartPublish(JNIEnv *env, jobject thiz, jlong h,
        jint rotation_degree, jint is_front_cam) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    struct room *r = find_room(c->room);
    int ok = c->room >= 0 && r;
    if (ok) {
        snprintf(c->url, sizeof c->url, "rtmp://mixcall.invalid/live/%d_%s?w=%d&h=%d", r->id, c->peer, r->w, r->h);
        c->publishing = 1;
        c->rotation = rotation_degree;
        c->front = is_front_cam;
        post(ev(c, onNeedPublish, "S", c->url));
        for (struct client *x = clients; x; x = x->next)
            if (x != c && x->room == c->room)
                post(ev(x, onRoomPeerPublish, "ISSII", 0, c->peer, c->url, c->rotation, c->front));
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_StopPublish(JNIEnv *env, jobject thiz, jlong h) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    int ok = c->publishing;
    if (ok) stop_publish(c);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* The invitee answers through OnBeingInvited; the inviter then hears OnInviteResult (0 = taken).
 * An offline invitee gives OnInviteResult(-110) at once. */
JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_InvitePeer(JNIEnv *env, jobject thiz, jlong h, jstring to_peerid) {
    struct client *c = C(h);
    char *peer = dupstr(env, to_peerid);
    pthread_mutex_lock(&lock);
    struct room *r = find_room(c->room);
    int ok = c->room >= 0 && r;
    if (ok) {
        struct client *t = find(peer);
        if (t) {
            struct event *e = ev(t, onBeingInvited, "ISS", r->id, r->desc, c->peer);
            e->reply_to = c;
            post(e);
        } else {
            post(ev(c, onInviteResult, "ISIS", -110, "peer offline", r->id, peer));
        }
    }
    pthread_mutex_unlock(&lock);
    free(peer);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_aldavia_MixCallSdk_UnInvitePeer(JNIEnv *env, jobject thiz, jlong h, jstring to_peerid) {
    return C(h)->room >= 0;
}

JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_SetPeerVideo(JNIEnv *env, jobject thiz, jlong h, jstring to_peerid,
        jint is_video_disable, jint bitrate) {
    struct client *c = C(h);
    char *peer = dupstr(env, to_peerid);
    pthread_mutex_lock(&lock);
    struct client *t = c->online ? find(peer) : NULL;
    if (t) post(ev(t, onFromPeerSetVideo, "SII", c->peer, is_video_disable, bitrate));
    pthread_mutex_unlock(&lock);
    free(peer);
}

JNIEXPORT void JNICALL Java_com_aldavia_MixCallSdk_ReportPeerInfo(JNIEnv *env, jobject thiz, jlong h,
        jlong p2cdn_bytes, jlong cdn2p_bytes, jlong play_time) {
    struct client *c = C(h);
    pthread_mutex_lock(&lock);
    c->pub_bytes += p2cdn_bytes;
    c->play_bytes += cdn2p_bytes;
    c->play_secs += play_time;
    pthread_mutex_unlock(&lock);
}
