/*
 * Shows a modal alert with a message and up to two buttons on the UI thread of the given Activity,
 * or of the Unity activity when the context is not an Activity. Both buttons share one listener
 * that passes the clicked button's code to the callback, so the callback tells the buttons apart
 * by that value. Failures while building or showing the dialog, and exceptions from the callback,
 * are logged rather than thrown.
 */
package com.torredor.nativeplugin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.torredor.nativeplugin.YiRuFaUnityActivity;

public class YileAlertDialog {
    private static final String TAG = "[YileAlertDialog]";
    public static void show(Context context, String msg, String positive, String negative, YileAlertDialogCallback callback){
        // A non-Activity context, such as an application context, falls back to the Unity
        // activity.
        final Activity activity = (context instanceof Activity)? (Activity)context : YiRuFaUnityActivity.getUnityActivity();
        if(activity == null){
            Log.w(TAG, "show: no activity available, skip");
            return;
        }
        activity.runOnUiThread(() -> {
            // This check runs inside the posted task because the activity can start finishing
            // between posting and running.
            if(activity.isFinishing() || activity.isDestroyed()){
                Log.w(TAG, "show: activity is finishing or destroyed, skip");
                return;
            }
            DialogInterface.OnClickListener listener = (di, which) -> {
                // With a null callback, clicks still dismiss the dialog. Callback exceptions are
                // caught so they do not propagate into the UI thread.
                if(callback == null) return;
                try {
                    callback.onClick(which);
                } catch (Throwable t){
                    Log.w(TAG, "onClick callback threw: " + t);
                }
            };
            try{
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg);
                // A null or empty label leaves that button out, so with both omitted the dialog
                // shows only the message.
                if(positive != null && !positive.isEmpty()){
                    builder.setPositiveButton(positive, listener);
                }
                if(negative != null && !negative.isEmpty()){
                    builder.setNegativeButton(negative, listener);
                }
                Dialog dialog = builder.create();
                // 防止手动点灰色区域被取消
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }catch (Exception e){
                Log.w(TAG, "show failed: " + e);
            }
        });
    }
}
