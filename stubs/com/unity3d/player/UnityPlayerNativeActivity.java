/*
 * Stand-in for Unity's UnityPlayerNativeActivity: a plain Activity. The engine is not rebuilt here; on a device Unity brings its own.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
