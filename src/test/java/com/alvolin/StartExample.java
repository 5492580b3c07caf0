/*
 * Drives the Google Play and Amazon plugins end to end under Robolectric and prints answers
 * instead of asserting them. Answers to these calls are posted to the main looper, so each call
 * that waits for one is followed by idle.
 */
package com.alvolin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Base64;

/** The start: does Unity's part with the stores' stand-ins, and prints what each call answers. Nothing is paid. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * Runs what is queued on the main looper; posted answers and callbacks arrive only then.
	 */
	static void idle( ) {
		shadowOf( Looper.getMainLooper( ) ).idle( );
	}

	static void print( String call, Object answer ) {
		System.out.println( call + " -> " + answer );
	}

	@Test
	public void start( ) throws Exception {
		// Sends android.util.Log output to standard output, so the plugins' logs appear between
		// the printed answers.
		ShadowLog.stream = System.out;
		AlvolinNativeActivity activity = Robolectric.buildActivity( AlvolinNativeActivity.class ).setup( ).get( );
		BillingServiceStandIn play = new BillingServiceStandIn( activity );
		play.addProduct( "sword", "$1.00", "Sword", "A sharp sword" );
		play.addProduct( "shield", "$2.00", "Shield", "A round shield" );
		// Makes bindService to Play's billing package connect to play, with the products added
		// above.
		shadowOf( activity.getApplication( ) ).setComponentNameAndServiceForBindService( new ComponentName( "com.android.vending", "Billing" ), play );
		activity.AddActivityListener( new AlvolinActivityListener( ) {
			public void onBackPressed( ) {
				System.out.println( "listener: onBackPressed" );
			}
		} );
		activity.onBackPressed( );

		com.alvolin.androidBillingV3.Plugin google = new com.alvolin.androidBillingV3.Plugin( activity );
		// A fresh key: nothing in this run is paid, so no signature needs to verify.
		google.Init( Base64.getEncoder( ).encodeToString( KeyPairGenerator.getInstance( "RSA" ).generateKeyPair( ).getPublic( ).getEncoded( ) ) );
		idle( );
		print( "IsReady", google.IsReady( ) );
		// axe is not one of play's products, so its price and description are expected to print
		// null.
		google.StartCatalogQuery( "sword;shield;axe" );
		idle( );
		for ( String sku : new String[] { "sword", "shield", "axe" } ) {
			print( "GetProductPrice " + sku, google.GetProductPrice( sku ) );
			print( "GetProductDescription " + sku, google.GetProductDescription( sku ) );
		}
		google.RequestInventoryUpdate( );
		idle( );
		print( "CountOwnedItems", google.CountOwnedItems( ) );
		// Nothing was paid for sword, so, as the androidBillingV3 PluginTest shows, the buy ends
		// as user cancelled (-1005) and the consume that follows is refused as not bought.
		google.RequestPurchase( "sword", "payload" );
		com.alvolin.androidBillingV3.PluginTest.finishBuy( activity );
		google.RequestConsumePurchase( "sword" );
		// Pause makes IsReady false at once; after Resume, readiness needs the idle that lets
		// setup run again.
		google.Pause( );
		print( "Pause, IsReady", google.IsReady( ) );
		google.Resume( );
		idle( );
		print( "Resume, IsReady", google.IsReady( ) );
		google.Shutdown( );

		com.alvolin.inapp.amazon.Plugin amazon = new com.alvolin.inapp.amazon.Plugin( activity );
		amazon.Resume( );
		idle( );
		print( "IsReady", amazon.IsReady( ) );
		print( "Status", amazon.Status( ) );
		// Neither sku was paid for, so Amazon's answers are failures and both counts below are
		// expected to print 0.
		amazon.BuyItem( "level2" );
		amazon.BuyItem( "coins" );
		idle( );
		print( "GetEntitled level2", amazon.GetEntitled( "level2", 0 ) );
		print( "GetConsumable coins", amazon.GetConsumable( "coins" ) );
		print( "ConsumeItem coins 1", amazon.ConsumeItem( "coins", 1 ) );
		// With no ANDROID_ID set, the id has the form the amazon PluginTest checks: an underscore
		// and 13 digits.
		print( "GetDeviceID", amazon.GetDeviceID( ) );
		amazon.Shutdown( );
		print( "Status", amazon.Status( ) );
	}
}
