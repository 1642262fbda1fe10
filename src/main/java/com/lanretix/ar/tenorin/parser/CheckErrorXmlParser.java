/*
 * Reads the numeric result code from a server XML response. getErrorCode walks the document with a
 * pull parser until the first errcode element that holds text, parses that text as an int and
 * returns it. The int constants give names to code values from 0 to 7, but the method returns the
 * parsed number as is, without checking it against them. When no such element exists or the parser
 * throws, the result stays 0, which equals SUCCESS.
 */
package com.lanretix.ar.tenorin.parser;

import com.lanretix.ar.tenorin.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** システムエラー判定をおこなうパーサー **/
public class CheckErrorXmlParser {
	/**
	 * Only the first matching element that has text is read, because the scan stops there.
	 */
	private final static String TAG_ERRORCODE = "errcode";
	/** 成功判定 **/
	public final static int SUCCESS = 0;
	/** 認証エラー判定 **/
	public final static int CERTIFICATION_ERROR = 1;
	/** メンテナンス判定 **/
	public final static int MAINTENANCE = 2;
	/** コネクションエラー判定 **/
	public final static int CONNECTION_ERROR = 3;
	/** システムエラー判定 **/
	public final static int SYSTEM_ERROR = 4;
	/** 決済エラー判定 **/
	public final static int KESSAI_ERROR = 5;
	/** 決済キャンセル判定 **/
	public final static int KESSAI_CANCEL = 6;
	/** セッションIDの期限切れ判定 **/
	public final static int SESSION_ID_EXPIRE = 7;
	
    /**
     * エラー判定。
     * 
     * @param strXml
     * @return エラーコード
     */
    public static int getErrorCode(String strXml)
    {
        XmlPullParser xmlPullParser = null;
        // Starts at 0 (SUCCESS), so an input with no errcode element, or one that fails to parse
        // as XML, reports success.
        int errorCode = 0;

        try
        {
            // XMLパーサ設定
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParser = xmlPullParserFactory.newPullParser();

            StringReader stringReader = new StringReader(strXml);
            xmlPullParser.setInput(stringReader);

            // XML解析
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // タグ取得
                        if (xmlPullParser.getName().equals(TAG_ERRORCODE))
                        {
                            // 次のイベント(タグの中身１)
                            eventType = xmlPullParser.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                // The text is not trimmed, so " 4" or a non-numeric body throws
                                // NumberFormatException, which is not caught here and reaches the
                                // caller.
                                errorCode = Integer.parseInt(xmlPullParser.getText());

                                // 見つかったらそれ以上の解析をしない
                                eventType = XmlPullParser.END_DOCUMENT;
                                // Setting END_DOCUMENT and jumping to the loop test ends the loop
                                // at once, without the next() at the bottom of the loop.
                                continue;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (XmlPullParserException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        
        // Logs the input after normal completion and after a caught parser or IO exception; a
        // NumberFormatException from the parse skips this.
        Log.v("XML:" + strXml);
        Log.v("-out-");

        return errorCode;
    }
}
