/*
 * Exposes a native image-effect library to Java through static methods that forward their
 * arguments unchanged to matching private native methods. Loading the library when the class
 * initializes links those natives. ImageEffector uses it for the comic effect: it calls
 * enableBakuanEffect, then initComicEffect, then the setters that configure the native side, and
 * convertImage last. FaceDetector uses the cascade and detection methods: it clears and registers
 * cascade paths, then calls detectFace on each frame. Nothing is kept on the Java side, so any
 * state between calls lives in the native library.
 */
package jp.nortara.effect;

public class ComicEffect {
	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
		// cannot be used, so every wrapper here fails.
		System.loadLibrary("ComicEffect");
    }
	
	/**
	 * ImageEffector passes its posterization count, which defaults to 3. A false result makes
	 * filterComicEffect return null before any setter runs.
	 */
	public static boolean initComicEffect(int layerNum){
		return initComicEffectJNI(layerNum);
	}
	public static boolean setScreenTone(String path , int dispId){
		return setScreenToneJNI(path , dispId);
	}
	public static boolean setLayerValue(int value , int dispId){
		return setLayerValueJNI(value , dispId);
	}
    public static boolean setOverlayImage(String path , int x,int y,int width,int height){
    	return setOverlayImageJNI(path , x,y,width,height);
    }	
    public static boolean convertImage(String in , String out){
    	return convertImageJNI(in , out);
    }
    /**
     * ImageEffector passes null for op and reads the result only from the file written to semiOut.
     */
    public static boolean convertImage(int w,int h, int[] ip , int[] op, String semiOut){
    	return convertImageBufferJNI(w,h, ip , op, semiOut);
    }
    /**
     * ImageEffector calls this only when both thresholds and the aperture size are above zero.
     */
    public static boolean setEdgeDetectionParameter(float th1 , float th2, int aperture){
    	return setEdgeDetectionParameterJNI(th1 , th2 , aperture);
    }
    public static boolean enableBakuanEffect(){
    	return enableBakumanEffectJNI();
    } 
    public static boolean setBaseSize(int w , int h){
    	return setBaseSizeJNI(w,h);
    }
    public static boolean enableFaceDetection(String paramFilePath){
    	return enableFaceDetectionJNI(paramFilePath);
    }
    
    public static boolean disableFaceDetection(){
    	return disableFaceDetectionJNI();
    }
    
    
    /**
     *  画像の切り抜き位置を設定する。
     * @param mode 0のとき、原画像に適用されるように、 1のとき、エフェクタ後に適用されるようにする。
     * @return 設定されたかどうか。
     */
    public static boolean setClipPosition(int x1 , int y1,int x2 , int y2,int x3 , int y3,int x4 , int y4, int mode){
    	// The eight coordinates are four x,y corner points. ImageEffector maps the config words
    	// ORIGINAL and EFFECTED to modes 0 and 1.
    	return setClipPositionJNI(x1,  y1, x2,  y2, x3,  y3, x4,  y4,  mode);
    }
    /**
     *  画像の表示位置を設定する。
     * @param x1 表示位置X
     * @param y1 表示位置Y
     * @param mode 0のとき、原画像に適用されるように、 1のとき、エフェクタ後に適用されるようにする。
     * @return 設定されたかどうか。
     */
    public static boolean setDisplayPosition(int x1,int y1, int mode){
    	return setDisplayPositionJNI(x1,y1,mode);
    }
    
    public static boolean setColorOverlayImage(String path , int x,int y,int width,int height){
    	return setColorOverlayImageJNI(path , x,y,width,height);
    }	
    public static boolean setFirstDraw(int flg){
    	return setFirstDrawJNI(flg);
    }
    
    /**
     * ImageEffector converts a config percentage to a fraction before calling, so "75" arrives as
     * 0.75f.
     */
    public static boolean setClipImgDisplayRate(float rate ,int target){
    	return setClipImgDisplayRateJNI(rate ,target);
    }
    
    
    
    
    
    /**
     *  顔カスケードファイルパスを設定する。
     * @return 設定されたかどうか。
     * @param path　顔カスケードファイルパス
     */
    public static boolean setCascadePath(String path){
    	return setCascadePathJNI(path);
    }
    /**
     * 設定されたカスケードパスをすべてクリアする。
     */
    public static void clearCascadePath(){
    	clearCascadePathJNI();
    }
    /***
     * 読み込まれたカスケードをすべてクリアする。
     */
    public static void clearCascades(){
    	clearCascadesJNI();
    }
    /***
     * 指定画像から顔を検出する。
     * @param w　画像幅。
     * @param h　画像高さ。
     * @param imagebuffer 画像データ。
     * @param cascades　顔が検出できたかどうか判定したカスケード結果の格納先
     * @param outbuffer 顔の位置を表すXYWHが顔数だけ入る配列。
     * @param rotType 回転種別。
     * @return 顔が何個検出できたか。
     */
    public static int detectFace(int w,int h, byte[] imagebuffer,int[] cascades , int[] outbuffer, int rotType){
    	// FaceDetector sizes cascades to its count of registered cascade paths. It sizes outbuffer
    	// to 400 ints, which is four values for each of up to 100 faces.
    	return detectFaceJNI(w,h, imagebuffer , cascades ,outbuffer, rotType);
    }
    
    
    
    
    
    
    
	/**
	 * Each native is private and reached only through its public wrapper. enableBakuanEffect maps
	 * to enableBakumanEffectJNI, and the buffer overload of convertImage maps to
	 * convertImageBufferJNI.
	 */
	private static native boolean initComicEffectJNI(int layerNum );
	private static native boolean setScreenToneJNI(String path, int dispId);
	private static native boolean setLayerValueJNI(int value , int dispId);
    private static native boolean setOverlayImageJNI(String path ,int x, int y, int width, int height);   
    private static native boolean setColorOverlayImageJNI(String path ,int x, int y, int width, int height);   
    private static native boolean convertImageJNI(String inputImage , String outputImage);
    private static native boolean convertImageBufferJNI(int w, int h , int[] inputImage , int[] outputImage, String semiOutImagepath);
    private static native boolean setEdgeDetectionParameterJNI(float threshold1 , float threshold2 , int apertureSize );
    
    private static native boolean enableBakumanEffectJNI();
    private static native boolean setBaseSizeJNI(int w , int h);
    private static native boolean enableFaceDetectionJNI(String path);
    private static native boolean disableFaceDetectionJNI();
    private static native boolean setClipPositionJNI(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4 , int mode);
    private static native boolean setDisplayPositionJNI(int x1,int y1 , int mode);
    private static native boolean setFirstDrawJNI(int mode);
    private static native boolean setClipImgDisplayRateJNI(float rate ,int mode );
    
    private static native boolean setCascadePathJNI(String path);
    private static native void clearCascadePathJNI();
    private static native void clearCascadesJNI();
    private static native int detectFaceJNI(int w , int h, byte[] input,int[] cascades,int[] output , int rotType);
    
}
