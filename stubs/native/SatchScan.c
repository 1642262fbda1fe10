/*
 * Stand-in for libSatchScan, the local image recognizer (VSearchManager), which cannot be had.
 * Init needs its codebook files and its database to exist; the database lists one image per line,
 * "<name> <image.pgm>" (binary PGM, path relative to the database). A query takes the camera
 * frame's luma, scales it to the query size, cuts the ROI and compares it with each database image
 * by normalised cross-correlation of 32x24 thumbnails; it returns the best (at most three) names
 * with their scores (100 for the same picture, 0 or less for unrelated ones).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pthread.h>

#define VS(n) Java_jp_nortara_vsearch_VSearchManager_##n

#define TW 32
#define TH 24
#define MAX_IMAGES 256

struct entry {
	char name[256];
	float thumb[TW * TH];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct entry *db;
static int nEntries;
static int srcW = 640, srcH = 480, qW = 640, qH = 480, roiX, roiY, roiW = 640, roiH = 480;

/* area-average thumbnail of the rectangle (x0,y0,w,h) of a gray image with that row stride */
static void thumbnail(const unsigned char *img, int stride, int x0, int y0, int w, int h, float *out) {
	for (int ty = 0; ty < TH; ty++) {
		for (int tx = 0; tx < TW; tx++) {
			int xa = x0 + tx * w / TW, xb = x0 + (tx + 1) * w / TW;
			int ya = y0 + ty * h / TH, yb = y0 + (ty + 1) * h / TH;
			if (xb <= xa) xb = xa + 1;
			if (yb <= ya) yb = ya + 1;
			long sum = 0;
			for (int y = ya; y < yb; y++)
				for (int x = xa; x < xb; x++) sum += img[y * stride + x];
			out[ty * TW + tx] = (float) sum / ((xb - xa) * (yb - ya));
		}
	}
}

static int loadPgm(const char *path, float *thumb) {
	FILE *f = fopen(path, "rb");
	if (f == NULL) return 0;
	int w, h, max;
	int ok = fscanf(f, "P5 %d %d %d", &w, &h, &max) == 3 && w > 0 && h > 0 && max > 0 && max < 256;
	if (ok) {
		fgetc(f);
		unsigned char *px = malloc(w * h);
		ok = fread(px, 1, w * h, f) == (size_t) (w * h);
		if (ok) thumbnail(px, w, 0, 0, w, h, thumb);
		free(px);
	}
	fclose(f);
	return ok;
}

static double root(double x) {
	double r = x > 1 ? x : 1;
	for (int i = 0; i < 64; i++) r = (r + x / r) / 2;
	return r;
}

static float correlate(const float *a, const float *b) {
	double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
	for (int i = 0; i < TW * TH; i++) { ma += a[i]; mb += b[i]; }
	ma /= TW * TH;
	mb /= TW * TH;
	for (int i = 0; i < TW * TH; i++) {
		ab += (a[i] - ma) * (b[i] - mb);
		aa += (a[i] - ma) * (a[i] - ma);
		bb += (b[i] - mb) * (b[i] - mb);
	}
	return (aa > 0 && bb > 0) ? (float) (100.0 * ab / root(aa * bb)) : 0.0f;
}

static int readable(JNIEnv *env, jstring s) {
	if (s == NULL) return 0;
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	int ok = access(p, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, s, p);
	return ok;
}

JNIEXPORT jint JNICALL VS(InitQuerySize)(JNIEnv *env, jclass c, jint sw, jint sh, jint w, jint h) {
	srcW = sw; srcH = sh; qW = w; qH = h;
	roiX = roiY = 0; roiW = w; roiH = h;
	return 0;
}

JNIEXPORT jint JNICALL VS(InitQuerySizeWithRoi)(JNIEnv *env, jclass c, jint sw, jint sh, jint w, jint h, jint rx, jint ry, jint rw, jint rh) {
	if (rw <= 0 || rh <= 0) return -1;
	srcW = sw; srcH = sh; qW = w; qH = h;
	roiX = rx; roiY = ry; roiW = rw; roiH = rh;
	return 0;
}

JNIEXPORT jint JNICALL VS(Init)(JNIEnv *env, jclass c, jstring cqcb, jstring sscb, jstring dbFile) {
	if (!readable(env, cqcb) || !readable(env, sscb) || !readable(env, dbFile)) return -1;
	const char *path = (*env)->GetStringUTFChars(env, dbFile, NULL);
	FILE *f = fopen(path, "r");
	char dir[1024];
	strncpy(dir, path, sizeof dir - 1);
	dir[sizeof dir - 1] = 0;
	char *slash = strrchr(dir, '/');
	if (slash != NULL) slash[1] = 0; else dir[0] = 0;
	(*env)->ReleaseStringUTFChars(env, dbFile, path);
	if (f == NULL) return -1;
	pthread_mutex_lock(&lock);
	free(db);
	db = calloc(MAX_IMAGES, sizeof(struct entry));
	nEntries = 0;
	char line[1024], name[256], image[512], file[1600];
	while (nEntries < MAX_IMAGES && fgets(line, sizeof line, f)) {
		if (line[0] == '#' || sscanf(line, "%255s %511s", name, image) != 2) continue;
		snprintf(file, sizeof file, "%s%s", image[0] == '/' ? "" : dir, image);
		if (loadPgm(file, db[nEntries].thumb)) {
			strcpy(db[nEntries].name, name);
			nEntries++;
		}
	}
	pthread_mutex_unlock(&lock);
	fclose(f);
	return nEntries > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL VS(CameraQuery)(JNIEnv *env, jclass c, jbyteArray yuv, jobjectArray names, jfloatArray scores, jfloatArray hm, jintArray sizes) {
	if (yuv == NULL || (*env)->GetArrayLength(env, yuv) < srcW * srcH) return 0;
	unsigned char *frame = malloc(srcW * srcH);
	(*env)->GetByteArrayRegion(env, yuv, 0, srcW * srcH, (jbyte *) frame);
	/* the ROI is given in query coordinates; the query is the frame scaled to qW x qH */
	float q[TW * TH];
	thumbnail(frame, srcW, roiX * srcW / qW, roiY * srcH / qH, roiW * srcW / qW, roiH * srcH / qH, q);
	free(frame);
	int max = (*env)->GetArrayLength(env, scores);
	if ((*env)->GetArrayLength(env, names) < max) max = (*env)->GetArrayLength(env, names);
	if (max > 3) max = 3;
	int best[3] = { -1, -1, -1 };
	float bestScore[3] = { 0, 0, 0 };
	pthread_mutex_lock(&lock);
	for (int i = 0; i < nEntries; i++) {
		float s = correlate(q, db[i].thumb);
		for (int k = 0; k < max; k++) {
			if (s > bestScore[k] || best[k] < 0) {
				if (s <= 0) break;
				for (int m = max - 1; m > k; m--) { best[m] = best[m - 1]; bestScore[m] = bestScore[m - 1]; }
				best[k] = i;
				bestScore[k] = s;
				break;
			}
		}
	}
	int n = 0;
	for (; n < max && best[n] >= 0; n++) {
		(*env)->SetObjectArrayElement(env, names, n, (*env)->NewStringUTF(env, db[best[n]].name));
		(*env)->SetFloatArrayRegion(env, scores, n, 1, &bestScore[n]);
		jfloat identity[9] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		if (hm != NULL && (*env)->GetArrayLength(env, hm) >= (n + 1) * 9) (*env)->SetFloatArrayRegion(env, hm, n * 9, 9, identity);
		jint size[2] = { roiW, roiH };
		if (sizes != NULL && (*env)->GetArrayLength(env, sizes) >= n * 9 + 2) (*env)->SetIntArrayRegion(env, sizes, n * 9, 2, size);
	}
	pthread_mutex_unlock(&lock);
	return n;
}
