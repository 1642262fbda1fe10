/*
 * Serializable record of one decoded barcode, so it can travel in an Intent extra and in the saved
 * history list; the int constants are the codes used for barcodeType and dataType.
 */
package com.lanretix.ar.barcodereader.barcode;

import java.io.Serializable;
import java.util.Date;

public class BarcodeData implements Serializable {

    public static final int BARCODE_JAN = 0;
    public static final int BARCODE_QR = 1;

    public static final int DATA_URL = 0;
    public static final int DATA_EMAIL = 1;
    public static final int DATA_OTHER = 2;

    public int barcodeType;
    public int dataType;
    public String originText;
    public String analyzedText;
    public String pickupInfo;
    public Date scannedDate;

    @Override
    public String toString() {
        // scannedDate is left out of this text.
        return String.format("barcodeType=%d, dataType=%d, originText=%s, analyzedText=%s, pickupInfo=%s",
                barcodeType, dataType, originText, analyzedText, pickupInfo);
    }
}
