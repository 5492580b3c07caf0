/*
 * Stand-in for Item of Amazon's In-App Purchasing SDK (version 1 API): only its item types.
 */
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType { CONSUMABLE, ENTITLED }
}
