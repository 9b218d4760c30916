/*
 * Stand-in helpers shared by the stand-ins for the maker's streaming, pxmediacodecplayer and
 * thumbnailplayer libraries: HTTP GET through libcurl, JNI thread helpers, and access to the
 * stream engine that libstreaming.so exports (px_stream_start / px_stream_stop).
 */
#ifndef STREAM_ENGINE_H
#define STREAM_ENGINE_H
#define _GNU_SOURCE
#include <jni.h>
#include <curl/curl.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Receives each downloaded segment on the engine thread; data NULL means a failed fetch. */
typedef void (*px_segment_fn)(JNIEnv *env, const char *data, size_t len, int duration_ms);
typedef int (*px_start_fn)(JavaVM *vm, const char *url, const char *user, const char *pass, px_segment_fn sink);
typedef void (*px_stop_fn)(px_segment_fn sink);

struct px_buf { char *data; size_t len; };

static inline size_t px_write(char *ptr, size_t size, size_t n, void *arg) {
    struct px_buf *b = arg;
    char *d = realloc(b->data, b->len + size * n + 1);
    if (!d) return 0;
    memcpy(d + b->len, ptr, size * n);
    b->len += size * n;
    d[b->len] = 0;
    b->data = d;
    return size * n;
}

/* GET url into out (NUL-terminated). Returns 0, 5 on a transfer failure, 6 on an HTTP error status. */
static inline int px_http_get(CURL *curl, const char *url, const char *user, const char *pass, struct px_buf *out) {
    CURL *c = curl ? curl : curl_easy_init();
    if (!c) return 5;
    out->data = NULL;
    out->len = 0;
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 2L);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 4L);
    curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(c, CURLOPT_USERNAME, user && *user ? user : NULL);
    curl_easy_setopt(c, CURLOPT_PASSWORD, user && *user ? pass : NULL);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, px_write);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, out);
    CURLcode rc = curl_easy_perform(c);
    if (!curl) curl_easy_cleanup(c);
    if (rc == CURLE_OK) {
        if (!out->data) out->data = calloc(1, 1);
        return 0;
    }
    free(out->data);
    out->data = NULL;
    out->len = 0;
    return rc == CURLE_HTTP_RETURNED_ERROR ? 6 : 5;
}

/* Prints and clears a Java exception thrown by a call back into Java. */
static inline void px_check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static inline void px_copy(JNIEnv *env, jstring s, char *dst, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Looks a symbol up in libstreaming.so, which sits in the same folder as the calling library. */
static inline void *px_streaming_sym(const char *name) {
    Dl_info info;
    char path[4096];
    if (!dladdr((void *)px_streaming_sym, &info) || !info.dli_fname) return NULL;
    snprintf(path, sizeof path, "%s", info.dli_fname);
    char *slash = strrchr(path, '/');
    snprintf(slash ? slash + 1 : path, sizeof path - (slash ? slash + 1 - path : 0), "libstreaming.so");
    void *lib = dlopen(path, RTLD_LAZY);
    return lib ? dlsym(lib, name) : NULL;
}

#endif
