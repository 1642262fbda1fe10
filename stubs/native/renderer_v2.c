/*
 * Stand-in for librenderer_v2, the MMD model renderer of the palm AR (PmmBase, RendererGL20),
 * which cannot be had. Model, texture and motion data are accepted when given; nothing is drawn,
 * so the render image is a transparent RGBA buffer of the renderer's size.
 */
#include <jni.h>
#include <unistd.h>

#define PB(n) Java_jp_co_belrifen_PmmBase_##n
#define RG(n) Java_jp_co_belrifen_RendererGL20_##n

static int width, height;
static double modelX, modelY, modelZ;

JNIEXPORT jboolean JNICALL PB(SetPmdDataJNI)(JNIEnv *env, jclass c, jbyteArray d, jint len) { return d != NULL && len > 0; }
JNIEXPORT jboolean JNICALL PB(SetTextureDataJNI)(JNIEnv *env, jclass c, jbyteArray d, jint len, jstring name) { return d != NULL && len > 0; }
JNIEXPORT jboolean JNICALL PB(InitializePmmBufferJNI)(JNIEnv *env, jclass c, jbyteArray d, jint len) { return d != NULL && len > 0; }

JNIEXPORT jboolean JNICALL PB(InitializePmmFileJNI)(JNIEnv *env, jclass c, jstring file, jstring dir) {
	if (file == NULL) return JNI_FALSE;
	const char *p = (*env)->GetStringUTFChars(env, file, NULL);
	int ok = access(p, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, file, p);
	return ok;
}

JNIEXPORT jboolean JNICALL PB(SetModelScaleJNI)(JNIEnv *env, jclass c, jdouble s) { return s > 0; }

JNIEXPORT jboolean JNICALL PB(SetInitialPositionJNI)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z) {
	modelX = x;
	modelY = y;
	modelZ = z;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PB(SetRotationJNI)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z, jdouble w) { return JNI_TRUE; }
JNIEXPORT void JNICALL PB(SetMotionWaitFrameJNI)(JNIEnv *env, jclass c, jint n) {}

JNIEXPORT jboolean JNICALL RG(InitializeRendererJNI)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray font) {
	if (w <= 0 || h <= 0) return JNI_FALSE;
	width = w;
	height = h;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL RG(Render3dModelJNI)(JNIEnv *env, jclass c, jdoubleArray pose, jboolean hand, jint pos) { return width > 0; }
JNIEXPORT jboolean JNICALL RG(RenderStereo3dModelJNI)(JNIEnv *env, jclass c, jdoubleArray l, jdoubleArray r, jboolean hand, jint pos) { return width > 0; }

JNIEXPORT jbyteArray JNICALL RG(GetRenderImageJNI)(JNIEnv *env, jobject o) {
	return width > 0 ? (*env)->NewByteArray(env, width * height * 4) : NULL;
}

JNIEXPORT jdoubleArray JNICALL RG(Get3dModelPositionJNI)(JNIEnv *env, jobject o, jint id) {
	jdouble p[3] = { modelX, modelY, modelZ };
	jdoubleArray a = (*env)->NewDoubleArray(env, 3);
	(*env)->SetDoubleArrayRegion(env, a, 0, 3, p);
	return a;
}

JNIEXPORT void JNICALL RG(SetDrawShadowJNI)(JNIEnv *env, jobject o, jboolean b) {}
JNIEXPORT void JNICALL RG(SetShadowTypeJNI)(JNIEnv *env, jobject o, jint t) {}
JNIEXPORT void JNICALL RG(EnableModelTiltJNI)(JNIEnv *env, jobject o, jboolean b) {}
JNIEXPORT void JNICALL RG(SetPhysicsJNI)(JNIEnv *env, jobject o, jboolean b) {}
JNIEXPORT void JNICALL RG(SetMmdInverseKinematicsJNI)(JNIEnv *env, jobject o, jboolean b) {}
JNIEXPORT void JNICALL RG(SetViewportJNI)(JNIEnv *env, jobject o, jint x, jint y, jint w, jint h) {}

JNIEXPORT jboolean JNICALL RG(SetShadowPmmJNI)(JNIEnv *env, jobject o, jbyteArray pmm, jint pmmLen, jbyteArray pmd, jint pmdLen,
		jbyteArray png, jint pngLen, jstring name, jdouble scale) {
	return pmm != NULL && pmd != NULL && png != NULL;
}
