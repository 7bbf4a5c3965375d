/*
 * A runnable demonstration rather than a check: it asserts nothing and only prints, so it passes
 * whatever the answers are. It launches the manifest's launcher activity through UnityHost, calls
 * four static bridge methods as a Unity script would, and finally prints every message the Unity
 * player logged, including the one CallUnity sent.
 */
package com.torredor.nativeplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: Android launches the app from its manifest, then the game's script calls a
 * few bridge methods and prints each answer. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStartExample {
    @Test
    public void run() throws Exception {
        System.out.println("launched: " + UnityHost.launch().get().getClass().getName());
        System.out.println("GetDeviceAPILevel: " + YiRuFaUnityActivity.GetDeviceAPILevel());
        System.out.println("CheckIsExistApp(com.torredor.nativeplugin): "
                + YiRuFaUnityActivity.CheckIsExistApp("com.torredor.nativeplugin"));
        System.out.println("CheckIsExistApp(com.example.missing): "
                + YiRuFaUnityActivity.CheckIsExistApp("com.example.missing"));
        System.out.println("CallUnity(GameManager, OnNative, hello): "
                + YiRuFaUnityActivity.CallUnity("GameManager", "OnNative", "hello"));
        System.out.println("Unity received: " + UnityHost.received());
    }
}
