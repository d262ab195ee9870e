// Stand-in for the Unity engine's activity, which is not rebuilt here: it only makes itself the
// current activity when it is created, as the game does when it opens.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds no player view, unlike Unity's activity; it only records the activity.
        UnityPlayer.currentActivity = this;
    }
}
