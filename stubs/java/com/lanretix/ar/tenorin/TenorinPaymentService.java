package com.lanretix.ar.tenorin;

import android.content.Context;

/**
 * Stand-in for the store's in-app billing service (and the binding to it). No billing service can
 * be had here, so billing is reported unsupported and nothing is ever paid: every request answers
 * false and no purchase is ever reported to the observer.
 */
public class TenorinPaymentService {

	/** A purchase request for one product. */
	public class RequestPurchase {
	}

	/** A request for the purchases made earlier. */
	public class RestoreTransactions {
	}

	/** Acknowledges purchase notifications to the store. */
	public class ConfirmNotifications {
		public ConfirmNotifications(int startId, String[] notifyIds) {
		}

		public boolean runRequest() {
			return false;
		}
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}
}
