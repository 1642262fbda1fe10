/*
 * Enumerations shared with the billing code: the purchase state and the request result codes.
 */
package com.lanretix.ar.tenorin.util;

/**
 * 課金サービスとの間で使う状態とレスポンスコード
 */
public class TenorinPaymentCommon {

	/** 購入の状態 */
	public enum PurchaseState {
		PAYMENT_SUCCESS
	}

	/** 課金サービスへの要求の結果 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
