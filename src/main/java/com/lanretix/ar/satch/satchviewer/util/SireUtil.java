/*
 * Parses an image-search result string with a namespace-aware SAX reader and a SireHandler, then
 * returns the handler's SireParam. If parsing or parser setup throws, it logs the error and
 * returns null.
 */
package com.lanretix.ar.satch.satchviewer.util;

import com.lanretix.ar.satch.satchviewer.handler.SireHandler;
import com.lanretix.ar.satch.satchviewer.model.SireParam;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 画像検索(SIRE)の結果XMLを解析する
 */
public class SireUtil {

	/**
	 * SearchResult XMLを解析する
	 * @param xml 検索サーバーの応答
	 * @return 解析結果。XMLとして読めない場合はnull
	 */
	public static SireParam parseResult(String xml) {
		// A null xml makes StringReader throw, which is caught here like a parse error, so the
		// result is null.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// SireHandler compares local names
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			SireHandler handler = new SireHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
			return handler.getSireParam();
		} catch (Exception e) {
			Log.w("SireUtil", "parse error " + e);
			return null;
		}
	}
}
