package com.lanretix.ar.satch.satchviewer;

/**
 * KSLのファイル情報を格納する構造体
 *
 */
public class KSLFileInfo
{
	/* ファイルサイズ(実体) */
	public long KFI_filelen = 0;

	/* データ部分の暗号化方式
	 * 取り得る値は暗号化指定定数を参照
	 *
	 * @see KSL#CIPHER_DEFAULT
	 * @see KSL#CIPHER_AES
	 * @see KSL#CIPHER_KC2 */
	public int KFI_data_cipher = 0;
}
