package jp.co.belrifen;

import com.lanretix.ar.tenorin.util.Log;

class PmmBase {

    static {
        // Loaded at class initialization so the static natives below resolve on first call.
        System.loadLibrary("renderer_v2");
    }

    /**
     * PMDデータを渡す
     *
     * @param pmd
     *            PMDデータ
     * @param length
     *            PMDデータ長
     * @return true:成功 false:失敗
     */
    public boolean entryPmdModel(byte[] pmd, int length) {
        boolean bReturn = false;
        Log.v("--in--");
        Log.v("pmd data size:" + String.valueOf(length));
        // length is forwarded unchanged and is not checked against pmd.length.
        bReturn =SetPmdDataJNI(pmd, length);
        if( false == bReturn ){
            Log.v("--out(false)--");
            // Only a false result from the native call takes this early return; it skips the
            // closing log.
            return false;
        }
        Log.v("--out--");
        return true;
    }

    /**
     * テクスチャを渡す
     *
     * @param texture
     *            テクスチャ
     * @param length
     *            テクスチャデータ長
     * @param textureName
     *            テクスチャファイル名
     * @return true:成功 false:失敗
     */
    public boolean setTexture(byte[] texture, int length, String textureName) {
        // The native boolean result is returned to the caller.
        return SetTextureDataJNI(texture, length, textureName);
    }

    /**
     * PMMファイルデータを登録する(ダウンロードした場合)
     *
     * @param btPmmData
     *            バイナリデータ
     * @param fileSize
     *            データサイズ
     * @return true:読み込み成功 false:読み込み失敗
     */
    public boolean initilaizePmmData(byte[] btPmmData, int fileSize) {
        return InitializePmmBufferJNI(btPmmData, fileSize);
    }

    /**
     * PMMファイルをロードする
     *
     * @param strPmmFileName
     *            フルパスファイル名
     * @param strPmmName
     *            pmmファイル名
     * @return true:読み込み成功 false:読み込み失敗
     */
    public boolean initializePmmFile(String strPmmFileName, String strPmmName) {
        return InitializePmmFileJNI(strPmmFileName, strPmmName);
    }

    /**
     * モデルのスケールを設定
     *
     * @param dScale
     */
    public void setModelScale(double dScale) {
        // The native setters return a boolean that these wrappers drop. Callers cannot see a
        // failure.
        SetModelScaleJNI(dScale);
    }

    /**
     * モデルの初期位置を設定
     *
     * @param dX
     * @param dY
     * @param dZ
     */
    public void setModelPosition(double dX, double dY, double dZ) {
        SetInitialPositionJNI(dX, dY, dZ);
    }

    /**
     * モデルの初期向きを設定
     *
     * @param dX  X軸の向き
     * @param dY  Y軸の向き
     * @param dZ  Z軸の向き
     * @param dSeta  回転角度
     */
    public void setModelRotation(double dX, double dY, double dZ, double dSeta) {
        SetRotationJNI(dX, dY, dZ, dSeta);
    }

    /**
     * 動画が始まるまで動かないモーションのフレーム数
     * @param frame フレーム数
     */
    public void setMotionWaitFrame(int frame){
        SetMotionWaitFrameJNI(frame);
    };

    /**
     * PMDデータを渡す
     *
     * @param pmd
     *            PMDデータ
     * @param length
     *            PMDデータ長
     * @return true:成功 false:失敗
     */
    private static native boolean SetPmdDataJNI(byte[] pmd, int length);

    /**
     * テクスチャを渡す
     *
     * @param texture
     *            テクスチャ
     * @param length
     *            テクスチャデータ長
     * @param textureName
     *            テクスチャファイル名
     * @return true:成功 false:失敗
     */
    private static native boolean SetTextureDataJNI(byte[] texture, int length,
            String textureName);

    /**
     * PMMファイルデータを登録する(ダウンロードした場合)
     *
     * @param btPmmData
     *            バイナリデータ
     * @param fileSize
     *            データサイズ
     * @return true:読み込み成功 false:読み込み失敗
     */
    private static native boolean InitializePmmBufferJNI(byte[] btPmmData,
            int fileSize);

    /**
     * PMMファイルをロードする
     *
     * @param strPmmFileName
     *            フルパスファイル名
     * @param strPmmName
     *            pmmファイル名
     * @return true:読み込み成功 false:読み込み失敗
     */
    private static native boolean InitializePmmFileJNI(String strPmmFileName,
            String strPmmName);

    /**
     * モデルのスケールを設定
     *
     * @param dScale
     */
    private static native boolean SetModelScaleJNI(double dScale);

    /**
     * モデルの初期位置を設定
     *
     * @param dX
     * @param dY
     * @param dZ
     */
    private static native boolean SetInitialPositionJNI(double dX, double dY,
                                                       double dZ);

    /**
     * モデルの初期向きを設定
     *
     * @param dX
     * @param dY
     * @param dZ
     * @param dSeta
     */
    private static native boolean SetRotationJNI(double dX, double dY,
                                                double dZ, double dSeta);

    /**
     * 動画が始まるまで動かないモーションのフレーム数
     * @param nFrame フレーム数
     */
    private static native void SetMotionWaitFrameJNI(int nFrame);

}
