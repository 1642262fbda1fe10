/*
 * Builds a KSL-encrypted zip with KSL.openFile and splits its bytes in two: a header file holding
 * the first 128 bytes, and a body file whose first 128 bytes are zeroed. KslManager.createKslFile
 * must join them into a file that decodes back to the plain zip, which KslDrmZipContentController
 * then opens to read config.xml. The controller's state codes for an invalid file and a missing
 * file are checked too. A second test checks that a download ending within the header is reported
 * as OUT_OF_AREA.
 */
package com.lanretix.ar.tenorin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import com.lanretix.ar.satch.satchviewer.KSL;
import com.lanretix.ar.satch.satchviewer.KSLException;
import com.lanretix.ar.satch.satchviewer.KSLOutputStream;
import com.lanretix.ar.tenorin.R;

import stubserver.StubServer;

/** A KSL zip spliced from its header and body, decoded and read by the content controller. */
@RunWith(AppTestRunner.class)
public class KslManagerTest {

	/**
	 * Written into the zip as data/config.xml and compared with the text read back.
	 */
	private static final String CONFIG = "<setting><version>2</version></setting>";

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void downloadedKslZipIsDecodedAndRead() throws IOException {
		// The zip as the shop would serve it for this device: <cid>.hsf and a body whose first
		// 128 bytes are a placeholder.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry("data/config.xml"));
		zos.write(CONFIG.getBytes("UTF-8"));
		// close() writes the zip's central directory, so zip.toByteArray() is complete only after
		// it.
		zos.close();
		File staging = new File(ctx.getCacheDir(), "staging");
		staging.mkdirs();
		File made = new File(staging, "123.zip");
		// FLAG_TRUNCATE_ALWAYS and CIPHER_AES. The plain zip is then written to the stream one
		// byte at a time.
		KSLOutputStream out = KSL.get(ctx).openFile(made.getPath(), KSL.FLAG_TRUNCATE_ALWAYS, KSL.CIPHER_AES);
		for (byte b : zip.toByteArray()) {
			out.write(b);
		}
		out.close();
		byte[] ksl = Files.readAllBytes(made.toPath());
		// The header file holds bytes 0 to 127 of the encrypted file.
		File hsf = write(new File(staging, "123.hsf"), ksl, 0, 128);
		byte[] body = ksl.clone();
		// The body keeps the full length, but its first 128 bytes are zeroed. Alone it does not
		// decode (decode returns null) and checks as invalid contents.
		java.util.Arrays.fill(body, 0, 128, (byte) 0);
		File bsf = write(new File(staging, "123.bsf"), body, 0, body.length);

		String dir = PathDefines.getDownloadDataDir(ctx);
		String save = dir + "123.zip";
		// Joins the header and body into save, under the download dir.
		assertTrue(KslManager.createKslFile(hsf, bsf, save));
		assertArrayEquals(zip.toByteArray(), KslManager.decode(save, ctx).toByteArray());
		assertNull(KslManager.decode(bsf.getPath(), ctx));

		KslDrmZipContentController controller = new KslDrmZipContentController(ctx, new File(save));
		assertEquals(ContentController.STATE_SUCCESS, controller.checkContents());
		controller.open();
		// Looked up by the name config.xml, though the entry is stored as data/config.xml.
		ContentController.DataSource config = controller.getDataSource("config.xml");
		byte[] text = new byte[config.getSize()];
		new java.io.DataInputStream(config.getInputStream()).readFully(text);
		assertEquals(CONFIG, new String(text, "UTF-8"));
		config.close();
		controller.close();
		// After close(), no file whose name starts with ksl is left in the cache dir.
		assertEquals(0, ctx.getCacheDir().list(new java.io.FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.startsWith("ksl");
			}
		}).length);

		assertEquals(ContentController.STATE_INVALID_CONTENTS,
				new KslDrmZipContentController(ctx, bsf).checkContents());
		// 9.zip was never written, so the state is FILE_NOT_EXIST.
		assertEquals(ContentController.STATE_FILE_NOT_EXIST,
				new KslDrmZipContentController(ctx, new File(dir + "9.zip")).checkContents());
		// kslError maps the header error code to the ksl_encoded_header_error string.
		assertEquals(ctx.getString(R.string.ksl_encoded_header_error),
				KslManager.kslError(ctx.getResources(), KSLException.ERR_KSF_HEADER));
	}

	@Test
	public void downloadEndingWithinTheKslHeaderIsOutOfArea() throws Exception {
		// the shop answers 200 with a short XML reply (an expired session) instead of the body;
		// the task runs on its own thread, so a download that never ends times the test out
		StubServer.start();
		String dir = PathDefines.getDownloadDataDir(ctx);
		// The x.hsf header, 128 zero bytes, is already in place; the task then fetches the body
		// from the URL into x.zip.
		write(new File(dir + "x.hsf"), new byte[128], 0, 128);
		AbstractContentDownloadTask.Parameter param = new AbstractContentDownloadTask.Parameter();
		param.setContentsUrl("https://shop.example/app3/dl_info.php");
		param.setDownloadPath(dir + "x.zip");
		// A Callback with no overrides. get waits up to 20 s for the task's result.
		AbstractContentDownloadTask.Result result = new ContentDownloadKslTask(new AbstractContentDownloadTask.Callback() {})
				.execute(param).get(20, TimeUnit.SECONDS);
		assertNull(result.getData());
		// A reply that ends before the header's length gives no data and OUT_OF_AREA.
		assertEquals(AbstractContentDownloadTask.Result.OUT_OF_AREA, result.getErrorCode());
	}

	/**
	 * Writes len bytes of b starting at off, closes the stream and returns the same File.
	 */
	private static File write(File f, byte[] b, int off, int len) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(b, off, len);
		out.close();
		return f;
	}
}
