/*
 * Checks how InfoUtils.parse reads the notice RSS. The message ends with the title of the item
 * that has the latest pubDate, and the version and positive-button label come from the channel's
 * own elements. A second parse of the same feed with the same context returns an empty message and
 * an empty version, so parse remembers what it has already reported between calls.
 */
package com.lanretix.ar.satch.satchviewer.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

/** The notice RSS as the top screen reads it: the newest item and a newer version, each once. */
@RunWith(AppTestRunner.class)
public class InfoUtilsTest {

	/**
	 * The second item's date, 2016.03.04, is later than the first's, 2016.01.02, so "new" is the
	 * title expected, even though it comes last in the feed.
	 */
	private static final String RSS = "<rss><channel><google>9.0.0</google><positive>Update</positive>"
			+ "<item><title>old</title><pubDate>2016.01.02</pubDate></item>"
			+ "<item><title>new</title><pubDate>2016.03.04</pubDate></item></channel></rss>";

	@Test
	public void newestNoticeAndNewVersionAreShownOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		InfoUtils.InfoResult first = InfoUtils.parse(context, RSS);
		assertTrue(first.getMessage().endsWith("\nnew"));
		assertEquals("9.0.0", first.getVersionInfo());
		assertEquals("Update", first.getPositive());

		// The same feed again, with nothing newer in it: both the message and the version come
		// back empty.
		InfoUtils.InfoResult second = InfoUtils.parse(context, RSS);
		assertTrue(second.isEmptyMessage());
		assertTrue(second.isEmptyVersionInfo());
	}

	@Test
	public void itemWithoutDateLeavesTheNoticeAndVersion() throws Exception {
		// An extra item with no pubDate is appended. The same expectations still hold, so a
		// dateless item is neither picked as newest nor makes parse fail.
		String rss = RSS.replace("</channel>", "<item><title>x</title></item></channel>");
		InfoUtils.InfoResult result = InfoUtils.parse(RuntimeEnvironment.getApplication(), rss);
		assertTrue(result.getMessage().endsWith("\nnew"));
		assertEquals("9.0.0", result.getVersionInfo());
	}
}
