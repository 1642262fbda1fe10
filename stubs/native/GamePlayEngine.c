/*
 * Stand-in for libGamePlayEngine, the Lua game engine that draws the AR content, which cannot be
 * had. It keeps the state the Java side asks for (initialized, paused) and the Lua-to-Java
 * communication callbacks (function id -> object, method name). An enqueued command is handed to
 * the callback registered under its name, with its arguments; on the first frame after
 * "luaEventCallback" is registered the engine reports the view start (SYSTEM event 1) through it,
 * as a scenario does when it begins. A touch released while a target is tracked is a tap on that
 * target, reported through "luaTouchCallback". Rendering and sensor calls do nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <unistd.h>
#include <pthread.h>

#define GP(n) Java_jp_nortara_imagetracker_main_GamePlayEngine_GamePlayEngine##n##JNI

#define MAX_CALLBACKS 64

struct callback {
	char *id;
	jobject target;
	char *method;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct callback callbacks[MAX_CALLBACKS];
static int nCallbacks;
static int initialized, paused, viewStarted;
static int trackedTarget = -1;

static struct callback *find(const char *id) {
	for (int i = 0; i < nCallbacks; i++)
		if (strcmp(callbacks[i].id, id) == 0) return &callbacks[i];
	return NULL;
}

static void clearCallbacks(JNIEnv *env) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < nCallbacks; i++) {
		(*env)->DeleteGlobalRef(env, callbacks[i].target);
		free(callbacks[i].id);
		free(callbacks[i].method);
	}
	nCallbacks = 0;
	pthread_mutex_unlock(&lock);
}

/* calls the callback registered under id with args (a String[]); false when there is none */
static int invoke(JNIEnv *env, const char *id, jobjectArray args) {
	pthread_mutex_lock(&lock);
	struct callback *cb = find(id);
	jobject target = cb != NULL ? (*env)->NewLocalRef(env, cb->target) : NULL;
	char method[256] = "";
	if (cb != NULL) strncpy(method, cb->method, sizeof method - 1);
	pthread_mutex_unlock(&lock);
	if (target == NULL) return 0;
	jclass cls = (*env)->GetObjectClass(env, target);
	jmethodID mid = (*env)->GetMethodID(env, cls, method, "([Ljava/lang/String;)V");
	if (mid == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	(*env)->CallVoidMethod(env, target, mid, args);
	return 1;
}

JNIEXPORT void JNICALL GP(SetViewSize)(JNIEnv *env, jclass c, jint w, jint h, jint gw, jint gh) {}

JNIEXPORT void JNICALL GP(Initialize)(JNIEnv *env, jclass c, jint w, jint h, jdouble fovy, jdouble aspect, jstring config) {
	const char *p = (*env)->GetStringUTFChars(env, config, NULL);
	initialized = access(p, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, config, p);
	paused = 0;
	viewStarted = 0;
}

JNIEXPORT jboolean JNICALL GP(IsInitialized)(JNIEnv *env, jclass c) { return initialized; }

JNIEXPORT void JNICALL GP(Finalize)(JNIEnv *env, jclass c) {
	initialized = 0;
	clearCallbacks(env);
}

JNIEXPORT void JNICALL GP(Clear)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL GP(Pause)(JNIEnv *env, jclass c) { paused = 1; }
JNIEXPORT void JNICALL GP(Resume)(JNIEnv *env, jclass c) { paused = 0; }
JNIEXPORT jboolean JNICALL GP(IsPaused)(JNIEnv *env, jclass c) { return paused; }
JNIEXPORT void JNICALL GP(EnableRendering)(JNIEnv *env, jclass c, jboolean b) {}

static jobjectArray strings(JNIEnv *env, const char **values, int n) {
	jobjectArray args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, args, i, (*env)->NewStringUTF(env, values[i]));
	return args;
}

JNIEXPORT void JNICALL GP(Frame)(JNIEnv *env, jclass c) {
	if (!initialized || paused || viewStarted) return;
	const char *values[6] = { "1", "0", "SYSTEM", "1", "", "" };
	viewStarted = invoke(env, "luaEventCallback", strings(env, values, 6));
}

JNIEXPORT void JNICALL GP(Render)(JNIEnv *env, jclass c) {}
/* action 1: the finger was lifted */
JNIEXPORT void JNICALL GP(TouchEvent)(JNIEnv *env, jclass c, jint a, jint x, jint y, jint id) {
	if (!initialized || a != 1 || trackedTarget < 0) return;
	char target[16], xs[16], ys[16];
	snprintf(target, sizeof target, "%d", trackedTarget);
	snprintf(xs, sizeof xs, "%d", x);
	snprintf(ys, sizeof ys, "%d", y);
	const char *values[7] = { "1", target, "0", target, "1", xs, ys };
	invoke(env, "luaTouchCallback", strings(env, values, 7));
}
JNIEXPORT void JNICALL GP(SensorEvent)(JNIEnv *env, jclass c, jint t, jfloatArray v) {}
JNIEXPORT void JNICALL GP(GesturePinchEvent)(JNIEnv *env, jclass c, jint x, jint y, jfloat f) {}
JNIEXPORT void JNICALL GP(SetScenesPose)(JNIEnv *env, jclass c, jint n, jintArray r, jdoubleArray m) {
	trackedTarget = -1;
	for (jint i = 0; r != NULL && i < n && i < (*env)->GetArrayLength(env, r); i++) {
		jint hits;
		(*env)->GetIntArrayRegion(env, r, i, 1, &hits);
		if (hits > 0) {
			trackedTarget = i;
			break;
		}
	}
}
JNIEXPORT void JNICALL GP(ChangeDownloadState)(JNIEnv *env, jclass c, jstring id, jint p, jint t) {}
JNIEXPORT void JNICALL GP(ChangeUnzipState)(JNIEnv *env, jclass c, jstring id, jint p, jint t) {}
JNIEXPORT void JNICALL GP(AddAudioPlayerInfo)(JNIEnv *env, jclass c, jstring name) {}
JNIEXPORT void JNICALL GP(ChangeAudioPlayerInfo)(JNIEnv *env, jclass c, jstring name, jint s, jint l) {}

JNIEXPORT void JNICALL GP(RegisterCommunicationCallback)(JNIEnv *env, jclass c, jstring fnId, jobject target, jstring method) {
	if (fnId == NULL || target == NULL || method == NULL) return;
	const char *id = (*env)->GetStringUTFChars(env, fnId, NULL);
	const char *m = (*env)->GetStringUTFChars(env, method, NULL);
	pthread_mutex_lock(&lock);
	struct callback *cb = find(id);
	if (cb == NULL && nCallbacks < MAX_CALLBACKS) {
		cb = &callbacks[nCallbacks++];
		cb->id = strdup(id);
	} else if (cb != NULL) {
		(*env)->DeleteGlobalRef(env, cb->target);
		free(cb->method);
	}
	if (cb != NULL) {
		cb->target = (*env)->NewGlobalRef(env, target);
		cb->method = strdup(m);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, fnId, id);
	(*env)->ReleaseStringUTFChars(env, method, m);
}

JNIEXPORT void JNICALL GP(EnqueCommand)(JNIEnv *env, jclass c, jstring command, jobjectArray args) {
	if (command == NULL || !initialized) return;
	const char *name = (*env)->GetStringUTFChars(env, command, NULL);
	char id[256] = "";
	strncpy(id, name, sizeof id - 1);
	(*env)->ReleaseStringUTFChars(env, command, name);
	if (args == NULL) args = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
	invoke(env, id, args);
}

JNIEXPORT void JNICALL GP(SetUserEventId)(JNIEnv *env, jclass c, jint id) {}
JNIEXPORT void JNICALL GP(SetAccelerometerValues)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL GP(SetMagneticFieldValues)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL GP(SetGyroscopeValues)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL GP(SetProjectionParams)(JNIEnv *env, jclass c, jfloat fovy, jfloat aspect) {}
JNIEXPORT void JNICALL GP(SetFaceInfo)(JNIEnv *env, jclass c, jintArray r, jint n, jintArray f, jint m) {}
JNIEXPORT void JNICALL GP(ChangeLuaScript)(JNIEnv *env, jclass c, jstring file) {}
