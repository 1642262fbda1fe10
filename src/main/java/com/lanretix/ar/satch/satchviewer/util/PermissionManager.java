/*
 * Checks Android runtime permissions for one Activity and, when one is missing, either explains or
 * asks for it. Each request method first tests the permission with ContextCompat and returns true
 * at once if it is granted. Otherwise, when the system reports that a rationale should be shown,
 * it opens a non-cancelable dialog whose neutral button only closes it and whose negative button
 * runs the caller's settings listener. If no rationale is due, it calls
 * ActivityCompat.requestPermissions with a request code. Both paths return false, so the answer
 * arrives later through the Activity's onRequestPermissionsResult, which must match the codes
 * defined here.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Permission管理クラス
 */
public class PermissionManager {
    /**
     * Request codes handed to requestPermissions. Android echoes them back to the Activity's
     * result callback, so each must stay distinct from other codes that Activity handles.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_WRITE_STORAGE = 2;
    public static final int REQUEST_FINE_LOCATION = 3;
    public static final int REQUEST_TENORIN = 4;
    /**
     * Neither these two codes nor REQUEST_WRITE_STORAGE is referenced in this class; the storage
     * request passes on whatever code its caller supplies.
     */
    public static final int REQUEST_WRITE_STORAGE_SAVE = 10;
    public static final int REQUEST_WRITE_STORAGE_MAIL = 11;
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    private static final String PERMISSION_WRITE_EX_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PERMISSION_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String PERMISSION_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private static final String PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    /**
     * Used as the context for permission checks and dialogs, and as the target of
     * requestPermissions, so the result callback goes to this Activity.
     */
    private Activity mActivity;

    public PermissionManager(Activity activity){
        mActivity = activity;
    }

    /**
     * Returns true only when camera access is already granted.
     * shouldShowRequestPermissionRationale is true after an earlier denial, and false both on the
     * first request and after the user chose not to be asked again. In that last case the system
     * answers the fresh request below without showing a prompt.
     */
    public boolean requestCameraPermission(DialogInterface.OnClickListener settingsListener){
        if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissionが許可されていない場合

            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_CAMERA)) {
                // 以前にPermissionを拒否を選択された場合
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setMessage("いますぐSCANを使用するためにはカメラへのアクセス許可が必要です。アプリケーションの設定より、カメラアクセスの許可を付与してください。");
                // The OK button does nothing beyond closing the dialog, so no request is sent and
                // no result callback follows; the caller sees only the false return.
                alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // The settings button leaves all action to the caller's listener, which is where
                // any move to the app's settings screen must happen.
                alertDialogBuilder.setNegativeButton("設定",settingsListener);
                // Blocks the back button and outside taps, so the user has to choose one of the
                // two buttons.
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // Permissionのリクエスト
                ActivityCompat.requestPermissions(mActivity, new String[]{PERMISSION_CAMERA},
                        REQUEST_CAMERA);
            }
            // False covers both the dialog and the pending request; it means not granted yet, not
            // denied.
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Same flow as the camera request, but for writing to external storage and with the request
     * code taken from the caller, so requests made by different callers can be told apart when the
     * result returns.
     */
    public boolean requestWriteExternalStoragePermission(DialogInterface.OnClickListener settingsListener, int requestCode){
        if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_WRITE_EX_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissionが許可されていない場合

            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_WRITE_EX_STORAGE)) {
                // 以前にPermissionを拒否を選択された場合
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setMessage("画像を保存するためにはSDカードへのアクセス許可が必要です。アプリケーションの設定より、SDカードアクセスの許可を付与してください。");
                alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alertDialogBuilder.setNegativeButton("設定",settingsListener);
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // Permissionのリクエスト
                ActivityCompat.requestPermissions(mActivity, new String[]{PERMISSION_WRITE_EX_STORAGE},
                        requestCode);
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Same flow as the camera request, for fine location, always using REQUEST_FINE_LOCATION.
     */
    public boolean requestFineLocationPermission(DialogInterface.OnClickListener settingsListener){
        if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissionが許可されていない場合

            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_FINE_LOCATION)) {
                // 以前にPermissionを拒否を選択された場合
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setMessage("コンテンツを使用するために位置情報へのアクセスが必要です。アプリケーションの設定より、位置情報へのアクセス許可を付与してください。");
                alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alertDialogBuilder.setNegativeButton("設定",settingsListener);
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // Permissionのリクエスト
                ActivityCompat.requestPermissions(mActivity, new String[]{PERMISSION_FINE_LOCATION},
                        REQUEST_FINE_LOCATION);
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns true only if all four permissions (phone state, accounts, camera, storage) are
     * granted; one missing one is enough to take the not-granted path. The rationale dialog
     * appears if any of the four reports a rationale.
     */
    public boolean requestTenorinPermission(DialogInterface.OnClickListener settingsListener){
        if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, PERMISSION_GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, PERMISSION_CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, PERMISSION_WRITE_EX_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissionが許可されていない場合

            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_WRITE_EX_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_GET_ACCOUNTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    PERMISSION_CAMERA)) {
                // 以前にPermissionを拒否を選択された場合
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setMessage("てのりんを使用するためにはカメラと電話、ストレージ、連絡先へのアクセス許可が必要です。アプリケーションの設定より、許可を付与してください。");
                alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alertDialogBuilder.setNegativeButton("設定",settingsListener);
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // Permissionのリクエスト
                ArrayList<String> arrayList = new ArrayList<>();
                // Only the permissions still missing are requested, in the order phone state,
                // storage, accounts, camera. For example, with only camera granted, the array
                // holds three entries and the system prompts for those three.
                if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED){
                    arrayList.add(PERMISSION_PHONE_STATE);
                }
                if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_WRITE_EX_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
                    arrayList.add(PERMISSION_WRITE_EX_STORAGE);
                }
                if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_GET_ACCOUNTS)
                        != PackageManager.PERMISSION_GRANTED){
                    arrayList.add(PERMISSION_GET_ACCOUNTS);
                }
                if(ContextCompat.checkSelfPermission(mActivity, PERMISSION_CAMERA)
                        != PackageManager.PERMISSION_GRANTED){
                    arrayList.add(PERMISSION_CAMERA);
                }

                // Copies the list into the array form that requestPermissions takes.
                String[] requestStrings = new String[arrayList.size()];
                for(int i = 0; i < arrayList.size(); i++){
                    requestStrings[i] = arrayList.get(i);
                }
                ActivityCompat.requestPermissions(mActivity, requestStrings,
                        REQUEST_TENORIN);
            }
            // As with the single-permission methods, false means the outcome arrives later under
            // REQUEST_TENORIN.
            return false;
        }
        else {
            return true;
        }
    }
}
