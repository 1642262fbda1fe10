/*
 * Reads the single required url field; a missing key throws JSONException, which AdData.fromJSON
 * catches and logs.
 */
package com.norbelor.appcm.model.json;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewData implements Serializable {
    public String url;

    public static WebViewData fromJSON(JSONObject o) throws JSONException {
        final WebViewData webViewData = new WebViewData();
        webViewData.url = o.getString("url");

        return webViewData;
    }
}
