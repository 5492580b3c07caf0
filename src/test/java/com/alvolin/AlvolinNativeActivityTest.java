/*
 * Checks that AlvolinNativeActivity hands onCreate with its saved state, back presses and activity
 * results to each listener added through AddActivityListener, and stops for a listener once it is
 * removed.
 */
package com.alvolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlvolinNativeActivityTest {
	/**
	 * Appends each call with its arguments to one string, so a single comparison checks both order
	 * and values.
	 */
	static class Recorder extends AlvolinActivityListener {
		String calls = "";
		public void onCreate( Bundle state ) { calls += "create " + state.getString( "k" ) + ";"; }
		public void onBackPressed( ) { calls += "back;"; }
		public void onActivityResult( int requestCode, int resultCode, Intent data ) { calls += requestCode + " " + resultCode + " " + data.getAction( ) + ";"; }
	}

	@Test
	public void handsEventsToRegisteredListeners( ) {
		ActivityController<AlvolinNativeActivity> controller = Robolectric.buildActivity( AlvolinNativeActivity.class );
		AlvolinNativeActivity activity = controller.get( );
		Recorder kept = new Recorder( ), removed = new Recorder( );
		// A null listener is added first; the events below are still expected to reach the others
		// without an exception.
		activity.AddActivityListener( null );
		activity.AddActivityListener( kept );
		activity.AddActivityListener( removed );
		Bundle state = new Bundle( );
		state.putString( "k", "v" );
		controller.create( state );
		// Removing succeeds once and then reports false, as the listener is no longer there.
		assertTrue( activity.RemoveActivityListener( removed ) );
		assertFalse( activity.RemoveActivityListener( removed ) );
		activity.onBackPressed( );
		// -1 is Activity.RESULT_OK.
		shadowOf( activity ).callOnActivityResult( 7, -1, new Intent( "done" ) );
		assertEquals( "create v;back;7 -1 done;", kept.calls );
		// The removed listener saw only onCreate, which came before its removal.
		assertEquals( "create v;", removed.calls );
	}
}
