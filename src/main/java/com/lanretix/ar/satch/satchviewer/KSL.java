package com.lanretix.ar.satch.satchviewer;

/** KSL を使ってファイルの暗号化/復号/読み込みを<br>
* pure javaから行えるようにするプラットホームラッパ.<br>
* シングルトンクラス.<br>
* インスタンスを取得するには静的メソッドの_get_を使う<br>
*/
public class KSL
{
	/**
	 * 暗号化方式指定:デフォルトの方式<br>
	 */
	public static final int CIPHER_DEFAULT = 0;

	/**
	 * 暗号化方式指定:AES<br>
	 */
	public static final int CIPHER_AES = 1;

	/**
	 * 暗号化方式指定:KC2<br>
	 */
	public static final int CIPHER_KC2 = 2;

	/**
	 * ファイルオープン方法指定:既存ファイルのみオープンする<br>
	 */
	public static final int FLAG_OPEN_EXISTING = 1;

	/**
	 * ファイルオープン方法指定:無条件にファイルをオープンする<br>
	 * ファイルが無ければ作成する<br>
	 */
	public static final int FLAG_OPEN_ALWAYS = 2;

	/**
	 * ファイルオープン方法指定:ファイルを新規作成する<br>
	 * すでにファイルが存在した場合はエラーとする<br>
	 */
	public static final int FLAG_CREATE_NEW = 3;

	/**
	 * ファイルオープン方法指定:無条件にファイルをオープンし、ファイルサイズを空にする<br>
	 * ファイルが無ければ作成する<br>
	 */
	public static final int FLAG_TRUNCATE_ALWAYS = 4;

	// 暗号化データのオーバーヘッドサイズ(バイト)
	private static final int memoryEncryptOverheadInByte = 128;

	/** KSL のシングルトンインスタンス <br>
	 */
	private static volatile KSL theInstance;

	/** ネイティヴ側のコンテキストオブジェクト<br>
	 */
	private Object context;

	/**
	 * Private so that instances come only from get(), which runs native initialization first.
	 */
	private KSL()
	{
	}

	/**
	 * KSLのインスタンスを取得する<br>
	 * 
	 * @param context
	 *            javaアプリケーション側のcontextオブジェクト<br>
	 *            基本的に同一の参照オブジェクトを渡す<br>
	 *            別のcontextオブジェクトを渡すと動作が保証されない
	 * @return KSLのコンテキスト<br>
	 * @throws KSLException エラー発生時
	 */
	public static KSL get(Object context)
	{
		// Initializes the native library once. The context of the first successful call is kept,
		// and contexts passed later are ignored. A nonzero KSLInit result throws and leaves
		// theInstance null, so the next call retries.
		if (KSL.theInstance == null) {
			synchronized (KSL.class) {
				if (KSL.theInstance == null) {
					int result = KSLJava.KSLInit(context);
					if (result != 0)
						throw new KSLException(result);
					KSL ksl = new KSL();
					ksl.context = context;
					// Published only after KSLInit succeeded and the context was stored.
					KSL.theInstance = ksl;
				}
			}
		}
		return KSL.theInstance;
	}

	/**
	 * KSLのインスタンスを解放する<br>
	 * 
	 * @throws KSLException エラー発生時
	 */
	public void finish()
	{
		// On failure the exception leaves context and theInstance set. On success both are
		// cleared, so a later get() runs KSLInit again.
		int result = KSLJava.KSLFinish(this.context);
		if (result != 0)
			throw new KSLException(result);
		this.context = null;
		KSL.theInstance = null;
	}

	/**
	 * ライブラリ情報構造体を取得する<br>
	 * 
	 * @return インスタンスが変更されたライブラリ情報構造体<br>
	 * @throws KSLException エラー発生時
	 */
	public KSLLibInfo getLibInfo()
	{
		KSLLibInfo libInfo = new KSLLibInfo();
		int result = KSLJava.KSLGetLibInfo(libInfo);
		if (result != 0)
			throw new KSLException(result);
		return libInfo;
	}

	/**
	 * ジーンカードを作成する<br>
	 * 
	 * @param orgParam
	 *            元パラメータ<br>
	 * @return ジーンカード<br>
	 * @throws KSLException
	 *             エラー発生時
	 */
	public byte[] createGeneCard(byte[] orgParam)
	{
		int[] lengthInChar = new int[1];
		// The first call passes a null buffer only to learn the required length. The second fills
		// a buffer of exactly that size.
		int result = KSLJava.KSLCreateGeneCard(null, orgParam, lengthInChar);
		if (result != 0)
			throw new KSLException(result);

		byte[] geneCard = new byte[lengthInChar[0]];
		result = KSLJava.KSLCreateGeneCard(geneCard, orgParam,
				lengthInChar);
		if (result != 0)
			throw new KSLException(result);

		return geneCard;
	}

	/**
	 * データを暗号化する<br>
	 * 
	 * @param data
	 *            暗号化対象データ<br>
	 * @param cipherMode
	 *            暗号化方式<br>
	 * @return 暗号化済みデータ<br>
	 * @throws KSLException エラー発生時
	 */
	public byte[] encrypt(byte[] data, int cipherMode)
	{
		// Leaves room for ciphertext up to 128 bytes larger than the input: 1000 bytes of data get
		// a 1128-byte buffer.
		byte[] encrypted = new byte[data.length + memoryEncryptOverheadInByte];
		int[] lengthInByte = new int[1];
		int result = KSLJava.KSLMemoryEncrypt(encrypted, data, lengthInByte,
				cipherMode);
		if (result != 0)
			throw new KSLException(result);
		// The native side reports the real length in lengthInByte[0], and the buffer is cut down
		// to it: 1128 becomes 1040 if 1040 bytes were written.
		if (encrypted.length != lengthInByte[0]) {
			byte[] tmp = new byte[lengthInByte[0]];
			System.arraycopy(encrypted, 0, tmp, 0, lengthInByte[0]);
			encrypted = tmp;
		}
		return encrypted;
	}

	/**
	 * データを復号する<br>
	 * 
	 * @param data
	 *            復号化対象データ<br>
	 * @return 復号済みデータ<br>
	 * @throws KSLException エラー発生時
	 */
	public byte[] decrypt(byte[] data)
	{
		// A 1128-byte input gets a 1000-byte buffer, trimmed below to the length the native side
		// reports. Input shorter than the overhead gets an empty buffer, which the native side refuses.
		byte[] decrypted = new byte[Math.max(0, data.length - memoryEncryptOverheadInByte)];
		int[] lengthInByte = new int[1];
		int result = KSLJava.KSLMemoryDecrypt(decrypted, data, lengthInByte);
		if (result != 0)
			throw new KSLException(result);
		if (decrypted.length != lengthInByte[0]) {
			byte[] tmp = new byte[lengthInByte[0]];
			System.arraycopy(decrypted, 0, tmp, 0, lengthInByte[0]);
			decrypted = tmp;
		}
		return decrypted;
	}

	/**
	 * ファイルをストリームを開く<br>
	 * 
	 * @param fileName
	 *            開くファイルのファイル名Uri<br>
	 * @return 開いたファイルのインスタンス<br>
	 * @throws KSLException エラー発生時
	 */
	public KSLInputStream openFileReadOnly(String fileName)
	{
		int[] handle = new int[1];
		// Opens with flag value 0, which is none of the FLAG_ constants, and with the default
		// cipher.
		int result = KSLJava.KSLOpenFile(fileName, 0, handle,
				KSL.CIPHER_DEFAULT);
		if (result != 0)
			throw new KSLException(result);
		CryptoHandle h = new CryptoHandle(handle[0]);

		return new KSLInputStream(h);
	}

	/**
	 * ランダムアクセス可能な読み込み専用ストリームファイルを開く<br>
	 * 
	 * @param fileName
	 *            開くファイルのファイル名Uri<br>
	 * @return 開いたファイルのインスタンス<br>
	 * @throws KSLException エラー発生時
	 */
	public KSLRandomAccessFile openRandomAccessFileReadOnly(String fileName)
	{
		int[] handle = new int[1];
		int result = KSLJava.KSLOpenFile(fileName, 0, handle,
				KSL.CIPHER_DEFAULT);
		if (result != 0)
			throw new KSLException(result);
		CryptoHandle h = new CryptoHandle(handle[0]);

		return new KSLRandomAccessFile(h);
	}

	/**
	 * ファイルをストリームを開く<br>
	 * 
	 * @param fileName
	 *            開くファイルのファイル名Uri<br>
	 * @param openFlags
	 *            ファイルのオープンモード<br>
	 * @param cipher
	 *            暗号化方式指定<br>
	 * @return 開いたファイルのインスタンス<br>
	 * @throws KSLException エラー発生時
	 */
	public KSLOutputStream openFile(String fileName, int openFlags, int cipher)
	{
		int[] handle = new int[1];
		int result = KSLJava.KSLOpenFile(fileName, openFlags, handle, cipher);
		if (result != 0)
			throw new KSLException(result);
		// The returned stream owns this native handle; closing the stream calls KSLClose on it.
		CryptoHandle h = new CryptoHandle(handle[0]);

		return new KSLOutputStream(h);
	}

	/**
	 * ランダムアクセス可能なストリームファイルを開く<br>
	 * 
	 * @param fileName
	 *            開くファイルのファイル名Uri<br>
	 * @param openFlags
	 *            ファイルのオープンモード<br>
	 * @param cipher
	 *            暗号化方式指定<br>
	 * @return 開いたファイルのインスタンス<br>
	 * @throws KSLException エラー発生時
	 */
	public KSLRandomAccessFile openRandomAccessFile(String fileName, int openFlags,
			int cipher)
	{
		int[] handle = new int[1];
		int result = KSLJava.KSLOpenFile(fileName, openFlags, handle, cipher);
		if (result != 0)
			throw new KSLException(result);
		CryptoHandle h = new CryptoHandle(handle[0]);

		return new KSLRandomAccessFile(h);
	}

	/**
	 * KSLのファイルハンドルクラス.
	 * データの読み込み、書き込みは暗号化を行いを行う<br>
	 */
	public abstract class Handle
	{
		/**
		 * ネイティヴのハンドル<br>
		 */
		private int handle;

		/**
		 * コンストラクタ<br>
		 * 
		 * @param nativeHandle
		 *            ネイティヴのファイルハンドル<br>
		 */
		public Handle(int nativeHandle)
		{
			this.handle = nativeHandle;
		}

		/**
		 * ネイティヴのファイルハンドルを取得する<br>
		 * 
		 * @return ネイティヴ機能を呼び出す時に使用するハンドル<br>
		 */
		public int getHandle()
		{
			return this.handle;
		}

		/**
		 * ファイルを読み込む<br>
		 * 
		 * @param buf
		 *            読み込みデータ格納バッファ<br>
		 * @param lengthInPlain
		 *            読み込み要求バイト数<br>
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public abstract int read(byte[] buf, int[] lengthInPlain);

		/**
		 * ファイルに書き込む<br>
		 * 
		 * @param buf
		 *            書き込みデータ格納バッファ<br>
		 * @param lengthInPlain
		 *            書き込み要求バイト数<br>
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public abstract int write(byte[] buf, int[] lengthInPlain);

		/**
		 * 指定位置からファイルを読み込む<br>
		 * 
		 * @param buf
		 *            読み込みデータ格納バッファ<br>
		 * @param position
		 *            読み込み開始位置<br>
		 * @param lengthInPlain
		 *            読み込み要求バイト数<br>
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public abstract int posRead(byte[] buf, long position,
				int[] lengthInPlain);

		/**
		 * 指定位置からファイルに書き込む<br>
		 * 
		 * @param buf
		 *            書き込みデータ格納バッファ<br>
		 * @param position
		 *            書き込み開始位置<br>
		 * @param lengthInPlain
		 *            書き込み要求バイト数<br>
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public abstract int posWrite(byte[] buf, long position,
				int[] lengthInPlain);

		/**
		 * ファイルをクローズする<br>
		 * 
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public int close()
		{
			// Closes the native handle itself, so every Handle built from the same number is
			// closed at once.
			return KSLJava.KSLClose(this.handle);
		}

		/**
		 * 現在のファイル操作位置を変更する<br>
		 * 
		 * @param offset
		 *            基準とするパラメータに対する相対位置<br>
		 *            （オフセット）（バイト表記）<br>
		 * @param whence
		 *            オフセット基準位置<br>
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public int setPos(long offset, int whence)
		{
			return KSLJava.KSLSetPos(this.handle, offset, whence);
		}

		/**
		 * 現在のファイル操作位置を返す<br>
		 * （ファイル先頭位置からの相対位置）<br>
		 * 
		 * @param offset
		 *            ファイル現在位置（オフセット）(バイト表記)<br>
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public int getPos(long[] offset)
		{
			return KSLJava.KSLGetPos(this.handle, offset);
		}

		/**
		 * ファイルへのすべての操作の終了を待つ<br>
		 * （同期を取る）<br>
		 * 
		 * @return 0:正常終了、それ以外はエラーコード
		 */
		public int sync()
		{
			return KSLJava.KSLFsync(this.handle);
		}

		/**
		 * コンテキストオブジェクトを取得<br>
		 * 
		 * @return コンテキストオブジェクト<br>
		 */
		public KSL getKSL()
		{
			// Returns the enclosing KSL; streams use it to build sibling handles with ksl.new.
			return KSL.this;
		}
	}

	/**
	 * KSLの暗号化ファイルハンドルクラス<br>
	 */
	public class CryptoHandle extends Handle
	{
		/**
		 * コンストラクタ<br>
		 * 
		 * @param nativeHandle
		 *            ネイティヴのファイルハンドル
		 */
		public CryptoHandle(int nativeHandle)
		{
			super(nativeHandle);
		}

		/**
		 * コンストラクタ<br>
		 * 他のハンドルから コンストラクト<br>
		 * 読み書きのモードのみ異なることを想定<br>
		 * 
		 * @param other
		 *            ほかのハンドル
		 */
		public CryptoHandle(Handle other)
		{
			// Shares the native handle number rather than opening a new file; only the read and
			// write functions called differ.
			super(other.getHandle());
		}

		@Override
		public int read(byte[] buf, int[] lengthInType)
		{
			// These overrides use the encrypting native calls. PlainHandle calls the Plain
			// variants on the same kind of handle number.
			return KSLJava.KSLRead(this.getHandle(), buf, lengthInType);
		}

		@Override
		public int write(byte[] buf, int[] lengthInType)
		{
			return KSLJava.KSLWrite(this.getHandle(), buf, lengthInType);
		}

		@Override
		public int posRead(byte[] buf, long position, int[] lengthInType)
		{
			return KSLJava.KSLPosRead(this.getHandle(), buf, position,
					lengthInType);
		}

		@Override
		public int posWrite(byte[] buf, long position, int[] lengthInType)
		{
			return KSLJava.KSLPosWrite(this.getHandle(), buf, position,
					lengthInType);
		}
	}

	/**
	 * KSLの平文ファイルハンドルクラス<br>
	 * ファイルの内容は暗号化されない<br>
	 */
	public class PlainHandle extends Handle
	{
		/**
		 * コンストラクタ<br>
		 * 
		 * @param nativeHandle
		 *            ネイティヴのファイルハンドル
		 */
		public PlainHandle(int nativeHandle)
		{
			super(nativeHandle);
		}

		/**
		 * コンストラクタ<br>
		 * 他のハンドルから コンストラクト<br>
		 * 読み書きのモードのみ異なることを想定<br>
		 * 
		 * @param other
		 *            ほかのハンドル
		 */
		public PlainHandle(Handle other)
		{
			// Shares the handle in the same way as CryptoHandle(Handle), so closing either one
			// closes both.
			super(other.getHandle());
		}

		@Override
		public int read(byte[] buf, int[] lengthInType)
		{
			return KSLJava.KSLReadPlain(this.getHandle(), buf,
					lengthInType);
		}

		@Override
		public int write(byte[] buf, int[] lengthInType)
		{
			return KSLJava.KSLWritePlain(this.getHandle(), buf, lengthInType);
		}

		@Override
		public int posRead(byte[] buf, long position, int[] lengthInType)
		{
			return KSLJava.KSLPosReadPlain(this.getHandle(), buf,
					position, lengthInType);
		}

		@Override
		public int posWrite(byte[] buf, long position, int[] lengthInType)
		{
			return KSLJava.KSLPosWritePlain(this.getHandle(), buf,
					position, lengthInType);
		}
	}
}
