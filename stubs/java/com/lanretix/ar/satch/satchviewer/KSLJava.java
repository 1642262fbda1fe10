package com.lanretix.ar.satch.satchviewer;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the KSL platform library (a native encryption library reached through JNI, not
 * available here), written from its callers: KSL, KSLFile, tenorin KslManager and
 * DataMarketActivity. Every call returns 0 or a KSLException code.
 *
 * Device: an X25519 key pair made on first KSLInit and kept in the app's files dir (ksl/device.key).
 * The gene card carries its public key, so that a licence server can wrap a content key for this
 * device: "KGC1", public key (32), option length (2, big-endian), option bytes.
 *
 * KSL file: a 128-byte header, then the body: the plain text encrypted with AES-128/CTR, so that
 * any plain offset can be read or written. Memory encryption gives the same header followed by the
 * cipher text. Header (numbers big-endian):
 *   0  4  "KSF1"               40 16  initial counter block
 *   4  1  version (1)          56 32  ephemeral X25519 public key
 *   5  1  data cipher (1 AES)  88 24  content key, AES key wrap (RFC 3394) with the KEK
 *   6  2  0                   112 16  HMAC-SHA256 of bytes 0-111 with the MAC key, first 16 bytes
 *   8  8  plain length
 *  16  8  expiry, ms since 1970 (0: none)
 *  24  8  device id: SHA-256 of the device public key, first 8 bytes
 *  32  8  file name id: SHA-256 of the file name, first 8 bytes (0: any name)
 * KEK and MAC key: the two halves of SHA-256(X25519(ephemeral, device) | ephemeral pub | device pub).
 * Plain calls move the body's bytes as they are stored, at the same offsets. KC2 is not offered (3).
 * A header is refused, in this order: all zero 19, magic, version or cipher 6, another device 31,
 * key unwrap 5, MAC 6, another file name 32, expired 33; a body shorter than the plain length 18.
 * The first KSLInit loads the device key and the last matching KSLFinish drops it; until then the
 * other calls (but KSLGetLibInfo) return 2.
 */
public class KSLJava
{
	private static final int HEADER_SIZE = 128;
	private static final int MAX_FILES = 16;
	private static final byte[] MAGIC = { 'K', 'S', 'F', '1' };
	private static final byte[] CARD_MAGIC = { 'K', 'G', 'C', '1' };
	/** X.509 encoding of an X25519 public key, up to the 32 raw bytes. */
	private static final byte[] X25519_PREFIX = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65,
			0x6e, 0x03, 0x21, 0x00 };

	private static final SecureRandom RANDOM = new SecureRandom();

	private static int initCount;
	private static PrivateKey devicePrivate;
	private static byte[] devicePublic;
	private static final OpenFile[] files = new OpenFile[MAX_FILES + 1];

	/** An open KSL file. Handles are 1..MAX_FILES. */
	private static class OpenFile
	{
		RandomAccessFile raf;
		boolean writable;
		byte[] header;
		byte[] macKey;
		SecretKeySpec key;
		long length;
		long pos;
		boolean dirty;
		Cipher ctr;
	}

	/** A result code carried out of the helpers. */
	private static class Fail extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code)
		{
			this.code = code;
		}
	}

	public static synchronized int KSLInit(Object context)
	{
		if (!(context instanceof Context)) {
			return KSLException.ERR_CANT_INITIALIZE;
		}
		if (initCount == 0) {
			try {
				loadDevice(new File(((Context) context).getFilesDir(), "ksl"));
			} catch (IOException e) {
				return KSLException.ERR_CANT_INITIALIZE;
			} catch (GeneralSecurityException e) {
				return KSLException.ERR_CANT_INITIALIZE;
			}
		}
		initCount++;
		return 0;
	}

	public static synchronized int KSLFinish(Object context)
	{
		if (initCount == 0) {
			return KSLException.ERR_NOT_INITIALIZED;
		}
		if (--initCount == 0) {
			devicePrivate = null;
			devicePublic = null;
		}
		return 0;
	}

	public static synchronized int KSLGetLibInfo(KSLLibInfo info)
	{
		if (info == null) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		info.KLI_version = 1;
		info.KLI_name = "KSL (Java, AES-CTR)";
		return 0;
	}

	/** card null: only the card's length is given in len[0]. */
	public static synchronized int KSLCreateGeneCard(byte[] card, byte[] option, int[] len)
	{
		if (initCount == 0) {
			return KSLException.ERR_NOT_INITIALIZED;
		}
		int optionLength = option == null ? 0 : option.length;
		if (len == null || len.length < 1 || optionLength > 0xffff) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		int size = CARD_MAGIC.length + 32 + 2 + optionLength;
		if (card != null) {
			if (card.length < size) {
				return KSLException.ERR_INVALID_ARGUMENT;
			}
			System.arraycopy(CARD_MAGIC, 0, card, 0, 4);
			System.arraycopy(devicePublic, 0, card, 4, 32);
			card[36] = (byte) (optionLength >> 8);
			card[37] = (byte) optionLength;
			if (optionLength > 0) {
				System.arraycopy(option, 0, card, 38, optionLength);
			}
		}
		len[0] = size;
		return 0;
	}

	/** out must hold in.length + 128 bytes; len[0] gives the length written. */
	public static synchronized int KSLMemoryEncrypt(byte[] out, byte[] in, int[] len, int cipher)
	{
		if (initCount == 0) {
			return KSLException.ERR_NOT_INITIALIZED;
		}
		if (out == null || in == null || len == null || len.length < 1
				|| out.length < in.length + HEADER_SIZE) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		try {
			OpenFile f = newHeader(null, cipher);
			f.length = in.length;
			writeHeaderFields(f);
			System.arraycopy(f.header, 0, out, 0, HEADER_SIZE);
			System.arraycopy(in, 0, out, HEADER_SIZE, in.length);
			crypt(f, 0, out, HEADER_SIZE, in.length);
			len[0] = HEADER_SIZE + in.length;
			return 0;
		} catch (Fail e) {
			return e.code;
		}
	}

	/** out must hold in.length - 128 bytes; len[0] gives the length written. */
	public static synchronized int KSLMemoryDecrypt(byte[] out, byte[] in, int[] len)
	{
		if (initCount == 0) {
			return KSLException.ERR_NOT_INITIALIZED;
		}
		if (out == null || in == null || len == null || len.length < 1) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		if (in.length < HEADER_SIZE) {
			return KSLException.ERR_KSF_HEADER;
		}
		try {
			OpenFile f = openHeader(Arrays.copyOf(in, HEADER_SIZE), null);
			if (f.length != in.length - HEADER_SIZE) {
				return KSLException.ERR_BROKEN_FILE;
			}
			if (out.length < f.length) {
				return KSLException.ERR_INVALID_ARGUMENT;
			}
			System.arraycopy(in, HEADER_SIZE, out, 0, (int) f.length);
			crypt(f, 0, out, 0, (int) f.length);
			len[0] = (int) f.length;
			return 0;
		} catch (Fail e) {
			return e.code;
		}
	}

	/**
	 * oflags: 0 read only (existing file), KSL.FLAG_OPEN_EXISTING, FLAG_OPEN_ALWAYS,
	 * FLAG_CREATE_NEW, FLAG_TRUNCATE_ALWAYS. The cipher counts only when a file is made.
	 */
	public static synchronized int KSLOpenFile(String uri, int oflags, int[] handle, int cipher)
	{
		if (initCount == 0) {
			return KSLException.ERR_NOT_INITIALIZED;
		}
		if (uri == null || handle == null || handle.length < 1 || oflags < 0
				|| oflags > KSL.FLAG_TRUNCATE_ALWAYS) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		int slot = 1;
		while (slot <= MAX_FILES && files[slot] != null) {
			slot++;
		}
		if (slot > MAX_FILES) {
			return KSLException.ERR_TOO_MANY_OPEN_FILES;
		}
		File file = toFile(uri);
		boolean exists = file.isFile();
		if (!exists && (oflags == 0 || oflags == KSL.FLAG_OPEN_EXISTING)) {
			return KSLException.ERR_NO_ENTRY;
		}
		if (exists && oflags == KSL.FLAG_CREATE_NEW) {
			return KSLException.ERR_FILE_EXISTS;
		}
		boolean create = !exists || oflags == KSL.FLAG_TRUNCATE_ALWAYS;
		OpenFile f = null;
		RandomAccessFile raf = null;
		try {
			if (create) {
				f = newHeader(file.getName(), cipher);
				raf = new RandomAccessFile(file, "rw");
				raf.setLength(0);
				f.raf = raf;
				writeHeaderFields(f);
				raf.write(f.header);
			} else {
				raf = new RandomAccessFile(file, oflags == 0 ? "r" : "rw");
				byte[] header = new byte[HEADER_SIZE];
				if (raf.length() < HEADER_SIZE) {
					throw new Fail(KSLException.ERR_KSF_HEADER);
				}
				raf.readFully(header);
				f = openHeader(header, file.getName());
				if (raf.length() - HEADER_SIZE < f.length) {
					throw new Fail(KSLException.ERR_BROKEN_FILE);
				}
				f.raf = raf;
			}
			f.writable = oflags != 0;
			files[slot] = f;
			handle[0] = slot;
			return 0;
		} catch (Fail e) {
			closeQuietly(raf);
			return e.code;
		} catch (FileNotFoundException e) {
			return file.exists() ? KSLException.ERR_NO_ACCESS : KSLException.ERR_NO_ENTRY;
		} catch (IOException e) {
			closeQuietly(raf);
			return KSLException.ERR_DEVICE_IO;
		}
	}

	public static synchronized int KSLGetFileInfo(int handle, KSLFileInfo info)
	{
		OpenFile f = file(handle);
		if (f == null) {
			return initCount == 0 ? KSLException.ERR_NOT_INITIALIZED : KSLException.ERR_INVALID_HANDLE;
		}
		if (info == null) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		info.KFI_filelen = f.length;
		info.KFI_data_cipher = f.header[5];
		return 0;
	}

	/** len[0]: bytes asked for, then bytes read (0 at the end of the file). */
	public static int KSLRead(int handle, byte[] buf, int[] len)
	{
		return transfer(handle, buf, -1, len, false, true);
	}

	public static int KSLReadPlain(int handle, byte[] buf, int[] len)
	{
		return transfer(handle, buf, -1, len, false, false);
	}

	/** len[0]: bytes to write, then bytes written. */
	public static int KSLWrite(int handle, byte[] buf, int[] len)
	{
		return transfer(handle, buf, -1, len, true, true);
	}

	public static int KSLWritePlain(int handle, byte[] buf, int[] len)
	{
		return transfer(handle, buf, -1, len, true, false);
	}

	/** As KSLRead at a plain offset; the handle's position stays. */
	public static int KSLPosRead(int handle, byte[] buf, long pos, int[] len)
	{
		return pos < 0 ? KSLException.ERR_INVALID_ARGUMENT : transfer(handle, buf, pos, len, false, true);
	}

	public static int KSLPosReadPlain(int handle, byte[] buf, long pos, int[] len)
	{
		return pos < 0 ? KSLException.ERR_INVALID_ARGUMENT : transfer(handle, buf, pos, len, false, false);
	}

	public static int KSLPosWrite(int handle, byte[] buf, long pos, int[] len)
	{
		return pos < 0 ? KSLException.ERR_INVALID_ARGUMENT : transfer(handle, buf, pos, len, true, true);
	}

	public static int KSLPosWritePlain(int handle, byte[] buf, long pos, int[] len)
	{
		return pos < 0 ? KSLException.ERR_INVALID_ARGUMENT : transfer(handle, buf, pos, len, true, false);
	}

	/** whence: 0 from the start, 1 from the position, 2 from the end. */
	public static synchronized int KSLSetPos(int handle, long offset, int whence)
	{
		OpenFile f = file(handle);
		if (f == null) {
			return initCount == 0 ? KSLException.ERR_NOT_INITIALIZED : KSLException.ERR_INVALID_HANDLE;
		}
		long base;
		if (whence == 0) {
			base = 0;
		} else if (whence == 1) {
			base = f.pos;
		} else if (whence == 2) {
			base = f.length;
		} else {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		if (base + offset < 0) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		f.pos = base + offset;
		return 0;
	}

	public static synchronized int KSLGetPos(int handle, long[] pos)
	{
		OpenFile f = file(handle);
		if (f == null) {
			return initCount == 0 ? KSLException.ERR_NOT_INITIALIZED : KSLException.ERR_INVALID_HANDLE;
		}
		if (pos == null || pos.length < 1) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		pos[0] = f.pos;
		return 0;
	}

	public static synchronized int KSLFsync(int handle)
	{
		OpenFile f = file(handle);
		if (f == null) {
			return initCount == 0 ? KSLException.ERR_NOT_INITIALIZED : KSLException.ERR_INVALID_HANDLE;
		}
		try {
			flushHeader(f);
			if (f.writable) {
				f.raf.getFD().sync();
			}
			return 0;
		} catch (IOException e) {
			return KSLException.ERR_DEVICE_IO;
		} catch (Fail e) {
			return e.code;
		}
	}

	public static synchronized int KSLClose(int handle)
	{
		OpenFile f = file(handle);
		if (f == null) {
			return initCount == 0 ? KSLException.ERR_NOT_INITIALIZED : KSLException.ERR_INVALID_HANDLE;
		}
		files[handle] = null;
		try {
			flushHeader(f);
			f.raf.close();
			return 0;
		} catch (IOException e) {
			closeQuietly(f.raf);
			return KSLException.ERR_DEVICE_IO;
		} catch (Fail e) {
			closeQuietly(f.raf);
			return e.code;
		}
	}

	private static OpenFile file(int handle)
	{
		if (initCount == 0 || handle < 1 || handle > MAX_FILES) {
			return null;
		}
		return files[handle];
	}

	/** A read or write of len[0] bytes at pos, or at the handle's position when pos is -1. */
	private static synchronized int transfer(int handle, byte[] buf, long pos, int[] len,
			boolean write, boolean encrypted)
	{
		OpenFile f = file(handle);
		if (f == null) {
			return initCount == 0 ? KSLException.ERR_NOT_INITIALIZED : KSLException.ERR_INVALID_HANDLE;
		}
		if (buf == null || len == null || len.length < 1 || len[0] < 0 || len[0] > buf.length) {
			return KSLException.ERR_INVALID_ARGUMENT;
		}
		if (write && !f.writable) {
			return KSLException.ERR_NO_ACCESS;
		}
		long at = pos < 0 ? f.pos : pos;
		int n = len[0];
		try {
			if (write) {
				if (at > f.length) {
					// a gap after the end reads back as zeros
					byte[] zeros = new byte[(int) Math.min(at - f.length, 8192)];
					while (f.length < at) {
						int k = (int) Math.min(at - f.length, zeros.length);
						Arrays.fill(zeros, (byte) 0);
						crypt(f, f.length, zeros, 0, k);
						f.raf.seek(HEADER_SIZE + f.length);
						f.raf.write(zeros, 0, k);
						f.length += k;
					}
				}
				byte[] data = Arrays.copyOf(buf, n);
				if (encrypted) {
					crypt(f, at, data, 0, n);
				}
				f.raf.seek(HEADER_SIZE + at);
				f.raf.write(data);
				if (at + n > f.length) {
					f.length = at + n;
				}
				f.dirty = true;
			} else {
				n = (int) Math.max(0, Math.min(n, f.length - at));
				f.raf.seek(HEADER_SIZE + at);
				f.raf.readFully(buf, 0, n);
				if (encrypted) {
					crypt(f, at, buf, 0, n);
				}
			}
		} catch (IOException e) {
			return KSLException.ERR_DEVICE_IO;
		} catch (Fail e) {
			return e.code;
		}
		if (pos < 0) {
			f.pos = at + n;
		}
		len[0] = n;
		return 0;
	}

	/** XORs the AES-CTR key stream for plain offset pos into data. */
	private static void crypt(OpenFile f, long pos, byte[] data, int off, int n) throws Fail
	{
		if (n == 0) {
			return;
		}
		byte[] counter = Arrays.copyOfRange(f.header, 40, 56);
		long block = pos / 16;
		int carry = 0;
		for (int i = 15; i >= 0; i--) {
			int sum = (counter[i] & 0xff) + (i >= 8 ? (int) ((block >>> (8 * (15 - i))) & 0xff) : 0) + carry;
			counter[i] = (byte) sum;
			carry = sum >> 8;
		}
		try {
			if (f.ctr == null) {
				f.ctr = Cipher.getInstance("AES/CTR/NoPadding");
			}
			Cipher c = f.ctr;
			c.init(Cipher.ENCRYPT_MODE, f.key, new IvParameterSpec(counter));
			int skip = (int) (pos % 16);
			if (skip > 0) {
				c.update(new byte[skip]);
			}
			byte[] out = c.update(data, off, n);
			System.arraycopy(out, 0, data, off, n);
		} catch (GeneralSecurityException e) {
			throw new Fail(KSLException.ERR_INTERNAL);
		}
	}

	/** A header for a new file (name) or memory block (null), wrapped for this device. */
	private static OpenFile newHeader(String name, int cipher) throws Fail
	{
		if (cipher != KSL.CIPHER_DEFAULT && cipher != KSL.CIPHER_AES) {
			throw new Fail(KSLException.ERR_INVALID_ARGUMENT);
		}
		try {
			OpenFile f = new OpenFile();
			byte[] h = new byte[HEADER_SIZE];
			System.arraycopy(MAGIC, 0, h, 0, 4);
			h[4] = 1;
			h[5] = (byte) KSL.CIPHER_AES;
			System.arraycopy(sha256(devicePublic), 0, h, 24, 8);
			if (name != null) {
				System.arraycopy(sha256(name.getBytes("UTF-8")), 0, h, 32, 8);
			}
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			System.arraycopy(iv, 0, h, 40, 16);
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("X25519", x25519());
			KeyPair eph = kpg.generateKeyPair();
			byte[] ephPublic = rawPublic(eph.getPublic());
			System.arraycopy(ephPublic, 0, h, 56, 32);
			byte[][] keys = deriveKeys(eph.getPrivate(), devicePublic, ephPublic);
			byte[] contentKey = new byte[16];
			RANDOM.nextBytes(contentKey);
			f.key = new SecretKeySpec(contentKey, "AES");
			Cipher wrap = Cipher.getInstance("AESWrap");
			wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(keys[0], "AES"));
			System.arraycopy(wrap.wrap(f.key), 0, h, 88, 24);
			f.header = h;
			f.macKey = keys[1];
			return f;
		} catch (IOException e) {
			throw new Fail(KSLException.ERR_INTERNAL);
		} catch (GeneralSecurityException e) {
			throw new Fail(KSLException.ERR_INTERNAL);
		}
	}

	/** Checks a header for this device and the file name (null: memory) and unwraps its key. */
	private static OpenFile openHeader(byte[] h, String name) throws Fail
	{
		boolean empty = true;
		for (int i = 0; i < HEADER_SIZE; i++) {
			empty &= h[i] == 0;
		}
		if (empty) {
			throw new Fail(KSLException.ERR_NO_SECURITY_INFO);
		}
		if (!Arrays.equals(Arrays.copyOf(h, 4), MAGIC) || h[4] != 1 || h[5] != KSL.CIPHER_AES) {
			throw new Fail(KSLException.ERR_KSF_HEADER);
		}
		if (!Arrays.equals(Arrays.copyOfRange(h, 24, 32), Arrays.copyOf(sha256(devicePublic), 8))) {
			throw new Fail(KSLException.ERR_BAD_ENVIRONMENT1);
		}
		OpenFile f = new OpenFile();
		try {
			byte[][] keys = deriveKeys(devicePrivate, Arrays.copyOfRange(h, 56, 88), null);
			Cipher wrap = Cipher.getInstance("AESWrap");
			wrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(keys[0], "AES"));
			f.key = new SecretKeySpec(wrap.unwrap(Arrays.copyOfRange(h, 88, 112), "AES",
					Cipher.SECRET_KEY).getEncoded(), "AES");
			f.macKey = keys[1];
		} catch (GeneralSecurityException e) {
			throw new Fail(KSLException.ERR_CANT_DECRYPT);
		}
		f.header = h.clone();
		if (!Arrays.equals(mac(f), Arrays.copyOfRange(h, 112, 128))) {
			throw new Fail(KSLException.ERR_KSF_HEADER);
		}
		if (name != null && !isZero(h, 32, 40)) {
			try {
				if (!Arrays.equals(Arrays.copyOfRange(h, 32, 40), Arrays.copyOf(sha256(name.getBytes("UTF-8")), 8))) {
					throw new Fail(KSLException.ERR_BAD_ENVIRONMENT2);
				}
			} catch (IOException e) {
				throw new Fail(KSLException.ERR_INTERNAL);
			}
		}
		long expiry = getLong(h, 16);
		if (expiry != 0 && expiry < System.currentTimeMillis()) {
			throw new Fail(KSLException.ERR_BAD_ENVIRONMENT3);
		}
		f.length = getLong(h, 8);
		if (f.length < 0) {
			throw new Fail(KSLException.ERR_KSF_HEADER);
		}
		return f;
	}

	/** Puts the plain length into the header and signs it. */
	private static void writeHeaderFields(OpenFile f) throws Fail
	{
		for (int i = 0; i < 8; i++) {
			f.header[8 + i] = (byte) (f.length >>> (56 - 8 * i));
		}
		System.arraycopy(mac(f), 0, f.header, 112, 16);
	}

	private static void flushHeader(OpenFile f) throws IOException, Fail
	{
		if (f.dirty) {
			writeHeaderFields(f);
			f.raf.seek(0);
			f.raf.write(f.header);
			f.dirty = false;
		}
	}

	private static byte[] mac(OpenFile f) throws Fail
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(f.macKey, "HmacSHA256"));
			mac.update(f.header, 0, 112);
			return Arrays.copyOf(mac.doFinal(), 16);
		} catch (GeneralSecurityException e) {
			throw new Fail(KSLException.ERR_INTERNAL);
		}
	}

	/** KEK and MAC key from an X25519 agreement; ephPublic null: the peer is the ephemeral key. */
	private static byte[][] deriveKeys(PrivateKey own, byte[] peer, byte[] ephPublic)
			throws GeneralSecurityException
	{
		KeyAgreement ka = KeyAgreement.getInstance("X25519", x25519());
		ka.init(own);
		ka.doPhase(toPublic(peer), true);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(ka.generateSecret());
		md.update(ephPublic != null ? ephPublic : peer);
		md.update(devicePublic);
		byte[] d = md.digest();
		return new byte[][] { Arrays.copyOf(d, 16), Arrays.copyOfRange(d, 16, 32) };
	}

	/** Reads the device key pair from dir, or makes and stores one. */
	private static void loadDevice(File dir) throws IOException, GeneralSecurityException
	{
		File keyFile = new File(dir, "device.key");
		KeyFactory kf = KeyFactory.getInstance("X25519", x25519());
		if (keyFile.isFile()) {
			DataInputStream in = new DataInputStream(new FileInputStream(keyFile));
			try {
				byte[] priv = new byte[in.readUnsignedShort()];
				in.readFully(priv);
				byte[] pub = new byte[32];
				in.readFully(pub);
				devicePrivate = kf.generatePrivate(new PKCS8EncodedKeySpec(priv));
				devicePublic = pub;
			} finally {
				in.close();
			}
			return;
		}
		KeyPair pair = KeyPairGenerator.getInstance("X25519", x25519()).generateKeyPair();
		byte[] priv = pair.getPrivate().getEncoded();
		dir.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(keyFile));
		try {
			out.writeShort(priv.length);
			out.write(priv);
			out.write(rawPublic(pair.getPublic()));
		} finally {
			out.close();
		}
		devicePrivate = pair.getPrivate();
		devicePublic = rawPublic(pair.getPublic());
	}

	/** One provider for X25519 keys and agreement (a second provider's keys may not fit). */
	private static Provider x25519() throws GeneralSecurityException
	{
		for (Provider p : Security.getProviders()) {
			if (p.getService("KeyAgreement", "X25519") != null
					&& p.getService("KeyPairGenerator", "X25519") != null
					&& p.getService("KeyFactory", "X25519") != null) {
				return p;
			}
		}
		throw new NoSuchAlgorithmException("X25519");
	}

	private static byte[] rawPublic(PublicKey key)
	{
		byte[] enc = key.getEncoded();
		return Arrays.copyOfRange(enc, enc.length - 32, enc.length);
	}

	private static PublicKey toPublic(byte[] raw) throws GeneralSecurityException
	{
		byte[] enc = Arrays.copyOf(X25519_PREFIX, X25519_PREFIX.length + 32);
		System.arraycopy(raw, 0, enc, X25519_PREFIX.length, 32);
		return KeyFactory.getInstance("X25519", x25519()).generatePublic(new X509EncodedKeySpec(enc));
	}

	private static byte[] sha256(byte[] data) throws Fail
	{
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new Fail(KSLException.ERR_INTERNAL);
		}
	}

	private static long getLong(byte[] b, int off)
	{
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	private static boolean isZero(byte[] b, int from, int to)
	{
		for (int i = from; i < to; i++) {
			if (b[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/** A path, or a file: URI. */
	private static File toFile(String uri)
	{
		if (uri.startsWith("file:")) {
			try {
				return new File(new URI(uri).getPath());
			} catch (Exception e) {
				return new File(uri.substring(5));
			}
		}
		return new File(uri);
	}

	private static void closeQuietly(RandomAccessFile raf)
	{
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
