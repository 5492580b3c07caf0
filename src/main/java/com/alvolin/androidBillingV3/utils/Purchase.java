/*
 * Parses a Play purchase's JSON once and keeps the raw text and signature beside the fields read
 * from it.
 */
package com.alvolin.androidBillingV3.utils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A purchase as Google Play returns it: its JSON, kept as given, and its signature.
 */
public class Purchase {
	String originalJson, signature, sku, orderId, token;

	public Purchase( String json, String signature ) throws JSONException {
		JSONObject o = new JSONObject( json );
		this.originalJson = json;
		this.signature = signature;
		// A missing productId throws JSONException and the constructor fails; a missing orderId or
		// purchaseToken gives an empty string.
		sku = o.getString( "productId" );
		orderId = o.optString( "orderId" );
		token = o.optString( "purchaseToken" );
	}

	public String getSku( ) { return sku; }
	public String getOrderId( ) { return orderId; }
	public String getToken( ) { return token; }
	public String getOriginalJson( ) { return originalJson; }
	public String getSignature( ) { return signature; }

	@Override
	public String toString( ) {
		return "Purchase: " + originalJson;
	}
}
