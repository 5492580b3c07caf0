/*
 * Wraps Google Play's in-app billing v3 service for one context. startSetup binds the service and
 * keeps its interface in service only when isBillingSupported answers OK. Every later query,
 * purchase or consume goes through async, which needs that interface. All operations share
 * service, asyncOperation, purchaseRequestCode and purchaseListener; asyncOperation is cleared
 * just before each listener call, except that a launched purchase keeps it until the activity
 * forwards its result to handleActivityResult. Purchases read from Play become Purchase objects
 * only when verifyPurchase accepts their signature against the constructor's public key.
 */
package com.alvolin.androidBillingV3.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/*
 * Talks to Google Play's in-app billing service, API version 3. Each operation returns at once and calls
 * its listener later on the main thread; one runs at a time: starting another meanwhile throws IllegalStateException.
 */
public class IabHelper {
	static final int API = 3;
	static final String INAPP = "inapp";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Negative, so they cannot be confused with Play's own response codes, which start at 0;
	 * IabResult counts anything but 0 as failure.
	 */
	static final int IABHELPER_ERROR = -1001;					///< IabHelper's own result codes
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished( IabResult result ); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished( IabResult result, Inventory inventory ); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished( IabResult result, Purchase purchase ); }
	public interface OnConsumeFinishedListener { void onConsumeFinished( Purchase purchase, IabResult result ); }

	Context context;
	String publicKey;
	/**
	 * Bound to the main looper, so posted operations and the failed-bind report run on the main
	 * thread, whichever thread started them.
	 */
	Handler handler = new Handler( Looper.getMainLooper( ) );
	/**
	 * Non-null only after isBillingSupported answered OK; onServiceDisconnected and dispose set it
	 * back to null, after which async throws instead of posting.
	 */
	IInAppBillingService service;
	ServiceConnection connection;
	String asyncOperation;						///< The operation in progress, null when none
	/**
	 * Kept from a launched purchase until its result arrives: a non-null purchaseListener means
	 * handleActivityResult has a flow to finish, and the request code tells that result apart from
	 * other activity results.
	 */
	int purchaseRequestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper( Context context, String base64PublicKey ) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	/** Binds Google Play's billing service and checks that it supports in-app billing v3. */
	public void startSetup( final OnIabSetupFinishedListener listener ) {
		// Set directly, because async would throw while service is still null.
		asyncOperation = "setup";
		connection = new ServiceConnection( ) {
			public void onServiceConnected( ComponentName name, IBinder binder ) {
				// Starts as IABHELPER_ERROR, so a failed bind reports -1001: onServiceConnected
				// gets a null binder, asInterface returns null, and the isBillingSupported call
				// throws and is swallowed.
				int response = IABHELPER_ERROR;
				try {
					IInAppBillingService s = IInAppBillingService.Stub.asInterface( binder );
					response = s.isBillingSupported( API, context.getPackageName( ), INAPP );
					if ( response == BILLING_RESPONSE_RESULT_OK ) {
						// Any other code, such as 3 when billing is unavailable, leaves service
						// null and reaches the listener as a failure.
						service = s;
					}
				} catch ( Exception e ) {	// no billing service
				}
				asyncOperation = null;
				listener.onIabSetupFinished( new IabResult( response, "Billing v3 setup" ) );
			}

			// Only service is cleared; work already posted then meets a null service inside its
			// try and reports IABHELPER_ERROR.
			public void onServiceDisconnected( ComponentName name ) {
				service = null;
			}
		};
		// The package makes the bind intent explicit, which bindService requires from Android 5.0
		// on.
		Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		// A false return means no connection callback will come, so the failure path is posted,
		// keeping the listener call asynchronous as on success.
		if ( !context.bindService( intent, connection, Context.BIND_AUTO_CREATE ) ) {
			handler.post( new Runnable( ) {
				public void run( ) {
					connection.onServiceConnected( null, null );
				}
			} );
		}
	}

	/** Unbinds the billing service and drops what is pending. */
	public void dispose( ) {
		handler.removeCallbacksAndMessages( null );
		if ( connection != null ) {
			context.unbindService( connection );
		}
		service = null;
	}

	public boolean isAsyncInProgress( ) {
		return asyncOperation != null;
	}

	/** Runs an operation later on the main thread, if billing is set up and no other is in progress. */
	void async( String operation, Runnable work ) {
		// Throws both before setup and after dispose or a disconnect; e.g. a consume started while
		// a query waits gives "Can't start consume during inventory query".
		if ( asyncOperation != null || service == null ) {
			throw new IllegalStateException( "Can't start " + operation + ( service == null ? ": not set up" : " during " + asyncOperation ) );
		}
		asyncOperation = operation;
		// Posted even when called on the main thread, so the caller returns before the work or its
		// listener runs.
		handler.post( work );
	}

	public void queryInventoryAsync( QueryInventoryFinishedListener listener ) {
		queryInventoryAsync( false, null, listener );
	}

	/** Gets the owned purchases whose signature holds, and the details of the skus given when querySkuDetails is set. */
	public void queryInventoryAsync( final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener ) {
		async( "inventory query", new Runnable( ) {
			public void run( ) {
				Inventory inventory = new Inventory( );
				int response = IABHELPER_ERROR;
				try {
					Bundle owned = service.getPurchases( API, context.getPackageName( ), INAPP, null );
					ArrayList<String> data = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
					ArrayList<String> signatures = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
					// The two lists are parallel: the signature at index i belongs to the data at
					// index i. The loop runs only when the code is OK.
					response = getResponseCode( owned );
					for ( int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size( ); i++ ) {
						// A purchase whose signature fails is left out without changing the
						// response: with one correctly and one wrongly signed purchase, the
						// listener gets OK and an inventory of one.
						if ( verifyPurchase( data.get( i ), signatures.get( i ) ) ) {
							Purchase p = new Purchase( data.get( i ), signatures.get( i ) );
							inventory.purchaseMap.put( p.getSku( ), p );
						}
					}
					if ( response == BILLING_RESPONSE_RESULT_OK && querySkuDetails ) {
						Bundle query = new Bundle( );
						query.putStringArrayList( "ITEM_ID_LIST", new ArrayList<String>( skus ) );
						Bundle details = service.getSkuDetails( API, context.getPackageName( ), INAPP, query );
						// The details call's code replaces the earlier one; skus Play does not
						// know are simply absent from DETAILS_LIST and get no entry.
						response = getResponseCode( details );
						for ( String json : details.getStringArrayList( "DETAILS_LIST" ) ) {
							SkuDetails d = new SkuDetails( json );
							inventory.skuMap.put( d.getSku( ), d );
						}
					}
				} catch ( Exception e ) {
					// The response keeps its last value, -1001 if the first call threw, and the
					// inventory goes out with whatever was added before the exception.
					Log.e( "com.alvolin.androidBillingV3", "Inventory query failed: " + e );
				}
				// Cleared before the listener runs, so the listener can start the next operation
				// without IllegalStateException.
				asyncOperation = null;
				listener.onQueryInventoryFinished( new IabResult( response, "Inventory query" ), inventory );
			}
		} );
	}

	/** Asks Play for a buy intent and starts it; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow( final Activity activity, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String payload ) {
		async( "purchase", new Runnable( ) {
			public void run( ) {
				int response = IABHELPER_ERROR;
				try {
					Bundle buy = service.getBuyIntent( API, context.getPackageName( ), sku, INAPP, payload );
					response = getResponseCode( buy );
					PendingIntent buyIntent = buy.getParcelable( "BUY_INTENT" );
					if ( response == BILLING_RESPONSE_RESULT_OK ) {
						purchaseRequestCode = requestCode;
						purchaseListener = listener;
						// The return leaves asyncOperation set, so no other operation can start
						// until handleActivityResult ends the flow.
						activity.startIntentSenderForResult( buyIntent.getIntentSender( ), requestCode, new Intent( ), 0, 0, 0 );
						return;
					}
				} catch ( Exception e ) {
					Log.e( "com.alvolin.androidBillingV3", "Purchase failed: " + e );
				}
				asyncOperation = null;
				purchaseListener = null;
				listener.onIabPurchaseFinished( new IabResult( response, "Unable to buy " + sku ), null );
			}
		} );
	}

	/** Reads the purchase flow's result; false when the result is another request's. */
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
		// Read into a local and cleared before the listener call, so a result delivered twice
		// reaches the listener once; the second call returns false.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		if ( requestCode != purchaseRequestCode || listener == null ) {
			return false;
		}
		purchaseListener = null;
		asyncOperation = null;

		Bundle extras = data == null ? null : data.getExtras( );
		int response = getResponseCode( extras );
		Purchase purchase = null;
		// Any result code but RESULT_OK becomes -1005, whatever Play's code; with RESULT_OK but a
		// failing Play code, that code is passed on as it is.
		if ( resultCode != Activity.RESULT_OK ) {
			response = IABHELPER_USER_CANCELLED;
		} else if ( response == BILLING_RESPONSE_RESULT_OK ) {
			String json = extras.getString( "INAPP_PURCHASE_DATA" ), signature = extras.getString( "INAPP_DATA_SIGNATURE" );
			try {
				purchase = verifyPurchase( json, signature ) ? new Purchase( json, signature ) : null;
			} catch ( Exception e ) {
			}
			// A null purchase here, from a bad signature or JSON without productId, turns OK into
			// IABHELPER_VERIFICATION_FAILED (-1003).
			response = purchase == null ? IABHELPER_VERIFICATION_FAILED : response;
		}
		listener.onIabPurchaseFinished( new IabResult( response, "Purchase" ), purchase );
		return true;
	}

	/** Consumes a purchase by its token, so that it can be bought again. */
	public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener ) {
		async( "consume", new Runnable( ) {
			public void run( ) {
				int response = IABHELPER_ERROR;
				try {
					// Answers with a bare code rather than a Bundle; 8, item not owned, comes back
					// once Play no longer lists the purchase.
					response = service.consumePurchase( API, context.getPackageName( ), purchase.getToken( ) );
				} catch ( Exception e ) {
				}
				asyncOperation = null;
				// Unlike the other listeners, this one gets the purchase before the result.
				listener.onConsumeFinished( purchase, new IabResult( response, "Consuming " + purchase.getSku( ) ) );
			}
		} );
	}

	static int getResponseCode( Bundle b ) {
		// A null Bundle yields the boxed IABHELPER_ERROR, which the next line turns back into
		// -1001; a Bundle without RESPONSE_CODE counts as OK.
		Object o = b == null ? IABHELPER_ERROR : b.get( "RESPONSE_CODE" );
		// Play may send the code as an Integer or a Long, so it is read through Number.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ( (Number)o ).intValue( );
	}

	/** Checks the purchase's signature (SHA1withRSA) against the Base64 X.509 public key; false on any error. */
	boolean verifyPurchase( String json, String signature ) {
		try {
			Signature sig = Signature.getInstance( "SHA1withRSA" );
			sig.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( publicKey, Base64.DEFAULT ) ) ) );
			// Verified over the UTF-8 bytes of the JSON exactly as received; Purchase keeps that
			// same string in originalJson.
			sig.update( json.getBytes( StandardCharsets.UTF_8 ) );
			if ( sig.verify( Base64.decode( signature, Base64.DEFAULT ) ) ) {
				return true;
			}
		} catch ( Exception e ) {
		}
		// Reached both when verify answers false and when anything throws, such as a malformed key
		// or a null json or signature.
		Log.w( "com.alvolin.androidBillingV3", "Purchase left out: its signature failed: " + json );
		return false;
	}
}
