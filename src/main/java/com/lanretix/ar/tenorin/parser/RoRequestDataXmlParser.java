/*
 * Takes the text of the rodata element from an XML response and puts it into a RoRequestDataItem.
 * The method scans all start tags and stores the rodata body as a raw string. It returns the item
 * whether or not the tag was found and whether or not parsing failed.
 */
package com.lanretix.ar.tenorin.parser;

import com.lanretix.ar.tenorin.RoRequestDataItem;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** 「RO」リクエストデータを解析するパーサー **/
public class RoRequestDataXmlParser {
	
	/** <rodata> <rodata/>タグ **/
	private static final String TAG_RO_RESPONSE_DATA = "rodata";
	
	/**
	 * XMLを解析して幾つかの要素を取得する
	 * @param strXml
	 * @return ROリクエストデータアイテム
	 */
    public static RoRequestDataItem parseRoRequestDataXml(String strXml) {

        XmlPullParser xmlPullParser = null;
        // Created up front so the result is never null; without a rodata element that has text,
        // its data stays at its initial value.
        RoRequestDataItem currentItem = new RoRequestDataItem();
        try {
        	// XMLパーサ設定
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            xmlPullParser = factory.newPullParser();

            StringReader stringReader = new StringReader(strXml);
            xmlPullParser.setInput(stringReader);

            // XML解析
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // タグ取得
                        name = xmlPullParser.getName();
                        if(name.equals(TAG_RO_RESPONSE_DATA)) {
                        	event = xmlPullParser.next(); 
                            if (event == XmlPullParser.TEXT) {
                            	// The text is not trimmed. If several rodata elements have text,
                            	// the last one wins, because the scan runs to the end of the
                            	// document.
                            	currentItem.setRoResponseData(xmlPullParser.getText());
                            }
                        } 
                        break;
                    default:
                        break;
                }
                event = xmlPullParser.next();
            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
        return currentItem;
    }
}
