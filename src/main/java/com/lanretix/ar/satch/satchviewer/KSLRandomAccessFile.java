/*
 * Wraps a KSL file handle for positioned access. Reads start at the handle's current position,
 * writes go to an explicit position, and seek and getFilePointer move or report that position. Any
 * nonzero result code from the handle or from KSLGetFileInfo becomes KSLException.
 */
package com.lanretix.ar.satch.satchviewer;

import java.io.IOException;

/** KSL用ランダムアクセスファイルクラス<br>
* KSLのファイルハンドルで読み書き位置を指定して読み書きする<br>
*/
public class KSLRandomAccessFile
{

	/**
	 * KSLのファイルハンドル<br>
	 */
	protected KSL.Handle handle;

	/**
	 * コンストラクタ<br>
	 * KSLのハンドルでコンストラクトする
	 * 
	 * @param handle
	 *            KSLのファイルハンドル<br>
	 */
	public KSLRandomAccessFile(KSL.Handle handle)
	{
		this.handle = handle;
	}

	/**
	 * データを1バイト読み込む<br>
	 * 
	 * @return 次の1バイト、ファイル終端では-1<br>
	 */
	public int read() throws IOException
	{
		byte[] buf = new byte[1];
		// The byte is masked with 0xff so that stored values 0x80 to 0xff come back as 128 to 255
		// and only end of file gives -1; a stored byte of -1 returns 255.
		return read(buf, 0, 1) == 1 ? (buf[0] & 0xff) : -1;
	}

	/**
	 * 現在位置からデータを読み込む<br>
	 * 
	 * @return 読み込んだバイト数、ファイル終端では-1<br>
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		byte[] buf = new byte[len];
		int[] length = new int[1];
		length[0] = len;
		// length carries the requested size in and the number of bytes actually read out.
		int result = this.handle.read(buf, length);
		if (result != 0) {
			throw new KSLException(result);
		}
		// A request for 0 bytes returns 0, not -1, so only a positive request that got nothing
		// counts as end of file.
		if (length[0] == 0 && len > 0) {
			return -1;
		}
		System.arraycopy(buf, 0, b, off, length[0]);
		return length[0];
	}

	/**
	 * 指定位置にデータを書き込む<br>
	 * ファイル操作位置は変わらない<br>
	 */
	public void write(long position, byte[] b, int off, int len) throws IOException
	{
		byte[] buf = new byte[len];
		System.arraycopy(b, off, buf, 0, len);
		int[] length = new int[1];
		length[0] = len;
		int result = this.handle.posWrite(buf, position, length);
		if (result != 0) {
			throw new KSLException(result);
		}
	}

	/**
	 * ファイル操作位置を先頭からの位置に変更する<br>
	 */
	public void seek(long pos) throws IOException
	{
		int result = this.handle.setPos(pos, 0);
		if (result != 0) {
			throw new KSLException(result);
		}
	}

	/**
	 * 現在のファイル操作位置を返す<br>
	 */
	public long getFilePointer() throws IOException
	{
		long[] pos = new long[1];
		int result = this.handle.getPos(pos);
		if (result != 0) {
			throw new KSLException(result);
		}
		return pos[0];
	}

	/**
	 * ファイルサイズ(実体)を返す<br>
	 */
	public long length() throws IOException
	{
		KSLFileInfo info = new KSLFileInfo();
		// The size comes from KSLGetFileInfo on the raw handle and does not depend on the current
		// position.
		int result = KSLJava.KSLGetFileInfo(this.handle.getHandle(), info);
		if (result != 0) {
			throw new KSLException(result);
		}
		return info.KFI_filelen;
	}

	public void close() throws IOException
	{
		int result = this.handle.close();
		if (result != 0) {
			throw new KSLException(result);
		}
	}
}
