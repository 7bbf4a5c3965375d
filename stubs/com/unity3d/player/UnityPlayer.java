// Stand-in for the Unity engine's player view, which the game's APK brings. It only logs what
// reaches it, so that a run shows the messages and lifecycle calls that Unity would get.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "[UnityPlayer]";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Only logs, unlike Unity, which calls the named method on the named GameObject.
     */
    public static void UnitySendMessage(String objName, String funcName, String message) {
        Log.d(TAG, "UnitySendMessage " + objName + "." + funcName + "(" + message + ")");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }
}
