/*
 * Adapts a KSL.Handle to InputStream, reading one byte per native call through whichever Handle
 * subclass it wraps, so one class serves both the crypto and the plain read paths.
 * getPlainInputStream and getCryptoInputStream rewrap the same native handle number in the other
 * subclass. Native failures surface as the unchecked KSLException rather than IOException.
 */
package com.lanretix.ar.satch.satchviewer;

import java.io.IOException;
import java.io.InputStream;

/** KSL用InputStreamクラス<br>
* KSLのファイルハンドルを使用する抽象クラスInputStreamを継承したクラス<br>
*/
public class KSLInputStream extends InputStream
{

	/**
	 * KSLのファイルハンドル<br>
	 */
	protected KSL.Handle handle;

	/**
	 * 生成もとのコンテキストオブジェクト<br>
	 * 
	 * @return 生成もとのコンテキストオブジェクト<br>
	 */
	protected KSL getKSL()
	{
		return this.handle.getKSL();
	}

	/**
	 * コンストラクタ<br>
	 * KSLのハンドルでコンストラクトする
	 * 
	 * @param handle
	 *            KSLのファイルハンドル<br>
	 */
	public KSLInputStream(KSL.Handle handle)
	{
		this.handle = handle;
	}

	/**
	 * 暗号化されないInputStreamを取得する<br>
	 * 
	 * @return 自身と同じハンドルを使用した平文InputStream<br>
	 */
	public KSLInputStream getPlainInputStream()
	{
		KSL ksl = this.getKSL();
		KSL.Handle nativeHandle = ksl.new PlainHandle(this.handle);
		KSLInputStream stream = new KSLInputStream(nativeHandle);
		return stream;
	}

	/**
	 * 暗号化されるInputStreamを取得する<br>
	 * 
	 * @return 自身と同じハンドルを使用した暗号化InputStream<br>
	 */
	public KSLInputStream getCryptoInputStream()
	{
		KSL ksl = this.getKSL();
		KSL.Handle nativeHandle = ksl.new CryptoHandle(this.handle);
		KSLInputStream stream = new KSLInputStream(nativeHandle);
		return stream;
	}

	/**
	 * データを1バイト読み込む<br>
	 * <p> (KSLのreadを1バイトに対して呼び出す実装)
	 * 
	 * @return 次の1バイト<br>
	 */
	@Override
	public int read() throws IOException
	{
		byte[] buf = new byte[1];
		int[] length = new int[1];
		length[0] = buf.length;
		int result = this.handle.read(buf, length);
		if (result != 0) {
			throw new KSLException(result);
		}
		int rc;
		// The native read writes back how many bytes it got, and any count other than 1 is treated
		// as end of stream.
		if (length[0] != 1) {
			rc = -1;
		} else {
			// Masking keeps byte 0xFF as 255 instead of -1, which would read as end of stream.
			rc = (buf[0] & 0xff);
		}
		return rc;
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
