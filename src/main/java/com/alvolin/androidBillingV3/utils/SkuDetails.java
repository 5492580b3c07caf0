/*
 * Parses a product's JSON once, keeping the raw text.
 */
package com.alvolin.androidBillingV3.utils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A product's details as Google Play returns them in JSON.
 */
public class SkuDetails {
	String json, sku, price, description;

	public SkuDetails( String json ) throws JSONException {
		JSONObject o = new JSONObject( json );
		this.json = json;
		// A missing productId throws JSONException; a missing price or description becomes an
		// empty string.
		sku = o.getString( "productId" );
		price = o.optString( "price" );
		description = o.optString( "description" );
	}

	public String getSku( ) { return sku; }
	public String getPrice( ) { return price; }
	public String getDescription( ) { return description; }

	@Override
	public String toString( ) {
		return "SkuDetails: " + json;
	}
}
