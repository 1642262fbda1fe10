/*
 * Extracts a video source, a poster image and a loop flag from a message holding <src>, <poster>
 * and <loop> sections, keeping only http or https addresses. parseMessage fills the fields, and
 * the getters read them afterwards.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.net.Uri;

public class SatchVideoInfo {
    public static final String TAG_NAME = "img";
    public static final String ALERT_PREFIX = "video-satch";
    public static final String START_TAG_SRC = "<src>";
    public static final String END_TAG_SRC = "</src>";
    public static final String START_TAG_POSTER = "<poster>";
    public static final String END_TAG_POSTER = "</poster>";
    public static final String START_TAG_LOOP = "<loop>";
    public static final String END_TAG_LOOP = "</loop>";
    private Uri mVideoSrc = null;
    private Uri mVideoPoster = null;
    private boolean mVideoLoop = false;

    public Uri getVideoSrc() {
        return mVideoSrc;
    }

    public Uri getVideoPoster() { return mVideoPoster; }

    /**
     * Call this only when getVideoPoster is non-null: a missing or rejected poster leaves the
     * field null, and toString then throws NullPointerException.
     */
    public String getVideoPosterString() { return mVideoPoster.toString(); }

    public boolean getVideoLoop() { return mVideoLoop; }

    public boolean parseMessage(String message) {
        boolean result = true;

        if(message == null || message.length() <= 0) return false;

        int idxSs = message.indexOf(START_TAG_SRC);
        int idxSe = message.indexOf(END_TAG_SRC);
        int idxPs = message.indexOf(START_TAG_POSTER);
        int idxPe = message.indexOf(END_TAG_POSTER);
        int idxLs = message.indexOf(START_TAG_LOOP);
        int idxLe = message.indexOf(END_TAG_LOOP);
        // All six markers must appear, and the first occurrence of each is used. An end marker
        // placed before its start marker makes substring throw StringIndexOutOfBoundsException.
        if (idxSs < 0 || idxSe < 0 || idxPs < 0 || idxPe < 0 || idxLs < 0 || idxLe < 0) {
            return false;
        }
        String tmpString = "";

        tmpString = message.substring(idxPs + START_TAG_POSTER.length(), idxPe);
        mVideoPoster = parseUri(tmpString);

        tmpString = message.substring(idxLs + START_TAG_LOOP.length(), idxLe);
        // Only an exact, case-sensitive "true" sets the flag; any other text leaves it unchanged.
        if ("true".equals(tmpString)) {
            mVideoLoop = true;
        }

        tmpString = message.substring(idxSs + START_TAG_SRC.length(), idxSe);
        mVideoSrc = parseUri(tmpString);

        // Poster and loop have already been stored, so even a false result here changes them; only
        // the source is required.
        if (mVideoSrc == null) {
            return false;
        }
        return result;
    }


    /**
     * Returns null for null, for the literal text "null", or for any scheme other than lowercase
     * http or https.
     */
    private Uri parseUri(String uristr) {
        if (uristr == null || "null".equals(uristr)) {
            return null;
        }

        Uri uri = Uri.parse(uristr);

        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            return null;
        }

        return uri;
    }
}
