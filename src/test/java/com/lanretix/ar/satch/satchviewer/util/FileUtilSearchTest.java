/*
 * Makes twenty empty sibling folders under a content root and puts config.xml two levels down in
 * one of them. It then checks that FileUtil.searchTargetFile finds that file with a depth of 2 and
 * returns null with a depth of 1.
 */
package com.lanretix.ar.satch.satchviewer.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

/** The content search for a named file goes equally deep below every entry of a folder. */
@RunWith(AppTestRunner.class)
public class FileUtilSearchTest {

	@Test
	public void everySiblingFolderIsSearchedToTheSameDepth() throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content");
		for (int i = 0; i < 20; i++) {
			new File(root, "entry" + i).mkdirs();
		}
		// entry7/html/config.xml lies two levels below root, so a depth of 2 reaches it and a
		// depth of 1 is one level short.
		File target = new File(root, "entry7/html/config.xml");
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), new byte[0]);

		assertEquals(target, FileUtil.searchTargetFile(root, "config.xml", 2));
		assertEquals(null, FileUtil.searchTargetFile(root, "config.xml", 1));
	}
}
