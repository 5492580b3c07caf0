/*
 * Tests the Google Play plugin against BillingServiceStandIn bound in place of Play's billing
 * service. Init gets the public half of one RSA pair; purchases signed with a second pair must
 * fail verification. Each test runs the main looper with idle so posted work and callbacks happen.
 * finishBuy replays the buy screen by feeding the pending intent's saved Intent back through
 * onActivityResult.
 */
package com.alvolin.androidBillingV3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alvolin.AlvolinNativeActivity;
import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own activity, play, keys
	 * and plugin.
	 */
	AlvolinNativeActivity activity = Robolectric.buildActivity( AlvolinNativeActivity.class ).setup( ).get( );
	BillingServiceStandIn play = new BillingServiceStandIn( activity );
	KeyPair keys, otherKeys;
	Plugin plugin = new Plugin( activity );

	@Before
	public void setUp( ) throws Exception {
		play.addProduct( "sword", "$1.00", "Sword", "A sharp sword" );
		play.addProduct( "shield", "$2.00", "Shield", "A round shield" );
		shadowOf( activity.getApplication( ) ).setComponentNameAndServiceForBindService( new ComponentName( "com.android.vending", "Billing" ), play );
		keys = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair( );
		otherKeys = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair( );
		// Init only starts setup; tests that need a ready plugin call idle first.
		plugin.Init( Base64.getEncoder( ).encodeToString( keys.getPublic( ).getEncoded( ) ) );
	}

	/** Hands Play's stand-in a paid purchase of the sku, signed with the key; returns its JSON */
	String pay( String sku, PrivateKey key ) throws Exception {
		// Holds the three fields Purchase reads: productId, orderId and purchaseToken.
		String json = new JSONObject( ).put( "orderId", "order-" + sku ).put( "productId", sku ).put( "purchaseToken", "token-" + sku ).toString( );
		// Signed just as verifyPurchase checks: SHA1withRSA over the UTF-8 bytes, the signature in
		// standard Base64.
		Signature signer = Signature.getInstance( "SHA1withRSA" );
		signer.initSign( key );
		signer.update( json.getBytes( "UTF-8" ) );
		play.handPaidPurchase( json, Base64.getEncoder( ).encodeToString( signer.sign( ) ) );
		return json;
	}

	static void idle( ) {
		shadowOf( Looper.getMainLooper( ) ).idle( );
	}

	/** Plays Play's buy screen: hands its result back to the activity that started the buy intent */
	public static void finishBuy( Activity activity ) {
		// Runs the posted purchase work, so that the buy intent has been started before it is read
		// back.
		idle( );
		ShadowActivity.IntentSenderRequest request = shadowOf( activity ).getLastIntentSenderRequest( );
		// The Intent saved in the pending intent from play's buy intent; it carries the response
		// code and the purchase data handed back to the plugin.
		Intent result = shadowOf( ( (RoboIntentSender)request.intentSender ).getPendingIntent( ) ).getSavedIntent( );
		// RESPONSE_CODE 0, or none, becomes RESULT_OK and any other code RESULT_CANCELED, so an
		// unpaid buy reaches handleActivityResult as cancelled.
		shadowOf( activity ).callOnActivityResult( request.requestCode, result.getIntExtra( "RESPONSE_CODE", 0 ) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result );
		idle( );
	}

	/**
	 * Last message logged under the billing tag; the call throws if nothing was logged.
	 */
	static String lastLog( ) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "com.alvolin.androidBillingV3" );
		return logs.get( logs.size( ) - 1 ).msg;
	}

	@Test
	public void setupEndsReadyAfterTheInventoryQuery( ) {
		// Not ready before idle, because the service connection and setup answers are delivered
		// through the main looper.
		assertFalse( plugin.IsReady( ) );
		idle( );
		assertTrue( plugin.IsReady( ) );
		assertEquals( 0, plugin.CountOwnedItems( ) );
	}

	@Test
	public void catalogKeepsTheProductsThatPlayHas( ) {
		idle( );
		// An empty list is refused with a log message and leaves the catalog null.
		plugin.StartCatalogQuery( "" );
		idle( );
		assertEquals( "StartCatalogQuery - invalid productList", lastLog( ) );
		assertNull( plugin.GetCatalog( ) );
		// " shield" with its leading space is still expected to find shield; axe gets no details,
		// so its price is null.
		plugin.StartCatalogQuery( "sword; shield;axe" );
		idle( );
		assertEquals( "$1.00", plugin.GetProductPrice( "sword" ) );
		assertEquals( "A round shield", plugin.GetProductDescription( "shield" ) );
		assertNull( plugin.GetProductPrice( "axe" ) );
	}

	@Test
	public void inventoryHoldsPaidPurchasesWhoseSignatureHolds( ) throws Exception {
		// Paid before the first idle, so both purchases are there when setup's inventory query
		// runs; the shield signed with the other key is left out.
		String json = pay( "sword", keys.getPrivate( ) );
		pay( "shield", otherKeys.getPrivate( ) );
		idle( );
		assertEquals( 1, plugin.CountOwnedItems( ) );
		assertEquals( json, plugin.GetPurchaseData( "sword" ) );
		assertEquals( "order-sword", plugin.GetOrderId( "sword" ) );
		assertNotNull( plugin.GetPurchaseSignature( "sword" ) );
		assertNull( plugin.GetPurchaseData( "shield" ) );
	}

	@Test
	public void paidPurchaseComesBackThroughTheActivity( ) throws Exception {
		idle( );
		// Paid before the buy, so the buy is expected to succeed with exactly this JSON.
		String json = pay( "sword", keys.getPrivate( ) );
		plugin.RequestPurchase( "sword", "payload" );
		finishBuy( activity );
		// The message ends with Purchase.toString, which is "Purchase: " followed by the raw JSON.
		assertEquals( "Purchase successful: Purchase: " + json, lastLog( ) );
		// Ready again, because handleActivityResult ended the purchase flow.
		assertTrue( plugin.IsReady( ) );
	}

	@Test
	public void unpaidOrBadlySignedPurchasesFail( ) throws Exception {
		idle( );
		// Nothing paid: the buy screen answers with a non-zero code, which becomes RESULT_CANCELED
		// and -1005.
		plugin.RequestPurchase( "sword", null );
		finishBuy( activity );
		assertEquals( "Error purchasing: IabResult: Purchase (response: -1005)", lastLog( ) );
		// Paid but signed with the other key: the result is OK, but verification fails and gives
		// -1003.
		pay( "shield", otherKeys.getPrivate( ) );
		plugin.RequestPurchase( "shield", null );
		finishBuy( activity );
		assertEquals( "Error purchasing: IabResult: Purchase (response: -1003)", lastLog( ) );
	}

	@Test
	public void consumingRemovesOnlyWhatIsOwned( ) throws Exception {
		pay( "sword", keys.getPrivate( ) );
		idle( );
		// A sku missing from the inventory is refused at once, with no idle needed.
		plugin.RequestConsumePurchase( "shield" );
		assertEquals( "Unable to consume puchase: it was not bought:shield", lastLog( ) );
		plugin.RequestConsumePurchase( "sword" );
		idle( );
		assertTrue( lastLog( ).startsWith( "Purchase consumed" ) );
		plugin.RequestConsumePurchase( "sword" );	// the inventory still lists it; Play no longer does
		idle( );
		// 8 is Play's item-not-owned code.
		assertEquals( "Error consuming purchase: IabResult: Consuming sword (response: 8)", lastLog( ) );
		plugin.RequestInventoryUpdate( );
		// A fresh query no longer lists the consumed sword.
		idle( );
		assertEquals( 0, plugin.CountOwnedItems( ) );
	}

	@Test
	public void pauseResumeAndShutdown( ) {
		idle( );
		plugin.Pause( );
		assertFalse( plugin.IsReady( ) );
		plugin.Resume( );
		idle( );
		assertTrue( plugin.IsReady( ) );
		plugin.Shutdown( );
		assertFalse( plugin.IsReady( ) );
		// After Shutdown the plugin is no longer among the activity's listeners.
		assertFalse( activity.RemoveActivityListener( plugin ) );
	}

	@Test
	public void emptyKeyDoesNotInit( ) {
		Plugin unkeyed = new Plugin( activity );
		// An empty key makes Init do nothing: the plugin is never ready and never added as a
		// listener.
		unkeyed.Init( "" );
		assertFalse( unkeyed.IsReady( ) );
		assertFalse( activity.RemoveActivityListener( unkeyed ) );
	}
}
