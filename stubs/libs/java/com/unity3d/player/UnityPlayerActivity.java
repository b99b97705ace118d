// Stand-in for Unity's UnityPlayerActivity: a plain Activity; there is no engine view in this build.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    // The engine's player view is not part of this build; the app's activity overrides the lifecycle.
}
