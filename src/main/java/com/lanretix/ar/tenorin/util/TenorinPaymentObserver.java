/*
 * Base class for in-app purchase listeners. Subclasses implement the abstract callbacks, and code
 * in this package calls the helpers to open a purchase screen or deliver a purchase state change.
 * The constructor looks up the Activity's startIntentSender by reflection once.
 * startBuyPageActivity uses it when found and falls back to PendingIntent.send otherwise.
 * postPurchaseStateChange posts to the Handler, so onPurchaseStateChange runs on that Handler's
 * thread.
 */
package com.lanretix.ar.tenorin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.lanretix.ar.tenorin.TenorinPaymentService;

import java.lang.reflect.Method;

public abstract class TenorinPaymentObserver {

    private static final String TAG = "PurchaseObserver";

    /**
     * getMethod needs this exact parameter list: IntentSender, fill-in Intent, then three ints
     * (flags mask, flags values, extra flags).
     */
    private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    private final Activity mActivity;

    private final Handler mHandler;

    /**
     * Null when the lookup failed, which selects the PendingIntent fallback.
     */
    private Method mStartIntentSender;

    /**
     * One array reused by every call and fully overwritten before each invoke.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];

    public TenorinPaymentObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;

        initCompatibilityLayer();
    }

    // startIntentSender が見つからない場合は PendingIntent.send で代用する
    private void initCompatibilityLayer() {
        try {
            mStartIntentSender = mActivity.getClass().getMethod(
                    "startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException | NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(
            TenorinPaymentCommon.PurchaseState purchaseState, String itemId, String orderId,
            long purchaseTime, String developerPayload, String signedData, String signature,
            String notifyId, int startId);

    public abstract void onRequestPurchaseResponse(TenorinPaymentService.RequestPurchase request,
            TenorinPaymentCommon.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(TenorinPaymentService.RestoreTransactions request,
            TenorinPaymentCommon.ResponseCode responseCode);

    /**
     * Has an empty body rather than being abstract, so subclasses may override it or leave it.
     */
    public void onRestoreTransactionsResponse1(TenorinPaymentService.RestoreTransactions request,
            TenorinPaymentCommon.ResponseCode responseCode){};

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // Zero mask, zero values and zero extra flags leave the IntentSender's flags
                // unchanged. Any failure, including one thrown by the invoked method, is only
                // logged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            try {
                // The fallback sends with result code 0 and the same fill-in intent. A cancelled
                // PendingIntent is logged, not rethrown.
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    void postPurchaseStateChange(final TenorinPaymentCommon.PurchaseState purchaseState,
            final String itemId, final long purchaseTime,
            final String developerPayload, final String orderId,
            final String signedData, final String signature,
            final String notifyId, final int startId) {
        // The callback runs later on the Handler's thread, not inside this call. This method takes
        // purchaseTime before orderId, and onPurchaseStateChange takes orderId first, so the call
        // reorders them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime, developerPayload,
                        signedData, signature, notifyId, startId);
            }
        });
    }
}
