/*
 * Turns the 3D content settings XML into a ContentsConfig, and separately reads just its version
 * number. parseContentConfig_v2 creates the config when it meets setting and then fills it from
 * the tags that follow. Text-bodied tags are read with one next() into setters, while translate
 * and rotation are read from x, y and z attributes into the Tuple objects returned by the config's
 * getters. parseContentVersion scans the same kind of document for version text only and returns
 * it as an int. Both methods print and swallow parser and IO errors and return whatever they had
 * gathered.
 */
package com.lanretix.ar.tenorin.parser;

import com.lanretix.ar.tenorin.ContentsConfig;
import com.lanretix.ar.tenorin.Tuple;
import com.lanretix.ar.tenorin.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** 圧縮ファイル内の3Dデータ設定ファイルを解析するパーサークラス **/
public class ContentConfigXmlParser {

	/** <setting> <setting/>タグ **/
	private static final String TAG_SETTING = "setting";
	/** <model> <model/>タグ **/
	private static final String TAG_MODEL = "model";
	/** <texture> <texture/>タグ **/
	private static final String TAG_TEXTURE = "texture";
	/** <scale> <scale/>タグ **/
	private static final String TAG_SCALE = "scale";
	/** <translate> <translate/>タグ **/
	private static final String TAG_TRANSLATE = "translate";
	/** <shadow> <shadow/>タグ **/
	private static final String TAG_SHADOW = "shadow";
	/** <rotation> <rotation/>タグ **/
	private static final String TAG_ROTATION = "rotation";
	/** <polygon> <polygon/>タグ **/
	private static final String TAG_PMM = "polygon";
	/** <waitframe> <waitframe/>タグ **/
	private static final String TAG_WAIT_FRAME = "waitframe";
	/** <music> <music/>タグ **/
	private static final String TAG_MUSIC = "music";
	/** <icon> <icon/>タグ **/
	private static final String TAG_ICON = "icon";
	/** <url> <url/>タグ **/
	private static final String TAG_URL = "url";
    /** <version> <version/>タグ **/
    private static final String TAG_VERSION = "version";
	/** x属性 **/
	private static final String ATTRIBUTE_TUPLE_X = "x";
	/** y属性 **/
	private static final String ATTRIBUTE_TUPLE_Y = "y";
	/** z属性 **/
	private static final String ATTRIBUTE_TUPLE_Z = "z";
	
	/**
	 * Version2のXMLを解析するメソッド
	 * @param strXml XML
	 * @return 解析後のContentsConfig
	 */
    public static ContentsConfig parseContentConfig_v2(String strXml) {

        XmlPullParser xmlPullParser = null;
        // Stays null until a setting start tag is seen, so any other recognised tag before it
        // throws NullPointerException on this reference, and a document without setting returns
        // null. A second setting tag replaces the object and drops all values read so far.
        ContentsConfig contentsConfig = null;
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
                        if (name != null) {
                        	if(name != null && name.equals(TAG_SETTING)) {
                        		contentsConfig = new ContentsConfig();
                        	} else if(name.equals(TAG_MODEL)) {
                        		// Each text tag advances one event. If the element is empty, the
                        		// next event is END_TAG, the check fails and the field is left
                        		// alone; otherwise the TEXT event is consumed and the loop's
                        		// next() lands on the closing tag.
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	contentsConfig.addModel(xmlPullParser.getText());
                                }
                        	} else if(name.equals(TAG_TEXTURE)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	contentsConfig.addTexture(xmlPullParser.getText());
                                }
                        	} else if(name.equals(TAG_SCALE)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	// Text that Double.parseDouble cannot read throws
                                	// NumberFormatException, which is not caught here and ends the
                                	// whole parse.
                                	contentsConfig.setScale(Double.parseDouble(xmlPullParser.getText()));
                                }
                        	} else if(name.equals(TAG_TRANSLATE)) {
                        		// No next() is called here, because the values come from
                        		// attributes of the start tag itself. For example, <translate
                        		// x="0" y="1.5" z="-2"/> sets X 0, Y 1.5 and Z -2 on the Tuple
                        		// from getTranslate. An absent attribute gives null from
                        		// getAttributeValue, and Double.parseDouble(null) throws
                        		// NullPointerException.
                        		Tuple translate = contentsConfig.getTranslate();
        						translate.setX(Double.parseDouble(xmlPullParser.getAttributeValue(null, ATTRIBUTE_TUPLE_X)));
        						translate.setY(Double.parseDouble(xmlPullParser.getAttributeValue(null, ATTRIBUTE_TUPLE_Y)));
        						translate.setZ(Double.parseDouble(xmlPullParser.getAttributeValue(null, ATTRIBUTE_TUPLE_Z)));
                        	} else if(name.equals(TAG_SHADOW)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	contentsConfig.setShadowSetting(xmlPullParser.getText());
                                }
                        	} else if(name.equals(TAG_ROTATION)) {
                        		// Same attribute reading as translate, applied to the Tuple
                        		// returned by getRotatation.
                        		Tuple rotate = contentsConfig.getRotatation();
        						rotate.setX(Double.parseDouble(xmlPullParser.getAttributeValue(null, ATTRIBUTE_TUPLE_X)));
        						rotate.setY(Double.parseDouble(xmlPullParser.getAttributeValue(null, ATTRIBUTE_TUPLE_Y)));
        						rotate.setZ(Double.parseDouble(xmlPullParser.getAttributeValue(null, ATTRIBUTE_TUPLE_Z)));
                        	} else if(name.equals(TAG_PMM)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	contentsConfig.setPMMName(xmlPullParser.getText());
                                }
                        	} else if(name.equals(TAG_WAIT_FRAME)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	// The wait frame count is passed on as the raw string; this
                                	// method does no number parsing for it.
                                	contentsConfig.setWaitFrameCount(xmlPullParser.getText());
                                }
                        	} else if(name.equals(TAG_MUSIC)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	contentsConfig.setMusicName(xmlPullParser.getText());
                                }
                        	} else if(name.equals(TAG_ICON)) {
                        		event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                	// Only the exact text "1" turns the icon flag on; "0", "true"
                                	// or " 1" with a space all give false.
                                	contentsConfig.setHasIcon(xmlPullParser.getText().equals("1") ? true : false);
                                }
                        	} else if(name.equals(TAG_URL)) {
                                event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                    contentsConfig.setUrl(xmlPullParser.getText());
                                }
                            } else if(name.equals(TAG_VERSION)) {
                                event = xmlPullParser.next(); 
                                if (event == XmlPullParser.TEXT) {
                                    // Stored as text here; parseContentVersion is the method that
                                    // yields the version as an int.
                                    contentsConfig.setVersion(xmlPullParser.getText());
                                }
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();

            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
        // If a parser or IO error comes after setting, the partly filled config is returned; if it
        // comes before setting, null is returned.
        return contentsConfig;
    }

    /**
     * コンテンツバージョンを取得する。
     * 
     * @param strXml
     * @return コンテンツバージョン
     */
    public static int parseContentVersion(String strXml)
    {
        Log.v("-in-");
        
        XmlPullParser xmlPullParser = null;
        // The default of 1 is returned when the document has no version element with text, and
        // also when parsing fails before one is found.
        int version = 1;

        try
        {
            // XMLパーサ設定
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            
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
                        if (xmlPullParser.getName().equals(TAG_VERSION))
                        {
                            // 次のイベント(タグの中身１)
                            eventType = xmlPullParser.next();
                            // Text that is still non-numeric after trimming throws
                            // NumberFormatException from Integer.valueOf, which this method does
                            // not catch.
                            if (eventType == XmlPullParser.TEXT)
                            {
                                // The loop does not stop here, so the last version tag with text
                                // wins. The text is trimmed first, so " 2" gives 2.
                                version = Integer.valueOf(xmlPullParser.getText().trim());
                            }
                        }
                        break;
                    default:
                        break;
                }
                // After a TEXT read this moves onto the version end tag; after a non-text read it
                // steps past that event.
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

        return version;
    }
}
