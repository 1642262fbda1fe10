/*
 * Stand-in for libBarcodeReaderWrapper, the JNI side of BarcodeReader's native decode. Each camera
 * frame goes to the Java helper barcodereader.FrameDecoder (zxing); a code found there is handed
 * back through BarcodeReader.callback(byte[] Shift_JIS text, int type: 0 JAN, 1 QR).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_lanretix_ar_barcodereader_barcode_BarcodeReader_decode(JNIEnv *env,
		jclass readerClass, jobject reader, jbyteArray data, jint width, jint height)
{
	jclass decoderClass = (*env)->FindClass(env, "barcodereader/FrameDecoder");
	if (decoderClass == NULL) {
		return;
	}
	jmethodID decode = (*env)->GetStaticMethodID(env, decoderClass, "decode", "([BII)Lbarcodereader/FrameDecoder;");
	jobject found = (*env)->CallStaticObjectMethod(env, decoderClass, decode, data, width, height);
	if (found == NULL || (*env)->ExceptionCheck(env)) {
		return;
	}
	jobject text = (*env)->GetObjectField(env, found, (*env)->GetFieldID(env, decoderClass, "text", "[B"));
	jint type = (*env)->GetIntField(env, found, (*env)->GetFieldID(env, decoderClass, "type", "I"));
	jmethodID callback = (*env)->GetMethodID(env, readerClass, "callback", "([BI)V");
	(*env)->CallVoidMethod(env, reader, callback, text, type);
}
