/*
 * Parses one ad response object into a holder with an optional web view part and an optional movie
 * part, and fails when neither part could be read.
 */
package com.norbelor.appcm.model.json;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdData implements Serializable {
    public WebViewData webview;
    public MovieData movie;

    public static AdData fromJSON(JSONObject o) throws Exception {
        final AdData adData = new AdData();

        // A malformed part is logged and left null instead of failing the whole parse:
        // {"webview":{"url":"u"},"movie":{}} yields a webview part only, because the movie's
        // missing url is caught here.
        if (o.has("webview")) {
            try {
                adData.webview = WebViewData.fromJSON(o.getJSONObject("webview"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (o.has("movie")) {
            try {
                adData.movie = MovieData.fromJSON(o.getJSONObject("movie"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (adData.webview == null && adData.movie == null) {
            throw new Exception("AdData is empty");
        }
        return adData;
    }
}
