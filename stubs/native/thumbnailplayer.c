/*
 * Stand-in for the maker's libthumbnailplayer.so (the natives of
 * jp.quavirel.cameraaccess.LiveStreamingRemoteControl that its MEDIACODEC mode reaches).
 * The thumbnail player runs libstreaming's stream engine on the thumbnail playlist and writes
 * every bufferingNum-th segment as a short clip to the temporary folder, handing its path to
 * LiveStreamingRemoteControl.notifyThumbnailPlayerFilePath (which makes the picture and deletes
 * the file). A clip that cannot be written reports notifyThumbnailPlayerError: 2 when the
 * storage is full, 3 otherwise.
 */
#include "stream_engine.h"
#include <errno.h>

static struct {
    pthread_mutex_t lock;
    jobject control;
    jmethodID file_path, error;
    char dir[1024];
    int attached, buffering_num, count;
} th = { PTHREAD_MUTEX_INITIALIZER, .attached = 1, .buffering_num = 1 };

static void th_segment(JNIEnv *env, const char *data, size_t len, int ms) {
    char path[1100];
    pthread_mutex_lock(&th.lock);
    int n = ++th.count, every = th.buffering_num > 0 ? th.buffering_num : 1;
    jobject control = data && th.control && th.attached && n % every == 0 ? (*env)->NewLocalRef(env, th.control) : NULL;
    snprintf(path, sizeof path, "%s/thumbnail_%d.mp4", th.dir, n);
    pthread_mutex_unlock(&th.lock);
    if (!control) return;
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(data, 1, len, f) == len;
    int error = ok ? 0 : errno == ENOSPC ? 2 : 3;
    if (f && fclose(f) != 0 && ok) error = errno == ENOSPC ? 2 : 3;
    if (error) {
        remove(path);
        (*env)->CallVoidMethod(env, control, th.error, error);
    } else {
        jstring s = (*env)->NewStringUTF(env, path);
        (*env)->CallVoidMethod(env, control, th.file_path, s, 0);
        (*env)->DeleteLocalRef(env, s);
    }
    px_check(env);
    (*env)->DeleteLocalRef(env, control);
}

#define LS(name) Java_jp_quavirel_cameraaccess_LiveStreamingRemoteControl_##name

JNIEXPORT jint JNICALL LS(IniThumbnailPlayer)(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    pthread_mutex_lock(&th.lock);
    th.file_path = (*env)->GetMethodID(env, cls, "notifyThumbnailPlayerFilePath", "(Ljava/lang/String;I)V");
    th.error = (*env)->GetMethodID(env, cls, "notifyThumbnailPlayerError", "(I)V");
    if (th.control) (*env)->DeleteGlobalRef(env, th.control);
    th.control = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&th.lock);
    return 0;
}

JNIEXPORT jint JNICALL LS(StopThumbnailPlayStreaming)(JNIEnv *env, jobject thiz) {
    px_stop_fn stop = (px_stop_fn)px_streaming_sym("px_stream_stop");
    if (stop) stop(th_segment);
    return 0;
}

JNIEXPORT jint JNICALL LS(FinishThumbnailPlayer)(JNIEnv *env, jobject thiz) {
    LS(StopThumbnailPlayStreaming)(env, thiz);
    pthread_mutex_lock(&th.lock);
    jobject old = th.control;
    th.control = NULL;
    pthread_mutex_unlock(&th.lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return 0;
}

JNIEXPORT jint JNICALL LS(SetThumbnailPlayerTmpDirectory)(JNIEnv *env, jobject thiz, jstring dir) {
    pthread_mutex_lock(&th.lock);
    px_copy(env, dir, th.dir, sizeof th.dir);
    pthread_mutex_unlock(&th.lock);
    return 0;
}

/* Same arguments as MediaCodecPlayer.startStreaming: playlist URL, HTTP user and password, body. */
JNIEXPORT jint JNICALL LS(StartThumbnailPlayStreaming)(JNIEnv *env, jobject thiz, jstring uri, jstring id, jstring pass, jstring body) {
    char u[2048], user[256], pw[256];
    px_start_fn start = (px_start_fn)px_streaming_sym("px_stream_start");
    if (!start || !th.dir[0]) return -1;
    px_copy(env, uri, u, sizeof u);
    px_copy(env, id, user, sizeof user);
    px_copy(env, pass, pw, sizeof pw);
    JavaVM *vm;
    (*env)->GetJavaVM(env, &vm);
    th.count = 0;
    return start(vm, u, user, pw, th_segment);
}

JNIEXPORT void JNICALL LS(AttachThumbnailPlayStreaming)(JNIEnv *env, jobject thiz) {
    th.attached = 1;
}

JNIEXPORT void JNICALL LS(DetachThumbnailPlayStreaming)(JNIEnv *env, jobject thiz) {
    th.attached = 0;
}

JNIEXPORT void JNICALL LS(SetThumbnailPlayerBufferingNum)(JNIEnv *env, jobject thiz, jint num) {
    th.buffering_num = num;
}
