/*
 * Stand-in for BasePurchasingObserver of Amazon's In-App Purchasing SDK (version 1 API): the responses that
 * PurchasingManager's stand-in delivers, each doing nothing unless overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver( Context context ) {
	}

	public void onGetUserIdResponse( GetUserIdResponse response ) {
	}

	public void onPurchaseResponse( PurchaseResponse response ) {
	}
}
