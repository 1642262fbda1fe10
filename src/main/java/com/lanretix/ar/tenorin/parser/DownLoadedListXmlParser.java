/*
 * Builds a list of downloaded content items from a list XML in which each cinfo element holds
 * fields such as cid, cname, dldate, price, provider, music, motion and limitdate. A DataListItem
 * is begun at each cinfo start tag and filled field by field as child start tags arrive. It is
 * appended to the list when cinfo closes. Parser and IO errors are printed, and the items
 * completed so far are returned.
 */
package com.lanretix.ar.tenorin.parser;

import com.lanretix.ar.tenorin.DataListItem;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** ダウンロード済みリストを解析するパーサー **/
public class DownLoadedListXmlParser {
	/** <cid> <cid/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_CID = "cid";
	/** <cname> <cname/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_CNAME = "cname";
	/** <dldate> <dldate/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_DLDATE = "dldate";
	/** <price> <price/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_PRICE = "price";
	/** <provider> <provider/>タグ **/
	private static final String TAG_CINFOLIST_CINFO_PROVIDER = "provider";
	/** <music></music>タグ **/
	private static final String TAG_CINFOLIST_CINFO_MUSIC = "music";
	/** <motion></motion>タグ **/
	private static final String TAG_CINFOLIST_CINFO_MOTION = "motion";
	/** <cinfo><cinfo/>タグ **/
	private static final String TAG_CINFOLIST_CINFO = "cinfo";
	/** <limitdate></limitdate> **/
	private static final String TAG_CINFOLIST_CINFO_LIMITDATE = "limitdate";
	
	/**
     * ダウンロード済みリストXMLを解析する。
     * 
     * @param strXml
     * @return コンテンツリスト配列
     */
    public static List<DataListItem> parseMarketDataListXml(String strXml) {

        XmlPullParser xmlPullParser = null;
        // Never null: an input without any cinfo element, or one that fails before the first cinfo
        // closes, yields an empty list.
        List<DataListItem> downloadDataList = new ArrayList<DataListItem>();
        try {
        	// XMLパーサ設定
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            xmlPullParser = factory.newPullParser();

            StringReader stringReader = new StringReader(strXml);
            xmlPullParser.setInput(stringReader);

            // Fields that come before the first cinfo start go into this item. That start tag
            // replaces it, so it never reaches the list.
            DataListItem targetItem = new DataListItem();
            // XML解析
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // タグ取得
                        name = xmlPullParser.getName();
                        if (name != null) {
                        	// A cinfo start always begins a fresh item, so values never carry over
                        	// from the previous entry. A field tag placed after one cinfo closes
                        	// and before the next opens writes into the item already added.
                        	if(name != null && name.equals(TAG_CINFOLIST_CINFO)){
	                        	//新しいタグ
                        		targetItem = new DataListItem();
                        	} else  if(name.equals(TAG_CINFOLIST_CINFO_CID)){
	                        	event = xmlPullParser.next(); 
	                            if (event == XmlPullParser.TEXT) {
	                            	targetItem.setContentId(xmlPullParser.getText());
	                            }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_CNAME)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                            targetItem.setContentName(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_DLDATE)) {
	                        	event = xmlPullParser.next(); 
		                        if (event == XmlPullParser.TEXT) {
		                        	targetItem.setDownloadDate(xmlPullParser.getText());
		                        }
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_PRICE)) {
	                        	// For example, <price> 300 </price> gives 300. Text that is not an
	                        	// integer after trimming throws NumberFormatException, which is
	                        	// not caught and ends the whole parse.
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
	                        } else  if(name.equals(TAG_CINFOLIST_CINFO_LIMITDATE)) {
	                            event = xmlPullParser.next(); 
	                            if (event == XmlPullParser.TEXT) {
	                                targetItem.setLimitDate(xmlPullParser.getText());
	                            }
	                        }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // タグ取得
                        name = xmlPullParser.getName();
                        if (name != null) {
                        	// The item is appended on the end tag, not the start, so it enters the
                        	// list only after all its fields have been read. For example,
                        	// <cinfo><cid>A</cid><price>100</price></cinfo> adds one item with
                        	// content id A and price 100.
                        	if(name != null && name.equals(TAG_CINFOLIST_CINFO)){
                        		//タグが終了するのでリストに中身を追加する
                        		downloadDataList.add(targetItem);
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
        // After a caught XmlPullParserException or IOException, this holds only the items whose
        // cinfo end tag was reached.
        return downloadDataList;
    }
}
