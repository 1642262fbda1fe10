/*
 * Follows content from a URL through download, unzip and loadContents by hosting a Probe fragment
 * in ArHost. load starts the fragment in webview mode with the URL as data and polls until either
 * loadContents ran or a progress entry carries 256. Tests then compare the recorded type:status
 * list and the folder handed over. Local zips come from a per-test TemporaryFolder, and the remote
 * one from StubServer.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ContentPipelineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<ArHost> controller;

	/** A web-only fragment that notes what the base hands to loadContents. */
	public static class Probe extends StubFragment {
		/**
		 * Stays null unless the base reaches loadContents.
		 */
		File loaded;

		@Override
		protected void loadContents(File contentPath, boolean withDecryption) {
			loaded = contentPath;
		}
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private Probe load(String url) throws Exception {
		final Probe probe = new Probe();
		controller = ArHost.start(probe, "webview", new JSONObject().put("data", url));
		ArHost.await("content", new ArHost.Condition() {
			public boolean holds() {
				String progress = controller.get().progress.toString();
				// The list is searched as text, so 256 anywhere in it ends the wait. The failure
				// tests expect exactly that status.
				return probe.loaded != null || progress.contains("256");
			}
		});
		return probe;
	}

	@Test
	public void contentIsDownloadedUnzippedAndLoadedThenTakenFromTheCache() throws Exception {
		StubServer.start();
		String url = "http://viewer.example/content/ar-sample.zip";
		Probe probe = load(url);
		assertTrue(controller.get().progress.toString(), controller.get().progress.contains("Download:16"));
		assertTrue(controller.get().progress.contains("Download:64"));
		assertTrue(controller.get().progress.contains("Unzip:64"));
		assertTrue(new File(probe.loaded, "ar-sample/content.config").isFile());
		File first = probe.loaded;
		// load replaces controller, so the first activity is destroyed here and tearDown handles
		// the second.
		controller.pause().stop().destroy();

		// the second time the cached zip and its unzipped folder are used
		probe = load(url);
		// File equality compares paths, so both loads were given the same folder.
		assertEquals(first, probe.loaded);
		assertFalse(controller.get().progress.toString().contains("Download"));
	}

	@Test
	public void anUnreachableContentIsADownloadError() throws Exception {
		// StubServer is not started, and the reserved .invalid domain never resolves. The result
		// is a single download entry and no load.
		Probe probe = load("http://nowhere.invalid/content.zip");
		assertEquals("[Download:256]", controller.get().progress.toString());
		assertEquals(null, probe.loaded);
	}

	@Test
	public void aBrokenZipIsAnUnzipError() throws Exception {
		File zip = tmp.newFile("broken.zip");
		// The zip is a zero-byte file.
		new FileOutputStream(zip).close();
		load("file://" + zip.getPath());
		assertTrue(controller.get().progress.toString(), controller.get().progress.contains("Unzip:256"));
		assertFalse(new File(tmp.getRoot(), "broken_files").exists());
	}

	@Test
	public void aLocalZipIsUnzippedBesideItself() throws Exception {
		File zip = tmp.newFile("local.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("content.config"));
		out.write("{}".getBytes("UTF-8"));
		out.close();
		Probe probe = load("file://" + zip.getPath());
		// The contents are unzipped into a sibling folder named after the zip, so local.zip gives
		// local_files.
		assertEquals(new File(tmp.getRoot(), "local_files"), probe.loaded);
		assertTrue(new File(probe.loaded, "content.config").isFile());
	}
}
