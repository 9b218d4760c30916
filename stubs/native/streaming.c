/*
 * Stand-in for the maker's libstreaming.so (jp.quavirel.cameraaccess.RemoteController's natives).
 * Web API commands are HTTP GETs through libcurl. It also holds the stream engine that the
 * pxmediacodecplayer and thumbnailplayer stand-ins start: a thread that reloads the camera's HLS
 * playlist, downloads new segments, tells RemoteController about the first playlist, each
 * playlist download and stream errors, hands each segment to the player, and appends it to the
 * phone recording while one is running.
 */
#include "stream_engine.h"
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum { N_FIRST, N_DOWNLOAD, N_ERROR, N_FINALIZE, N_RECORDED, N_COUNT };

static struct {
    pthread_mutex_t lock;
    JavaVM *vm;
    jobject controller;
    jmethodID mids[N_COUNT];
    int buffering_size;      /* units of 0.5 s of media fetched behind the live edge at start */
    int limit_queue;         /* fetch only the newest segment of each playlist */
    char rec_dir[1024];
    char rec_path[1100];
    FILE *rec_file;
    long rec_ms;
    int rec_secs;
    pthread_t thread;
    int active;
    volatile int running, gen;
    char url[2048], user[256], pass[256];
    px_segment_fn sink;
} st = { PTHREAD_MUTEX_INITIALIZER };

static CURL *handles[16];

/* Calls one of RemoteController's notify methods (path: notifyFinalizeRecording's argument); -1 when
 * no controller is registered. */
static int px_notify(JNIEnv *env, int which, int arg, const char *path) {
    pthread_mutex_lock(&st.lock);
    jobject c = st.controller ? (*env)->NewLocalRef(env, st.controller) : NULL;
    jmethodID m = st.mids[which];
    pthread_mutex_unlock(&st.lock);
    if (!c) return -1;
    jvalue v;
    v.i = arg;
    if (path) v.l = (*env)->NewStringUTF(env, path);
    int ret = 0;
    if (which == N_RECORDED) ret = (*env)->CallIntMethodA(env, c, m, &v);
    else (*env)->CallVoidMethodA(env, c, m, &v);
    px_check(env);
    if (path) (*env)->DeleteLocalRef(env, v.l);
    (*env)->DeleteLocalRef(env, c);
    return ret;
}

/* Closes the recording file, reports its path, then the error code if one ended it. */
static void px_rec_finish(JNIEnv *env, int error) {
    char path[sizeof st.rec_path];
    pthread_mutex_lock(&st.lock);
    FILE *f = st.rec_file;
    st.rec_file = NULL;
    memcpy(path, st.rec_path, sizeof path);
    pthread_mutex_unlock(&st.lock);
    if (!f) return;
    if (fclose(f) != 0 && !error) error = 4;
    px_notify(env, N_FINALIZE, 0, path);
    if (error) px_notify(env, N_ERROR, error, NULL);
}

static void px_rec_append(JNIEnv *env, const char *data, size_t len, int ms) {
    pthread_mutex_lock(&st.lock);
    if (!st.rec_file) {
        pthread_mutex_unlock(&st.lock);
        return;
    }
    int ok = fwrite(data, 1, len, st.rec_file) == len && fflush(st.rec_file) == 0;
    st.rec_ms += ms;
    int secs = st.rec_ms / 1000, changed = secs != st.rec_secs;
    st.rec_secs = secs;
    pthread_mutex_unlock(&st.lock);
    if (!ok) px_rec_finish(env, 4);
    /* RemoteController answers 1 once the recording has reached its length limit. */
    else if (changed && px_notify(env, N_RECORDED, secs, NULL) == 1) px_rec_finish(env, 1);
}

struct px_entry { char uri[1024]; int ms; };

/* Reads an HLS media playlist; returns the number of entries, with sequence and target duration. */
static int px_parse(char *text, struct px_entry *e, int max, long *seq, int *target_ms) {
    int n = 0, ms = 0;
    *seq = 0;
    *target_ms = 1000;
    for (char *save, *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        if (!strncmp(line, "#EXT-X-MEDIA-SEQUENCE:", 22)) *seq = atol(line + 22);
        else if (!strncmp(line, "#EXT-X-TARGETDURATION:", 22)) *target_ms = (int)(atof(line + 22) * 1000);
        else if (!strncmp(line, "#EXTINF:", 8)) ms = (int)(atof(line + 8) * 1000);
        else if (line[0] != '#' && n < max) {
            snprintf(e[n].uri, sizeof e[n].uri, "%s", line);
            e[n++].ms = ms;
            ms = 0;
        }
    }
    return n;
}

/* Resolves a segment URI against the playlist URL. */
static void px_resolve(const char *base, const char *uri, char *out, size_t size) {
    char *full = NULL;
    CURLU *u = curl_url();
    if (u && !curl_url_set(u, CURLUPART_URL, base, 0) && !curl_url_set(u, CURLUPART_URL, uri, 0))
        curl_url_get(u, CURLUPART_URL, &full, 0);
    snprintf(out, size, "%s", full ? full : uri);
    curl_free(full);
    curl_url_cleanup(u);
}

static void *px_run(void *arg) {
    /* A thread left running after a stop from inside its own callback sees a newer gen and ends. */
    int gen = (int)(intptr_t)arg;
#define LIVE (st.running && gen == st.gen)
    JNIEnv *env;
    (*st.vm)->AttachCurrentThreadAsDaemon(st.vm, (void **)&env, NULL);
    curl_global_init(CURL_GLOBAL_DEFAULT);
    CURL *curl = curl_easy_init();
    struct px_entry entries[64];
    long next = -1, seq;
    int fails = 0, first = 1, target_ms = 1000, err = 0, gone = 0;
    while (LIVE) {
        struct px_buf pl;
        err = px_http_get(curl, st.url, st.user, st.pass, &pl);
        if (!err) {
            int n = px_parse(pl.data, entries, 64, &seq, &target_ms);
            free(pl.data);
            /* Repeated until a controller has been registered to hear it. */
            if (first) first = px_notify(env, N_FIRST, 0, NULL) < 0;
            px_notify(env, N_DOWNLOAD, 0, NULL);
            int from = 0;
            if (next < 0 && n > 0) {
                /* The first fetch starts buffering_size * 0.5 s behind the live edge. */
                long behind = 0;
                for (from = n - 1; from > 0 && behind + entries[from].ms < st.buffering_size * 500L; from--)
                    behind += entries[from].ms;
            } else if (next > seq) {
                from = (int)(next - seq);
            }
            if (st.limit_queue && from < n - 1) from = n - 1;
            for (int i = from; i < n && LIVE && !err; i++) {
                char url[2048];
                struct px_buf seg;
                px_resolve(st.url, entries[i].uri, url, sizeof url);
                if ((err = px_http_get(curl, url, st.user, st.pass, &seg))) break;
                next = seq + i + 1;
                st.sink(env, seg.data, seg.len, entries[i].ms);
                px_rec_append(env, seg.data, seg.len, entries[i].ms);
                free(seg.data);
            }
        }
        if (err) {
            st.sink(env, NULL, 0, 0);
            /* Three failed fetches in a row mean the camera is gone: report and end the stream. */
            if (++fails >= 3) {
                gone = 1;
                break;
            }
        } else {
            fails = 0;
        }
        for (int t = 0; t < target_ms / 2 && LIVE; t += 50) usleep(50000);
    }
    if (gen == st.gen) {
        st.running = 0;
        px_rec_finish(env, 0);
    }
    if (gone) px_notify(env, N_ERROR, err, NULL);
    curl_easy_cleanup(curl);
    curl_global_cleanup();
    (*st.vm)->DetachCurrentThread(st.vm);
    return arg;
}

/* Stops the running stream when it was started for sink (any stream when sink is NULL). */
void px_stream_stop(px_segment_fn sink) {
    pthread_mutex_lock(&st.lock);
    int have = st.active && (!sink || st.sink == sink);
    pthread_t t = st.thread;
    if (have) st.active = st.running = 0;
    pthread_mutex_unlock(&st.lock);
    if (!have) return;
    if (pthread_equal(t, pthread_self())) pthread_detach(t);
    else pthread_join(t, NULL);
}

/* Fetches the playlist once, then starts the engine thread; returns 0, or -1 if it cannot be read. */
int px_stream_start(JavaVM *vm, const char *url, const char *user, const char *pass, px_segment_fn sink) {
    struct px_buf pl;
    if (px_http_get(NULL, url, user, pass, &pl)) return -1;
    free(pl.data);
    px_stream_stop(NULL);
    pthread_mutex_lock(&st.lock);
    st.vm = vm;
    snprintf(st.url, sizeof st.url, "%s", url);
    snprintf(st.user, sizeof st.user, "%s", user ? user : "");
    snprintf(st.pass, sizeof st.pass, "%s", pass ? pass : "");
    st.sink = sink;
    st.running = 1;
    st.active = pthread_create(&st.thread, NULL, px_run, (void *)(intptr_t)++st.gen) == 0;
    int ret = st.active ? 0 : -1;
    pthread_mutex_unlock(&st.lock);
    return ret;
}

static jbyteArray px_command(JNIEnv *env, CURL *curl, jstring url) {
    char u[4096];
    struct px_buf body;
    px_copy(env, url, u, sizeof u);
    if (!url || px_http_get(curl, u, NULL, NULL, &body)) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, body.len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, body.len, (const jbyte *)body.data);
    free(body.data);
    return out;
}

#define RC(name) Java_jp_quavirel_cameraaccess_RemoteController_##name

JNIEXPORT jint JNICALL RC(InitLibCurlJNI)(JNIEnv *env, jobject thiz) {
    return curl_global_init(CURL_GLOBAL_DEFAULT) == CURLE_OK ? 0 : -1;
}

JNIEXPORT void JNICALL RC(UninitLibCurlJNI)(JNIEnv *env, jobject thiz) {
    curl_global_cleanup();
}

JNIEXPORT jbyteArray JNICALL RC(SendWebApiCommandJNI)(JNIEnv *env, jclass cls, jstring url) {
    return px_command(env, NULL, url);
}

/* A handle is a slot of a libcurl session kept open for the controller's commands. */
JNIEXPORT jint JNICALL RC(RemotecontrollerInitJNI)(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < 16; i++)
        if (!handles[i] && (handles[i] = curl_easy_init())) return i + 1;
    return 0;
}

JNIEXPORT void JNICALL RC(RemotecontrollerUnInitJNI)(JNIEnv *env, jobject thiz, jint handle) {
    if (handle > 0 && handle <= 16 && handles[handle - 1]) {
        curl_easy_cleanup(handles[handle - 1]);
        handles[handle - 1] = NULL;
    }
}

JNIEXPORT jbyteArray JNICALL RC(RemotecontrollerCommandJNI)(JNIEnv *env, jobject thiz, jint handle, jstring url) {
    return px_command(env, handle > 0 && handle <= 16 ? handles[handle - 1] : NULL, url);
}

JNIEXPORT jint JNICALL RC(SetFirstPlaylistNotifyJNI)(JNIEnv *env, jobject thiz) {
    static const char *names[N_COUNT][2] = {
        { "notifyFirstPlaylist", "()V" }, { "notifyPlaylistDownload", "()V" },
        { "notifyStreamingError", "(I)V" }, { "notifyFinalizeRecording", "(Ljava/lang/String;)V" },
        { "notifyRecorded", "(I)I" },
    };
    jclass cls = (*env)->GetObjectClass(env, thiz);
    pthread_mutex_lock(&st.lock);
    (*env)->GetJavaVM(env, &st.vm);
    for (int i = 0; i < N_COUNT; i++) st.mids[i] = (*env)->GetMethodID(env, cls, names[i][0], names[i][1]);
    if (st.controller) (*env)->DeleteGlobalRef(env, st.controller);
    st.controller = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&st.lock);
    return 0;
}

JNIEXPORT void JNICALL RC(UnsetFirstPlaylistNotifyJNI)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&st.lock);
    jobject old = st.controller;
    st.controller = NULL;
    pthread_mutex_unlock(&st.lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL RC(SetLimitSegmentDLQueueSizeJNI)(JNIEnv *env, jobject thiz, jboolean status) {
    st.limit_queue = status;
}

JNIEXPORT void JNICALL RC(SetBufferingSizeJNI)(JNIEnv *env, jobject thiz, jint size) {
    st.buffering_size = size;
}

JNIEXPORT void JNICALL RC(SetRecordingDirectoryJNI)(JNIEnv *env, jobject thiz, jstring dir) {
    pthread_mutex_lock(&st.lock);
    px_copy(env, dir, st.rec_dir, sizeof st.rec_dir);
    pthread_mutex_unlock(&st.lock);
}

/* Opens <dir>/<yyyyMMdd_HHmmss>.mp4, creating the folders; an unusable folder reports error 4. */
JNIEXPORT void JNICALL RC(StartRecordingJNI)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&st.lock);
    int failed = 0;
    if (!st.rec_file && st.rec_dir[0]) {
        char name[32];
        time_t now = time(NULL);
        struct tm tm;
        strftime(name, sizeof name, "%Y%m%d_%H%M%S", localtime_r(&now, &tm));
        for (char *p = st.rec_dir + 1; *p; p++)
            if (*p == '/') {
                *p = 0;
                mkdir(st.rec_dir, 0777);
                *p = '/';
            }
        mkdir(st.rec_dir, 0777);
        snprintf(st.rec_path, sizeof st.rec_path, "%s/%s.mp4", st.rec_dir, name);
        st.rec_file = fopen(st.rec_path, "wb");
        st.rec_ms = st.rec_secs = 0;
        failed = !st.rec_file;
    }
    pthread_mutex_unlock(&st.lock);
    if (failed) px_notify(env, N_ERROR, 4, NULL);
}

JNIEXPORT void JNICALL RC(StopRecordingJNI)(JNIEnv *env, jobject thiz) {
    px_rec_finish(env, 0);
}

JNIEXPORT jboolean JNICALL RC(IsRecordingJNI)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&st.lock);
    jboolean r = st.rec_file != NULL;
    pthread_mutex_unlock(&st.lock);
    return r;
}

JNIEXPORT void JNICALL RC(StopStreamingJNI)(JNIEnv *env, jobject thiz) {
    px_stream_stop(NULL);
}
