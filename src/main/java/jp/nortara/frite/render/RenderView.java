package jp.nortara.frite.render;

import android.graphics.Bitmap;

import jp.nortara.ar.Detector;

import org.json.JSONObject;

/**
 * Contract shared by the engine views. The start and stop calls pair with the matching
 * RenderStatusListener notifications.
 */
public interface RenderView {
    /**
     * The third constant is NONE, so that name cannot be used here for a missing value.
     */
    public enum DrawMode {
        /** 常に描画 */
        ALWAYS,
        /** 検出中に描画 */
        DURING_DETECT,
        /** 非表示 */
        NONE,
    }

    /**
     * Pass as desireWidth or desireHeight in takePicture to keep the rendered size.
     */
    public static final int PICTURE_FULLSIZE = -1;
    /**
     * レンダラの状態通知リスナ
     */
    interface RenderStatusListener {
        /**
         * レンダラのサーフェス準備完了時コールバック
         * @param engine 対象エンジン名
         * @param width サーフェス幅
         * @param height サーフェス高さ
         */
        void onSurfaceReady(String engine, int width, int height);
        /**
         * レンダラのサーフェス破棄時のコールバック
         */
        void onSurfaceDestroy();

        /**
         * コンテンツロード完了時に発生コールバック
         */
        void onContentLoaded();

        /**
         * コンテンツロード進捗時に発生コールバック
         * @param percent 現在のロード進捗
         * @return ロードキャンセル要求がある場合はfalse/通常時はtrue
         */
        boolean onProgressContentLoading(int percent);

        /**
         * コンテンツアンロード時に発生コールバック
         */
        void onContentUnloaded();

        /**
         * コンテンツからエンジンへのメッセージ受信コールバック
         * @param function 種別指定文字列
         * @param param 種別別パラメータ格納JSONオブジェクト
         */
        void onContentEvent(String function, JSONObject param);

        /**
         * Sent when frame rendering resumes, after startRender.
         */
        void onStartContentRender();
        
        void onStopContentRender();
        
        void onStartContentUpdate();
        
        /**
         * isTakePicture is true when updates stopped so that a picture could be taken.
         */
        void onStopContentUpdate(boolean isTakePicture);
    }

    /**
     * Detectorを受け取り描画を実行するインターフェース。
     */
    public void requestRenderWithDetector(Detector detect);

    /**
     * 描画サーフェス上に各エンジンに応じたコンテンツの読み込みを行う。
     *
     * @param gameConfigPath コンテンツ設定読み込みパス名
     * @return 読み込み開始が正常終了の場合は、true。
     * @sa RenderView.RenderStatusListener#onContentLoaded()
     */
    public boolean loadConfig(String gameConfigPath);

    /**
     * 描画サーフェス上の各エンジンに応じたコンテンツをアンロードします。
     *
     * @sa RenderView.RenderStatusListener#onContentUnloaded()
     */
    public void unloadContent();

    /**
     * フレーム毎のレンダリング一時停止を行います。
     *
     */
    public void stopRender();
    
    /**
     * フレーム毎のレンダリング再開を行います。
     *
     */
    public void startRender();
    
    /**
     * フレーム毎の計算一時停止を行います。
     *
     */
    public void stopUpdate(boolean isTakePicture);
    
    /**
     * フレーム毎の計算を再開します。
     *
     */
    public void startUpdate();

    /**
     * 本レンダラによる描画可否を設定します。
     *
     * @param visMode 指定モード
     * @return 指定成功時、true
     * @sa DrawMode
     */
    public boolean setDrawMode(DrawMode visMode);
    
    /**
     * 本レンダラの初期化の終了判定行います。
     *
     * @return 初期化完了済み、true
     */
    public boolean isInitializedRender();

    /**
     * Surface off時用のレンダラの本体終了処理を実行します。
     */
    public void terminate();

    /**
     * 本レンダラによるレンダリングバージョン文字列を取得します。
     * @return バージョン文字列
     */
    public String getRenderVersion();

    /**
     * 本レンダラによるレンダリングESバージョンを取得します。
     *
     * @return ESバージョン
     */
    public int getEsVersion();

    /**
     * ContentInfo内のEngine指定情報から本レンダラの初期化を行います。
     *
     * @param usedEngine 使用エンジン指定数
     * @return 指定成功時、true
     */
    public boolean hintUsingEngine(int usedEngine);

    /**
     * モーションスクリプト情報の実行を開始します。
     *
     * @return 開始成功時、true。
     */
    public boolean playContents();

    /**
     * リスナーを登録します。
     *
     * @param listener 登録するリスナ。
     * @sa RenderView.RenderStatusListener
     */
    public void setRenderStatusListener(RenderStatusListener listener);

    /**
     * トラッキング動画の設定を行います。
     *
     * @param rootName 設定名。
     * @return 呼び出し成功時、true。
     */
    public boolean setupTrackingMovie(String rootName);

    /**
     * スクリプトを実行
     *
     * @param command  実行内容コマンド名
     * @param args     String配列パラメータ
     * @return 成功結果
     */
    public boolean enqueueCommand(String command, String[] args);

    /**
     * コンテンツ実行時に利用するコールバックを登録します。
     *
     * @param tag 登録コールバックタグ名
     * @param callback 登録コールバック
     * @param functionName 呼び出し実行時に利用する関数名
     * @return 登録成功時、true。
     */
    public boolean registerCommunicationCallback(String tag, Object callback, String functionName);

    /**
     * 現在の描画内容を取得します。
     *
     * @param callback 描画取得完了時のコールバックを指定します。
     * @param desireWidth 出力ファイルの横幅サイズを指定します。
     * @param desireHeight 出力ファイルの縦幅サイズを指定します。
     * @param config 引数で指定したファイルのフォーマット変換を要求するためのパラメータです。
     * @sa RenderView#PICTURE_FULLSIZE
     */
    public void takePicture(TakePictureCallback callback, int desireWidth, int desireHeight, Bitmap.Config config);


    /**
     * コンポーネントからのメッセージを処理します。
     * @param param メッセージを含む JSONObject
     */
    public boolean handleComponentMessage(JSONObject param);

    public void setDetectorAndInfo(Detector mDetect, JSONObject config);

    /**
     * Implementations may deliver null when no picture is available; StubGLRenderView always does.
     */
    interface TakePictureCallback {
        void onTakePicture(Bitmap bmp);
    }

}
