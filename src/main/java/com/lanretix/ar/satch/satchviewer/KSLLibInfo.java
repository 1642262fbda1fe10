package com.lanretix.ar.satch.satchviewer;

/**
 * KSLのライブラリ情報を格納する構造体
 *
 */
public class KSLLibInfo
{
	/* ライブラリのバージョン */
	public int KLI_version = 0;

	/* ライブラリの名前 */
	public String KLI_name = null;
}
