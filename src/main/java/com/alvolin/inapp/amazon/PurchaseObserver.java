/*
 * Handles the two answers this program asks Amazon for. A sign-in answer either sets the plugin's
 * current user or puts it in the nouser status. A purchase answer is matched to its sku through
 * the plugin's request-id map and written through the plugin's preferences editor: consumables as
 * a count, other items as a flag.
 */
package com.alvolin.inapp.amazon;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;

/*
 * Receives the answers of Amazon's purchasing service to the Plugin's requests, and records
 * what the current user bought in that user's SharedPreferences.
 */
public class PurchaseObserver extends BasePurchasingObserver {
	private static final String TAG = "InAppPluginAmazon";

	private Plugin plugin;

	public PurchaseObserver( Plugin plugin ) {
		super( plugin.activity );
		this.plugin = plugin;
	}

	/** The key under which an item is kept in the user's SharedPreferences */
	String getKey( String sku ) {
		// The sku is used unchanged as the preference key.
		return sku;
	}

	@Override
	public void onGetUserIdResponse( GetUserIdResponse response ) {
		Log.d( TAG, "onGetUserIdResponse: " + response.getUserIdRequestStatus( ) );
		if ( response.getUserIdRequestStatus( ) == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL ) {
			plugin.setCurrentUser( response.getUserId( ) );
		} else {
			plugin.SetStatus( Plugin.Status.nouser );
		}
	}

	@Override
	public void onPurchaseResponse( PurchaseResponse response ) {
		// Removed whatever the status, so answered requests leave the map; an unknown request id
		// gives a null sku.
		String sku = plugin.mRequestIds.remove( response.getRequestId( ) );
		Log.d( TAG, "onPurchaseResponse: " + sku + " " + response.getPurchaseRequestStatus( ) );
		SharedPreferences.Editor editor = plugin.getSharedPreferencesEditor( );
		switch ( response.getPurchaseRequestStatus( ) ) {
		case SUCCESSFUL:
			Receipt receipt = response.getReceipt( );
			String key = getKey( receipt.getSku( ) );
			if ( receipt.getItemType( ) == Item.ItemType.CONSUMABLE ) {
				// Adds one to the count read from the current user's preferences; e.g. two paid
				// purchases of coins leave 2.
				editor.putInt( key, plugin.getSharedPreferencesForCurrentUser( ).getInt( key, 0 ) + 1 );
			} else {
				editor.putBoolean( key, true );
			}
			break;
		// This answer carries no receipt, so the sku comes from the request map; with no known sku
		// nothing is written, though the commit still runs.
		case ALREADY_ENTITLED:
			if ( sku != null ) {
				editor.putBoolean( getKey( sku ), true );
			}
			break;
		default:
			// FAILED returns before the commit, so an unpaid purchase records nothing.
			return;
		}
		editor.commit( );
	}
}
