/*
 * Shows the camera-error layout with a single back button that finishes the activity, returning to
 * whichever screen started it.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * カメラ起動エラー画面アクティビティ
 */
public class CameraAlertActivity extends Activity {
    /**
     * アプリ起動時に呼び出される関数。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a view with id cameraBackButton, or the lookup below yields
        // null.
        setContentView(R.layout.cameraalert);

        // 画面戻るボタン設定
        Button satchBackButton = (Button)findViewById(R.id.cameraBackButton);
        satchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //前画面に戻る
                finish();
            }
        });
    }

}
