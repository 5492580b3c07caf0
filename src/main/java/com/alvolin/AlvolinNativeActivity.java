package com.alvolin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

/** 
 * Alvolin-modified UnityPlayerNativeActivity.  
 * This activity does all the functions of UnityPlayerNativeActivity but also allows plugins
 * to register to listen to activity life events like onCreate, onBackPressed and onActivityResult
 */
public class AlvolinNativeActivity extends UnityPlayerNativeActivity {

	/**
	 * Listeners are called in registration order. The same listener added twice is called twice.
	 */
	List<AlvolinActivityListener> listeners; 
	
	public AlvolinNativeActivity() {
		// Created in the constructor so the lifecycle loops below can iterate without a null
		// check.
		listeners = new ArrayList<AlvolinActivityListener>();
		Log.i("com.alvolin.AlvolinNativeActivity", "Created");
	}
	
	/**
	 * Adds an activity listener that will receive calls from this activity
	 * @param l the listener to register.
	 */
	public void AddActivityListener( AlvolinActivityListener l ) {
		if ( listeners != null )
			if ( l != null )
				listeners.add( l );
	}
	
	/**
	 * Removes a previously registered listener 
	 * @param l The listener to unregister
	 * @return <code>true</code> after removing the listener, <code>false</code> if listener wasn't registered or any other error
	 */
	public boolean RemoveActivityListener( AlvolinActivityListener l ) {
		if ( listeners != null ) {
			if ( l != null  ) {
				// Removes only the first occurrence, so a listener added twice stays registered
				// once.
				return listeners.remove( l );
			}
		}
		return false;
	}
	
	//////////////////////////////////////////////////
	// Activity Overrided methods
	// 
	// These calls are the ones that are implemented to
	// call listeners as well.
	//////////////////////////////////////////////////
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// The base activity runs first, so listeners see the state after Unity's own handling.
		super.onCreate( savedInstanceState );
		
		// The index loop reads size() on every pass, so a listener added during this call is also
		// called in the same pass.
		for ( int i = 0; i < listeners.size(); i++ ) {
			listeners.get( i ).onCreate( savedInstanceState );
		}
	}
	
	@Override
	public void onBackPressed( ) {
		super.onBackPressed( );
		
		for ( int i = 0; i < listeners.size(); i++ ) {
			listeners.get( i ).onBackPressed( );
		}
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		
		for ( int i = 0; i < listeners.size(); i++ ) {
			listeners.get( i ).onActivityResult( requestCode, resultCode, data );
		}
	}
	
	@Override
	public String toString( ) {
		return "com.alvolin.AlvolinNativeActivity";
	}
}
