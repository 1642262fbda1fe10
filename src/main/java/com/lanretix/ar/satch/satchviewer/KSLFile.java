/*
 * Status-code wrapper over KSLJava: static methods pass library-wide calls straight through, and
 * each instance owns at most one native file handle, with -1 meaning none is open. openFile
 * records a handle only when the native call returns 0. Every per-file method returns 1 without
 * calling native code while no handle is held, and close sets the handle back to -1. Nothing here
 * throws, so callers must check each returned int.
 */
package com.lanretix.ar.satch.satchviewer;

/**
 * ksl config java中間ラッパ
 *
 */
public class KSLFile
{
	public  static int init(Object context)
	{
		return KSLJava.KSLInit(context);
	}

	public  static int finish(Object context)
	{
		return KSLJava.KSLFinish(context);
	}

	public  static int getLibInfo(KSLLibInfo libinfo)
	{
		return KSLJava.KSLGetLibInfo(libinfo);
	}

	/**
	 * KSL.createGeneCard calls this twice: first with a null geneCard so lenGeneCard receives the
	 * size, then with an array of that size.
	 */
	public static int createGeneCard(byte[] geneCard, byte[] orgParam, int[] lenGeneCard)
	{
		return KSLJava.KSLCreateGeneCard(geneCard, orgParam, lenGeneCard);
	}

	/**
	 * KSL.encrypt sizes encryptedData as the input length plus 128 bytes, then trims it to the
	 * length written into lenData.
	 */
	public static int memoryEncrypt(byte[] encryptedData, byte[] orgData, int[] lenData, int cipherType)
	{
		return KSLJava.KSLMemoryEncrypt(encryptedData, orgData, lenData, cipherType);
	}

	public static int memoryDecrypt(byte[] orgData, byte[] encryptedData, int[] lenData)
	{
		return KSLJava.KSLMemoryDecrypt(orgData, encryptedData, lenData);
	}

	private int handle;

	public  KSLFile() {
		handle = -1;
	}

	public  int openFile(String uri, int oflags, int cipher) {
		int[] _handle = new int[1];
		int result = KSLJava.KSLOpenFile(uri, oflags, _handle, cipher);
		if (result == 0) {
			handle = _handle[0];
		}
		return result;
	}

	public  int getFileInfo(KSLFileInfo ofi) {
		if (handle == -1) return 1;
		return KSLJava.KSLGetFileInfo(handle, ofi);
	}

	public  int read(byte[] buf, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLRead(handle, buf, len);
	}

	public  int readPlain(byte[] buf, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLReadPlain(handle, buf, len);
	}

	public  int write(byte[] buf, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLWrite(handle, buf, len);
	}

	public  int writePlain(byte[] buf, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLWritePlain(handle, buf, len);
	}

	public  int setPos(long dist, int whence) {
		if (handle == -1) return 1;
		return KSLJava.KSLSetPos(handle, dist, whence);
	}

	public  int getPos(long[] pos) {
		if (handle == -1) return 1;
		return KSLJava.KSLGetPos(handle, pos);
	}

	public  int fsync() {
		if (handle == -1) return 1;
		return KSLJava.KSLFsync(handle);
	}

	public  int close() {
		if (handle == -1) return 1;
		int result = KSLJava.KSLClose(handle);
		// Reset even when the native close fails, so a second close returns 1 rather than passing
		// the same handle number to native code again.
		handle = -1;
		return result;
	}

	public  int posRead(byte[] buf, long position, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLPosRead(handle, buf, position, len);
	}

	public  int posReadPlain(byte[] buf, long position, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLPosReadPlain(handle, buf, position, len);
	}

	public  int posWrite(byte[] buf, long position, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLPosWrite(handle, buf, position, len);
	}

	public  int posWritePlain(byte[] buf, long position, int[] len) {
		if (handle == -1) return 1;
		return KSLJava.KSLPosWritePlain(handle, buf, position, len);
	}
}
