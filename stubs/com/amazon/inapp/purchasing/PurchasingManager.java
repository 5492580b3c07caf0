/*
 * Stand-in for PurchasingManager of Amazon's In-App Purchasing SDK (version 1 API); Amazon's service is not rebuilt
 * here. Like the SDK, it answers later on the main thread, after the request id has been returned. It signs in one
 * user unless a test's own failSignIn makes it fail, and answers unpaid unless a test's own payFor pays.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
	static BasePurchasingObserver observer;
	static int lastRequestId;
	static boolean signInFails;
	static Map<String, Item.ItemType> paid = new HashMap<String, Item.ItemType>( );	// sku to the type of its next, paid, purchase
	static Set<String> entitled = new HashSet<String>( );

	public static void registerObserver( BasePurchasingObserver o ) {
		observer = o;
	}

	public static String initiateGetUserIdRequest( ) {
		final GetUserIdResponse response = signInFails
				? new GetUserIdResponse( String.valueOf( ++lastRequestId ), GetUserIdResponse.GetUserIdRequestStatus.FAILED, null )
				: new GetUserIdResponse( String.valueOf( ++lastRequestId ), GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "standInUser" );
		new Handler( Looper.getMainLooper( ) ).post( new Runnable( ) {
			public void run( ) {
				observer.onGetUserIdResponse( response );
			}
		} );
		return response.requestId;
	}

	public static String initiatePurchaseRequest( String sku ) {
		Item.ItemType type = entitled.contains( sku ) ? null : paid.remove( sku );
		final PurchaseResponse response = new PurchaseResponse( String.valueOf( ++lastRequestId ), type != null ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
				: entitled.contains( sku ) ? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED : PurchaseResponse.PurchaseRequestStatus.FAILED,
				type == null ? null : new Receipt( sku, type ) );
		if ( type == Item.ItemType.ENTITLED ) {
			entitled.add( sku );
		}
		new Handler( Looper.getMainLooper( ) ).post( new Runnable( ) {
			public void run( ) {
				observer.onPurchaseResponse( response );
			}
		} );
		return response.requestId;
	}

	/** A test's own call: sign-in fails from now on, or succeeds again */
	public static void failSignIn( boolean fails ) {
		signInFails = fails;
	}

	/** A test's own call: the next purchase of the sku is paid for, as an item of that type */
	public static void payFor( String sku, Item.ItemType type ) {
		paid.put( sku, type );
	}
}
