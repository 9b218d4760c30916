/*
 * Stand-in for the maker's native UPnP library upnp_jni (the native side of
 * jp.quavirel.libupnp.LibUpnpWapper). It finds cameras on this machine only: a search thread sends
 * SSDP M-SEARCH (ST upnp:rootdevice) by unicast to 127.0.0.1 on each port listed in the
 * environment variable CAMERA_SSDP_PORTS (comma separated, default "1900"), once a second while
 * the search runs, fetches each new LOCATION's device description with libcurl and reports it.
 *
 * What is handed to callBackGetLiveStreamingInfo(2), read from the device description:
 *   deviceName  <friendlyName>              UDN        <UDN>
 *   serviceID   <X_playlistURL>             serviceKey <url> of the first <icon>
 *   serverType  <X_webApiURL>               type       <X_streamType>
 *   path        <X_camidURL>
 * A new camera is reported with its location and isAlive false (a search answer, not an
 * advertisement); a known camera that answers again is reported with no location, which the
 * wrapper passes on as a refresh (what 2) of its receive time and cache time. A camera that stops
 * answering is no longer reported, so the app's own timeout drops it and RemoveDeviceJNI makes it
 * new again. A LOCATION whose description cannot be read is reported with no name.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <curl/curl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_DEVICES 32
#define MAX_PORTS 16

typedef struct {
	char *name, *udn, *playlist, *icon, *webapi, *type, *camid;
} Description;

typedef struct {
	char udn[256];
	char name[256];
} KnownDevice;

static JavaVM *javaVm;
static jobject wrapper;          /* global reference to the LibUpnpWapper that started the search */
static jmethodID reportMethod;   /* its callBackGetLiveStreamingInfo */
static pthread_t searchThread;
static int searching;            /* set while the search thread should run */
static int threadStarted;
static int initialized;
static unsigned char localAddress[4];
static KnownDevice known[MAX_DEVICES];
static int knownCount;
static pthread_mutex_t knownLock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
	char *data;
	size_t size;
} Buffer;

static size_t appendBody(char *chunk, size_t size, size_t count, void *userdata)
{
	Buffer *buffer = userdata;
	char *grown = realloc(buffer->data, buffer->size + size * count + 1);
	if (grown == NULL) {
		return 0;
	}
	memcpy(grown + buffer->size, chunk, size * count);
	buffer->data = grown;
	buffer->size += size * count;
	buffer->data[buffer->size] = '\0';
	return size * count;
}

/* Returns the body of an HTTP GET (to be freed), or NULL unless the answer is 200. */
static char *httpGet(const char *url)
{
	Buffer buffer = { NULL, 0 };
	long status = 0;
	CURL *curl = curl_easy_init();
	if (curl == NULL) {
		return NULL;
	}
	curl_easy_setopt(curl, CURLOPT_URL, url);
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, appendBody);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &buffer);
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT_MS, 2000L);
	curl_easy_setopt(curl, CURLOPT_TIMEOUT_MS, 3000L);
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	if (curl_easy_perform(curl) != CURLE_OK
			|| curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status) != CURLE_OK || status != 200) {
		free(buffer.data);
		buffer.data = NULL;
	}
	curl_easy_cleanup(curl);
	return buffer.data;
}

/* The text of the first <tag>...</tag> at or after from, XML entities decoded, or NULL. */
static char *elementText(const char *from, const char *tag)
{
	static const char *entities[][2] = {
		{ "&amp;", "&" }, { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" }
	};
	char open[64], close[64];
	const char *start, *end;
	char *text, *out;
	size_t i;

	snprintf(open, sizeof open, "<%s>", tag);
	snprintf(close, sizeof close, "</%s>", tag);
	if (from == NULL || (start = strstr(from, open)) == NULL) {
		return NULL;
	}
	start += strlen(open);
	if ((end = strstr(start, close)) == NULL) {
		return NULL;
	}
	text = malloc(end - start + 1);
	for (out = text; start < end; ) {
		for (i = 0; i < sizeof entities / sizeof entities[0]; i++) {
			if (strncmp(start, entities[i][0], strlen(entities[i][0])) == 0) {
				break;
			}
		}
		if (i < sizeof entities / sizeof entities[0]) {
			*out++ = entities[i][1][0];
			start += strlen(entities[i][0]);
		} else {
			*out++ = *start++;
		}
	}
	*out = '\0';
	return text;
}

static void freeDescription(Description *d)
{
	free(d->name); free(d->udn); free(d->playlist); free(d->icon);
	free(d->webapi); free(d->type); free(d->camid);
	memset(d, 0, sizeof *d);
}

/* Fetches and reads a device description; returns 0 when it names the device. */
static int readDescription(const char *location, Description *d)
{
	char *xml = httpGet(location);
	memset(d, 0, sizeof *d);
	if (xml == NULL) {
		return -1;
	}
	d->name = elementText(xml, "friendlyName");
	d->udn = elementText(xml, "UDN");
	d->icon = elementText(strstr(xml, "<icon>"), "url");
	d->playlist = elementText(xml, "X_playlistURL");
	d->webapi = elementText(xml, "X_webApiURL");
	d->type = elementText(xml, "X_streamType");
	d->camid = elementText(xml, "X_camidURL");
	free(xml);
	if (d->name == NULL || d->udn == NULL) {
		freeDescription(d);
		return -1;
	}
	return 0;
}

static jstring newString(JNIEnv *env, const char *text)
{
	return text == NULL ? NULL : (*env)->NewStringUTF(env, text);
}

static void report(JNIEnv *env, const char *location, const char *name, Description *d, int maxAge)
{
	jstring strings[8] = {
		newString(env, location), newString(env, name), newString(env, d->udn),
		newString(env, d->playlist), newString(env, d->icon), newString(env, d->webapi),
		newString(env, d->type), newString(env, d->camid)
	};
	int i;
	(*env)->CallVoidMethod(env, wrapper, reportMethod, strings[0], strings[1], strings[2],
			strings[3], strings[4], strings[5], strings[6], strings[7], JNI_FALSE, (jint) maxAge);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	for (i = 0; i < 8; i++) {
		if (strings[i] != NULL) {
			(*env)->DeleteLocalRef(env, strings[i]);
		}
	}
}

/* Copies the value of header name (case-insensitive) out of an SSDP answer. */
static int headerValue(const char *answer, const char *name, char *value, size_t size)
{
	const char *line = answer;
	size_t length = strlen(name), n;
	while (line != NULL && *line != '\0') {
		if (strncasecmp(line, name, length) == 0 && line[length] == ':') {
			line += length + 1;
			while (*line == ' ') {
				line++;
			}
			n = strcspn(line, "\r\n");
			if (n >= size) {
				n = size - 1;
			}
			memcpy(value, line, n);
			value[n] = '\0';
			return 0;
		}
		line = strchr(line, '\n');
		if (line != NULL) {
			line++;
		}
	}
	return -1;
}

static void handleAnswer(JNIEnv *env, const char *answer)
{
	char location[1024], usn[512], cache[128], udn[256], name[256];
	const char *maxAge;
	Description d;
	int i, age = 1800, isKnown = 0;

	if (strncmp(answer, "HTTP/1.1 200", 12) != 0
			|| headerValue(answer, "LOCATION", location, sizeof location) != 0
			|| headerValue(answer, "USN", usn, sizeof usn) != 0) {
		return;
	}
	if (headerValue(answer, "CACHE-CONTROL", cache, sizeof cache) == 0
			&& (maxAge = strstr(cache, "max-age=")) != NULL) {
		age = atoi(maxAge + 8);
	}
	/* the USN is the UDN, maybe followed by "::" and the search target */
	snprintf(udn, sizeof udn, "%.*s", (int) (strstr(usn, "::") != NULL ? strstr(usn, "::") - usn : strlen(usn)), usn);

	pthread_mutex_lock(&knownLock);
	for (i = 0; i < knownCount; i++) {
		if (strcmp(known[i].udn, udn) == 0) {
			isKnown = 1;
			snprintf(name, sizeof name, "%s", known[i].name);
		}
	}
	pthread_mutex_unlock(&knownLock);

	memset(&d, 0, sizeof d);
	if (isKnown) {
		d.udn = udn;
		report(env, NULL, name, &d, age);
		return;
	}
	if (readDescription(location, &d) != 0) {
		report(env, location, NULL, &d, age);
		return;
	}
	pthread_mutex_lock(&knownLock);
	if (knownCount < MAX_DEVICES) {
		snprintf(known[knownCount].udn, sizeof known[knownCount].udn, "%s", d.udn);
		snprintf(known[knownCount].name, sizeof known[knownCount].name, "%s", d.name);
		knownCount++;
	}
	pthread_mutex_unlock(&knownLock);
	report(env, location, d.name, &d, age);
	freeDescription(&d);
}

static long long nowMillis(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void *searchLoop(void *unused)
{
	static const char request[] = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
			"MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: upnp:rootdevice\r\n\r\n";
	const char *setting = getenv("CAMERA_SSDP_PORTS");
	char ports[256], *item, *rest;
	int portList[MAX_PORTS], portCount = 0, i;
	struct sockaddr_in address;
	JNIEnv *env;
	int sock;

	if ((*javaVm)->AttachCurrentThread(javaVm, (void **) &env, NULL) != JNI_OK) {
		return NULL;
	}
	snprintf(ports, sizeof ports, "%s", setting != NULL ? setting : "1900");
	for (item = strtok_r(ports, ",", &rest); item != NULL && portCount < MAX_PORTS;
			item = strtok_r(NULL, ",", &rest)) {
		portList[portCount++] = atoi(item);
	}
	sock = socket(AF_INET, SOCK_DGRAM, 0);
	memset(&address, 0, sizeof address);
	address.sin_family = AF_INET;
	address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	bind(sock, (struct sockaddr *) &address, sizeof address);

	while (__atomic_load_n(&searching, __ATOMIC_SEQ_CST)) {
		long long until = nowMillis() + 1000;
		for (i = 0; i < portCount; i++) {
			address.sin_port = htons(portList[i]);
			sendto(sock, request, sizeof request - 1, 0, (struct sockaddr *) &address, sizeof address);
		}
		/* collects answers for a second, then searches again */
		while (__atomic_load_n(&searching, __ATOMIC_SEQ_CST) && nowMillis() < until) {
			struct pollfd readable = { sock, POLLIN, 0 };
			char answer[2048];
			long long wait = until - nowMillis();
			ssize_t n;
			if (wait < 0 || poll(&readable, 1, (int) wait) <= 0) {
				continue;
			}
			n = recv(sock, answer, sizeof answer - 1, 0);
			if (n > 0 && __atomic_load_n(&searching, __ATOMIC_SEQ_CST)) {
				answer[n] = '\0';
				handleAnswer(env, answer);
			}
		}
	}
	close(sock);
	(*javaVm)->DetachCurrentThread(javaVm);
	return NULL;
}

static void stopSearch(JNIEnv *env)
{
	if (threadStarted) {
		__atomic_store_n(&searching, 0, __ATOMIC_SEQ_CST);
		pthread_join(searchThread, NULL);
		threadStarted = 0;
		(*env)->DeleteGlobalRef(env, wrapper);
		wrapper = NULL;
	}
	pthread_mutex_lock(&knownLock);
	knownCount = 0;
	pthread_mutex_unlock(&knownLock);
}

/* Keeps the phone's local IPv4 address; a search can start only after this. */
JNIEXPORT jint JNICALL Java_jp_quavirel_libupnp_LibUpnpWapper_UpnpInitJNI(JNIEnv *env, jobject thiz,
		jbyte a0, jbyte a1, jbyte a2, jbyte a3)
{
	localAddress[0] = a0;
	localAddress[1] = a1;
	localAddress[2] = a2;
	localAddress[3] = a3;
	initialized = 1;
	curl_global_init(CURL_GLOBAL_DEFAULT);
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_quavirel_libupnp_LibUpnpWapper_StartSearchAsyncJNI(JNIEnv *env, jobject thiz)
{
	jclass cls;
	if (!initialized) {
		return -1;
	}
	stopSearch(env);
	(*env)->GetJavaVM(env, &javaVm);
	cls = (*env)->GetObjectClass(env, thiz);
	reportMethod = (*env)->GetMethodID(env, cls, "callBackGetLiveStreamingInfo",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
			"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
	if (reportMethod == NULL) {
		return -1;
	}
	wrapper = (*env)->NewGlobalRef(env, thiz);
	__atomic_store_n(&searching, 1, __ATOMIC_SEQ_CST);
	if (pthread_create(&searchThread, NULL, searchLoop, NULL) != 0) {
		(*env)->DeleteGlobalRef(env, wrapper);
		wrapper = NULL;
		return -1;
	}
	threadStarted = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_jp_quavirel_libupnp_LibUpnpWapper_RemoveDeviceJNI(JNIEnv *env, jobject thiz, jstring udn)
{
	const char *text = (*env)->GetStringUTFChars(env, udn, NULL);
	int i;
	pthread_mutex_lock(&knownLock);
	for (i = 0; i < knownCount; i++) {
		if (strcmp(known[i].udn, text) == 0) {
			known[i] = known[--knownCount];
			break;
		}
	}
	pthread_mutex_unlock(&knownLock);
	(*env)->ReleaseStringUTFChars(env, udn, text);
}

JNIEXPORT void JNICALL Java_jp_quavirel_libupnp_LibUpnpWapper_UpnpFinishJNI(JNIEnv *env, jobject thiz)
{
	stopSearch(env);
	initialized = 0;
}

/* Reads one device description now and hands it to callBackGetLiveStreamingInfo2. */
JNIEXPORT jint JNICALL Java_jp_quavirel_libupnp_LibUpnpWapper_GetLiveStreamingInfoFromDeviceDescriptionJNI(
		JNIEnv *env, jclass cls, jstring location)
{
	const char *url;
	Description d;
	jmethodID method;
	jstring strings[8];
	int result, i;

	if (location == NULL) {
		return -1;
	}
	curl_global_init(CURL_GLOBAL_DEFAULT);
	url = (*env)->GetStringUTFChars(env, location, NULL);
	result = readDescription(url, &d);
	if (result == 0) {
		method = (*env)->GetStaticMethodID(env, cls, "callBackGetLiveStreamingInfo2",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
				"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		strings[0] = newString(env, url);
		strings[1] = newString(env, d.name);
		strings[2] = newString(env, d.udn);
		strings[3] = newString(env, d.playlist);
		strings[4] = newString(env, d.icon);
		strings[5] = newString(env, d.webapi);
		strings[6] = newString(env, d.type);
		strings[7] = newString(env, d.camid);
		(*env)->CallStaticVoidMethod(env, cls, method, strings[0], strings[1], strings[2], strings[3],
				strings[4], strings[5], strings[6], strings[7]);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
			result = -1;
		}
		for (i = 0; i < 8; i++) {
			if (strings[i] != NULL) {
				(*env)->DeleteLocalRef(env, strings[i]);
			}
		}
		freeDescription(&d);
	}
	(*env)->ReleaseStringUTFChars(env, location, url);
	return result;
}
