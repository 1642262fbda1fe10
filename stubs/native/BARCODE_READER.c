/*
 * Stand-in for libBARCODE_READER, the native barcode decoder that BarcodeReader loads before its
 * JNI wrapper. The decoding is stood in for by BarcodeReaderWrapper.c; this library only loads.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
