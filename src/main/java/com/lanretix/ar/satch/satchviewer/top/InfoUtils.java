/*
 * Reads an RSS-style XML feed to decide which notices to show: a newer app version, the latest
 * news item, and positive and negative labels taken straight from the feed. parse walks the XML
 * with a pull parser, keeps items whose date parsed, compares the feed's version with the
 * installed and the last announced version, and compares the newest item's date with the last one
 * shown. Both checks persist what they announce in the private "satchviewer" SharedPreferences so
 * the same value is not reported twice in a row, and InfoResult carries whatever was found.
 */
package com.lanretix.ar.satch.satchviewer.top;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Xml;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.util.ApplicationUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class InfoUtils {


    /**
     * Each field stays null unless parse set it; the isEmpty checks treat null and empty strings
     * alike.
     */
    public static class InfoResult {
        private String mMessage = null;
        private String mPositive = null;
        private String mNegative = null;
        private String mVersionInfo = null;
        public void setMessage(String message) {
            mMessage = message;
        }
        public String getMessage() {
            return mMessage;
        }
        public void setPositive(String positive) {
            mPositive = positive;
        }
        public String getPositive() {
            return mPositive;
        }
        public void setNegative(String negative) {
            mNegative = negative;
        }
        public String getNegative() {
            return mNegative;
        }
        public void setVersionInfo(String versionInfo) {
            mVersionInfo = versionInfo;
        }
        public String getVersionInfo() {
            return mVersionInfo;
        }
        public boolean isEmptyMessage() {
            return TextUtils.isEmpty(mMessage);
        }
        public boolean isEmptyPositive() {
            return TextUtils.isEmpty(mPositive);
        }
        public boolean isEmptyNegative() {
            return TextUtils.isEmpty(mNegative);
        }
        public boolean isEmptyVersionInfo() {
            return TextUtils.isEmpty(mVersionInfo);
        }
    }

    /**
     * Dotted version string split into parts for ordering; left unsplit when set to null or empty.
     */
    private static class VersionName {
        private String mVersionName;
        private String[] mVersionNameArr;
        private int mVersionNameSize;
        public VersionName() {
        }
        public void setVersionName(String versionName) {
            mVersionName = nvl(versionName);
            if(mVersionName.length()>0) {
                mVersionNameArr = mVersionName.split("\\.");
                mVersionNameSize = mVersionNameArr.length;
            }
        }
        public boolean isEmpty() {
            return TextUtils.isEmpty(mVersionName);
        }
        public String getVersionName() {
            return mVersionName;
        }
        public String[] getVersionNameArr() {
            return mVersionNameArr;
        }
        public int getVersionNameSize() {
            return mVersionNameSize;
        }
        /**
         * Equal strings give 0 and an empty version sorts lowest. Otherwise parts are compared
         * pairwise up to the shorter count: a longer part wins, so "10" beats "9", and
         * equal-length parts compare as text. If all shared parts match, the longer whole string
         * wins, e.g. "1.2.1" against "1.2" returns 5 - 3 = 2. Only the sign matters.
         */
        public int compareTo(VersionName vn) {
            int ret = 0;
            if(mVersionName.equals(vn.getVersionName())) {
                ret = 0;
            } else if(this.isEmpty()) {
                ret = -1;
            } else if(vn.isEmpty()) {
                ret = 1;
            } else {
                int roop;
                if(mVersionNameSize < vn.getVersionNameSize()) {
                    roop = mVersionNameSize;
                } else {
                    roop = vn.getVersionNameSize();
                }
                for(int i = 0; i<roop; i++) {
                    String myStr = mVersionNameArr[i];
                    String vnStr = vn.getVersionNameArr()[i];
                    if(!myStr.equals(vnStr)) {
                        if(myStr.length() != vnStr.length()) {
                            return myStr.length() - vnStr.length();
                        } else if(myStr.compareTo(vnStr)!=0) {
                            return myStr.compareTo(vnStr);
                        }
                    }
                }
                return mVersionName.length() - vn.getVersionName().length();
            }
            return ret;
        }
        private String nvl(String var) {
            return (var == null) ? "" : var;
        }

    }

    private static class RssItem {
        private String mTitle;
        private Date mDate;

        public RssItem() {
        }
        public void setTitle(String title) {
            mTitle = title;
        }
        public String getTitle() {
            return mTitle;
        }
        /**
         * On a ParseException the date stays null, and parse then drops the item at its closing
         * tag.
         */
        public void setDate(String dateString) {
            try {
                mDate = mSdf.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        public Date getDate() {
            return mDate;
        }
    }

    /**
     * Shared by every parse to read pubDate and to format the message; the pattern expects year,
     * month and day separated by dots.
     */
    private static SimpleDateFormat mSdf = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    public static InfoResult parse(Context context, String rssBody) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader(rssBody));
        List<RssItem> itemList = new ArrayList<RssItem>();
        RssItem rssItem = null;
        InfoResult res = new InfoResult();

        VersionName packageVn = new VersionName();
        VersionName checkedVn = new VersionName();
        VersionName inforssVn = new VersionName();

        // 最新リリースバージョン情報
        final String PREFS_NAME = "satchviewer";
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String CHECKED_VERSION = context.getString(R.string.SHARED_KEY_CHECKED_VERSION);
        checkedVn.setVersionName(prefs.getString(CHECKED_VERSION, ""));

        // 現在のバージョン
        packageVn.setVersionName(ApplicationUtils.getVersionName(context));
        // Chooses which store tag supplies the advertised version: the google tag when true, the
        // other store tag otherwise.
        final boolean isGooglePlay = ApplicationUtils.isGooglePlay(context);

        int eventType = xpp.getEventType();
        // 解析終了まで
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            // 開始タグ
            case XmlPullParser.START_TAG:
                String tagName = xpp.getName();
                // The item tag is matched case-sensitively, unlike the others; nextText moves the
                // parser to the element's end tag, so next() continues after it.
                if("item".equals(tagName)) {
                    rssItem = new RssItem();
                } else if("positive".equalsIgnoreCase(tagName)) {
                    res.setPositive(xpp.nextText());
                } else if("negative".equalsIgnoreCase(tagName)) {
                    res.setNegative(xpp.nextText());
                } else if("au".equalsIgnoreCase(tagName)&&(!isGooglePlay)) {
                    inforssVn.setVersionName(xpp.nextText());
                } else if("google".equalsIgnoreCase(tagName)&&isGooglePlay) {
                    inforssVn.setVersionName(xpp.nextText());
                }

                // title and pubDate are recorded only inside an item, so channel-level titles are
                // ignored; a repeated tag in one item overwrites the earlier value.
                if(rssItem != null) {
                    if ("title".equalsIgnoreCase(tagName)) {
                        rssItem.setTitle(xpp.nextText());
                    } else if ("pubDate".equalsIgnoreCase(tagName)) {
                        rssItem.setDate(xpp.nextText());
                    }
                }
                break;

            // 終了タグ
            case XmlPullParser.END_TAG:
                if ("item".equals(xpp.getName())) {
                    // Items without a usable date are skipped so sorting and comparison stay safe.
                    if (rssItem.getDate() != null) {
                        itemList.add(rssItem);
                    }
                    rssItem = null;
                }
                break;
            }
            eventType = xpp.next();
        }

        // バージョン通知確認表示
        if (packageVn.compareTo(inforssVn) < 0
                && inforssVn.compareTo(checkedVn) != 0) {
            SharedPreferences.Editor veditor = prefs.edit();
            veditor.putString(CHECKED_VERSION, inforssVn.getVersionName());
            veditor.commit();
            res.setVersionInfo(inforssVn.getVersionName());
        }

        // お知らせ通知確認表示
        if (!itemList.isEmpty()) {
            // 日付の降順にソート
            Collections.sort(itemList, new Comparator<RssItem>() {
                @Override
                public int compare(RssItem lhs, RssItem rhs) {
                    int result=lhs.getDate().compareTo(rhs.getDate());
                    if(result>0) {
                        return -1;
                    } else if(result==0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            // 最新のお知らせ
            RssItem tmpRssItem = itemList.get(0);
            final String PREV_DATE = context.getString(R.string.SHARED_KEY_PREV_DATE);
            // With nothing stored, prevDate is the epoch (0 ms), so any real item date differs and
            // the first run shows the newest item.
            Date prevDate = new Date(prefs.getLong(PREV_DATE, 0L));
            // Any difference, older or newer, counts as new; the message is the dot-formatted
            // date, a newline, then the title.
            if (tmpRssItem.getDate().compareTo(prevDate) != 0) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREV_DATE, tmpRssItem.getDate().getTime());
                editor.commit();
                final String message = mSdf.format(tmpRssItem.getDate()) + "\n"
                        + tmpRssItem.getTitle();
                res.setMessage(message);
            }
        }

        return res;
    }

}
