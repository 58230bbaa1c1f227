/*
 * Stand-in for the Unity engine's player activity, which is not served by any registry. The real
 * one hosts the game; this one is a plain Activity so that NFCIntegration builds and starts.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
