/*
 * Tests the bookmark list screen on the bookmark file that BookmarkUtils keeps in the app's cache
 * directory. setUp writes a 12x9 PNG icon and adds three entries with out-of-order times; start()
 * builds the screen with a plain intent, and choose() clicks a row and then an item of the dialog
 * it opens. The first test checks ordering, the date text, the icon and the URL returned as the
 * result; the second checks that deleting rewrites the file and removes the icon, and that
 * clearing all leaves the screen without a list.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.ar.satch.satchviewer.model.SmlPackage;
import com.lanretix.ar.satch.satchviewer.util.BookmarkUtils;

/** The bookmarks screen as the viewer starts it (for result), on the viewer's bookmark file, with native graphics. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkScreenTest {

	private Application app;
	private File cache;
	private File icon;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		cache = app.getCacheDir();
		icon = new File(cache, "icon1.png");
		try (FileOutputStream out = new FileOutputStream(icon)) {
			// A 12x9 bitmap, so the shown icon can be recognised by its width of 12.
			Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Added oldest, then newest, then middle, so a screen listing entries in the order they
		// were added would fail the newest-first check.
		add("Old page", "http://viewer-host.example/old.html", "", 1457049600000L);
		add("New page", "http://viewer-host.example/new.html", "icon1.png", 1457136000000L);
		add("Mid page", "http://viewer-host.example/mid.html", "", 1457092800000L);
	}

	private void add(String title, String url, String iconName, long time) {
		SmlPackage entry = new SmlPackage(cache);
		entry.setTitle(title);
		entry.setUrl(url);
		entry.setIconName(iconName);
		entry.setDate(new Date(time));
		// Appends the entry to the bookmark file under the cache directory.
		BookmarkUtils.addHistroy(entry, cache.getPath());
	}

	private BookmarkActivity start() {
		return Robolectric.buildActivity(BookmarkActivity.class, new Intent(app, BookmarkActivity.class)).setup().get();
	}

	private void choose(BookmarkActivity activity, int row, int item) {
		ListView list = (ListView) activity.findViewById(R.id.sml_history_listView);
		// Clicks the row view at that position with the position as id; the dialog this opens is
		// then the latest AlertDialog.
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsNewestFirstAndOpensThePickedPage() {
		BookmarkActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.sml_history_listView);
		assertEquals(3, list.getChildCount());
		assertEquals("New page", ((TextView) list.getChildAt(0).findViewById(R.id.smlbookmark_title)).getText().toString());
		assertEquals("Old page", ((TextView) list.getChildAt(2).findViewById(R.id.smlbookmark_title)).getText().toString());
		String date = ((TextView) list.getChildAt(0).findViewById(R.id.smlbookmark_date)).getText().toString();
		// The pattern accepts either of two days and any hour, because the time shown depends on
		// the machine's time zone; only the minutes are fixed at 00.
		assertTrue(date, date.matches("2016年03月0[45]日 \\d\\d時00分"));
		ImageView shown = (ImageView) list.getChildAt(0).findViewById(R.id.smlbookmark_image);
		// The newest row shows icon1.png decoded into a bitmap 12 pixels wide.
		assertEquals(12, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		// Row 1 is the middle entry in newest-first order; item 0 opens it, and the screen
		// finishes with RESULT_OK and that entry's URL in callbackurl.
		choose(activity, 1, 0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("http://viewer-host.example/mid.html", shadowOf(activity).getResultIntent().getStringExtra("callbackurl"));
	}

	@Test
	public void deletingRewritesTheFileAndRemovesTheIcon() throws Exception {
		BookmarkActivity activity = start();
		// Item 1 on row 0 deletes the newest entry, and the icon file it named is deleted as well.
		choose(activity, 0, 1);
		assertFalse(icon.exists());
		File file = new File(cache, "bookmark.txt");
		// The file holds four lines per entry (title, URL, icon name, and time formatted
		// yyyy-MM-dd HH:mm:ss), newest first; the first seven lines end just before the second
		// entry's time.
		assertEquals(Arrays.asList("Mid page", "http://viewer-host.example/mid.html", "",
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1457092800000L)),
				"Old page", "http://viewer-host.example/old.html", ""),
				Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).subList(0, 7));

		// Menu.FIRST + 2 is the item that, after the positive button of its confirm dialog,
		// empties the bookmarks.
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing may either delete the file or leave it empty; both pass.
		assertTrue(!file.exists() || file.length() == 0);
		// With no entries the screen has no list view at all, and a fresh start finds the same.
		assertNull(activity.findViewById(R.id.sml_history_listView));

		// and it stays empty on the next visit
		assertNull(start().findViewById(R.id.sml_history_listView));
	}
}
