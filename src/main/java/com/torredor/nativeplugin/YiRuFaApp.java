/*
 * Application subclass that logs its creation, then calls c.W with the application context and c.P
 * with true.
 */
package com.torredor.nativeplugin;

import android.app.Application;
import android.util.Log;

import io.branch.referral.c;

public class YiRuFaApp extends Application {
    private static final String TAG = "[YiRuFaApp]";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        c.W(getApplicationContext());
        c.P(true);
    }
}
