package com.alvolin.androidBillingV3.utils;

import java.util.HashMap;
import java.util.Map;

/*
 * What a query of Google Play found: the purchases owned and the products' details, by sku.
 */
public class Inventory {
	/**
	 * Both maps are keyed by sku; the getters below give null for a sku they don't hold.
	 */
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>( );
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>( );

	public SkuDetails getSkuDetails( String sku ) {
		return skuMap.get( sku );
	}

	public Purchase getPurchase( String sku ) {
		return purchaseMap.get( sku );
	}

	public int countOwnedSkus( ) {
		return purchaseMap.size( );
	}

	@Override
	public String toString( ) {
		return "Inventory: owned " + purchaseMap.keySet( ) + ", details " + skuMap.keySet( );
	}
}
