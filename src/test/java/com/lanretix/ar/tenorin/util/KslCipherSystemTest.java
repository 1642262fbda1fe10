/*
 * Checks the round trip of the account-id cipher and its link to the download dir. With an
 * encrypted id stored, PathDefines.getDownloadDataDir differs from the default, and storing a
 * fresh encryption of the same id gives the same dir. Null in gives null out, and a Base64 string
 * that is not a cipher decrypts to null.
 */
package com.lanretix.ar.tenorin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

/** The account id cipher as the login screen stores it and PathDefines reads it. */
@RunWith(AppTestRunner.class)
public class KslCipherSystemTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void accountIdRoundTripsAndNamesTheDownloadDir() {
		String id = "user.name@example.com";
		String cipher = KslCipherSystem.encryptAuOneId(ctx, id);
		// The cipher uses only the Base64 alphabet and does not contain the plain id.
		assertTrue(cipher.matches("[A-Za-z0-9+/=]+"));
		assertFalse(cipher.contains(id));
		assertEquals(id, KslCipherSystem.decryptAuOneId(cipher));

		// The default dir is read before any login id is stored.
		String defaultDir = PathDefines.getDownloadDataDir(ctx);
		SettingsManager.setLoginId(ctx, cipher);
		String userDir = PathDefines.getDownloadDataDir(ctx);
		assertFalse(userDir.equals(defaultDir));
		// A new encryption of the same id must give the same dir as the first.
		SettingsManager.setLoginId(ctx, KslCipherSystem.encryptAuOneId(ctx, id));
		assertEquals(userDir, PathDefines.getDownloadDataDir(ctx));

		assertNull(KslCipherSystem.encryptAuOneId(ctx, null));
		assertNull(KslCipherSystem.decryptAuOneId(null));
		// Valid Base64 that is not a cipher decrypts to null rather than throwing.
		assertNull(KslCipherSystem.decryptAuOneId("bm90IGEgY2lwaGVy"));
	}
}
