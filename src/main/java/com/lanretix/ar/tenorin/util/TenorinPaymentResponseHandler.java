package com.lanretix.ar.tenorin.util;

/**
 * Hands the billing service's answers to the registered observer. The billing service here is a
 * stand-in that reports no purchase, so the observer is only kept.
 */
public class TenorinPaymentResponseHandler {

	private static TenorinPaymentObserver sPurchaseObserver;

	public static synchronized void register(TenorinPaymentObserver observer) {
		sPurchaseObserver = observer;
	}
}
