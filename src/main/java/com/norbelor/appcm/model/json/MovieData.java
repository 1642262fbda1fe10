/*
 * Reads one movie ad's fields from a JSON object; a missing required key makes fromJSON throw
 * JSONException.
 */
package com.norbelor.appcm.model.json;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieData implements Serializable {
    public String url;
    public String path;
    public String image;
    public String menu_ok;
    public String menu_cancel;
    public String touch;
    public int ad_id;

    public static MovieData fromJSON(JSONObject o) throws JSONException {
        final MovieData movie = new MovieData();
        movie.url = o.getString("url");
        movie.path = o.getString("path");
        movie.image = o.getString("image");
        movie.ad_id = o.getInt("ad_id");
        movie.touch = o.getString("touch");
        // Both menu labels are required only when touch is exactly "menu"; for any other touch
        // value they stay null.
        if ("menu".equals(movie.touch)) {
            movie.menu_ok = o.getString("menu_ok");
            movie.menu_cancel = o.getString("menu_cancel");
        }

        return movie;
    }
}
