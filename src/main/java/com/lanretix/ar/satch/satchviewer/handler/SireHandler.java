/*
 * Turns a search-result XML document, delivered as SAX callbacks, into a SireParam that holds flat
 * fields plus resultObj, a JSON mirror of the tags. The SireParam is created in
 * setDocumentLocator, so the parser must call that before any element event. startElement and
 * endElement keep a stack of open element names and act on the enclosing element: startElement
 * creates the nested base, user, web, tracker and json objects, and endElement writes each leaf's
 * text into them and into the matching fields. Once mMakeFinishFlag is set, every later callback
 * returns at once; getSireParam is read after parsing.
 */
package com.lanretix.ar.satch.satchviewer.handler;

import android.webkit.URLUtil;

import com.lanretix.ar.satch.satchviewer.model.SireParam;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SireHandler extends BaseContentHandler {

    private final static String ROOT_TAG = "SearchResult";
    private final static String RESULT_TAG = "result";
    private final static String SCORE_TAG = "score";
    private final static String URL_TAG = "url";
    private final static String MODE_TAG = "mode";
    private final static String TRACKER_TAG = "tracker";
    private final static String ARCONTENT_TAG = "arcontent";
    private final static String SCANURL_TAG = "scanurl";
    private final static String USERDATA_TAG = "userdata";
    private final static String SIRE_TAG = "sire";
    private final static String NAME_TAG = "name";
    private final static String CONTENT_TAG = "content";
    private final static String WEB_TAG = "web";
    private final static String JSON_TAG = "json";

    /**
     * Codes that setError writes to error.code: 1 for a json url that is not http or https, 2 for
     * an unexpected element directly under SearchResult.
     */
    private final static int ERR_INVALID_URL = 1;
    private final static int ERR_INVALID_SIRE = 2;

    private final static String JS_PROP_BASE = "base";
    private final static String JS_PROP_USER = "user";
    private final static String JS_PROP_EPTAG = "parent";
    private final static String JS_PROP_ETAG = "tag";
    private final static String JS_PROP_ECODE = "code";

    /**
     * Names of the currently open elements, innermost on top; the top before a push or after a pop
     * is the parent that decides what each event does.
     */
    private final Stack<String> elmStack = new Stack<String>();

    private SireParam mParam;

    /**
     * Text buffer of the most recently opened element; each startElement replaces it and each
     * endElement sets it to null, so only elements without child elements end up with text.
     */
    private StringBuilder leaf;
    private String parent;
    private String current;

    /**
     * baseObj is resultObj.base, created when result opens; userObj is resultObj.user, fetched
     * when sire opens under userdata, and must be set before any web, tracker, name or json
     * element ends.
     */
    private JSONObject baseObj = null;
    private JSONObject userObj = null;

    private final static String JS_PROP_WEB = "web";
    private final static String JS_PROP_TRACKER = "tracker";
    private final static String JS_PROP_JSON = "json";
    private final static String JS_PROP_ERROR = "error";
    private final static String JS_PROP_NAME = "name";

    /**
     * Set on normal completion as well as on errors: after result closes, an external URL, outer
     * mode, an error or any JSONException, all further SAX events are ignored.
     */
    private boolean mMakeFinishFlag;

    @Override
    public void setDocumentLocator(final Locator locator) {
        // 作成開始
        mParam = new SireParam();
        // Starts empty, so SireParam.isResultObjExist stays false until base, user or error is
        // added.
        mParam.resultObj = new JSONObject();
        mMakeFinishFlag = false;
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes atts) throws SAXException {
        // 異常終了した場合は処理しない
        if (mMakeFinishFlag) {
            return;
        }

        // リーフを初期化
        leaf = new StringBuilder();

        // 階層構造を把握
        if (elmStack.size() > 0) {
            // Read before the push, so parent is the enclosing element, or an empty string for the
            // root element.
            parent = elmStack.peek();
        } else {
            parent = "";
        }
        elmStack.push(localName);

        // SireParameterを作成する
        try {
            // Only result may sit directly under SearchResult; any other child records error code
            // 2 and halts.
            if (parent.equalsIgnoreCase(ROOT_TAG)) {
                if (localName.equalsIgnoreCase(RESULT_TAG)) {
                    // resultObjにbaseを作る
                    mParam.resultObj.put(JS_PROP_BASE, new JSONObject());
                    // Fetched back so baseObj refers to the object stored in resultObj and later
                    // puts show up there.
                    baseObj = mParam.resultObj.getJSONObject(JS_PROP_BASE);

                } else {
                    // 未定義のエラーとする
                    setError(parent, localName, ERR_INVALID_SIRE);
                }

            } else if (parent.equalsIgnoreCase(RESULT_TAG)) {
                if (localName.equalsIgnoreCase(USERDATA_TAG)) {
                    // 上記設定が何もなければ、空オブジェクトを作っておく。
                    mParam.resultObj.put(JS_PROP_USER, new JSONObject());
                }

            } else if (parent.equalsIgnoreCase(USERDATA_TAG)) {
                if (localName.equalsIgnoreCase(SIRE_TAG)) {
                    // 各必要オブジェクトを作っておく。
                    userObj = mParam.resultObj.getJSONObject(JS_PROP_USER);
                    userObj.put(JS_PROP_WEB, new JSONObject());
                    userObj.put(JS_PROP_TRACKER, new JSONObject());
                    userObj.put(JS_PROP_JSON, new JSONObject());

                }

            }

        } catch (JSONException e) {
            // A JSON failure halts parsing; whatever was built so far stays readable through
            // getSireParam.
            e.printStackTrace();
            mMakeFinishFlag = true;
        }

    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // 異常終了した場合は処理しない
        if (mMakeFinishFlag) {
            return;
        }

        // リーフがある場合は、リーフに追加
        if (leaf != null) {
            // SAX may split one text node across several calls, so the pieces are appended.
            final String str = new String(ch, start, length);
            leaf.append(str);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        // 異常終了した場合は処理しない
        if (mMakeFinishFlag) {
            return;
        }

        // リーフを取得している場合は、取得（スペースも有効）、未取得はnull
        String leafStr = null;
        if (leaf != null) {
            // リーフを把握
            leafStr = leaf.toString();
        }
        // 無効な文字列はNULL扱い
        if ("".equalsIgnoreCase(leafStr)) {
            leafStr = null;
        }
        leaf = null;

        // 階層Stackの更新
        current = elmStack.pop();
        // 階層構造を把握
        if (elmStack.size() > 0) {
            parent = elmStack.peek();
        } else {
            parent = "";
        }

        // SireParameterを作成する
        try {
            if (parent.equalsIgnoreCase(ROOT_TAG)) {
                // Closing result finishes the parse, so anything after it in the document is
                // ignored.
                if (current.equalsIgnoreCase(RESULT_TAG)) {
                    // ここで作成完了とする
                    mMakeFinishFlag = true;
                }

            } else if (parent.equalsIgnoreCase(RESULT_TAG)) {
                if (current.equalsIgnoreCase(URL_TAG) && (leafStr != null)) {
                    validateUrl(leafStr);
                    // The flag halts only later events; the put into baseObj below still records
                    // this url.
                    mParam.isExternalBrowse = true;
                    // ここで作成完了とする
                    mMakeFinishFlag = true;

                } else if (current.equalsIgnoreCase(SCORE_TAG) && (leafStr != null)) {
                    mParam.score = leafStr;

                } else if (current.equalsIgnoreCase(ARCONTENT_TAG) && (leafStr != null)) {
                    // Only the text true, in any case, sets the flag; any other text clears it.
                    mParam.isArContent = leafStr.equalsIgnoreCase("true");

                } else if (current.equalsIgnoreCase(SCANURL_TAG) && (leafStr != null)) {
                    mParam.scanUrl = leafStr;

                }
                // Every child of result is mirrored into base under its own tag name; Android's
                // JSONObject.put removes the key when leafStr is null, so empty elements leave no
                // entry.
                baseObj.put(current, leafStr);

            } else if (parent.equalsIgnoreCase(JS_PROP_WEB)) {
                // validateUrlMovie handles .mp4 URLs with their query options and passes other
                // URLs to validateUrl.
                if (current.equalsIgnoreCase(URL_TAG) && (leafStr != null)) {
                    // Mp4対応
                    validateUrlMovie(leafStr);

                } else if (current.equalsIgnoreCase(MODE_TAG)) {
                    // Only mode outer, in any case, switches to the external browser and halts;
                    // overlay or a missing mode is just stored.
                    if (SireParam.WEB_MODE_OUTER.equalsIgnoreCase(leafStr)) {
                        mParam.isExternalBrowse = true;
                        // ここで作成完了とする
                        mMakeFinishFlag = true;
                    }
                }

                final JSONObject webObj = userObj.getJSONObject(JS_PROP_WEB);
                webObj.put(current, leafStr);

            } else if (parent.equalsIgnoreCase(TRACKER_TAG)) {
                if (current.equalsIgnoreCase(URL_TAG)) {
                }

                final JSONObject trackerObj = userObj.getJSONObject(JS_PROP_TRACKER);
                trackerObj.put(current, leafStr);

            } else if (parent.equalsIgnoreCase(NAME_TAG)) {
                // The text of a child of a name element becomes user.name; with several children
                // the last one wins.
                userObj.put(JS_PROP_NAME, leafStr);

            } else if (parent.equalsIgnoreCase(JSON_TAG)) {
                if (current.equalsIgnoreCase(URL_TAG) && (leafStr != null)) {
                    // validateUrl also overwrites webUrl and isHttpOrHttpsUrl with this URL; a URL
                    // that is not http or https records error code 1 and halts.
                    if (!validateUrl(leafStr)) {
                        setError(parent, current, ERR_INVALID_URL);
                    }
                }
                final JSONObject jsonObj = userObj.getJSONObject(JS_PROP_JSON);
                if (current.equalsIgnoreCase(CONTENT_TAG) && (leafStr != null)) {
                    // A content element's text must be a JSON object; invalid JSON throws
                    // JSONException, which halts parsing.
                    jsonObj.put(current, new JSONObject(leafStr));
                } else {
                    jsonObj.put(current, leafStr);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            mMakeFinishFlag = true;
        }

    }

    private boolean validateUrl(final String urlStr) throws JSONException {
        boolean ret = true;
        mParam.webUrl = urlStr;
        if (URLUtil.isHttpUrl(urlStr)) {
            mParam.isHttpOrHttpsUrl = true;
        } else if (URLUtil.isHttpsUrl(urlStr)) {
            mParam.isHttpOrHttpsUrl = true;

        } else {
            mParam.isHttpOrHttpsUrl = false;
            ret = false;
        }
        return ret;
    }

    /**
     * Splits the URL at its first ?, and if the part before it ends with .mp4 (case-sensitive)
     * parses the query into movie options. For example, a query loop=true&display_url=X gives
     * webUrl equal to the part before ?, isMovieLoop true, isExternalBrowse false, and afterWebUrl
     * X if X is http or https.
     */
    private boolean validateUrlMovie(final String urlStr) throws JSONException {
        boolean ret = true;

        String baseUrlStr = urlStr;
        String baseUrlParam = null;
        String afterUrlStr = null;

        final String key_display_url = "display_url";
        final String key_movie_loop = "loop";
        final String key_on_external = "on_external";

        boolean isMovieLoop = false;
        boolean isOnExternal = false;

        final int queryStart = baseUrlStr.indexOf("?");
        if (queryStart >= 0) {
            baseUrlStr = urlStr.substring(0, queryStart);
            baseUrlParam = urlStr.substring(queryStart + 1);
        }
        if (baseUrlStr.endsWith(".mp4")) {
            mParam.isMovieUrl = true;

            if (baseUrlParam != null && baseUrlParam.length() > 0) {
                String displayUrlKey = key_display_url + "=";
                final int displayUrlStart = baseUrlParam.indexOf(displayUrlKey);
                if (displayUrlStart >= 0) {
                    // display_url takes the whole rest of the query, so any & or ? inside the
                    // follow-up URL stays part of it.
                    afterUrlStr = baseUrlParam.substring(displayUrlStart + displayUrlKey.length());
                    baseUrlParam = baseUrlParam.substring(0, displayUrlStart);
                }

                if (baseUrlParam.length() > 0) {
                    // Splitting drops the trailing empty piece left by the & before display_url; a
                    // key without = maps to an empty value, a repeated key keeps its last value,
                    // and a=b=c keeps only b.
                    final String[] transitionParams = baseUrlParam.split("&");
                    final Map<String, String> prms = new HashMap<String, String>();
                    for (final String transitionParam : transitionParams) {
                        final String[] kv = transitionParam.split("=");
                        prms.put(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    if (prms.containsKey(key_movie_loop)) {
                        isMovieLoop = "true".equalsIgnoreCase(prms.get(key_movie_loop));
                    }
                    if (prms.containsKey(key_on_external)) {
                        isOnExternal = "true".equalsIgnoreCase(prms.get(key_on_external));
                    }
                }
            }

            // Only the part before ? is checked; when it is not http or https, only isMovieUrl and
            // isHttpOrHttpsUrl change and false is returned.
            if (URLUtil.isHttpUrl(baseUrlStr)) {
                mParam.isHttpOrHttpsUrl = true;
            } else if (URLUtil.isHttpsUrl(baseUrlStr)) {
                mParam.isHttpOrHttpsUrl = true;

            } else {
                mParam.isHttpOrHttpsUrl = false;
                ret = false;
            }
            if (ret) {
                mParam.webUrl = baseUrlStr;
                mParam.isMovieLoop = isMovieLoop;
                // Overwritten with the on_external option, so it becomes false when the option is
                // absent.
                mParam.isExternalBrowse = isOnExternal;

                // URLUtil returns false for null, so afterWebUrl stays unset when display_url is
                // missing or not http or https.
                if (URLUtil.isHttpUrl(afterUrlStr)) {
                    mParam.afterWebUrl = afterUrlStr;
                } else if (URLUtil.isHttpsUrl(afterUrlStr)) {
                    mParam.afterWebUrl = afterUrlStr;
                }
            }

        } else {
            mParam.isMovieUrl = false;
            ret = validateUrl(urlStr);
        }
        return ret;
    }

    /**
     * Records parent, tag and code under resultObj.error and halts, so a parse records at most one
     * error.
     */
    private void setError(final String parent, final String tag, final int code)
            throws JSONException {
        final JSONObject errObj = new JSONObject();
        errObj.put(JS_PROP_EPTAG, parent);
        errObj.put(JS_PROP_ETAG, tag);
        errObj.put(JS_PROP_ECODE, code);
        mParam.resultObj.put(JS_PROP_ERROR, errObj);
        // ここで作成完了とする
        mMakeFinishFlag = true;
    }

    public SireParam getSireParam() {
        return mParam;
    }
}
