// Stand-in for the Unity engine, which loads this plug-in and is not rebuilt here: only the
// activity that the game's scripts run in, as the plug-in reads it.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's player class, holds only currentActivity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
