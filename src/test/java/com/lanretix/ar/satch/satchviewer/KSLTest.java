/*
 * Exercises the KSL library through its stream API and through KSLFile, whose methods return 0 or
 * an error code instead of throwing. Stream-side failures arrive as KSLException, and code() turns
 * them into the same error codes so both APIs can be checked alike. Each encrypted file or buffer
 * here is a 128-byte header followed by data as long as the plain text, as the length checks show.
 * Every test calls KSL.get(ctx) first, including the one that then uses only KSLFile.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

/** Memory and file encryption, gene card and library info through KSL and KSLFile. */
@RunWith(AppTestRunner.class)
public class KSLTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * A fixed test pattern: i * 7 repeats every 256 bytes as a byte, and adding i / 256 shifts
	 * each later block so the blocks differ.
	 */
	private static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7 + i / 256);
		}
		return b;
	}

	/**
	 * Runs r and returns 0, or the error code of a KSLException it throws; any other exception
	 * passes through.
	 */
	private static int code(Runnable r) {
		try {
			r.run();
			return 0;
		} catch (KSLException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void memoryRoundTripAndBrokenData() {
		final KSL ksl = KSL.get(ctx);
		byte[] plain = data(1000);
		final byte[] enc = ksl.encrypt(plain, KSL.CIPHER_AES);
		// 1000 plain bytes become 1128: the 128-byte header plus 1000 data bytes, with no padding.
		assertEquals(1128, enc.length);
		// The data part differs from the plain bytes, so the content really was encrypted.
		assertFalse(Arrays.equals(plain, Arrays.copyOfRange(enc, 128, 1128)));
		assertArrayEquals(plain, ksl.decrypt(enc));

		final byte[] header = enc.clone();
		header[9] ^= 1; // plain length: the header's MAC no longer matches
		assertEquals(KSLException.ERR_KSF_HEADER, code(new Runnable() {
			public void run() { ksl.decrypt(header); }
		}));
		final byte[] key = enc.clone();
		key[100] ^= 1; // wrapped content key
		assertEquals(KSLException.ERR_CANT_DECRYPT, code(new Runnable() {
			public void run() { ksl.decrypt(key); }
		}));
		// Cut to 1000 bytes, shorter than the header plus the 1000 bytes the header states, the
		// buffer counts as a broken file.
		final byte[] cut = Arrays.copyOf(enc, 1000);
		assertEquals(KSLException.ERR_BROKEN_FILE, code(new Runnable() {
			public void run() { ksl.decrypt(cut); }
		}));
	}

	@Test
	public void fileWrittenReadAndRandomAccess() throws IOException {
		KSL ksl = KSL.get(ctx);
		String path = new File(ctx.getFilesDir(), "a.ksl").getPath();
		byte[] plain = data(3000);
		// Written one byte at a time through the stream; after close the file is 128 + 3000 bytes
		// on disk.
		KSLOutputStream out = ksl.openFile(path, KSL.FLAG_CREATE_NEW, KSL.CIPHER_DEFAULT);
		for (byte b : plain) {
			out.write(b);
		}
		out.close();
		assertEquals(128 + 3000, new File(path).length());

		KSLInputStream in = ksl.openFileReadOnly(path);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			read.write(c);
		}
		in.close();
		assertArrayEquals(plain, read.toByteArray());

		KSLRandomAccessFile raf = ksl.openRandomAccessFile(path, KSL.FLAG_OPEN_EXISTING, KSL.CIPHER_DEFAULT);
		assertEquals(3000, raf.length());
		// Seek uses plain-data offsets: position 1001 reads plain[1001], not a header byte.
		raf.seek(1001);
		byte[] part = new byte[20];
		assertEquals(20, raf.read(part, 0, 20));
		assertArrayEquals(Arrays.copyOfRange(plain, 1001, 1021), part);
		assertEquals(1021, raf.getFilePointer());
		byte[] patch = { 1, 2, 3 };
		raf.write(2999, patch, 0, 3); // past the end: the file grows
		raf.seek(2998);
		// Byte 2998 is unchanged and byte 2999 is now 1; the three-byte patch at 2999 makes the
		// plain length 2999 + 3 = 3002.
		assertEquals(plain[2998] & 0xff, raf.read());
		assertEquals(1, raf.read());
		raf.close();

		KSLFile file = new KSLFile();
		assertEquals(0, file.openFile(path, 0, KSL.CIPHER_DEFAULT));
		KSLFileInfo info = new KSLFileInfo();
		assertEquals(0, file.getFileInfo(info));
		assertEquals(3002, info.KFI_filelen);
		assertEquals(KSL.CIPHER_AES, info.KFI_data_cipher);
		byte[] buf = new byte[4];
		int[] len = { 4 };
		// Asked for 4 bytes at 2999, only the 3 that exist are read; len[0] is updated in place to
		// 3 and the fourth buffer byte stays 0.
		assertEquals(0, file.posRead(buf, 2999, len));
		assertEquals(3, len[0]);
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, buf);
		len[0] = 4;
		// posReadPlain returns stored bytes without decrypting them: they equal the 4 raw bytes on
		// disk just after the 128-byte header.
		assertEquals(0, file.posReadPlain(buf, 0, len));
		byte[] raw = new byte[4];
		RandomAccessFile disk = new RandomAccessFile(path, "r");
		disk.seek(128);
		disk.readFully(raw);
		disk.close();
		assertArrayEquals(raw, buf);
		// Writing through a file opened with flag 0 is refused with ERR_NO_ACCESS.
		assertEquals(KSLException.ERR_NO_ACCESS, file.write(buf, len));
		assertEquals(0, file.close());
		// A second close returns 1 instead of 0.
		assertEquals(1, file.close());
	}

	@Test
	public void openRulesAndForeignHeaders() throws IOException {
		KSL.get(ctx);
		File dir = ctx.getFilesDir();
		String path = new File(dir, "b.ksl").getPath();
		KSLFile file = new KSLFile();
		// FLAG_OPEN_EXISTING fails on a missing file, FLAG_OPEN_ALWAYS creates it, and
		// FLAG_CREATE_NEW fails once it exists.
		assertEquals(KSLException.ERR_NO_ENTRY, file.openFile(path, KSL.FLAG_OPEN_EXISTING, 0));
		assertEquals(0, file.openFile(path, KSL.FLAG_OPEN_ALWAYS, KSL.CIPHER_AES));
		byte[] plain = data(300);
		int[] len = { 300 };
		assertEquals(0, file.write(plain, len));
		assertEquals(0, file.close());
		assertEquals(KSLException.ERR_FILE_EXISTS, file.openFile(path, KSL.FLAG_CREATE_NEW, 0));

		byte[] whole = Files.readAllBytes(new File(path).toPath());
		// The same bytes under a different file name fail with ERR_BAD_ENVIRONMENT2; only the name
		// changed.
		assertEquals(KSLException.ERR_BAD_ENVIRONMENT2, open(new File(dir, "other.ksl"), whole));
		byte[] device = whole.clone();
		device[24] ^= 1;
		// Flipping one bit of header byte 24 gives ERR_BAD_ENVIRONMENT1 instead of a header error.
		assertEquals(KSLException.ERR_BAD_ENVIRONMENT1, open(new File(path), device));
		byte[] magic = whole.clone();
		magic[0] = 'X';
		assertEquals(KSLException.ERR_KSF_HEADER, open(new File(path), magic));
		byte[] placeholder = whole.clone();
		// A header of 128 zero bytes reads as having no security info rather than as a bad header.
		Arrays.fill(placeholder, 0, 128, (byte) 0);
		assertEquals(KSLException.ERR_NO_SECURITY_INFO, open(new File(path), placeholder));
		// 400 bytes keep the header but cut into the 300 data bytes (428 in all), giving a broken
		// file; 100 bytes cut into the header itself, giving a header error.
		assertEquals(KSLException.ERR_BROKEN_FILE, open(new File(path), Arrays.copyOf(whole, 400)));
		assertEquals(KSLException.ERR_KSF_HEADER, open(new File(path), Arrays.copyOf(whole, 100)));
		// The unchanged bytes open again, so each failure above comes from its own edit.
		assertEquals(0, open(new File(path), whole));
	}

	@Test
	public void geneCardAndLibInfo() {
		KSL ksl = KSL.get(ctx);
		byte[] option = "option message".getBytes();
		// A gene card starts with KGC1, ends with the option bytes, and is identical on a second
		// call with the same option.
		byte[] card = ksl.createGeneCard(option);
		assertEquals("KGC1", new String(card, 0, 4));
		assertArrayEquals(option, Arrays.copyOfRange(card, card.length - option.length, card.length));
		assertArrayEquals(card, ksl.createGeneCard(option));

		byte[] buff = new byte[1024];
		int[] res = new int[1];
		// The KSLFile form fills a caller buffer and returns the card's length in res[0]; the
		// 1024-byte buffer has to be large enough for this card.
		assertEquals(0, KSLFile.createGeneCard(buff, option, res));
		assertArrayEquals(card, Arrays.copyOf(buff, res[0]));
		assertTrue(ksl.getLibInfo().KLI_version > 0);
	}

	/**
	 * Writes content to f, opens it with flag 0 and cipher 0, and closes it only when the open
	 * succeeded, so each call reports one open result for one byte layout.
	 */
	private static int open(File f, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		KSLFile file = new KSLFile();
		int result = file.openFile(f.getPath(), 0, 0);
		if (result == 0) {
			file.close();
		}
		return result;
	}
}
