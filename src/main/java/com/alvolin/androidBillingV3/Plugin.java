package com.alvolin.androidBillingV3;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alvolin.AlvolinActivityListener;
import com.alvolin.AlvolinNativeActivity;
import com.alvolin.androidBillingV3.utils.IabHelper;
import com.alvolin.androidBillingV3.utils.IabResult;
import com.alvolin.androidBillingV3.utils.Inventory;
import com.alvolin.androidBillingV3.utils.Purchase;
import com.alvolin.androidBillingV3.utils.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/*
 * Plugin to interface Unity with Google's v3 market billing
 */
public class Plugin extends AlvolinActivityListener {

	/**
	 * Null until the first catalog query succeeds. Each successful query replaces the whole list.
	 */
	List<SkuDetails> catalog = null;				///< List of catalog info. Set when StartCatalogQuery downloads the catalog information
	/**
	 * Null until the first inventory query succeeds. Each successful query replaces it.
	 */
	Inventory inventory = null; 					///< Inventory - list of what is bought. also in charge of letting us consume items
	
	IabHelper iabHelper;							///< Billing helper. This is created on Init and Resume.
	
	AlvolinNativeActivity activity;	///< Reference to this android's activity
	
	String publicKey;								///< Google's public key (from the market)
	/**
	 * Only an AlvolinNativeActivity is kept. With any other activity, the field stays null, no
	 * helper is ever created and the Request methods return early.
	 */
	public Plugin( Activity activity ) {
		if ( activity instanceof AlvolinNativeActivity ) {
			this.activity = (AlvolinNativeActivity)activity;
			Log( "Plugin created. Activity used: " + activity.toString( ) );
		} else {
			Log( "Invalid activity used! Plugin will not work!!! Activity must be of type AlvolinNativeActivity" );
		}
	}
	

	
	//////////////////////////////////////////////////////////////////////////
	/// Catalog handling
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sets our local catalog.
	 * @param c The new catalog.
	 */
	synchronized void SetCatalog( List<SkuDetails> c ) {
		Log( "SetCatalog " + c.toString( ) );
		catalog = c;
	}
	
	/** Gets the current catalog - this can be null */
	synchronized List<SkuDetails> GetCatalog( ) {
		return catalog;
	}
	
	/**
	 * Helper function to grab a catalog item by name.
	 * @param productId The product id
	 * @return The catalog SkuDetails information about the product, or null if not found
	 */
	SkuDetails GetCatalogItem( final String productId ) {
		// A null or empty id returns null without scanning. Ids must match exactly, and the first
		// matching entry wins.
		if ( productId != null ) {
			if ( productId.length( ) > 0 ) {
				
				// The catalog is read once through the synchronized getter, then the scan runs on
				// that list outside the lock.
				List<SkuDetails> cache = GetCatalog( );
				if ( cache != null ) {
					for ( int i = 0; i < cache.size( ); i++ ) {
						SkuDetails det = cache.get( i );
						if ( det != null ) {
							if ( det.getSku( ).equals( productId ) ) {
								return det;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the description of the product.
	 * 
	 * Failure returns null
	 */
	public String GetProductDescription( String productId ) {
		SkuDetails det = GetCatalogItem( productId );
		return det != null ? det.getDescription( ) : null;
	}
	
	/**
	 * Retrieves the price of the product
	 * 
	 * Failure returns null
	 */
	public String GetProductPrice( String productId ) {
		SkuDetails det = GetCatalogItem( productId );
		return det  != null ? det.getPrice( ) : null;
	}
	
	//////////////////////////////////////////////////////////////////////////
	/// Inventory handling
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set the new inventory
	 * @param i the new inventory - cannot be null
	 */
	synchronized void SetInventory( Inventory i ) {
		Log( "SetInventory " + i.toString( ) );
		inventory = i;
	}
	
	/** Gets the current inventory. */
	synchronized Inventory GetInventory( ) {
		return inventory;
	}
	
	/**
	 * Gets the json information about a purchase
	 * @param productId the product id
	 * @return the original json data of the purchase, null on any error
	 */
	public String GetPurchaseData( String productId ) {
		Inventory i = GetInventory( );
		if ( i != null ) {
			Purchase p = i.getPurchase( productId );
			if ( p != null ) {
				return p.getOriginalJson( );
			}
		}
		return null;
	}
	
	/**
	 * Gets the order id of a purchase.
	 * @param productId the product id
	 * @return the order id as a string, null on any error
	 */
	public String GetOrderId( final String productId ) {
		Inventory i = GetInventory( );
		if ( i != null ) {
			Purchase p = i.getPurchase( productId );
			if ( p != null ) {
				return p.getOrderId( );
			}
		}
		return null;
	}
	
	/**
	 * Gets the purchase's signature.
	 * @param productId the product id
	 * @return the signature as a string, or null on any error
	 */
	public String GetPurchaseSignature( final String productId ) {
		Inventory i = GetInventory( );
		if ( i != null ) {
			Purchase p = i.getPurchase( productId );
			if ( p != null ) {
				return p.getSignature( );
			}
		}
		return null;
	}
	
	/** Simple, local logger */
	public static void Log( String m ) {
		// A null message is logged as an empty string, since android.util.Log does not accept a
		// null message.
		Log.i( "com.alvolin.androidBillingV3", m == null ? "" : m );
	}
	
	/**
	 * Initialize this plugin.
	 * @param pubKey The google public key (a.k.a the Base64 version of the key) as set in your Google Play console
	 */
	public void Init( final String pubKey ) {
		// A null or empty key leaves the plugin uninitialised: no listener is registered and no
		// helper is created.
		if ( pubKey == null || pubKey.length( ) == 0 ) {
			Log( "Invalid public key - cannot initialise" );
		} else {
			// set key
			publicKey = pubKey;
			
			// setup activity
			if ( activity != null ) {
				// Registering is what routes onActivityResult to the billing helper.
				activity.AddActivityListener( this );
			}
			
			// create helper
			CreateHelper( );
		}
	}
	
	/**
	 * Called by activity whenever a result has arrived
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Results that arrive after Pause or Shutdown are dropped, because the helper is null
		// then.
		if ( iabHelper != null ) {
			Log( "onActivityResult" );
			iabHelper.handleActivityResult(requestCode, resultCode, data );
		}
	}
	
	/**
	 * Is the plugin ready for users to buy things and catalog/inventory dealings?
	 * @return <code>true</code> if it is.
	 */
	public boolean IsReady( ) {
		// False before Init, after Pause, and while the helper reports an async operation in
		// progress.
		return iabHelper != null && !iabHelper.isAsyncInProgress( );
	}

	/**
	 * Called when an onResume is done in the activity.
	 */
	public void Resume(  ) {
		Log( "Resume" );
		// Recreates the helper disposed in Pause. Nothing happens if a helper already exists or
		// Init never set a key.
		CreateHelper( );
	}
	
	public void Pause( ) {
		Log( "Pause" );
		// Until the next Resume, the Request methods find no helper and return early.
		RemoveHelper( );
	}

	/**
	 * Shut the plug in cleanly - helper is destroyed and event listeners are destroyed too.
	 */
	public void Shutdown( ) {
		Log( "Shutdown" );
		RemoveHelper( );
		
		// remove us from the event calls of activity
		if ( activity != null ) {
			// Init may be called again afterwards to register and create a helper anew.
			activity.RemoveActivityListener( this );
		}
	}
	
	/** Disposes any iab helpers currently held */
	void RemoveHelper( ) {
		if ( iabHelper != null ) {
			iabHelper.dispose( );
			iabHelper = null;
			Log( "Helper removed." );
		}
	}
	
	void CreateHelper( ) {
		if ( activity != null ) {
			// Only one helper exists at a time, so a repeated call is a no-op.
			if ( iabHelper == null ) {
				if ( publicKey == null ) {
					Log( "Invalid public key - cannot create helper" );
					return;
				}
				
				iabHelper = new IabHelper( activity, publicKey );
				// Setup finishes asynchronously. On success, the owned-items inventory is fetched
				// at once, so the inventory fills without an explicit request.
				iabHelper.startSetup( new IabHelper.OnIabSetupFinishedListener( )
				{
					public void onIabSetupFinished( IabResult result ) {
						if ( result.isSuccess( ) ) {
							// update our inventory immediately
							RequestInventoryUpdate( );
						} else {
							Log( "Problem setting up In-app Billing: " + result );
						}
					}
				});
				
				Log( "Helper created" );
			}
		} else {
			Log( "activity is null" );
		}
	}
	
	/**
	 * Retrieve the catalog (list of products and details) information. Works asynchronously on the UI thread.
	 * @param productList A list of product id separated by ';'
	 */
	public void StartCatalogQuery( final String productList ) {
		activity.runOnUiThread( new Runnable( ) {
			public void run( ) {
				if ( productList == null || productList.length( ) == 0 ) {
					Log( "StartCatalogQuery - invalid productList" );
				} else {
					List<String> skuList  = new ArrayList<String>( );

					// extract skus
					String [] elements = productList.split( ";" );
					// Each id is trimmed and logged. For example, "a; b ;c" gives [a, b, c].
					// "a;;b" keeps an empty id in the middle, while a trailing ';' adds nothing
					// because split drops trailing empty strings.
					for ( int i = 0; i < elements.length; i++ ) {
						skuList.add( elements[ i ].trim( ) );
						Log( "StartCatalogQuery - added " + elements[ i ].trim( ) );
					}
					
					// query
					try {
						// The listener keeps skuList so it can look each requested id up in the
						// returned inventory. Failures are only logged and never reach the caller.
						iabHelper.queryInventoryAsync( true, skuList, new InventoryQueryFinishedListener( Plugin.this, skuList ) );
					} catch ( Exception e ) {
						Log( "An exception happened when trying to queryInventoryAsync: " + e.toString( ) );
					}
				}
			}
		} );
	}
	
	/**
	 * Purchase a product by id. The result of the purchase is logged when it finishes
	 * @param itemId The product id
	 */
	public void RequestPurchase( String itemId, String developerPayload ) {
		Log( "RequestPurchase(" + itemId + "," + developerPayload );
		
		if ( iabHelper == null || activity == null ) {
			Log( "Error - not initialised?" );
			return;
		}
		if ( itemId == null || itemId.length( ) == 0 ) {
			Log( "Invalid item id - null or 0 length" );
			return;
		}
		// A null payload is sent as an empty string.
		final String _payload = developerPayload == null ? "" : developerPayload;
		
		activity.runOnUiThread( new Runnable( )
		{
			public void run( ) {
				try {
					// The purchase result comes back through onActivityResult, which hands it to
					// the helper.
					iabHelper.launchPurchaseFlow( activity, itemId, 10001, new OnIabPurchaseFinishedListener( ), _payload );
				} catch ( Exception e ) {
					Log( "RequestPurchase - exception: "  + e );
				}
			}
		} );
	}
	
	/**
	 * Request to update the list of items the user owns. The query runs asynchronously
	 * and the received inventory is stored with SetInventory.
	 */
	public void RequestInventoryUpdate( ) {
		// Returns silently before Init, or between Pause and Resume.
		if ( iabHelper == null || activity == null ) {
			return;
		}
		
		activity.runOnUiThread( new Runnable( ) {
			public void run( ) {
				try {
					Log( "Starting new thread for RequestInventoryUpdate" );
					iabHelper.queryInventoryAsync( new QueryInventoryFinishedListener( Plugin.this ) );
				} catch ( Exception e ) {
					Log( "RequestInventoryUpdate error - "  + e.toString( ) );
				}
			}
		} );
	}
	
	/**
	 * Consume an item by product id - if the item is in our inventory.
	 * @param productId Product id
	 */
	public void RequestConsumePurchase( final String productId ) {
		// ensure we can access the inventory
		if ( inventory == null || productId == null || productId.length( ) <= 0 || activity == null || iabHelper == null ) {
			return;
		}

		// The Purchase object comes from the last fetched inventory. An item bought after that
		// fetch is not found until RequestInventoryUpdate completes.
		final Purchase p = inventory.getPurchase( productId );
		if ( p == null ) {
			Log( "Unable to consume puchase: it was not bought:" + productId );
			return;
		}
		
		activity.runOnUiThread( new Runnable( ) {
			public void run( ) {
				try {
					Log( "Starting new thread for RequestConsumePurchase" );
					iabHelper.consumeAsync( p, new OnConsumeFinishedListener( ) );
				} catch ( Exception e ) {
					Log( "RequestConsumePurchase error - "  + e.toString( ) );
				}
			}
		} );
	}
	
	/** Returns the count of items owned by the player, or 0 if the inventory is invalid */
	public int CountOwnedItems( ) {
		return inventory != null ? inventory.countOwnedSkus( ) : 0;		
	}

	// Purchase finished listener - called when purchase finishes
	class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished( IabResult result, Purchase purchase )
		{
				
			// The outcome is only logged. The stored inventory is not refreshed here.
			if ( result.isFailure( ) )
			{
				Log ( "Error purchasing: " + result );
				return;
			}
			else
			{
				Log ( "Purchase successful: " + purchase );
			}
		}
	}
	
	// Listener that's called when the inventory update finishes
	class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
	{
		Plugin plugin;
		public QueryInventoryFinishedListener( Plugin p ) {
			plugin = p;
		}

		public void onQueryInventoryFinished( IabResult result, Inventory inventory )
		{
			// On failure, the previously stored inventory is kept.
			if ( result.isFailure( ) )
			{
				Log( "Error querying inventory:" + result.toString( ) );
				return;	
			}
			else
			{
				plugin.SetInventory( inventory );
			}
		}
	}
	
	class OnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener
	{
		public void onConsumeFinished( Purchase purchase, IabResult result )
		{
			if ( result.isSuccess( ) )
			{
				Log ( "Purchase consumed: " + purchase.toString( ) );
			} else {
				Log ( "Error consuming purchase: " + result.toString( ) );
			}
		}
	}
	
	public class InventoryQueryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

		List<String>skuList;
		Plugin plugin;
		
		public InventoryQueryFinishedListener( Plugin plugin, List<String> skuList ) {
			
			// error checking
			if ( skuList == null ) {
				Log( "invalid skuList!" );
			}
			
			if ( plugin == null ) {
				Log( "invalid skuList!" );
			}
			
			this.skuList = skuList;
			this.plugin = plugin;
		}
		
		@Override
		public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {

			// Only ids present in the returned inventory enter the catalog, in request order, and
			// unknown ids are dropped. On failure, the previous catalog stays.
			if ( !result.isFailure( ) ) {
				List<SkuDetails> localCatalog = new ArrayList<SkuDetails>( );

				// get the details of all the products now in the inventory, and add them to our local catalog
				for ( int i = 0; i < skuList.size( ); i++ ) {
					SkuDetails det = inventory.getSkuDetails( skuList.get( i ) );
					if ( det != null ) {
						localCatalog.add( det );
					}
				}

				plugin.SetCatalog( localCatalog );
			} else {
				Log( "Failed retrieving catalog information." );
			}
		}
	}
}
