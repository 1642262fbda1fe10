/*
 * Stand-in for libComicEffect, the comic-style photo filter and face detector, which cannot be
 * had. The filter posterizes the picture's luma into the layer count given to initComicEffect and
 * writes the result as a 24-bit BMP (and into the output buffer when one is given); screen tones,
 * overlays and the other settings are accepted and not drawn. Face detection finds the skin-coloured
 * area of the NV21 frame and reports one face box around it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define CE(n) Java_jp_nortara_effect_ComicEffect_##n

static int layers;

static int readable(JNIEnv *env, jstring s) {
	if (s == NULL) return 0;
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	int ok = access(p, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, s, p);
	return ok;
}

static void put32(unsigned char *b, unsigned int v) {
	b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24;
}

static int writeBmp(const char *path, const jint *argb, int w, int h) {
	FILE *f = fopen(path, "wb");
	if (f == NULL) return 0;
	int row = (w * 3 + 3) & ~3;
	unsigned char header[54] = { 'B', 'M' };
	put32(header + 2, 54 + row * h);
	put32(header + 10, 54);
	put32(header + 14, 40);
	put32(header + 18, w);
	put32(header + 22, h);
	header[26] = 1;
	header[28] = 24;
	put32(header + 34, row * h);
	fwrite(header, 1, 54, f);
	unsigned char *line = calloc(row, 1);
	for (int y = h - 1; y >= 0; y--) {
		for (int x = 0; x < w; x++) {
			jint p = argb[y * w + x];
			line[x * 3] = p & 0xff;
			line[x * 3 + 1] = (p >> 8) & 0xff;
			line[x * 3 + 2] = (p >> 16) & 0xff;
		}
		fwrite(line, 1, row, f);
	}
	free(line);
	return fclose(f) == 0;
}

JNIEXPORT jboolean JNICALL CE(initComicEffectJNI)(JNIEnv *env, jclass c, jint n) {
	layers = n;
	return n > 0;
}

JNIEXPORT jboolean JNICALL CE(setScreenToneJNI)(JNIEnv *env, jclass c, jstring path, jint id) { return readable(env, path); }
JNIEXPORT jboolean JNICALL CE(setLayerValueJNI)(JNIEnv *env, jclass c, jint v, jint id) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setOverlayImageJNI)(JNIEnv *env, jclass c, jstring path, jint x, jint y, jint w, jint h) { return readable(env, path); }
JNIEXPORT jboolean JNICALL CE(setColorOverlayImageJNI)(JNIEnv *env, jclass c, jstring path, jint x, jint y, jint w, jint h) { return readable(env, path); }
JNIEXPORT jboolean JNICALL CE(convertImageJNI)(JNIEnv *env, jclass c, jstring in, jstring out) { return JNI_FALSE; }

JNIEXPORT jboolean JNICALL CE(convertImageBufferJNI)(JNIEnv *env, jclass c, jint w, jint h, jintArray in, jintArray out, jstring outFile) {
	if (layers <= 0 || in == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, in) < w * h) return JNI_FALSE;
	jint *px = malloc(sizeof(jint) * w * h);
	(*env)->GetIntArrayRegion(env, in, 0, w * h, px);
	int step = 255 / (layers > 1 ? layers - 1 : 1);
	for (int i = 0; i < w * h; i++) {
		jint p = px[i];
		int luma = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
		int level = layers > 1 ? (luma * layers / 256) * step : (luma >= 128 ? 255 : 0);
		if (level > 255) level = 255;
		px[i] = 0xff000000 | (level << 16) | (level << 8) | level;
	}
	int ok = 1;
	if (out != NULL && (*env)->GetArrayLength(env, out) >= w * h) (*env)->SetIntArrayRegion(env, out, 0, w * h, px);
	if (outFile != NULL) {
		const char *path = (*env)->GetStringUTFChars(env, outFile, NULL);
		ok = writeBmp(path, px, w, h);
		(*env)->ReleaseStringUTFChars(env, outFile, path);
	}
	free(px);
	return ok;
}

JNIEXPORT jboolean JNICALL CE(setEdgeDetectionParameterJNI)(JNIEnv *env, jclass c, jfloat t1, jfloat t2, jint a) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(enableBakumanEffectJNI)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setBaseSizeJNI)(JNIEnv *env, jclass c, jint w, jint h) { return w > 0 && h > 0; }
JNIEXPORT jboolean JNICALL CE(enableFaceDetectionJNI)(JNIEnv *env, jclass c, jstring path) { return readable(env, path); }
JNIEXPORT jboolean JNICALL CE(disableFaceDetectionJNI)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setClipPositionJNI)(JNIEnv *env, jclass c, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4, jint m) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setDisplayPositionJNI)(JNIEnv *env, jclass c, jint x, jint y, jint m) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setFirstDrawJNI)(JNIEnv *env, jclass c, jint m) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setClipImgDisplayRateJNI)(JNIEnv *env, jclass c, jfloat r, jint m) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CE(setCascadePathJNI)(JNIEnv *env, jclass c, jstring path) { return readable(env, path); }
JNIEXPORT void JNICALL CE(clearCascadePathJNI)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL CE(clearCascadesJNI)(JNIEnv *env, jclass c) {}

JNIEXPORT jint JNICALL CE(detectFaceJNI)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray input, jintArray cascades, jintArray output, jint rot) {
	if (input == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, input) < w * h * 3 / 2) return 0;
	jbyte *p = (*env)->GetByteArrayElements(env, input, NULL);
	unsigned char *yuv = (unsigned char *) p;
	long n = 0;
	int minX = w, minY = h, maxX = -1, maxY = -1;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int uv = w * h + (y / 2) * w + (x & ~1);
			int luma = yuv[y * w + x], v = yuv[uv], u = yuv[uv + 1];
			if (luma >= 80 && u >= 77 && u <= 127 && v >= 133 && v <= 173) {
				n++;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, input, p, JNI_ABORT);
	if (n * 50 < (long) w * h || output == NULL || (*env)->GetArrayLength(env, output) < 4) return 0;
	jint box[4] = { minX, minY, maxX - minX + 1, maxY - minY + 1 };
	(*env)->SetIntArrayRegion(env, output, 0, 4, box);
	jint one = 1;
	if (cascades != NULL && (*env)->GetArrayLength(env, cascades) > 0) (*env)->SetIntArrayRegion(env, cascades, 0, 1, &one);
	return 1;
}
