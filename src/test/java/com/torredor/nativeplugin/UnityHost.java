/*
 * Static helpers shared by the tests: launch resolves the activity from the package manager's
 * launch intent instead of naming a class, so the tests follow the manifest, and received reads
 * back what UnityPlayer logged.
 */
package com.torredor.nativeplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Does what Android and Unity do around the plugin: launch from the manifest, read what reached Unity. */
final class UnityHost {
    private UnityHost() {
    }

    /** Starts the manifest's launcher activity, as Android does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next line then throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the activity comes back
        // fully resumed.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** What the Unity player was given, in order. */
    static List<String> received() {
        List<String> messages = new ArrayList<>();
        // Only entries under UnityPlayer's tag count; ShadowLog keeps them until cleared, so they
        // accumulate within a test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[UnityPlayer]")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
