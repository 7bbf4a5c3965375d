/*
 * Hosts the Unity player view: onCreate builds it and makes it the content before any other
 * callback can use it, and each pause, resume and focus event calls super first, then passes the
 * same event on to the player.
 */
package com.torredor.nativeplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Activity that creates the Unity player, shows it as its content and forwards the lifecycle to it.
 */
public class UnityPlayerActivity extends Activity {
    private static final String TAG = "[UnityPlayerActivity]";

    /**
     * Set only in onCreate; the other handlers dereference it, so they depend on Android calling
     * onCreate before them.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
}
