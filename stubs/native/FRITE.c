/*
 * Stand-in for libFRITE, the native image tracker (FRITE, MultipleTracker, HideEngine,
 * MetaseqLoaderBridge), which cannot be had. Configs load when their files exist; the targets are
 * the lines of the target config (or, given a tracker config, the files of the targets folder).
 * Tracking decides from the last camera frame: a bright patch (luma >= 160, at least 1/16 of the
 * frame) is a tracked target, chosen by where the patch lies from left to right, posed at the
 * patch's centre. Drawing calls do nothing (there is no GL here).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <unistd.h>
#include <pthread.h>

#define FR(n) Java_jp_nortara_frite_FRITE_##n
#define MT(n) Java_jp_nortara_frite_MultipleTracker_##n
#define HE(n) Java_jp_nortara_frite_hideengine_HideEngine_##n
#define MQ(n) Java_jp_nortara_frite_MetaseqLoaderBridge_##n

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int configLoaded, trackerInitialized, nTargets, nModels;
static int frameW = 640, frameH = 480, rotation;
static unsigned char *frame;       /* luma of the last camera frame */
static int tracked = -1, inliers;  /* tracked target id, -1 for none */
static float poseX, poseY;

static int exists(JNIEnv *env, jstring path) {
	if (path == NULL) return 0;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int ok = access(p, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ok;
}

static int countTargets(JNIEnv *env, jstring config, jstring dir) {
	const char *p = (*env)->GetStringUTFChars(env, config, NULL);
	FILE *f = fopen(p, "r");
	(*env)->ReleaseStringUTFChars(env, config, p);
	if (f == NULL) return -1;
	char line[1024];
	int n = 0, json = 0, first = 1;
	while (fgets(line, sizeof line, f)) {
		char *s = line;
		while (*s == ' ' || *s == '\t') s++;
		if (first && *s == '{') json = 1;
		if (*s != '#' && *s != '\n' && *s != '\r' && *s != 0) { n++; first = 0; }
	}
	fclose(f);
	if (!json) return n;
	/* a tracker config names no targets: they are the files of the targets folder */
	n = 0;
	if (dir != NULL) {
		const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
		DIR *dp = opendir(d);
		(*env)->ReleaseStringUTFChars(env, dir, d);
		if (dp != NULL) {
			struct dirent *e;
			while ((e = readdir(dp)) != NULL) if (e->d_name[0] != '.') n++;
			closedir(dp);
		}
	}
	return n;
}

static void inputFrame(JNIEnv *env, jbyteArray data) {
	int size = frameW * frameH;
	if (data == NULL || (*env)->GetArrayLength(env, data) < size) return;
	pthread_mutex_lock(&lock);
	frame = realloc(frame, size);
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) frame);
	pthread_mutex_unlock(&lock);
}

static void runTracker(void) {
	pthread_mutex_lock(&lock);
	tracked = -1;
	inliers = 0;
	if (frame != NULL && trackerInitialized && nTargets > 0) {
		long n = 0, sx = 0, sy = 0;
		for (int y = 0; y < frameH; y++)
			for (int x = 0; x < frameW; x++)
				if (frame[y * frameW + x] >= 160) { n++; sx += x; sy += y; }
		if (n * 16 >= (long) frameW * frameH) {
			float cx = (float) sx / n, cy = (float) sy / n;
			tracked = (int) (cx * nTargets / frameW);
			if (tracked >= nTargets) tracked = nTargets - 1;
			poseX = (cx - frameW / 2.0f) / frameW * 100.0f;
			poseY = (frameH / 2.0f - cy) / frameH * 100.0f;
			inliers = (int) (n / 64);
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FR(clearConfigJNI)(JNIEnv *env, jclass c) { configLoaded = 0; trackerInitialized = 0; nTargets = 0; tracked = -1; }
JNIEXPORT void JNICALL FR(initPreviewTextureJNI)(JNIEnv *env, jclass c, jint es) {}
JNIEXPORT void JNICALL FR(drawPreviewTextureJNI)(JNIEnv *env, jclass c, jboolean b) {}
JNIEXPORT void JNICALL FR(drawPreviewTextureWithIdJNI)(JNIEnv *env, jclass c, jlong id, jboolean b) {}
JNIEXPORT void JNICALL FR(clearPreviewTextureJNI)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FR(inputPreviewJNI)(JNIEnv *env, jclass c, jbyteArray data, jlong id) { inputFrame(env, data); }
JNIEXPORT void JNICALL FR(inputPreviewImgJNI)(JNIEnv *env, jclass c, jstring path, jlong id) {}
JNIEXPORT jboolean JNICALL FR(isConfigLoadedJNI)(JNIEnv *env, jclass c) { return configLoaded; }

JNIEXPORT jboolean JNICALL FR(loadTrackerConfigJNI)(JNIEnv *env, jclass c, jstring path, jint es) {
	configLoaded = exists(env, path);
	return configLoaded;
}

JNIEXPORT jboolean JNICALL FR(loadTargetsConfigJNI)(JNIEnv *env, jclass c, jstring config, jstring dir) {
	if (!configLoaded || !exists(env, config)) return JNI_FALSE;
	int n = countTargets(env, config, dir);
	if (n <= 0) return JNI_FALSE;
	nTargets = n;
	tracked = -1; /* a target of the earlier configuration is no longer tracked */
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FR(getFrameSizeJNI)(JNIEnv *env, jclass c, jintArray size) {
	jint s[2] = { frameW, frameH };
	(*env)->SetIntArrayRegion(env, size, 0, 2, s);
}

JNIEXPORT void JNICALL FR(setFrameSizeJNI)(JNIEnv *env, jclass c, jintArray size) {
	jint s[2];
	(*env)->GetIntArrayRegion(env, size, 0, 2, s);
	pthread_mutex_lock(&lock);
	frameW = s[0];
	frameH = s[1];
	free(frame);
	frame = NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FR(getPreviewRGBAJNI)(JNIEnv *env, jclass c, jbyteArray out, jlong id) {
	pthread_mutex_lock(&lock);
	int n = (*env)->GetArrayLength(env, out) / 4;
	if (frame != NULL && n >= frameW * frameH) {
		jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
		for (int i = 0; i < frameW * frameH; i++) {
			o[i * 4] = o[i * 4 + 1] = o[i * 4 + 2] = frame[i];
			o[i * 4 + 3] = (jbyte) 0xff;
		}
		(*env)->ReleaseByteArrayElements(env, out, o, 0);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FR(changeRotationJNI)(JNIEnv *env, jclass c, jint r) { rotation = r; }

JNIEXPORT jboolean JNICALL MT(isTrackerInitializedJNI)(JNIEnv *env, jclass c) { return trackerInitialized; }
JNIEXPORT void JNICALL MT(initializeTrackerJNI)(JNIEnv *env, jclass c) { trackerInitialized = configLoaded; tracked = -1; }
JNIEXPORT void JNICALL MT(clearTargetsJNI)(JNIEnv *env, jclass c) { nTargets = 0; tracked = -1; }

JNIEXPORT jint JNICALL MT(addTargetFromArrayJNI)(JNIEnv *env, jclass c, jintArray px, jint w, jint h, jfloat aw, jfloat ah, jstring dir) {
	return (px != NULL && w > 0 && h > 0) ? nTargets++ : -1;
}

JNIEXPORT jint JNICALL MT(addTargetFromFileJNI)(JNIEnv *env, jclass c, jstring path, jfloat aw, jfloat ah, jstring dir) {
	return exists(env, path) ? nTargets++ : -1;
}

JNIEXPORT jboolean JNICALL MT(add3dTargetFromFileJNI)(JNIEnv *env, jclass c, jint es, jstring path) {
	if (!exists(env, path)) return JNI_FALSE;
	nTargets++;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL MT(addTargetFromCurrentFrameJNI)(JNIEnv *env, jclass c, jstring dir) {
	return frame != NULL ? nTargets++ : -1;
}

JNIEXPORT void JNICALL MT(runTrackerAndInputPreviewJNI)(JNIEnv *env, jclass c, jbyteArray data, jlong id) {
	inputFrame(env, data);
	runTracker();
}

JNIEXPORT void JNICALL MT(runTrackerJNI)(JNIEnv *env, jclass c) { runTracker(); }
JNIEXPORT jint JNICALL MT(getNInliersJNI)(JNIEnv *env, jclass c) { return inliers; }
JNIEXPORT jint JNICALL MT(getNTrackedObjectsJNI)(JNIEnv *env, jclass c, jlongArray id) { return tracked >= 0 ? 1 : 0; }

JNIEXPORT void JNICALL MT(getTrackedIDsJNI)(JNIEnv *env, jclass c, jintArray ids, jlongArray id) {
	jint t = tracked;
	if (t >= 0 && (*env)->GetArrayLength(env, ids) > 0) (*env)->SetIntArrayRegion(env, ids, 0, 1, &t);
}

JNIEXPORT void JNICALL MT(getTrackedTypesJNI)(JNIEnv *env, jclass c, jintArray types, jlongArray id) {
	jint t = 0;
	if (tracked >= 0 && (*env)->GetArrayLength(env, types) > 0) (*env)->SetIntArrayRegion(env, types, 0, 1, &t);
}

/* identity rotation, translated to the patch centre, 300 units in front of the camera */
JNIEXPORT jboolean JNICALL MT(getTrackedPoseJNI)(JNIEnv *env, jclass c, jfloatArray m, jint target, jlongArray id) {
	if (target != tracked || tracked < 0) return JNI_FALSE;
	jfloat pose[16] = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, poseX, poseY, -300, 1 };
	(*env)->SetFloatArrayRegion(env, m, 0, 16, pose);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL MT(getTrackingResultsJNI)(JNIEnv *env, jclass c, jintArray results, jlongArray id) {
	int n = (*env)->GetArrayLength(env, results);
	for (jint i = 0; i < n && i < nTargets; i++) {
		jint r = i == tracked ? 1 : 0;
		(*env)->SetIntArrayRegion(env, results, i, 1, &r);
	}
}

/* {fovy in degrees, aspect}; rotations 1 and 3 turn the frame to portrait */
JNIEXPORT void JNICALL MT(getProjectionParamsJNI)(JNIEnv *env, jclass c, jfloatArray out, jint r) {
	if (r < 0) r = rotation;
	jfloat p[2] = { 45.0f, (r == 1 || r == 3) ? (float) frameH / frameW : (float) frameW / frameH };
	(*env)->SetFloatArrayRegion(env, out, 0, 2, p);
}

JNIEXPORT jint JNICALL MT(getNTargetsJNI)(JNIEnv *env, jclass c) { return nTargets; }
JNIEXPORT jint JNICALL MT(getNSimultaneousTrackingJNI)(JNIEnv *env, jclass c) { return 1; }
JNIEXPORT void JNICALL MT(switchTrackingModeJNI)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL MT(drawWireFrameJNI)(JNIEnv *env, jclass c, jfloatArray p) {}
JNIEXPORT void JNICALL MT(drawModelJNI)(JNIEnv *env, jclass c, jfloatArray p) {}

JNIEXPORT void JNICALL MT(getTextureSizeJNI)(JNIEnv *env, jclass c, jint id, jintArray out) {
	jint s[2] = { 0, 0 };
	(*env)->SetIntArrayRegion(env, out, 0, 2, s);
}

JNIEXPORT jboolean JNICALL MT(getCurrentTextureJNI)(JNIEnv *env, jclass c, jint id, jbyteArray out) { return JNI_FALSE; }

JNIEXPORT void JNICALL HE(drawPreviewTextureFGJNI)(JNIEnv *env, jclass c, jint d) {}
JNIEXPORT void JNICALL HE(HEsetSkyLimit)(JNIEnv *env, jclass c, jint v) {}
JNIEXPORT void JNICALL HE(HEsetCloudySkyLimit)(JNIEnv *env, jclass c, jint v) {}
JNIEXPORT void JNICALL HE(HEsetNightLimit)(JNIEnv *env, jclass c, jint v) {}
JNIEXPORT void JNICALL HE(HEsetCableReductionLimit)(JNIEnv *env, jclass c, jint v) {}
JNIEXPORT void JNICALL HE(HEsetCableReductionNum)(JNIEnv *env, jclass c, jint v) {}
JNIEXPORT jboolean JNICALL HE(HEcreateMultiInstance)(JNIEnv *env, jclass c, jint n, jint id) { return n > 0; }
JNIEXPORT jboolean JNICALL HE(HEcreateMultiInstanceWithStartPoints)(JNIEnv *env, jclass c, jfloatArray p, jint len, jint n) { return n > 0; }
JNIEXPORT void JNICALL HE(HEremoveAllInstance)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL HE(HEsetImageSize)(JNIEnv *env, jclass c, jint w, jint h) {}

JNIEXPORT jboolean JNICALL MQ(loadModelJNI)(JNIEnv *env, jclass c, jstring path, jfloat scale) {
	if (!exists(env, path)) return JNI_FALSE;
	nModels++;
	return JNI_TRUE;
}
JNIEXPORT void JNICALL MQ(clearModelsJNI)(JNIEnv *env, jclass c) { nModels = 0; }
JNIEXPORT jint JNICALL MQ(getNModelsJNI)(JNIEnv *env, jclass c) { return nModels; }
JNIEXPORT void JNICALL MQ(callModelJNI)(JNIEnv *env, jclass c, jint i) {}
