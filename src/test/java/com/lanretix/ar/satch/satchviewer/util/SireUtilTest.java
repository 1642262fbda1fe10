/*
 * Feeds SearchResult XML to SireUtil.parseResult and reads the resulting SireParam fields and its
 * resultObj JSON. The cases are a web link, a movie link with query options, the outer mode, the
 * two error codes, an empty result and input that is not XML.
 */
package com.lanretix.ar.satch.satchviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import com.lanretix.ar.satch.satchviewer.model.SireParam;

/** The image search server's SearchResult answers as the viewer reads them. */
@RunWith(AppTestRunner.class)
public class SireUtilTest {

	/**
	 * Only the inside of SearchResult is passed in; the declaration and root element are always
	 * added, so "" yields an empty SearchResult.
	 */
	private static SireParam parse(String result) {
		return SireUtil.parseResult("<?xml version=\"1.0\"?><SearchResult>" + result + "</SearchResult>");
	}

	@Test
	public void webResultOpensInTheViewerAndIsCopiedForThePage() throws Exception {
		// The score and the url each show up twice: once as a SireParam field and once inside
		// resultObj, under base.score and user.web.url.
		SireParam param = parse("<result><score>97</score><arcontent>false</arcontent><userdata><sire>"
				+ "<web><url>http://viewer-host.example/a.html</url></web></sire></userdata></result>");
		assertTrue(param.isResultObjExist());
		assertEquals("97", param.score);
		assertEquals("http://viewer-host.example/a.html", param.webUrl);
		assertTrue(param.isHttpOrHttpsUrl);
		assertFalse(param.isExternalBrowse || param.isMovieUrl || param.isArContent);
		assertEquals("http://viewer-host.example/a.html",
				param.resultObj.getJSONObject("user").getJSONObject("web").getString("url"));
		assertEquals("97", param.resultObj.getJSONObject("base").getString("score"));
	}

	@Test
	public void movieResultCarriesLoopExternalAndAfterUrl() {
		// The &amp; escapes become plain & in the parsed url. The part before ? becomes webUrl,
		// and loop and on_external set flags. display_url takes the rest of the string, including
		// its own ?x=1&y=2, so y=2 stays in afterWebUrl and is not read as a movie option.
		SireParam param = parse("<result><userdata><sire><web><url>http://v.example/m.mp4?loop=true&amp;on_external=true"
				+ "&amp;display_url=https://v.example/after.html?x=1&amp;y=2</url></web></sire></userdata></result>");
		assertTrue(param.isMovieUrl);
		assertEquals("http://v.example/m.mp4", param.webUrl);
		assertTrue(param.isMovieLoop);
		assertTrue(param.isExternalBrowse);
		assertEquals("https://v.example/after.html?x=1&y=2", param.afterWebUrl);
	}

	@Test
	public void movieParameterWithoutValueIsSkipped() {
		// autoplay has no =value. It is skipped, and the loop and display_url that follow are
		// still read.
		SireParam param = parse("<result><userdata><sire><web><url>http://v.example/m.mp4?autoplay&amp;loop=true"
				+ "&amp;display_url=https://v.example/a.html</url></web></sire></userdata></result>");
		assertTrue(param.isMovieUrl);
		assertTrue(param.isMovieLoop);
		assertEquals("https://v.example/a.html", param.afterWebUrl);
	}

	@Test
	public void outerModeAndErrorsAndNotFound() throws Exception {
		assertTrue(parse("<result><userdata><sire><web><url>http://v.example/</url><mode>outer</mode></web>"
				+ "</sire></userdata></result>").isExternalBrowse);
		// With no result element the error code is 2. Under json, an ftp url gives error code 1.
		SireParam wrong = parse("<other/>");
		assertEquals(2, wrong.resultObj.getJSONObject("error").getInt("code"));
		SireParam badJson = parse("<result><userdata><sire><json><url>ftp://v.example/</url></json></sire></userdata></result>");
		assertEquals(1, badJson.resultObj.getJSONObject("error").getInt("code"));
		// An empty SearchResult parses, but with no result object.
		assertFalse(parse("").isResultObjExist());
		// Input that is JSON rather than XML gives null instead of a SireParam.
		assertNull(SireUtil.parseResult("{\"result\":[]}"));
	}
}
