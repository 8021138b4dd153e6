/*
 * Stand-in for the Unity engine's player activity (the host program, not rebuilt here): a plain
 * Activity, so that the billing bridge can run under Android alone.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
