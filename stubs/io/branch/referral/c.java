// Stand-in for the Branch attribution SDK's entry class, under the obfuscated name that YiRuFaApp
// calls. It only logs its initialisation and sends nothing.
package io.branch.referral;

import android.content.Context;
import android.util.Log;

public class c {
    private static final String TAG = "[Branch]";

    public static void W(Context context) {
        Log.d(TAG, "initialised for " + context.getPackageName());
    }

    public static void P(boolean enable) {
        Log.d(TAG, "P " + enable);
    }
}
