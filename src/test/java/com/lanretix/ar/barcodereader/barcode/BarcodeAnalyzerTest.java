/*
 * Checks how BarcodeReader sorts a decoded text into URL, e-mail, JAN or other data. read() passes
 * the text as Shift_JIS bytes with a code type to the reader's callback and captures the
 * BarcodeData sent to the completion listener, also checking the origin text and scan date.
 * assertData then compares the data type, analyzed text and pickup info.
 */
package com.lanretix.ar.barcodereader.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

/** How a decoded text, handed back by the decoder, becomes the data of the result screen. */
@RunWith(AppTestRunner.class)
public class BarcodeAnalyzerTest {

	@Test
	public void textsAreSortedIntoUrlMailJanAndOther() throws Exception {
		// A JAN is DATA_OTHER, with the number as both analyzed text and pickup info.
		assertData(read("4901234567894", BarcodeData.BARCODE_JAN), BarcodeData.DATA_OTHER, "4901234567894", "4901234567894");
		String url = "https://shop.example/item?id=12&c=a#top";
		assertData(read(url, BarcodeData.BARCODE_QR), BarcodeData.DATA_URL, url, url);
		// A MEBKM bookmark is URL data: the escaped URL field is unescaped and becomes both
		// analyzed text and pickup info, while the title field is dropped.
		assertData(read("MEBKM:TITLE:Shop\\;Top;URL:http\\://shop.example/top;;", BarcodeData.BARCODE_QR),
				BarcodeData.DATA_URL, "http://shop.example/top", "http://shop.example/top");
		assertData(read("MAILTO:reader@mail.example?subject=Hi", BarcodeData.BARCODE_QR),
				BarcodeData.DATA_EMAIL, "reader@mail.example", "reader@mail.example");
		// A bare address followed by a newline is e-mail data, with the newline removed.
		assertData(read("reader@mail.example\n", BarcodeData.BARCODE_QR),
				BarcodeData.DATA_EMAIL, "reader@mail.example", "reader@mail.example");
		// Texts that only look like a URL or a mail, with no usable page or address, fall to
		// DATA_OTHER with empty pickup info.
		assertData(read("http:// not a page", BarcodeData.BARCODE_QR), BarcodeData.DATA_OTHER, "http:// not a page", "");
		assertData(read("MATMSG:SUB:no address;;", BarcodeData.BARCODE_QR),
				BarcodeData.DATA_OTHER, "MATMSG:SUB:no address;;", "");
	}

	/** The decoder's hand-back: the text as Shift_JIS bytes and its code type. */
	private static BarcodeData read(String text, int type) throws Exception {
		// A one-element array lets the anonymous listener hand its result out; the checks assume
		// onCompleted runs before callback returns, or else got[0] is still null.
		final BarcodeData[] got = new BarcodeData[1];
		BarcodeReader reader = new BarcodeReader();
		reader.setOnCompletedListener(new BarcodeReader.OnCompletedListener() {
			@Override
			public void onCompleted(BarcodeData result) {
				got[0] = result;
			}
		});
		reader.callback(text.getBytes("Shift_JIS"), type);
		assertEquals(text, got[0].originText);
		assertNotNull(got[0].scannedDate);
		return got[0];
	}

	private static void assertData(BarcodeData data, int dataType, String analyzedText, String pickupInfo) {
		// Each message is the origin text, so a failing assertion names the input that failed.
		assertEquals(data.originText, dataType, data.dataType);
		assertEquals(data.originText, analyzedText, data.analyzedText);
		assertEquals(data.originText, pickupInfo, data.pickupInfo);
	}
}
