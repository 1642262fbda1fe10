/*
 * Performs blocking HTTP GET and form-encoded POST requests and reports each outcome as an Either.
 * Right holds the response only for status 200, and Left holds an exception for every other status
 * or error. Each call builds its own client, so no connection state is shared between requests.
 * Callers must keep these calls off the main thread, as AdLoader does with its executor.
 */
package com.norbelor.appcm.network;

import android.util.Log;

import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Left;
import com.norbelor.appcm.functional.Right;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class NetUtil {

    /**
     * Two seconds, in milliseconds, applied by post to both connecting and waiting for data.
     */
    private static final int TIMEOUT = 2 * 1000;

    private static final String TAG = NetUtil.class.getName();

    private NetUtil() {
    }

    /**
     * No timeouts are set here, so the client's defaults apply. Any exception is logged and
     * wrapped in an IOException.
     */
    public static Either<Exception, HttpResponse> get(String uri) {
        Log.d(TAG, "GET: " + uri);
        final HttpGet request = new HttpGet(uri);
        Either<Exception, HttpResponse> either;
        try {
            HttpResponse r = new DefaultHttpClient().execute(request);

            // Only 200 counts as success: 204 or any other status becomes a Left whose message
            // holds the code, reason phrase and full body.
            switch (r.getStatusLine().getStatusCode()) {
                case 200:
                    either = new Right<Exception, HttpResponse>(r);
                    break;
                default:
                    either = new Left<Exception, HttpResponse>(
                            new IOException("Failed to download uri: " + uri + " because: "
                                    + r.getStatusLine().getStatusCode() + " "
                                    + r.getStatusLine().getReasonPhrase() + "\n"
                                    + EntityUtils.toString(r.getEntity())));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on loading movie", e);
            either = new Left<Exception, HttpResponse>(new IOException(e));
        }
        return either;
    }

    /**
     * Each map entry becomes one form field. Exceptions, including one from building the entity,
     * are returned on the Left as they are, without wrapping.
     */
    public static Either<Exception, HttpResponse> post(String uri, Map<String, String> map) {
        Log.d(TAG, "POST: " + uri);
        log(uri, map);
        final HttpPost request = new HttpPost(uri);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }

        Either<Exception, HttpResponse> either;
        try {
            request.setEntity(new UrlEncodedFormEntity(params));

            final HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
            final HttpResponse r = httpClient.execute(request);

            switch (r.getStatusLine().getStatusCode()) {
                case 200:
                    either = new Right<Exception, HttpResponse>(r);
                    break;
                default:
                    either = new Left<Exception, HttpResponse>(
                            new IOException("Failed to download uri: " + uri + " because: "
                                    + r.getStatusLine().getStatusCode() + " "
                                    + r.getStatusLine().getReasonPhrase() + "\n"
                                    + EntityUtils.toString(r.getEntity())));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on loading movie", e);
            either = new Left<Exception, HttpResponse>(e);
        }
        return either;
    }

    // Logs the request with parameter names only, so secrets stay out of the log
    private static void log(String uri, Map<String, String> params) {
        // For keys a and b this yields "uri?a&b". The final deleteCharAt drops the trailing "&",
        // or the "?" when the map is empty, and key order follows the map's iteration order.
        StringBuilder postUrl = new StringBuilder(uri).append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            postUrl.append(entry.getKey()).append("&");
        }
        postUrl.deleteCharAt(postUrl.length() - 1);
        Log.d(TAG, postUrl.toString());
    }
}
