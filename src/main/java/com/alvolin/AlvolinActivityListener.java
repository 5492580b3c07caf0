package com.alvolin;

import android.content.Intent;
import android.os.Bundle;

/*
 * Listener that allows plugin devs to keep track of various aspects of the activity's life, like onCreate, onBackPressed, etc.
 */
public class AlvolinActivityListener {

    /////////////////////////////////////////////////////////////////////////////
    // Activity Override Methods
    //
    // Override any or all of these methods to receive Activity calls
    /////////////////////////////////////////////////////////////////////////////

	public void onCreate(Bundle savedInstanceState ) {
		
	}

	public void onBackPressed( ) {
	}

	/**
	 * Each method runs after the activity's own handling, with the same arguments. The empty
	 * bodies let a plugin override only the calls it needs.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
	}
}
