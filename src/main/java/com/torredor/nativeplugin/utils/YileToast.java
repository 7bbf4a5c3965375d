/*
 * Shows a toast on the UI thread of the given Activity, or of the Unity activity otherwise. The
 * most recent toast is kept in a static field, so each new toast cancels the previous one instead
 * of queueing behind it.
 */
package com.torredor.nativeplugin.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.torredor.nativeplugin.YiRuFaUnityActivity;

public class YileToast {
    private static final String TAG = "[YileToast]";
    private static Toast toast;

    public static void showText(CharSequence sequence, int duration){
        showText(YiRuFaUnityActivity.getUnityActivity(), sequence, duration);
    }

    public static void showText(Context context, CharSequence sequence, int duration){
        final Activity activity = (context instanceof Activity)? (Activity)context : YiRuFaUnityActivity.getUnityActivity();
        if(activity == null){
            Log.w(TAG, "showText: no activity available, skip");
            return;
        }
        // The toast is created from the application context; the activity itself is used only to
        // reach its UI thread.
        final Context applicationContext = activity.getApplicationContext();
        activity.runOnUiThread(() -> {
            try{
                // The field is touched only inside runOnUiThread tasks, so cancelling and
                // replacing the toast happen on the UI thread.
                if(toast != null) toast.cancel();
                toast = Toast.makeText(applicationContext, sequence, duration);
                toast.show();
            } catch (Exception e){
                Log.w(TAG, "showText failed: " + e);
            }
        });
    }
}
