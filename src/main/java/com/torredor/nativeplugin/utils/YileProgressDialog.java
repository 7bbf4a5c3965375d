/*
 * Keeps at most one horizontal progress dialog, scaled 0 to 100, in a static field shared by show,
 * setValue and close. Each public method re-posts itself to the main looper when called from
 * another thread, so every access to that field happens on the main thread in posting order. show
 * closes any earlier dialog before building a new one. setValue applies a clamped value only while
 * a dialog exists. close clears the field before dismissing.
 */
package com.torredor.nativeplugin.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class YileProgressDialog {
    private static final String TAG = "[YileProgressDialog]";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread; null means no dialog is open.
     */
    private static ProgressDialog dialog = null;

    public static void close(){
        if(Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post(YileProgressDialog::close);
            return;
        }

        // The field is cleared before dismissing, so the state reads as closed even if dismiss
        // throws.
        Dialog d = dialog;
        dialog = null;
        if(d == null) return;
        try {
            if(d.isShowing()) d.dismiss();
        } catch (Exception e){
            Log.w(TAG, "close failed: " + e);
        }
    }

    public static void setValue(int value){
        if(Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post(() -> setValue(value));
            return;
        }

        if(dialog == null) return;
        // Clamps to the dialog's 0..100 range, so 150 becomes 100 and -5 becomes 0. Calls made
        // when no dialog exists are dropped.
        dialog.setProgress(Math.max(0, Math.min(100, value)));
    }

    public static void show(Context context, String title, String msg){
        if(Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post(() -> show(context, title, msg));
            return;
        }

        // 保证单例模式
        close();

        // No fallback activity is used here, so a non-Activity context shows nothing, but the
        // earlier close has already removed any previous dialog.
        if(!(context instanceof Activity)){
            Log.w(TAG, "show: context is not an Activity, skip");
            return;
        }
        Activity activity = (Activity) context;
        if(activity.isFinishing() || activity.isDestroyed()){
            Log.w(TAG, "show: activity is finishing or destroyed, skip");
            return;
        }

        try {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
            // The dialog is stored only after show succeeds, so a failed show leaves nothing for
            // setValue or close to act on.
            dialog = progressDialog;
        } catch (Exception e){
            Log.w(TAG, "show failed: " + e);
            dialog = null;
        }
    }
}
