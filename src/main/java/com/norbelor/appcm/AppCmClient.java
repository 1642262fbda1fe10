/*
 * Connects a host Activity to an ad service. The constructor reads a media key from the app's
 * metadata, builds an AdLoader with it and, unless disabled, a PopupManager that shows popup ads.
 * The host forwards its lifecycle callbacks here, and they pass through to the PopupManager;
 * onResume also reports which packages from a server-supplied list are installed. Below Ice Cream
 * Sandwich all fields stay null and most calls do nothing, and popup calls do nothing whenever the
 * popup is disabled.
 */
package com.norbelor.appcm;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Func;
import com.norbelor.appcm.network.AdLoader;
import com.norbelor.appcm.util.MetaData;
import com.norbelor.appcm.view.PopupManager;

import java.util.HashSet;
import java.util.List;

public final class AppCmClient {

    private static final String TAG = AppCmClient.class.getName();

    private final Activity activity;
    private final String mediaKey;
    private final AdLoader adLoader;
    private final PopupManager popupManager;

    private OnErrorListener onErrorListener;

    public AppCmClient(Activity activity, Bundle savedInstanceState) {
        this(activity, savedInstanceState, true);
    }

    public AppCmClient(Activity activity, Bundle savedInstanceState, boolean enablePopup) {
        // On older platforms every final field is set to null and construction stops; the null
        // checks in the other methods rely on this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.activity = null;
            this.mediaKey = null;
            this.adLoader = null;
            this.popupManager = null;
            return;
        }
        // A null activity or a missing media key is only logged, and construction goes on with
        // them.
        if (activity == null) {
            Log.e("AppCm", "activity must not be null");
        }
        this.activity = activity;
        this.mediaKey = MetaData.getSecret(activity);
        if (this.mediaKey == null || this.mediaKey.isEmpty()) {
            Log.e("AppCm", "media_key is not defined");
        }
        this.adLoader = new AdLoader(activity, mediaKey);
        // With enablePopup false no PopupManager exists, so the popup methods become no-ops and
        // onFinish returns true.
        if (enablePopup) {
            this.popupManager = new PopupManager(activity, adLoader, savedInstanceState, mediaKey);
        } else {
            this.popupManager = null;
        }
    }

    public void setOnPopupCloseListener(OnPopupCloseListener onCloseListener) {
        if (this.popupManager == null) {
            return;
        }
        this.popupManager.setOnPopupCloseListener(onCloseListener);
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void showPopupAd() {
        if (this.popupManager == null) {
            return;
        }
        // The error listener is read at the moment of this call, so it must be set beforehand to
        // receive errors from this popup.
        this.popupManager.showPopupAd("other", this.onErrorListener);
    }

    private void checkInstall() {
        // Collects all installed package names into a set, then asks the AdLoader for a list of
        // packages to check. Each listed package that is installed is reported through
        // sendInstall, and a failed fetch is only logged.
        final PackageManager packageManager = activity.getPackageManager();
        final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA);
        final HashSet<String> installedPackageNames = new HashSet<String>();
        for (ApplicationInfo appInfo : installedApplications) {
            installedPackageNames.add(appInfo.packageName);
        }
        adLoader.getInstallCheckList(new Func<Either<Exception, String[]>, Object>() {
            @Override
            public Object apply(Either<Exception, String[]> exceptionStringEither) {
                if (exceptionStringEither.isRight()) {
                    String[] packageNames = exceptionStringEither.getRight();
                    for (String packageName : packageNames) {
                        Log.d(TAG, packageName);
                        if (installedPackageNames.contains(packageName)) {
                            adLoader.sendInstall(packageName);
                        }
                    }
                } else {
                    Log.e(TAG, "", exceptionStringEither.getLeft());
                }
                return null;
            }
        });
    }

    public void onRestart() {
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        // The install check runs on every resume, before and apart from the popup handling, so an
        // installed package can be reported again on each resume.
        checkInstall();
        if (this.popupManager == null) {
            return;
        }
        this.popupManager.onResume();
    }

    public boolean onFinish() {
        if (this.popupManager == null) {
            return true;
        }
        return this.popupManager.onFinish();
    }

    public void onStop() {
        if (this.popupManager == null) {
            return;
        }
        this.popupManager.onStop();
    }

    public void onPause() {
        if (this.popupManager == null) {
            return;
        }
        this.popupManager.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (this.popupManager == null) {
            return;
        }
        this.popupManager.onSaveInstanceState(outState);
    }

    public String getMediaKey() {
        return mediaKey;
    }
}
