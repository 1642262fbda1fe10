/*
 * Declares JSON key names for an alert: origin URL, title, message, and a key plus a -cb key for
 * each of the positive, negative and neutral buttons; neither constructor stores anything.
 */
package com.lanretix.ar.satch.satchviewer.model;

import org.json.JSONObject;

public class AlertItem {

	public static final String KEY_ORIG_URL = "origine_url";
	public static final String KEY_TITLE 	= "title";
	public static final String KEY_MESSAGE 	= "message";
	public static final String KEY_POS_BTN	= "positive";
	public static final String KEY_NEG_BTN	= "negative";
	public static final String KEY_NUE_BTN	= "neutral";
	public static final String KEY_POS_CB	= "pos-cb";
	public static final String KEY_NEG_CB	= "neg-cb";
	public static final String KEY_NUE_CB	= "neu-cb";

	public AlertItem() {
	}

	public AlertItem(JSONObject jsObj) {
	}

}
