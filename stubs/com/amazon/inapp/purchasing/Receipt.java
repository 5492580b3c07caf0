/*
 * Stand-in for Receipt of Amazon's In-App Purchasing SDK (version 1 API): what was bought.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	String sku;
	Item.ItemType itemType;

	Receipt( String sku, Item.ItemType itemType ) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku( ) { return sku; }
	public Item.ItemType getItemType( ) { return itemType; }
}
