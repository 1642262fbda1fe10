package com.lanretix.ar.barcodereader.barcode;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.Date;

/**
 * Sorts a decoded text into the BarcodeData the result and history screens show. A JAN code keeps
 * its digits as pickup info for the search actions. A QR code holding a web URL (bare or in a
 * MEBKM bookmark) gets the URL as both analyzed text and pickup info, which the result screen
 * replaces with the page title. A mail address (bare, mailto: or MATMSG) gets the address. Any
 * other text gets no pickup info.
 */
class BarcodeAnalyzer {

    static BarcodeData analyze(String text, int barcodeType) {
        BarcodeData data = new BarcodeData();
        data.barcodeType = barcodeType;
        data.dataType = BarcodeData.DATA_OTHER;
        data.originText = text;
        data.analyzedText = text;
        data.pickupInfo = "";
        data.scannedDate = new Date();

        if (barcodeType == BarcodeData.BARCODE_JAN) {
            data.pickupInfo = text;
            return data;
        }

        String trimmed = text.trim();
        String url = field(trimmed, "MEBKM:", "URL:");
        if (url == null) {
            url = trimmed;
        }
        if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) && Patterns.WEB_URL.matcher(url).matches()) {
            data.dataType = BarcodeData.DATA_URL;
            data.analyzedText = url;
            data.pickupInfo = url;
            return data;
        }

        String address = field(trimmed, "MATMSG:", "TO:");
        if (address == null && trimmed.regionMatches(true, 0, "mailto:", 0, 7)) {
            address = trimmed.substring(7).split("\\?", 2)[0];
        }
        if (address == null) {
            address = trimmed;
        }
        if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            data.dataType = BarcodeData.DATA_EMAIL;
            data.analyzedText = address;
            data.pickupInfo = address;
        }
        return data;
    }

    /**
     * The value of one field of a "PREFIX:KEY:value;KEY:value;;" text, with its backslash escapes
     * undone, or null when the text has another prefix or lacks the field.
     */
    private static String field(String text, String prefix, String key) {
        if (!text.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        int i = prefix.length();
        while (i < text.length()) {
            StringBuilder value = new StringBuilder();
            for (; i < text.length() && text.charAt(i) != ';'; i++) {
                if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                    i++;
                }
                value.append(text.charAt(i));
            }
            i++;
            if (value.toString().regionMatches(true, 0, key, 0, key.length())) {
                return value.substring(key.length()).trim();
            }
        }
        return null;
    }
}
