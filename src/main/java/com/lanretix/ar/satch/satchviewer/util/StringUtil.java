package com.lanretix.ar.satch.satchviewer.util;

/**
 * 文字列関連ユーティリティ
 */
public class StringUtil {

    /**
     * 文字列が空かを確認する
     * <p>
     * 文字列が以下のいずれかの場合、空と判定し true を返す。
     * <ul>
     *     <li>null</li>
     *     <li>""</li>
     * </ul>
     *
     * @param target 判定したい文字列。
     * @return 空の場合は true、空でない場合は false。
     */
    public static boolean isEmpty(String target) {
        return target == null || target.isEmpty();
    }


    /**
     * 常に false を返す。
     *
     * @return false
     */
    public static boolean causeFailed() {
        return false;
    }

}
