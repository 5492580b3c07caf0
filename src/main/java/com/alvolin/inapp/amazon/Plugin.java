package com.alvolin.inapp.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashMap;
import java.util.Map;

/*
 * Plugin to interface with Amazon's OEM billing
 */
public class Plugin {
	private static final String TAG = "InAppPluginAmazon";

	public enum Status {
		initialising,           ///< User just got the plugin and has not called init
		logging,				///< Currently logging
		ready,					///< User is good to purchase
		nouser,					///< User cannot purchase because there is no user
		unsupported,			///< In app billing unsupported
		shut,					///< Plugin had been shutdown
	}
	
	/**
	 * Map from requestId to product Id.  These are needed when we get a Response
	 * to determine which product was involved in the request.
	 */
	public Map<String, String> mRequestIds;

	/**
	 * Observer to listen for in-app purchase events.
	 */
	private PurchaseObserver mPurchaseObserver;

	/**
	 * Static, so every Plugin instance shares one status.
	 */
	public static Status mStatus = Status.initialising;

	Activity activity; 
	private String mCurrentUser;

	public Plugin( Activity activity ) {
		this.activity = activity;
		Log.d( TAG, "Plugin created. Activity used: " + activity.toString( ) );

		this.mRequestIds     = new HashMap<String,String>();
		this.mPurchaseObserver = new PurchaseObserver( this );
		// Each new Plugin registers its own observer with the purchasing manager.
		PurchasingManager.registerObserver( mPurchaseObserver);
	}


	/** Is a user logged in?
	 * 
	 * @return <code>true</code> if logged in, <code>false</code> if don't know
	 */
	public boolean IsReady( ) {
		// Only setCurrentUser sets the status to ready.
		return mStatus == Status.ready;
	}

	public void Pause( ) {

	}

	public void Resume(  ) {
		// The status stays logging until setCurrentUser is called with a user.
		SetStatus( Status.logging );
		PurchasingManager.initiateGetUserIdRequest( );
	}

	/**
	 * Shut the plug in cleanly - the status is set to shut.
	 */
	public void Shutdown( ) {
		if ( mStatus != Status.shut ) {
			SetStatus( Status.shut );
		}
	}

	/**
	 * Purchases an item
	 * @param itemId item
	 */
	public void BuyItem( String itemId ) {
		String requestId = PurchasingManager.initiatePurchaseRequest(itemId);
		// Maps the returned request id to the item, so a later response can be tied back to the
		// product.
		storeRequestId(requestId,itemId);
		Log.d( TAG, "buying: " + itemId + " requestId: " + requestId );
	}

	/**
	 * Removes the specified quantity of an item from the local cache
	 * @param itemId
	 * @param quantity
	 * @return quantity consumed
	 */
	public int ConsumeItem( String itemId, int quantity ) {
		// Counts are read from and written to the current user's preferences file.
		SharedPreferences settings = getSharedPreferencesForCurrentUser();
		String key = mPurchaseObserver.getKey(itemId);
		// A missing count reads as 0. For example, with 5 stored, a quantity of 3 leaves 2 and
		// returns 3, while a quantity of 6 changes nothing and returns 0.
		int currentInventory = settings.getInt(key, 0);
		Log.d( TAG, "consuming " + quantity + " items of " + currentInventory );
		if (quantity <= currentInventory) {
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			editor.putInt( key, currentInventory - quantity );
			editor.commit();
		} else {
			Log.e( TAG, "Not enough items to consume (" + currentInventory + " but requested " + quantity + ")");
			quantity = 0;
		}
		return quantity;
	}
	
	
	private void storeRequestId(String requestId, String key) {
		mRequestIds.put(requestId, key);
	}


	/**
	 * Tells whether the item is entitled in the local user cache
	 * @param itemId
	 * @return 1 if entitled, otherwise defaultReturn
	 */
	public int GetEntitled(String itemId, int defaultReturn) {
		int result = defaultReturn;
		// Outside ready, nothing is read and defaultReturn is returned unchanged.
		if (mStatus == Status.ready) {
			SharedPreferences settings = getSharedPreferencesForCurrentUser();
			String key = mPurchaseObserver.getKey(itemId);
			boolean isEntitled = settings.getBoolean(key, false);
			if (isEntitled) {
				result = 1;
			}
		}
		return result;
	}
	
	/**
	 * Returns the number of an item not yet consumed and removes it all from local cache.
	 * After calling this method server should be notified.
	 * @param itemId
	 * @return amount consumed
	 */
	public int GetConsumable(String itemId) {
		int result = 0;
		if (mStatus == Status.ready) {
			SharedPreferences settings = getSharedPreferencesForCurrentUser();
			String key = mPurchaseObserver.getKey(itemId);
			int amountToConsume = settings.getInt(key, 0);
			if (amountToConsume > 0) {
				Log.d( TAG, "We have " + amountToConsume + " " + itemId + " to consume" );
				// Consumes the whole stored count, so the key is left at 0 and the full amount is
				// returned.
				result = ConsumeItem( itemId, amountToConsume );
			}
		}
		return result;
	}


	/**
	 * Allows accessing status for debugging.
	 * 
	 * @return Current status of the plugin
	 */
	public String Status() {
		return mStatus.name();
	}

	public String GetDeviceID()
	{
      String androidID = Settings.Secure.getString(activity.getContentResolver(),
            Settings.Secure.ANDROID_ID);

      //In case retrieving the  android id fails use hardware specs
      if (null != androidID)
        return androidID;
      
      // The fallback is '_' followed by 13 digits, each being the length of one Build field mod
      // 10. For example, a BRAND of length 7 contributes '7'.
      StringBuilder s = new StringBuilder();
      s.append('_');
      s.append(Build.BOARD.length() % 10);
      s.append(Build.BRAND.length() % 10);
      s.append(Build.CPU_ABI.length() % 10);
      s.append(Build.DEVICE.length() % 10);
      s.append(Build.DISPLAY.length() % 10);
      s.append(Build.HOST.length() % 10);
      s.append(Build.ID.length() % 10);
      s.append(Build.MANUFACTURER.length() % 10);
      s.append(Build.MODEL.length() % 10);
      s.append(Build.PRODUCT.length() % 10);
      s.append(Build.TAGS.length() % 10);
      s.append(Build.TYPE.length() % 10);
      s.append(Build.USER.length() % 10 );

      return s.toString();
	}
	
	public void SetStatus(Status s) {
		mStatus = s;
		Log.v( TAG, "New status = " + Status() );
	}

	
	SharedPreferences getSharedPreferencesForCurrentUser() {
		// Each user id names its own preferences file, so entitlements and counts are kept per
		// user.
		return activity.getSharedPreferences( mCurrentUser, Context.MODE_PRIVATE);
	}
	
	SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}
	
	String getCurrentUser() {
		return mCurrentUser;
	}
	
	void setCurrentUser(String currentUser) {
		mCurrentUser = currentUser;  // Caller should check for errors.
		// Setting a user is what marks the plugin ready.
		SetStatus(Status.ready);
	}
	
}
