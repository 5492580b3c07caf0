/*
 * Stand-in for Google Play's in-app billing service; Play is not rebuilt here. It answers from the catalog that
 * addProduct fills in the Play console's place, and unpaid: nothing is owned, a buy ends cancelled by the user.
 * It makes no key and signs nothing: only a test's own handPaidPurchase gives it a paid purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	Context context;
	Map<String, String> catalog = new LinkedHashMap<String, String>( );	// sku to its details' JSON
	Map<String, String[]> owned = new LinkedHashMap<String, String[]>( );	// purchase token to purchase JSON and signature
	String[] nextBuy;

	public BillingServiceStandIn( Context context ) {
		this.context = context;
	}

	public void addProduct( String sku, String price, String title, String description ) throws JSONException {
		catalog.put( sku, new JSONObject( ).put( "productId", sku ).put( "price", price ).put( "title", title ).put( "description", description ).toString( ) );
	}

	/** A test's own call: a purchase that it made and signed, owned from now on and the result of the next buy */
	public void handPaidPurchase( String purchaseJson, String signature ) throws JSONException {
		nextBuy = new String[] { purchaseJson, signature };
		owned.put( new JSONObject( purchaseJson ).getString( "purchaseToken" ), nextBuy );
	}

	static Bundle ok( ) {
		Bundle b = new Bundle( );
		b.putInt( "RESPONSE_CODE", 0 );
		return b;
	}

	public int isBillingSupported( int apiVersion, String packageName, String type ) {
		// Only "inapp" at version 3 gives 0 here, while Play also supports "subs" at version 3.
		return apiVersion == 3 && "inapp".equals( type ) ? 0 : 3;
	}

	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) {
		ArrayList<String> details = new ArrayList<String>( );
		for ( String sku : skusBundle.getStringArrayList( "ITEM_ID_LIST" ) ) {
			if ( catalog.containsKey( sku ) ) {
				details.add( catalog.get( sku ) );
			}
		}
		Bundle b = ok( );
		b.putStringArrayList( "DETAILS_LIST", details );
		return b;
	}

	/** The buy intent stands for Play's buy screen: it carries the result that the screen hands back */
	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) {
		Intent screen = new Intent( "com.android.vending.billing.PURCHASE" ).putExtra( "RESPONSE_CODE", 1 );	// user cancelled
		if ( nextBuy != null ) {
			screen.putExtra( "RESPONSE_CODE", 0 ).putExtra( "INAPP_PURCHASE_DATA", nextBuy[ 0 ] ).putExtra( "INAPP_DATA_SIGNATURE", nextBuy[ 1 ] );
			nextBuy = null;
		}
		Bundle b = ok( );
		b.putParcelable( "BUY_INTENT", PendingIntent.getActivity( context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
		return b;
	}

	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) {
		ArrayList<String> data = new ArrayList<String>( ), signatures = new ArrayList<String>( );
		for ( String[] p : owned.values( ) ) {
			data.add( p[ 0 ] );
			signatures.add( p[ 1 ] );
		}
		// Play's bundle also carries INAPP_PURCHASE_ITEM_LIST with the skus, but this one leaves
		// it out.
		Bundle b = ok( );
		b.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		b.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return b;
	}

	public int consumePurchase( int apiVersion, String packageName, String purchaseToken ) {
		return owned.remove( purchaseToken ) != null ? 0 : 8;	// 8: item not owned
	}
}
