/*
 * Tests the Amazon plugin against the PurchasingManager stub: failSignIn and payFor choose the
 * stub's answers, and idling the main looper delivers them to the plugin's observer.
 */
package com.alvolin.inapp.amazon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.alvolin.AlvolinNativeActivity;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	AlvolinNativeActivity activity = Robolectric.buildActivity( AlvolinNativeActivity.class ).setup( ).get( );
	Plugin plugin = new Plugin( activity );

	void resume( boolean signInFails ) {
		// The status is static, so it is reset here rather than by the new Plugin.
		Plugin.mStatus = Plugin.Status.initialising;
		PurchasingManager.failSignIn( signInFails );
		plugin.Resume( );
		// Until the sign-in answer is delivered, the status is "logging".
		assertEquals( "logging", plugin.Status( ) );
		// With a null sku, buy only idles, delivering the sign-in answer.
		buy( null );
	}

	void buy( String sku ) {
		if ( sku != null ) {
			plugin.BuyItem( sku );
		}
		shadowOf( Looper.getMainLooper( ) ).idle( );
	}

	@Test
	public void resumeSignsTheUserInOrLeavesNoUser( ) {
		resume( false );
		assertTrue( plugin.IsReady( ) );
		assertEquals( "ready", plugin.Status( ) );
		resume( true );
		assertFalse( plugin.IsReady( ) );
		assertEquals( "nouser", plugin.Status( ) );
	}

	@Test
	public void boughtEntitlementIsEntitled( ) {
		Plugin.mStatus = Plugin.Status.initialising;
		// Before sign-in, GetEntitled returns the default passed in, here -1.
		assertEquals( -1, plugin.GetEntitled( "level2", -1 ) );
		resume( false );
		PurchasingManager.payFor( "level2", Item.ItemType.ENTITLED );
		buy( "level2" );
		// The request id map is empty, since the observer removed the answered request.
		assertTrue( plugin.mRequestIds.isEmpty( ) );
		assertEquals( 1, plugin.GetEntitled( "level2", 0 ) );
		// With the preferences cleared, the next buy gets an already-entitled answer, and the
		// observer sets the flag again from the request's sku.
		plugin.getSharedPreferencesEditor( ).clear( ).commit( );
		buy( "level2" );	// Amazon answers already entitled
		assertEquals( 1, plugin.GetEntitled( "level2", 0 ) );
	}

	@Test
	public void boughtConsumablesAreCountedAndConsumed( ) {
		resume( false );
		PurchasingManager.payFor( "coins", Item.ItemType.CONSUMABLE );
		buy( "coins" );
		// payFor pays only the next purchase, so each buy needs its own.
		PurchasingManager.payFor( "coins", Item.ItemType.CONSUMABLE );
		buy( "coins" );
		// Asking for 3 of 2 returns 0 and keeps the count; taking 1 leaves 1, which GetConsumable
		// returns once and then 0.
		assertEquals( 0, plugin.ConsumeItem( "coins", 3 ) );
		assertEquals( 1, plugin.ConsumeItem( "coins", 1 ) );
		assertEquals( 1, plugin.GetConsumable( "coins" ) );
		assertEquals( 0, plugin.GetConsumable( "coins" ) );
	}

	@Test
	public void unpaidPurchaseRecordsNothing( ) {
		resume( false );
		// gems was never paid for, so the purchase fails and neither record changes.
		buy( "gems" );
		assertEquals( 0, plugin.GetEntitled( "gems", 0 ) );
		assertEquals( 0, plugin.GetConsumable( "gems" ) );
	}

	@Test
	public void deviceIdIsTheAndroidIdOrMadeFromTheHardware( ) {
		// Without an ANDROID_ID setting, the id is an underscore and 13 digits; once one is set,
		// it is returned unchanged.
		assertTrue( plugin.GetDeviceID( ).matches( "_[0-9]{13}" ) );
		Settings.Secure.putString( activity.getContentResolver( ), Settings.Secure.ANDROID_ID, "device-1" );
		assertEquals( "device-1", plugin.GetDeviceID( ) );
	}
}
