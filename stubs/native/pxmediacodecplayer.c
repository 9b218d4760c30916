/*
 * Stand-in for the maker's libpxmediacodecplayer.so (the natives of
 * jp.co.quavirel.cameraaccessplus.MediaCodecPlayer.MediaCodecPlayer and AudioFreqChange).
 * startStreamingJNI runs libstreaming's stream engine; each downloaded segment becomes the last
 * MP4 handed to the player, and MediaCodecPlayer.notifyState is told 2 (source ready), 4 (enough
 * media buffered) and 3 (fetch failed, buffering again). Decoding is the device's: no elementary
 * stream is extracted, so getLastVideoESJNI / getLastAudioESJNI return null. AudioFreqChange
 * resamples 16-bit PCM linearly.
 */
#include "stream_engine.h"

static struct {
    pthread_mutex_t lock;
    JavaVM *vm;
    jobject player;
    jmethodID notify_state;
    int java_state;          /* ordinal of MediaCodecPlayer.PlayerState: 0 Idle, 1 Running, 2 Invalid */
    int started, attached, released;
    int buffering_ms, buffered_ms;
    long interval_us;
    char *mp4;
    size_t mp4_len;
} mc = { PTHREAD_MUTEX_INITIALIZER, .attached = 1 };

static void mc_notify(JNIEnv *env, jobject player, int state) {
    (*env)->CallVoidMethod(env, player, mc.notify_state, state);
    px_check(env);
}

/* Engine thread: keeps the segment and drives the player's states. */
static void mc_segment(JNIEnv *env, const char *data, size_t len, int ms) {
    int ready = 0, hold = 0, idle;
    pthread_mutex_lock(&mc.lock);
    if (data) {
        char *copy = malloc(len);
        if (copy) {
            memcpy(copy, data, len);
            free(mc.mp4);
            mc.mp4 = copy;
            mc.mp4_len = len;
        }
    }
    jobject player = mc.player && mc.started && mc.attached ? (*env)->NewLocalRef(env, mc.player) : NULL;
    idle = mc.java_state == 0;
    if (player && data) {
        mc.buffered_ms += ms;
        ready = !mc.released && mc.buffered_ms >= mc.buffering_ms;
        mc.released |= ready;
    } else if (player && mc.released) {
        hold = 1;
        mc.released = mc.buffered_ms = 0;
    }
    pthread_mutex_unlock(&mc.lock);
    if (!player) return;
    if (data && idle) mc_notify(env, player, 2);
    if (ready) mc_notify(env, player, 4);
    if (hold) mc_notify(env, player, 3);
    (*env)->DeleteLocalRef(env, player);
}

#define MC(name) Java_jp_co_quavirel_cameraaccessplus_MediaCodecPlayer_MediaCodecPlayer_##name

JNIEXPORT jint JNICALL MC(createPlayerJNI)(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    pthread_mutex_lock(&mc.lock);
    (*env)->GetJavaVM(env, &mc.vm);
    mc.notify_state = (*env)->GetMethodID(env, cls, "notifyState", "(I)V");
    if (mc.player) (*env)->DeleteGlobalRef(env, mc.player);
    mc.player = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&mc.lock);
    return 0;
}

JNIEXPORT void JNICALL MC(stopStreamingJNI)(JNIEnv *env, jobject thiz) {
    px_stop_fn stop = (px_stop_fn)px_streaming_sym("px_stream_stop");
    if (stop) stop(mc_segment);
}

JNIEXPORT void JNICALL MC(destroyPlayerJNI)(JNIEnv *env, jobject thiz) {
    MC(stopStreamingJNI)(env, thiz);
    pthread_mutex_lock(&mc.lock);
    jobject old = mc.player;
    mc.player = NULL;
    free(mc.mp4);
    mc.mp4 = NULL;
    mc.mp4_len = 0;
    pthread_mutex_unlock(&mc.lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* streamingID / streamingPass are the HTTP credentials of the playlist URL (may be empty). */
JNIEXPORT jint JNICALL MC(startStreamingJNI)(JNIEnv *env, jobject thiz, jstring uri, jstring id, jstring pass, jstring body) {
    char u[2048], user[256], pw[256];
    px_start_fn start = (px_start_fn)px_streaming_sym("px_stream_start");
    if (!start) return -1;
    px_copy(env, uri, u, sizeof u);
    px_copy(env, id, user, sizeof user);
    px_copy(env, pass, pw, sizeof pw);
    JavaVM *vm;
    (*env)->GetJavaVM(env, &vm);
    return start(vm, u, user, pw, mc_segment);
}

JNIEXPORT jint JNICALL MC(attachStreamingJNI)(JNIEnv *env, jobject thiz) {
    mc.attached = 1;
    return 0;
}

JNIEXPORT jint JNICALL MC(detachStreamingJNI)(JNIEnv *env, jobject thiz) {
    mc.attached = 0;
    return 0;
}

JNIEXPORT void JNICALL MC(setIntervalJNI)(JNIEnv *env, jobject thiz, jlong interval) {
    mc.interval_us = interval;
}

JNIEXPORT void JNICALL MC(setBufferingSizeTimeMs)(JNIEnv *env, jobject thiz, jint ms) {
    mc.buffering_ms = ms;
}

JNIEXPORT jint JNICALL MC(startPlayerJNI)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mc.lock);
    mc.started = 1;
    mc.released = mc.buffered_ms = 0;
    pthread_mutex_unlock(&mc.lock);
    return 0;
}

JNIEXPORT void JNICALL MC(stopPlayerJNI)(JNIEnv *env, jobject thiz) {
    mc.started = 0;
}

JNIEXPORT void JNICALL MC(setPlayetStateJNI)(JNIEnv *env, jobject thiz, jobject state) {
    jmethodID ordinal = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, state), "ordinal", "()I");
    mc.java_state = (*env)->CallIntMethod(env, state, ordinal);
}

JNIEXPORT jobject JNICALL MC(getLastVideoESJNI)(JNIEnv *env, jobject thiz) {
    return NULL;
}

JNIEXPORT jobject JNICALL MC(getLastAudioESJNI)(JNIEnv *env, jobject thiz) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL MC(getLastMP4JNI)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mc.lock);
    jbyteArray out = mc.mp4 ? (*env)->NewByteArray(env, mc.mp4_len) : NULL;
    if (out) (*env)->SetByteArrayRegion(env, out, 0, mc.mp4_len, (const jbyte *)mc.mp4);
    pthread_mutex_unlock(&mc.lock);
    return out;
}

/* AudioFreqChange: a handle is a slot holding the input rate, output rate and channel count. */
static struct { int in, out, channels, used; } freq[8];

#define AF(name) Java_jp_co_quavirel_cameraaccessplus_MediaCodecPlayer_AudioFreqChange_##name

JNIEXPORT jint JNICALL AF(InitJNI)(JNIEnv *env, jobject thiz, jint in_rate, jint out_rate, jint channels, jint bits) {
    if (in_rate <= 0 || out_rate <= 0 || channels <= 0 || bits != 16) return 0;
    pthread_mutex_lock(&mc.lock);
    int h = 0;
    for (int i = 0; i < 8 && !h; i++)
        if (!freq[i].used) {
            freq[i].in = in_rate;
            freq[i].out = out_rate;
            freq[i].channels = channels;
            freq[i].used = 1;
            h = i + 1;
        }
    pthread_mutex_unlock(&mc.lock);
    return h;
}

JNIEXPORT void JNICALL AF(TermJNI)(JNIEnv *env, jobject thiz, jint handle) {
    if (handle > 0 && handle <= 8) freq[handle - 1].used = 0;
}

JNIEXPORT jbyteArray JNICALL AF(FreqChangeJNI)(JNIEnv *env, jobject thiz, jint handle, jbyteArray pcm) {
    if (handle <= 0 || handle > 8 || !freq[handle - 1].used || !pcm) return pcm;
    int in = freq[handle - 1].in, out = freq[handle - 1].out, ch = freq[handle - 1].channels;
    jsize len = (*env)->GetArrayLength(env, pcm);
    long frames = len / 2 / ch, outframes = frames * out / in;
    short *src = malloc(frames * ch * 2 + 2), *dst = malloc(outframes * ch * 2 + 2);
    jbyteArray res = NULL;
    if (src && dst) {
        (*env)->GetByteArrayRegion(env, pcm, 0, frames * ch * 2, (jbyte *)src);
        for (long j = 0; j < outframes; j++) {
            long pos = j * in, i = pos / out, frac = pos % out;
            for (int c = 0; c < ch; c++) {
                long a = src[i * ch + c], b = i + 1 < frames ? src[(i + 1) * ch + c] : a;
                dst[j * ch + c] = (short)(a + (b - a) * frac / out);
            }
        }
        if ((res = (*env)->NewByteArray(env, outframes * ch * 2)))
            (*env)->SetByteArrayRegion(env, res, 0, outframes * ch * 2, (const jbyte *)dst);
    }
    free(src);
    free(dst);
    return res;
}
