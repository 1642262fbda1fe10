/*
 * Builds the list of market content items from a list XML in which each cinfo element carries
 * fields such as cid, cname, explain, price, provider, music, motion, stit, surl, pflg, dldate,
 * rdate, limitdate and acid. It works like the downloaded-list parser: a fresh MarketDataListItem
 * starts at each cinfo start tag, child start tags fill it from their text, and the cinfo end tag
 * appends it. Parser and IO errors are printed, and the items completed before the error are
 * returned.
 */
package com.lanretix.ar.tenorin.parser;

import com.lanretix.ar.tenorin.MarketDataListItem;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** マーケットのコンテンツデータを解析するパーサー **/
public class MarketDataListXmlParser {
	/** <cid> <cid/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_CID = "cid";
	/** <cname> <cname/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_CNAME = "cname";
	/** <explain> <explain/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_EXPLANE = "explain";
	/** <price> <price/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_PRICE = "price";
	/** <provider> <provider/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_PROVIDER = "provider";
	/** <music> <music/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_MUSIC = "music";
	/** <motion> <motion/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_MOTION = "motion";
	/** <stit> <stit/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_STIT = "stit";
	/** <surl> <surl/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_SURL = "surl";
	/** <pflg> <pflg/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_PFLG = "pflg";
	/** <dldate> <dldate/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_DLDATE = "dldate";
	/** <rdate> <rdate/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_RDATE = "rdate";
	/** <limitdate> <limitdate/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_LIMITDATE = "limitdate";
	/** <acid> <acid/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_CONTENTSID = "acid";
	/** <cinfo><cinfo/>タグ **/
	private static final String TAG_CINFOLIST_CINFO = "cinfo";
	
	/**
     * マーケットのコンテンツリストXMLを解析する。
     * 
     * @param strXml
     * @return コンテンツリスト配列
     */
    public static List<MarketDataListItem> parseMarketDataListXml(String strXml) {

        XmlPullParser xmlPullParser = null;
        // Returned even when empty, so the result is never null.
        List<MarketDataListItem> downloadDataList = new ArrayList<MarketDataListItem>();
        try {
        	// XMLパーサ設定
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            xmlPullParser = factory.newPullParser();

            StringReader stringReader = new StringReader(strXml);
            xmlPullParser.setInput(stringReader);

            // Only holds fields that come before the first cinfo; that start tag replaces it, so
            // it is never added.
            MarketDataListItem targetItem = new MarketDataListItem();
            // XML解析
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // タグ取得
                        name = xmlPullParser.getName();
                        if (name != null) {
                        	// Each cinfo begins a new item, so fields never carry over between
                        	// entries. A field tag placed between one cinfo end and the next cinfo
                        	// start writes into the item already appended.
                        	if(name != null && name.equals(TAG_CINFOLIST_CINFO)){
	                        	//新しいタグ
                        		targetItem = new MarketDataListItem();
                        	} else  if(name.equals(TAG_CINFOLIST_CINFO_CID)){
	                        	// Every text field follows the same pattern: one next() moves to
	                        	// the element's content. An empty element gives END_TAG instead of
	                        	// TEXT, and the field is left unset.
	                        	event = xmlPullParser.next();
	                            if (event == XmlPullParser.TEXT) {
	                            	targetItem.setContentId(xmlPullParser.getText());
	                            }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_CNAME)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                            targetItem.setContentName(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_EXPLANE)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setExplane(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_PRICE)) {
	                        	// For example, " 500 " is trimmed and becomes 500. Any text that
	                        	// is not a whole number after trimming throws
	                        	// NumberFormatException, which is not caught and ends the parse
	                        	// with no list returned.
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	String price = xmlPullParser.getText();
		                        	// parseInt does not trim, so the text is trimmed first.
		                        	targetItem.setPrice(Integer.parseInt(price.trim()));
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_PROVIDER)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setProvider(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_MUSIC)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setMusicName(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_MOTION)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setMotionName(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_STIT)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setSiteTitle(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_SURL)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setSiteUrl(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_PFLG)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	// Only the exact text "1" sets pay to true; "0", "true" or "1
		                        	// " with a trailing space gives false, and an empty pflg
		                        	// leaves the field unset.
		                        	targetItem.setPay(xmlPullParser.getText().equals("1") ? true : false);
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_DLDATE)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setDownloadDate(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_RDATE)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setReleaseDate(xmlPullParser.getText());
		                        }
	                        } else if(name.equals(TAG_CINFOLIST_CINFO_LIMITDATE)) {
	                            event = xmlPullParser.next(); 
	                            if (event == XmlPullParser.TEXT) {
	                            	targetItem.setLimitDate(xmlPullParser.getText());
	                            }
	                        } else if(name.equals(TAG_CINFOLIST_CINFO_CONTENTSID)) {
	                            event = xmlPullParser.next(); 
	                            if (event == XmlPullParser.TEXT) {
	                            	targetItem.setAMContentId(xmlPullParser.getText());
	                            }
	                        }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // タグ取得
                        name = xmlPullParser.getName();
                        if (name != null) {
                        	// The item joins the list only after all its child tags are read. For
                        	// example, <cinfo><cid>7</cid><pflg>1</pflg></cinfo> adds one item
                        	// with content id "7" and pay true.
                        	if(name != null && name.equals(TAG_CINFOLIST_CINFO)){
                        		//タグが終了するのでリストに中身を追加する
                        		downloadDataList.add(targetItem);
                        	}
                        }
                        break;
                    default:
                        break;
                }
                // After a TEXT field is consumed, this next() moves onto that field's end tag,
                // which the END_TAG case ignores unless it is cinfo.
                event = xmlPullParser.next();

            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
        // After a caught error, this holds only the items whose cinfo end tag was reached.
        return downloadDataList;
    }
}
