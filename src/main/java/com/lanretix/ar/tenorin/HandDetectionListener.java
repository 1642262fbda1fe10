package com.lanretix.ar.tenorin;

/**
 * ハンドトラッキング向けのイベントリスナインターフェース.
 * <p>ハンドトラッキングを行う際に必要なイベント通知用インターフェース</p>
 */
public interface HandDetectionListener {
    /**
     * 手認識時に通知されるメソッド.
     */
    void onDitectHand();
    /**
     * 手認識中に認識が外れた際に通知されるメソッド.
     */
    void onLossHand();
}
