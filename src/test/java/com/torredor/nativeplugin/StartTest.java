/*
 * Checks start-up as Android performs it from the manifest: the application class, the Branch
 * initialisation it triggers, the launcher activity with its Unity player, and a second declared
 * activity.
 */
package com.torredor.nativeplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void androidStartsAppAndLauncherActivityWithUnityPlayer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YiRuFaApp);
        // The Branch class logs under this tag, so a non-empty log shows the application called it
        // during start-up.
        assertFalse(ShadowLog.getLogsForTag("[Branch]").isEmpty());

        Activity activity = UnityHost.launch().get();
        assertTrue(activity instanceof YiRuFaUnityActivity);
        // UnityPlayer's constructor records its activity, so this shows the launcher activity
        // built the player itself.
        assertSame(activity, UnityPlayer.currentActivity);
        // Logged only when onResume passed the event on to the player.
        assertTrue(UnityHost.received().contains("resume"));

        // Declared in the manifest (throws if not) and starts.
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, YiRuFaActivity.class), 0);
        assertFalse(Robolectric.buildActivity(YiRuFaActivity.class).setup().get().isFinishing());
    }
}
