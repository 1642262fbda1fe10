/*
 * Adapts a KSL file handle to OutputStream: writing, flushing and closing each go to the handle,
 * and a nonzero result code from it is raised as KSLException.
 */
package com.lanretix.ar.satch.satchviewer;

import java.io.IOException;
import java.io.OutputStream;

/** KSL用OutputStreamクラス<br>
* KSLのファイルハンドルを使用する抽象クラスOutputStreamを継承したクラス<br>
*/
public class KSLOutputStream extends OutputStream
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
	public KSLOutputStream(KSL.Handle handle)
	{
		this.handle = handle;
	}

	/**
	 * データを1バイト書き込む<br>
	 * <p> (KSLのwriteを1バイトに対して呼び出す実装)
	 */
	@Override
	public void write(int b) throws IOException
	{
		// OutputStream's inherited write(byte[]) comes here one byte at a time, so an n-byte array
		// costs n calls to the handle.
		byte[] buf = new byte[1];
		buf[0] = (byte) b;
		int[] length = new int[1];
		length[0] = buf.length;
		int result = this.handle.write(buf, length);
		if (result != 0) {
			throw new KSLException(result);
		}
	}

	@Override
	public void flush() throws IOException
	{
		// flush maps to the handle's sync, with the same result-code rule as write.
		int result = this.handle.sync();
		if (result != 0) {
			throw new KSLException(result);
		}
	}

	@Override
	public void close() throws IOException
	{
		int result = this.handle.close();
		if (result != 0) {
			throw new KSLException(result);
		}
	}
}
