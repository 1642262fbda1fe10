/*
 * Maps a view type name to a ViewType, ignoring case; null or unmatched names, including
 * "webview", give WEBVIEW.
 */
package com.lanretix.ar.satch.satchviewer.view;

public enum ViewType {
	WEBVIEW,
	VISION,
	PALM,
	TENOHIRA,
	SIRE,
	SEARCH,
	LOCAL_SEARCH,
	SEARCH_DEBUG,
	CAMERA,
	CUSTOM;

	/**
	 * For example "Local_Search" gives LOCAL_SEARCH, and "map" falls through to WEBVIEW.
	 */
	public static ViewType getViewType(String viewType) {
		ViewType ret = ViewType.WEBVIEW;
		if(viewType != null) {
			if(viewType.equalsIgnoreCase("vision")) {
				ret = ViewType.VISION;
			} else if(viewType.equalsIgnoreCase("sire")){
				ret = ViewType.SIRE;
			} else if(viewType.equalsIgnoreCase("search")){
				ret = ViewType.SEARCH;
			} else if(viewType.equalsIgnoreCase("local_search")){
				ret = ViewType.LOCAL_SEARCH;
			} else if(viewType.equalsIgnoreCase("search_debug")){
				ret = ViewType.SEARCH_DEBUG;
			} else if(viewType.equalsIgnoreCase("palm")) {
				ret = ViewType.PALM;
			} else if(viewType.equalsIgnoreCase("camera")) {
				ret = ViewType.CAMERA;
			} else if(viewType.equalsIgnoreCase("tenohira")) {
				ret = ViewType.TENOHIRA;
			} else if(viewType.equalsIgnoreCase("custom")) {
				ret = ViewType.CUSTOM;
			}
		}
		return ret;
	}
}
