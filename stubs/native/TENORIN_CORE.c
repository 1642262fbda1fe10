/*
 * Stand-in for libTENORIN_CORE, the hand (palm) detector (Preview, TenorinIF, DemoRenderer,
 * MotionPlay), which cannot be had. Pose estimation decides from the camera frame it is given
 * (NV21): pixels inside the YUV skin thresholds (SetThreshold: Y min/max, U min/max, V min/max)
 * are hand; a hand covering at least 15% of the frame is detected, posed at the hand's centre with
 * a distance from its size. A fist is a hand that fills most of its bounding box.
 */
#include <jni.h>
#include <stdlib.h>
#include <pthread.h>

#define PV(n) Java_jp_co_belrifen_Preview_##n
#define TI(n) Java_jp_co_belrifen_TenorinIF_##n
#define DR(n) Java_jp_co_belrifen_DemoRenderer_##n
#define MP(n) Java_jp_co_belrifen_MotionPlay_##n

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int threshold[6] = { 51, 200, 22, 178, 127, 205 };
static int success, fist, maskW, maskH;
static double handX, handY, handZ;
static unsigned char *mask;

static jboolean estimate(JNIEnv *env, jbyteArray pixels, jint w, jint h) {
	if (pixels == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pixels) < w * h * 3 / 2) return JNI_FALSE;
	jbyte *p = (*env)->GetByteArrayElements(env, pixels, NULL);
	unsigned char *yuv = (unsigned char *) p;
	pthread_mutex_lock(&lock);
	mask = realloc(mask, w * h);
	maskW = w;
	maskH = h;
	long n = 0, sx = 0, sy = 0;
	int minX = w, minY = h, maxX = -1, maxY = -1;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int luma = yuv[y * w + x];
			int uv = w * h + (y / 2) * w + (x & ~1);
			int v = yuv[uv], u = yuv[uv + 1];
			int skin = luma >= threshold[0] && luma <= threshold[1] && u >= threshold[2] && u <= threshold[3]
					&& v >= threshold[4] && v <= threshold[5];
			mask[y * w + x] = skin;
			if (skin) {
				n++; sx += x; sy += y;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
		}
	}
	success = n * 100 >= (long) w * h * 15;
	fist = success && n * 10 >= (long) (maxX - minX + 1) * (maxY - minY + 1) * 9;
	if (success) {
		handX = ((double) sx / n - w / 2.0) / w;
		handY = (h / 2.0 - (double) sy / n) / h;
		handZ = -(double) w * h / n;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, pixels, p, JNI_ABORT);
	return success;
}

static void release(void) {
	pthread_mutex_lock(&lock);
	free(mask);
	mask = NULL;
	success = fist = 0;
	pthread_mutex_unlock(&lock);
}

static jboolean setThreshold(JNIEnv *env, jintArray th) {
	if (th == NULL || (*env)->GetArrayLength(env, th) < 6) return JNI_FALSE;
	(*env)->GetIntArrayRegion(env, th, 0, 6, threshold);
	return JNI_TRUE;
}

/* 3x4 row-major [R|t] (12 values) */
static jdoubleArray matrix3x4(JNIEnv *env) {
	jdouble m[12] = { 1, 0, 0, handX, 0, 1, 0, handY, 0, 0, 1, handZ };
	jdoubleArray a = (*env)->NewDoubleArray(env, 12);
	(*env)->SetDoubleArrayRegion(env, a, 0, 12, m);
	return a;
}

/* 4x4 column-major OpenGL model-view (16 values) */
static jdoubleArray matrix4x4(JNIEnv *env) {
	jdouble m[16] = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, handX, handY, handZ, 1 };
	jdoubleArray a = (*env)->NewDoubleArray(env, 16);
	(*env)->SetDoubleArrayRegion(env, a, 0, 16, m);
	return a;
}

/* the hand mask as RGBA: hand opaque white, the rest transparent */
static jbyteArray humanImage(JNIEnv *env) {
	pthread_mutex_lock(&lock);
	jbyteArray a = NULL;
	if (mask != NULL) {
		int n = maskW * maskH;
		jbyte *rgba = calloc(n, 4);
		for (int i = 0; i < n; i++) if (mask[i]) rgba[i * 4] = rgba[i * 4 + 1] = rgba[i * 4 + 2] = rgba[i * 4 + 3] = (jbyte) 0xff;
		a = (*env)->NewByteArray(env, n * 4);
		(*env)->SetByteArrayRegion(env, a, 0, n * 4, rgba);
		free(rgba);
	}
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jboolean JNICALL PV(PoseEstimationJNI)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jint flag) { return estimate(env, px, w, h); }
JNIEXPORT void JNICALL PV(ReleaseAnalysisMemoryJNI)(JNIEnv *env, jclass c) { release(); }
JNIEXPORT void JNICALL PV(DestroyRendererJNI)(JNIEnv *env, jclass c) {}

JNIEXPORT jboolean JNICALL TI(PoseEstimationJNI)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jint flag) { return estimate(env, px, w, h); }
JNIEXPORT void JNICALL TI(ReleaseAnalysisMemoryJNI)(JNIEnv *env, jclass c) { release(); }
JNIEXPORT jbyteArray JNICALL TI(DisplayHumanImageJNI)(JNIEnv *env, jclass c) { return humanImage(env); }
JNIEXPORT jdoubleArray JNICALL TI(GetModelViewMatrixJNI)(JNIEnv *env, jclass c, jint type) { return matrix3x4(env); }
JNIEXPORT jdoubleArray JNICALL TI(GetModelViewMatrix4x4JNI)(JNIEnv *env, jclass c) { return matrix4x4(env); }
JNIEXPORT jintArray JNICALL TI(GetDebugLinesJNI)(JNIEnv *env, jclass c, jint res) { return (*env)->NewIntArray(env, 0); }
JNIEXPORT jboolean JNICALL TI(SetThresholdJNI)(JNIEnv *env, jclass c, jintArray th) { return setThreshold(env, th); }
JNIEXPORT jboolean JNICALL TI(isAnalysisSuccessJNI)(JNIEnv *env, jclass c) { return success; }
JNIEXPORT jboolean JNICALL TI(isFistShapeJNI)(JNIEnv *env, jclass c) { return fist; }
JNIEXPORT jboolean JNICALL TI(DisplayHumanImageStartJNI)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL TI(DisplayHumanImageEndJNI)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL TI(SetAutoThresholdLinePosition)(JNIEnv *env, jclass c, jdouble y) {}

JNIEXPORT jboolean JNICALL DR(SetThresholdJNI)(JNIEnv *env, jclass c, jintArray th) { return setThreshold(env, th); }
JNIEXPORT jbyteArray JNICALL DR(DisplayHumanImageJNI)(JNIEnv *env, jclass c) { return humanImage(env); }
JNIEXPORT jdoubleArray JNICALL DR(GetModelViewMatrixJNI)(JNIEnv *env, jclass c, jint num) { return matrix3x4(env); }
JNIEXPORT jboolean JNICALL DR(isAnalysisSuccessJNI)(JNIEnv *env, jclass c) { return success; }
JNIEXPORT jboolean JNICALL DR(isFistShapeJNI)(JNIEnv *env, jclass c) { return fist; }
JNIEXPORT void JNICALL DR(SetAutoThresholdLinePosition)(JNIEnv *env, jclass c, jdouble y) {}

JNIEXPORT jboolean JNICALL MP(DisplayHumanImageStartJNI)(JNIEnv *env, jobject o) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL MP(DisplayHumanImageEndJNI)(JNIEnv *env, jobject o) { return JNI_TRUE; }
