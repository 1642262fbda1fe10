/*
 * Talks to the ad server for one app: it fetches ad data, fetches a string checklist, reports
 * movie ends and installs, and loads images into views. Every request runs on one private worker
 * thread via exec, and results meant for the caller are posted back through handler. The
 * playingAds set links two calls: getAdDataAsync records each loaded movie id, and
 * postMovieEndAsync consumes that id, so an end can only be reported after a load. Request
 * building and JSON parsing go through getJsonData and makeLoadRequest, which rely on NetUtil for
 * the blocking HTTP work.
 */
package com.norbelor.appcm.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Func;
import com.norbelor.appcm.functional.Left;
import com.norbelor.appcm.functional.Right;
import com.norbelor.appcm.model.json.AdData;
import com.norbelor.appcm.model.json.MovieData;
import com.norbelor.appcm.util.DeviceUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {
    private final static String URL_GET = "https://ads.example/appcm/get.php";
    private final static String URL_CHECKLIST = "https://ads.example/appcm/checklist.php";
    private final static String URL_INSTALL = "https://ads.example/appcm/install.php";
    private final static String URL_VIEW = "https://ads.example/appcm/view.php";
    private final static String URL_WEBVIEW = "https://downloads.example/appcm/webview.php";
    private static final String TAG = AdLoader.class.getSimpleName();

    public static final String TYPE_FEED = "feed";
    public static final String TYPE_POPUP = "popup";
    public static final String TYPE_FULLSCREEN = "fullscreen";

    public static final String TIMING_START = "start";
    public static final String TIMING_RESUME = "resume";
    public static final String TIMING_FINISH = "finish";
    public static final String TIMING_OTHER = "other";

    public static final class Action {
        public static final String CLICK = "click";
        public static final String CLOSE = "close";
    }

    /**
     * With a single worker thread, tasks run one at a time in submission order, so a slow request
     * delays every request queued behind it.
     */
    private final Executor exec = Executors.newSingleThreadExecutor();
    /**
     * With no looper argument, this handler binds to the looper of the thread that constructs the
     * AdLoader. That thread must have a looper, and every callback runs on it.
     */
    private final Handler handler = new Handler();
    private final DeviceUtil deviceUtil;
    private final String appSecret;
    // Ids of loaded movie ads whose end has not been reported yet
    private final HashSet<Integer> playingAds = new HashSet<Integer>();

    public AdLoader(Context context, String appSecret) {
        deviceUtil = new DeviceUtil(context);
        this.appSecret = appSecret;
    }

    /**
     * onComplete always runs through handler, with Left on a network or parse failure.
     */
    public void getAdDataAsync(final String adType, final String timing,
                               final Func<Either<Exception, AdData>, ?> onComplete) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = makeLoadRequest();
                param.put("type", adType);
                param.put("timing", timing);
                final Either<Exception, AdData> result = getJsonData(URL_GET, param, AdData.class);

                // Recording the movie id here is what lets a later postMovieEndAsync for that id
                // pass its duplicate check. Web-view-only ads and failed loads record nothing.
                if (result.isRight()) {
                    final MovieData md = result.getRight().movie;
                    if (md != null) {
                        synchronized (playingAds) {
                            playingAds.add(md.ad_id);
                        }
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.apply(result);
                    }
                });
            }
        });
    }


    /**
     * Sends only the app secret and the device id, and hands the parsed JSON array of strings, or
     * a Left on any failure, to onComplete on the handler's thread.
     */
    public void getInstallCheckList(
                final Func<Either<Exception, String[]>, Object> onComplete) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("app_secret", appSecret);
                param.put("secret", deviceUtil.getDeviceId());
                final Either<Exception, String[]> result = getJsonData(URL_CHECKLIST, param, String[].class);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.apply(result);
                    }
                });
            }
        });
    }

    /**
     * Applies the duplicate check, so each loaded movie id can be reported at most once.
     */
    public void postMovieEndAsync(final String action, final int duration, final int adId,
                                  final String timing, final String kind) {
        postMovieEndAsync(action, duration, adId, timing, kind, true);
    }

    public void postMovieEndAsync(final String action, final int duration, final int adId,
                                  final String timing, final String kind, boolean checkDuplicate) {
        // Validation runs on the calling thread before anything is queued. A negative duration or
        // an action other than click or close is logged and dropped; zero is accepted.
        if (duration < 0) {
            Log.e(TAG, "postMovieEnd: failed with duration = " + duration);
            return;
        }
        if (!(Action.CLICK.equals(action) || Action.CLOSE.equals(action))) {
            Log.e(TAG, "postMovieEnd: failed with action = " + action);
            return;
        }
        // The first report of an id removes it from the set. With checkDuplicate true, an id that
        // was never loaded or was already reported is dropped. With false, the report is sent
        // anyway and the set is left unchanged.
        synchronized (playingAds) {
            if (playingAds.contains(adId)) {
                playingAds.remove(adId);
            } else if (checkDuplicate) {
                Log.e(TAG, "postMovieEnd: failed with id = " + adId);
                return;
            }
        }
        exec.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("secret", deviceUtil.getDeviceId());
                params.put("app_secret", appSecret);
                // Duration is taken in milliseconds and sent as whole seconds, truncated: 15999
                // becomes "15", and anything under 1000 becomes "0".
                params.put("duration", String.valueOf(duration / 1000));
                params.put("ad_id", String.valueOf(adId));
                params.put("action", action);
                params.put("timing", timing);
                params.put("kind", kind);

                // The result is ignored. A failed report is not retried, and its id has already
                // been removed from playingAds.
                NetUtil.post(URL_VIEW, params);
            }
        });
    }

    /**
     * Reports the package name in the background; the server's answer and any failure are not
     * checked.
     */
    public void sendInstall(final String packageName) {
        Log.d(TAG, packageName);
        exec.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("app_secret", appSecret);
                param.put("secret", deviceUtil.getDeviceId());
                param.put("scheme", packageName);
                NetUtil.post(URL_INSTALL, param);
            }
        });
    }

    /**
     * Blocks on the calling thread, so it is only called from tasks on exec. Only AdData and
     * String[] are supported; any other class gets a Left. Transport errors, non-200 statuses,
     * invalid JSON and the empty-data exception from AdData.fromJSON all become a Left as well.
     */
    private <T> Either<Exception, T> getJsonData(String url, Map<String, String> param, Class<T> clazz) {
        final Either<Exception, HttpResponse> postResult = NetUtil.post(url, param);
        Either<Exception, T> either;

        if (postResult.isRight()) {
            HttpResponse response = postResult.getRight();
            try {
                String content = EntityUtils.toString(response.getEntity());
                Object o;
                if (clazz == AdData.class) {
                    JSONObject json = new JSONObject(content);
                    o = AdData.fromJSON(json);
                } else if (clazz == String[].class) {
                    JSONArray json = new JSONArray(content);
                    String[] strings = new String[json.length()];
                    for (int i = 0; i < json.length(); i++) {
                        strings[i] = json.getString(i);
                    }
                    o = strings;
                } else {
                    return new Left<Exception, T>(new Exception("type not supported"));
                }
                // The unchecked cast holds because each branch builds exactly the type that clazz
                // selected.
                return new Right<Exception, T>((T) o);
            } catch (Exception e) {
                e.printStackTrace();
                either = new Left<Exception, T>(e);
            }
        } else {
            Exception e = postResult.getLeft();
            either = new Left<Exception, T>(e);
        }
        return either;
    }

    /**
     * Downloads on the worker thread, decodes the bytes into a bitmap, and sets it on the view
     * from the handler's thread. Failures are only logged, and the view is left untouched.
     */
    public void getImageAsync(final String url, final ImageView imageView) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                final Either<Exception, HttpResponse> either = NetUtil.get(url);
                // When imageView is null, the download still happens but the body is discarded.
                if (either.isRight() && imageView != null) {
                    HttpResponse response = either.getRight();
                    try {
                        final byte[] img = EntityUtils.toByteArray(response.getEntity());
                        // decodeByteArray returns null for bytes it cannot decode, and setting
                        // that null clears the view's image.
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (either.isLeft()) {
                    Log.e(TAG, "getImageAsync", either.getLeft());
                }
            }
        });
    }

    /**
     * Built synchronously on the caller's thread; both values are appended as they are.
     */
    public String getWebViewUrl() {
        return URL_WEBVIEW + "?app_secret=" + appSecret + "&secret=" + deviceUtil.getDeviceId();
    }

    /**
     * Builds a fresh map on each call, so callers can add keys such as type and timing without
     * affecting other requests.
     */
    private Map<String, String> makeLoadRequest() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_secret", appSecret);
        map.put("os", "android");
        map.put("carrier", deviceUtil.getCarrierName());
        map.put("device", Build.DEVICE);
        map.put("model", Build.MODEL);
        map.put("secret", deviceUtil.getDeviceId());
        map.put("sdk_ver", "1");
        map.put("os_version", Build.VERSION.RELEASE);
        return map;
    }
}
