/*
 * Drives the barcode reader end to end under Robolectric. Each test encodes text as a QR or EAN-13
 * symbol with ZXing, paints it into a synthetic NV21 camera preview frame, and pushes that frame
 * through the scan screen's camera fragment via the shadow camera's preview callback. The intent
 * the scan screen starts is then used to build the result screen, whose pickup-info tap opens an
 * action dialog, and the history screen lists the scans that result screens saved. setUp must run
 * first, because it registers the camera info and the local broadcast receiver that fills
 * viewerUrls. Each scan() replaces scanController and camera, so later checks on them refer to the
 * latest scan.
 */
package com.lanretix.ar.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import com.norbelor.appcm.AppCmTests;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lanretix.ar.barcodereader.activity.BarcodeHistoryActivity;
import com.lanretix.ar.barcodereader.activity.BarcodeOriginTextActivity;
import com.lanretix.ar.barcodereader.activity.BarcodeResultActivity;
import com.lanretix.ar.barcodereader.activity.BarcodeScanActivity;
import com.lanretix.ar.barcodereader.barcode.BarcodeData;
import com.lanretix.ar.barcodereader.barcode.BarcodeReader;
import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import com.norbelor.appcm.view.AppCmMovieView;
import com.socdm.d.adgeneration.ADG;

/** The barcode reader's jobs: camera frames made here go through the scan screen to the result and history screens. */
@RunWith(AppTestRunner.class)
public class BarcodeReaderJobsTest {

	/**
	 * Page address used as QR content; the result screen treats it as a URL, so its pickup info
	 * starts as the address itself and changes to the page title once receiveTitle delivers one.
	 */
	private static final String URL = "http://viewer-host.example/sp/page.html";
	/**
	 * Thirteen digits for the EAN-13 tests; ZXing's EAN-13 writer rejects a 13-digit text whose
	 * last digit fails the checksum, so a replacement value must keep a valid check digit.
	 */
	private static final String JAN = "4901234567894";

	/**
	 * Set anew by every scan(); tests use it after scan returns to reach the scan screen, for
	 * example to find the history button, to check its ad slot or to recreate it.
	 */
	private ActivityController<BarcodeScanActivity> scanController;
	/**
	 * The fragment's camera, read by reflection in scan() and kept so a test can push a second
	 * frame into the same preview callback.
	 */
	private Camera camera;
	/**
	 * Receives the url extra of each VIEW broadcast in arrival order; chooseAction idles the main
	 * looper so the local broadcast is delivered before a test reads this list.
	 */
	private final List<String> viewerUrls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// the result screen's feed ad comes from the ad server, and the device plays its video
		AppCmTests.setUpAppCm(context());
		// Camera id 0 is registered as back-facing with a 90-degree orientation before any scan
		// screen starts, so the shadow camera has info for the camera the fragment asks about.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// the viewer's side of the hand-over (the top screen registers for it in the app)
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the url extra is kept; tests compare it with the page address or the search
				// address they expect.
				viewerUrls.add(intent.getStringExtra("url"));
			}
		}, new IntentFilter("com.lanretix.ar.satch.satchviewer.action.VIEW"));
	}

	@Test
	public void qrCodeInAFrameOpensTheResultScreen() throws Exception {
		// Contains non-ASCII characters, so the text only comes back unchanged if the Shift_JIS
		// hint in code() and the reader's decoding agree.
		String text = "バーコード読み取り QR 123";
		// A 240x240 QR matrix drawn upright (across is false), centred in the 640x480 frame.
		byte[] frame = frame(code(BarcodeFormat.QR_CODE, text, 240, 240), false);
		Intent next = scan(frame);

		assertEquals(BarcodeResultActivity.class.getName(), next.getComponent().getClassName());
		// A hit makes the scan screen vibrate; the shadow vibrator records the duration of the
		// last vibration, 300 ms here.
		assertEquals(300, shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		BarcodeData data = (BarcodeData) next.getSerializableExtra(BarcodeResultActivity.EXTRA_BARCODE_DATA);
		assertEquals(BarcodeData.BARCODE_QR, data.barcodeType);
		// the reader rests once it has a hit
		shadowOf(camera).invokePreviewCallback(frame);
		// The same frame fed again starts nothing, so getNextStartedActivity returns null.
		assertNull(shadowOf(scanController.get()).getNextStartedActivity());

		// The result screen is built from the intent the scan screen started; for plain text with
		// no pickup info the decoded text is shown and the pickup block stays GONE.
		Activity result = Robolectric.buildActivity(BarcodeResultActivity.class, next).setup().get();
		assertEquals(text, text(result, R.id.text_barcode_read_data));
		assertEquals(View.GONE, result.findViewById(R.id.layout_barcode_pickup_info).getVisibility());
	}

	@Test
	public void janCodeAcrossTheFrameGetsSearchActions() throws Exception {
		// The EAN-13 matrix is 380 wide and 120 high; across is true, so frame() transposes it to
		// 120 wide and 380 tall, placing it at left (640-120)/2 = 260 and top (480-380)/2 = 50.
		Intent next = scan(frame(code(BarcodeFormat.EAN_13, JAN, 380, 120), true));
		BarcodeData data = (BarcodeData) next.getSerializableExtra(BarcodeResultActivity.EXTRA_BARCODE_DATA);
		assertEquals(BarcodeData.BARCODE_JAN, data.barcodeType);

		Activity result = Robolectric.buildActivity(BarcodeResultActivity.class, next).setup().get();
		// For a JAN the pickup info is the number itself, the same as BarcodeAnalyzerTest expects
		// for JAN data.
		assertEquals(JAN, text(result, R.id.text_barcode_pickup_info));
		assertEquals(View.VISIBLE, result.findViewById(R.id.layout_barcode_pickup_info).getVisibility());
		// Item 1 of the JAN action dialog is a shopping search; the viewer receives a search
		// address with the JAN appended as its keyword.
		chooseAction(result, 1);
		assertEquals("http://www.amazon.co.jp/gp/search/?field-keywords=" + JAN, viewerUrls.get(0));
	}

	@Test
	public void urlResultGetsItsTitleOpensInTheChosenViewerAndShowsItsText() throws Exception {
		Activity result = Robolectric.buildActivity(BarcodeResultActivity.class,
				scan(frame(code(BarcodeFormat.QR_CODE, URL, 240, 240), false))).setup().get();
		// Replays the WebView's title callback; the received title replaces the URL as the result
		// screen's pickup info.
		receiveTitle(result, "A page");
		assertEquals("A page", text(result, R.id.text_barcode_pickup_info));

		// With no browser_settings preference set, opening the URL sends it to the in-app viewer
		// by broadcast, so viewerUrls holds exactly that one address.
		chooseAction(result, 0);
		assertEquals(Arrays.asList(URL), viewerUrls);
		// With browser_settings set to 1 in the satchviewer preferences, the same action starts an
		// ACTION_VIEW intent for an external browser, and viewerUrls gains no second entry.
		context().getSharedPreferences("satchviewer", Context.MODE_PRIVATE).edit().putInt("browser_settings", 1).commit();
		chooseAction(result, 0);
		Intent browser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(URL, browser.getDataString());

		// Tapping the read text opens the origin-text screen, which shows the whole decoded text.
		result.findViewById(R.id.text_barcode_read_data).performClick();
		Activity origin = Robolectric.buildActivity(BarcodeOriginTextActivity.class,
				shadowOf(result).getNextStartedActivity()).setup().get();
		assertEquals(URL, text(origin, R.id.text_barcode_origin_text));
	}

	@Test
	public void mailResultWritesAMailOrAddsAContact() throws Exception {
		// A MATMSG payload: the address after TO: becomes the pickup info, while the subject and
		// body play no part in these checks.
		Activity result = Robolectric.buildActivity(BarcodeResultActivity.class,
				scan(frame(code(BarcodeFormat.QR_CODE, "MATMSG:TO:reader@mail.example;SUB:Hi;BODY:Hello;;", 240, 240), false)))
				.setup().get();
		assertEquals("reader@mail.example", text(result, R.id.text_barcode_pickup_info));

		// Item 0 writes a mail as ACTION_SENDTO with a mailto: URI, and item 1 adds a contact as
		// ACTION_INSERT carrying the address in the email extra.
		chooseAction(result, 0);
		Intent mail = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:reader@mail.example", mail.getDataString());
		chooseAction(result, 1);
		Intent contact = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("reader@mail.example", contact.getStringExtra("email"));
	}

	@Test
	public void historyListsOpensAndDeletesScans() throws Exception {
		// Each result screen is set up, which saves its scan, and then destroyed; the history
		// therefore holds the URL scan and then the JAN scan, in that order.
		Robolectric.buildActivity(BarcodeResultActivity.class,
				scan(frame(code(BarcodeFormat.QR_CODE, URL, 240, 240), false))).setup().destroy();
		Robolectric.buildActivity(BarcodeResultActivity.class,
				scan(frame(code(BarcodeFormat.EAN_13, JAN, 380, 120), true))).setup().destroy();

		// the scan screen's history button
		ViewGroup scanLayout = (ViewGroup) scanController.get().findViewById(R.id.layout_camera).getParent();
		// Child 1 of the camera layout's parent is taken as the history button, so a layout change
		// that reorders these children breaks this lookup.
		scanLayout.getChildAt(1).performClick();
		ActivityController<BarcodeHistoryActivity> history = Robolectric.buildActivity(BarcodeHistoryActivity.class,
				shadowOf(scanController.get()).getNextStartedActivity()).setup();
		ListView list = (ListView) history.get().findViewById(R.id.listview);
		// Runs the work posted to the main looper so the list has created its rows before their
		// count is read.
		idle();
		assertEquals(2, list.getChildCount());
		assertEquals(URL, text(list.getChildAt(0), R.id.text_pickup_info));
		assertEquals(JAN, text(list.getChildAt(1), R.id.text_origin_text));

		// the title arrives on the reopened result screen and stays in the list
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(history.get()).getNextStartedActivity();
		// The clicked row's position travels as EXTRA_INDEX; the result screen opened from it
		// updates that history entry instead of adding a new one.
		assertEquals(0, open.getIntExtra(BarcodeResultActivity.EXTRA_INDEX, -1));
		// The history screen is paused and stopped as if covered, then restarted and resumed after
		// the result screen is destroyed; the title check below only passes if the history screen
		// shows the reopened screen's saved title after it resumes.
		history.pause().stop();
		// The intent is parcelled before use, so the result screen works on a copy, as when the
		// system delivers it, and shares no objects with the history screen.
		ActivityController<BarcodeResultActivity> result = Robolectric.buildActivity(BarcodeResultActivity.class, delivered(open)).setup();
		receiveTitle(result.get(), "A page");
		result.pause().stop().destroy();
		history.restart().resume();
		idle();
		assertEquals("A page", text(list.getChildAt(0), R.id.text_pickup_info));

		TextView edit = (TextView) history.get().findViewById(R.id.button_edit);
		// Switching to edit mode turns the button's text into the complete string and shows a
		// delete button on each row.
		edit.performClick();
		idle();
		assertEquals(history.get().getString(R.string.complete), edit.getText().toString());
		// Deleting row 0 shows the deleted toast and moves the JAN scan up to row 0.
		list.getChildAt(0).findViewById(R.id.button_delete).performClick();
		idle();
		assertEquals(history.get().getString(R.string.message_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(JAN, text(list.getChildAt(0), R.id.text_pickup_info));
		// Deleting the last row leaves the list empty, and the edit button is hidden.
		list.getChildAt(0).findViewById(R.id.button_delete).performClick();
		assertEquals(View.GONE, edit.getVisibility());
		// After the history screen pauses, loading the saved history yields no entries.
		history.pause();
		assertEquals(0, BarcodeReader.History.load(context()).size());
	}

	@Test
	public void readerScreensShowTheirAds() throws Exception {
		Activity result = Robolectric.buildActivity(BarcodeResultActivity.class,
				scan(frame(code(BarcodeFormat.EAN_13, JAN, 380, 120), true))).setup().get();
		// The result screen's ad slot holds the video ad view prepared in setUp by AppCmTests; the
		// scan and history screens each hold an ADG view as the first child of their ad slot.
		assertTrue(((ViewGroup) result.findViewById(R.id.layout_ad)).getChildAt(0) instanceof AppCmMovieView);
		assertTrue(((ViewGroup) scanController.get().findViewById(R.id.layout_ad)).getChildAt(0) instanceof ADG);
		Activity history = Robolectric.buildActivity(BarcodeHistoryActivity.class).setup().get();
		assertTrue(((ViewGroup) history.findViewById(R.id.layout_ad)).getChildAt(0) instanceof ADG);
	}

	@Test
	public void aNewScanIsSavedOnceWhateverTheTitlesAndARotationDo() throws Exception {
		// The scan is saved as soon as the result screen is set up, with the URL as its pickup
		// info.
		Intent next = scan(frame(code(BarcodeFormat.QR_CODE, URL, 240, 240), false));
		ActivityController<BarcodeResultActivity> result = Robolectric.buildActivity(BarcodeResultActivity.class, next).setup();
		assertEquals(URL, BarcodeReader.History.load(context()).get(0).pickupInfo);

		// Two titles and a recreate, as on rotation, must update the one saved entry rather than
		// add entries: the size stays 1 and the entry holds the last title.
		receiveTitle(result.get(), "Loading");
		receiveTitle(result.get(), "A page");
		result.recreate();
		List<BarcodeData> saved = BarcodeReader.History.load(context());
		assertEquals(1, saved.size());
		assertEquals("A page", saved.get(0).pickupInfo);
		assertEquals("A page", text(result.get(), R.id.text_barcode_pickup_info));

		// a rotated scan screen keeps one camera
		scanController.recreate();
		// After recreate the scan screen's fragment manager holds one fragment, so the camera
		// fragment is not added a second time.
		assertEquals(1, scanController.get().getSupportFragmentManager().getFragments().size());
	}

	/** Opens the scan screen as the top screen does, lets the camera come up and hands it one frame. */
	private Intent scan(byte[] frame) {
		// A fresh scan screen on each call; the previous one is left as it was.
		scanController = Robolectric.buildActivity(BarcodeScanActivity.class).setup();
		// The camera fragment is the one placed in layout_camera.
		Fragment fragment = scanController.get().getSupportFragmentManager().findFragmentById(R.id.layout_camera);
		SurfaceView surface = (SurfaceView) fragment.getView().findViewById(R.id.surface_view);
		// A Robolectric SurfaceView has no real surface; its fake holder keeps the callbacks the
		// fragment registered, and the test calls them by hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		// Iterating a copy keeps a callback that adds or removes holder callbacks from breaking
		// the loop; surfaceCreated and then surfaceChanged with 480x640 mimic a portrait surface
		// coming up.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 640);
		}
		// mCamera is read by reflection from the fragment after the surface callbacks, so this
		// line has to follow the field's name in the fragment.
		camera = ReflectionHelpers.getField(fragment, "mCamera");
		shadowOf(camera).invokePreviewCallback(frame);
		// The intent the scan screen started in reply to the frame, or null if it started none.
		return shadowOf(scanController.get()).getNextStartedActivity();
	}

	/** The intent as the system hands it to another screen: parcelled, so its data is a copy. */
	private static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds the parcel to its start; without this, createFromParcel would read from the end
		// of what was written.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// The parcel goes back to the pool once the copy exists.
		parcel.recycle();
		return copy;
	}

	/**
	 * Encodes text as a ZXing BitMatrix of the requested size, using Shift_JIS as the
	 * character-set hint, which BarcodeAnalyzerTest also uses for the bytes it hands the reader.
	 */
	private static BitMatrix code(BarcodeFormat format, String text, int width, int height) throws Exception {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "Shift_JIS");
		return new MultiFormatWriter().encode(text, format, width, height, hints);
	}

	/** A 640x480 NV21 preview frame with the code in its middle, upright or lying across the frame. */
	private static byte[] frame(BitMatrix code, boolean across) {
		// NV21 is a full Y plane of width*height bytes followed by interleaved chroma at a quarter
		// of that, so the buffer is 640*480*3/2 = 460800 bytes.
		int width = 640, height = 480;
		// When across is true, the width and height of the code are swapped, because the matrix is
		// drawn transposed.
		int codeWidth = across ? code.getHeight() : code.getWidth();
		int codeHeight = across ? code.getWidth() : code.getHeight();
		// Centres the code; for the 240x240 QR, left is (640-240)/2 = 200 and top is (480-240)/2 =
		// 120.
		int left = (width - codeWidth) / 2, top = (height - codeHeight) / 2;
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 leaves the chroma plane neutral, without colour; the loop then overwrites only the
		// first width*height bytes, the Y plane.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int cx = x - left, cy = y - top;
				// When across is true, frame pixel (cx, cy) takes matrix cell (cy, cx), which
				// transposes the code; any pixel outside the code area stays light.
				boolean dark = cx >= 0 && cy >= 0 && cx < codeWidth && cy < codeHeight
						&& (across ? code.get(cy, cx) : code.get(cx, cy));
				// 16 and 235 are the black and white luma levels of video-range YUV.
				frame[y * width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return frame;
	}

	/**
	 * Taps the pickup info to open the action dialog, clicks item which of the latest alert
	 * dialog, then idles so started activities and broadcasts arrive.
	 */
	private void chooseAction(Activity result, int which) {
		result.findViewById(R.id.text_barcode_pickup_info).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/**
	 * Calls the WebView's chrome-client title callback directly, as a page load would; the result
	 * screen must already have set its WebChromeClient.
	 */
	private static void receiveTitle(Activity result, String title) {
		WebView webView = (WebView) result.findViewById(R.id.webview);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Same lookup as the Activity form, on a list row view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
