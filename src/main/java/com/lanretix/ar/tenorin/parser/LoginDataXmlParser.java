/*
 * Reads the result code and session ID from a login response XML into a LoginDataItem. The method
 * scans every start tag and takes the text of the errcode and sid elements as raw strings. It
 * returns the item even when tags are missing or the parser fails.
 */
package com.lanretix.ar.tenorin.parser;

import com.lanretix.ar.tenorin.LoginDataItem;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** ログインデータを解析するパーサー **/
public class LoginDataXmlParser {
	/** <errcode></errcode> 結果コード **/
	private static final String TAG_LOGIN_CODE = "errcode";
	/** <sid></sid> セッションID **/
	private static final String TAG_LOGIN_SESSION_ID = "sid";
	
	/**
     * XMLを解析して幾つかの要素を取得する
     * 
     * @param strXml
     * @return ログインデータアイテム。
     */
    public static LoginDataItem parseLoginDataXml(String strXml) {

        XmlPullParser xmlPullParser = null;
        // Created before parsing so the method never returns null; any field whose tag is absent
        // keeps its initial value.
        LoginDataItem currentItem = new LoginDataItem();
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
                        // On a START_TAG event getName is not null, so equals can be called
                        // without a null check.
                        if(name.equals(TAG_LOGIN_CODE)) {
                        	event = xmlPullParser.next(); 
                            if (event == XmlPullParser.TEXT) {
                            	// The code is stored as text, with no trimming or number parsing,
                            	// unlike CheckErrorXmlParser, which turns the same element into an
                            	// int.
                            	currentItem.setLoginCode(xmlPullParser.getText());
                            }
                        } else if(name.equals(TAG_LOGIN_SESSION_ID)) {
                        	event = xmlPullParser.next(); 
                            if (event == XmlPullParser.TEXT) {
                            	// If sid appears more than once, the last one with text wins,
                            	// because the scan continues to the end of the document.
                            	currentItem.setLoginSessionId(xmlPullParser.getText());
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
