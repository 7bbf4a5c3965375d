/*
 * Extends the Unity player activity with static helpers that Unity calls to check installed
 * packages, notification and runtime permissions, the API level and picture-in-picture support. A
 * permission request filters its names against the device's definitions, the manifest and the
 * current grants. It then keeps one callback in pendingPermissionCallback until
 * onRequestPermissionsResult or a failure hands that callback a grant or a deny.
 * Picture-in-picture state lives in four static flags. CheckSupportPiPMode has to run after
 * onCreate and before SetPiPMode, and the lifecycle overrides read the flags to enter the mode,
 * resume or pause the player and message Unity.
 */
package com.torredor.nativeplugin;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;

import androidx.core.content.ContextCompat;

import com.torredor.nativeplugin.Permission.IPermissionRequestCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class YiRuFaUnityActivity extends UnityPlayerActivity {
    private final static String TAG = "[YiRuFaUnityActivity]";

    //-----Plugin Permissions Code----------
    private static final int PLUGIN_PERMISSIONS_REQUEST_CODE = 111;

    // 等待中的權限請求 callback；同一時間只保留一個。
    private static volatile IPermissionRequestCallback pendingPermissionCallback;

    //-----PIP Params----------
    private static boolean supportPiPMode = false;//显示是否支持画中画
    /**
     * Only SetPiPMode sets this, and only after support was found. It becomes the auto-enter
     * setting on API 31+ and gates manual entry in onUserLeaveHint below API 31.
     */
    private static boolean enablePiPMode = false;//是否启用画中画
    /**
     * Mirrors the last value given to onPictureInPictureModeChanged. It blocks a second manual
     * entry and makes onStop pause the player.
     */
    private static boolean enterPiPMode = false;//是否进入画中画
    /**
     * Read only when buildPiPParams runs, so a change shows up the next time SetPiPMode, a mode
     * change or EnterPiPMode rebuilds the params.
     */
    private static boolean PiPIsPortrait = false;//画中画是否直立模式
    //------------------------

    //-----Base Function----------
    public static Context getAppContext()
    {
        // Returns null until Unity has a current activity, so every caller here checks for null
        // before using the context.
        Activity unityActivity = getUnityActivity();
        if(unityActivity == null)
        {
            return null;
        }
        return unityActivity.getApplicationContext();
    }

    public static Activity getUnityActivity() { return UnityPlayer.currentActivity; }

    //Call Function To unity. 例外一律吞掉只記 log。
    public static boolean CallUnity(final String objName, final String funcName, final String messgeStr) {
        // Any failure is turned into a false result, so lifecycle overrides that send messages
        // keep running when sending throws.
        try {
            UnityPlayer.UnitySendMessage(objName, funcName, messgeStr);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "CallUnity failed: " + objName + "." + funcName + " error: " + t);
            return false;
        }
    }

    // Check Is Exist App
    public static boolean CheckIsExistApp(String PackageName) {
        // Null or empty names return false before PackageManager is touched.
        if (PackageName == null || PackageName.isEmpty()) {
            return false;
        }
        try {
            Context context = getAppContext();
            if (context == null) {
                return false;
            }

            // A missing package shows up as NameNotFoundException. That case is logged at debug
            // level as the normal "not installed" result, other exceptions log a warning, and
            // every path that is not a success returns false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PackageName, 0);
            if (packageInfo != null) {
                Log.d(TAG, "Exist App!! PackageName: " + PackageName);
                return true;
            } else {
                Log.w(TAG, "Check Is Exist App Fail! packageInfo is null!!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "App not installed: " + PackageName);
        } catch (Exception e) {
            Log.w(TAG, "Check Is Exist App Fail! error: " + e.getMessage());
        }
        return false;
    }

    // API 33 以上查 POST_NOTIFICATIONS 權限，以下查 NotificationManager 是否允許通知。
    public static boolean CheckNotificationsPermissionsEnabled() {
        Activity activity = getUnityActivity();
        boolean hasPermission = false;
        if (activity == null) {
            Log.w(TAG, "CheckNotificationsPermissionsEnabled: activity is null");
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hasPermission = HasPermission("android.permission.POST_NOTIFICATIONS");
            } else {
                // An exception in either branch leaves hasPermission false, so failure reads as
                // "not allowed".
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    hasPermission = notificationManager.areNotificationsEnabled();
                } else {
                    Log.w(TAG, "not find NotificationManager!");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "CheckNotificationsPermissionsEnabled failed: " + e);
        }
        Log.d(TAG, "hasPermission: " + hasPermission);
        return hasPermission;
    }

    public static String GetAPPList() {
        // App 清單功能已停用，一律回傳空字串。
        Log.d(TAG, "GetAPPList (disabled)");
        return "";
    }

    public static boolean HasPermission(String permission) {
        Activity activity = getUnityActivity();
        // Without a current Unity activity, or with a null or empty name, the method reports "not
        // granted" instead of throwing.
        if (activity == null || permission == null || permission.isEmpty()) {
            return false;
        }
        try {
            return ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.w(TAG, "HasPermission failed: " + permission + " error: " + e);
            return false;
        }
    }

    // 權限請求流程：
    //   1. 只請求裝置上有定義、且 AndroidManifest 有宣告的權限。
    //   2. 在同意/拒絕後把 callback invoke 掉。
    //   3. 同一時間只允許一個待決 callback；較舊的會立刻收到 deny。
    public static void RequestPermission(String permission, String explanation, IPermissionRequestCallback callback) {
        // Wraps the single name in a one-element array; filtering, pending-callback handling and
        // the result all come from RequestPermissions.
        RequestPermissions(new String[] { permission }, explanation, callback);
    }

    public static void RequestPermissions(String[] permissions, String explanation, IPermissionRequestCallback callback) {
        Activity activity = getUnityActivity();
        // Bad input is denied at once, on the caller's thread, before anything is queued.
        if (activity == null || permissions == null || permissions.length == 0) {
            Log.w(TAG, "RequestPermissions: activity is null or no permissions given");
            InvokePermissionCallback(callback, false);
            return;
        }

        List<String> validPermissions = new ArrayList<>();
        // Read once before the loop. A null result means the manifest could not be listed, and
        // IsPermissionDeclared then lets every name through.
        String[] manifestPermissions = GetDeclaredPermissions(activity);
        for (String permission : permissions) {
            // 裝置上未定義的 permission 跳過。
            if (!IsPermissionDefinedOnDevice(activity, permission)) {
                continue;
            }
            // 只請求已在 manifest 宣告的權限。
            if (!IsPermissionDeclared(manifestPermissions, permission)) {
                Log.w(TAG, "permission not declared in manifest, skip: " + permission);
                continue;
            }
            // Names that are already granted are dropped. For example, with CAMERA granted and
            // RECORD_AUDIO not, a request for both sends only RECORD_AUDIO to the system.
            if (!HasPermission(permission)) {
                validPermissions.add(permission);
            }
        }

        // Grant is also reported when every name was skipped as undefined or undeclared, because
        // nothing is left to ask for.
        if (validPermissions.isEmpty()) {
            // 沒有需要請求的權限，通知結果並提早離開。
            InvokePermissionCallback(callback, true);
            return;
        }

        // Swaps in the new callback before denying the old one, so only one is ever pending.
        // Passing the same callback instance again keeps it pending rather than denying it.
        IPermissionRequestCallback previousCallback = pendingPermissionCallback;
        pendingPermissionCallback = callback;
        if (previousCallback != null && previousCallback != callback) {
            Log.w(TAG, "RequestPermissions: previous request still pending, deny it");
            InvokePermissionCallback(previousCallback, false);
        }

        // Turned into an array here because the lambda runs later on the UI thread; the answer
        // comes back through onRequestPermissionsResult with the same request code.
        final String[] requestArray = validPermissions.toArray(new String[0]);
        activity.runOnUiThread(() -> {
            try {
                activity.requestPermissions(requestArray, PLUGIN_PERMISSIONS_REQUEST_CODE);
            } catch (Exception e) {
                Log.w(TAG, "requestPermissions failed: " + e);
                // Takes the pending slot and clears it before invoking, so the deny is delivered
                // once and a later result for this code finds nothing to call.
                IPermissionRequestCallback toDeny = pendingPermissionCallback;
                pendingPermissionCallback = null;
                InvokePermissionCallback(toDeny, false);
            }
        });
    }

    // 檢查權限是否在此裝置上有定義。
    private static boolean IsPermissionDefinedOnDevice(Activity activity, String permission) {
        if (permission == null || permission.isEmpty()) {
            return false;
        }
        try {
            // Throws NameNotFoundException for names that no platform version or installed package
            // defines on this device, such as a permission added in a newer API level than the
            // device runs.
            activity.getPackageManager().getPermissionInfo(permission, 0);
            return true;
        } catch (PackageManager.NameNotFoundException se) {
            Log.w(TAG, "permission not defined on this device, skip: " + permission);
            return false;
        } catch (Exception e) {
            Log.w(TAG, "getPermissionInfo failed, skip: " + permission + " error: " + e);
            return false;
        }
    }

    // 列出 AndroidManifest 裡宣告過的權限；取得失敗時回傳 null。
    private static String[] GetDeclaredPermissions(Activity activity) {
        try {
            // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission
            // entries. A null array becomes empty, so an app that declares nothing blocks every
            // name, while a null return from a failure blocks none.
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] declared = pi.requestedPermissions;
            return declared == null ? new String[0] : declared;
        } catch (Exception e) {
            Log.w(TAG, "GetDeclaredPermissions failed: " + e);
            return null;
        }
    }

    private static boolean IsPermissionDeclared(String[] declared, String permission) {
        if (declared == null) {
            return true; // 無法取得宣告清單時不擋。
        }
        // Exact, case-sensitive match by linear scan. The permission is not null here because
        // IsPermissionDefinedOnDevice already rejected null names.
        for (String d : declared) {
            if (permission.equals(d)) {
                return true;
            }
        }
        return false;
    }

    // 呼叫 callback，並吞掉 callback 內丟出的例外。
    private static void InvokePermissionCallback(IPermissionRequestCallback callback, boolean granted) {
        // A null callback is allowed, so callers that do not need a result can pass none.
        if (callback == null) {
            return;
        }
        // Catching Throwable keeps a callback that throws from breaking the caller, such as the
        // deny for a replaced callback or the UI-thread failure path.
        try {
            if (granted) {
                callback.onPermissionGrant();
            } else {
                callback.onPermissionDeny();
            }
        } catch (Throwable t) {
            Log.w(TAG, "permission callback threw: " + t);
        }
    }

    public static int GetDeviceAPILevel() {
        int API_Level = Build.VERSION.SDK_INT;
        Log.d(TAG, "Get Device API Level: " + API_Level);
        return API_Level;
    }

    public static void CheckSupportPiPMode(IAndroidJavaCallBack pCallBack)
    {
        // Reset first so that old devices, a missing context or a failed lookup all report false.
        // The value then holds until the next call or until onCreate resets it.
        supportPiPMode = false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Log.d(TAG, "Build version less android 8");
        }
        else
        {
            Context context = getAppContext();

            if(context != null) {
                try {
                    // The feature check only runs from API 26 (O), where picture-in-picture first
                    // exists.
                    supportPiPMode = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
                } catch (Exception e) {
                    Log.w(TAG, "hasSystemFeature failed: " + e);
                }
            }
        }
        Log.d(TAG, supportPiPMode ? "this device support PiP Mode" : "this device not support PiP Mode");

        // The result is delivered synchronously on the caller's thread.
        if(pCallBack != null)
        {
            if(supportPiPMode)
                pCallBack.onReturnBooleanTure();
            else
                pCallBack.onReturnBooleanFalse();
        }
    }

    public static void SetPiPMode(boolean enable, IAndroidJavaCallBack pCallBack)
    {
        Log.d(TAG, "Set PiP Mode to " + enable);
        // Relies on CheckSupportPiPMode having run since the last onCreate; otherwise this takes
        // the else branch.
        if(supportPiPMode)
        {
            enablePiPMode = enable;
            Activity activity = getUnityActivity();

            // On API 31+ auto-enter is carried by the params, so the system can enter the mode
            // itself when the user leaves. Below API 31 nothing is set here and onUserLeaveHint
            // enters the mode by hand.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity != null){
                activity.runOnUiThread(() -> {
                    try {
                        activity.setPictureInPictureParams(buildPiPParams(enable));
                    } catch (Exception e) {
                        Log.w(TAG, "setPictureInPictureParams failed: " + e);
                    }
                });
            }
            // Echoes the requested value without waiting for the UI-thread params call, which may
            // run later or fail and only log a warning.
            if(pCallBack != null)
            {
                if(enable)
                    pCallBack.onReturnBooleanTure();
                else
                    pCallBack.onReturnBooleanFalse();
            }
        }
        else
        {
            // Without support the request is discarded and false is reported, whatever value was
            // asked for.
            enablePiPMode = false;
            if(pCallBack != null)
                pCallBack.onReturnBooleanFalse();
        }
    }

    public static void SetPiPOrientation(boolean isPortrait) {
        // Only stored; no params are rebuilt here.
        PiPIsPortrait = isPortrait;
        Log.d(TAG, "Set PiPIsPortrait to " + PiPIsPortrait);
    }

    //-----Activity Life Cycle ----------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The PiP flags are static, so they outlive an activity instance. Resetting them here
        // means Unity has to call CheckSupportPiPMode again after the activity is recreated.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // 初始化 PiP 相關狀態。
        supportPiPMode = false;
        enablePiPMode = false;
        enterPiPMode = false;
        PiPIsPortrait = false;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Manual entry needs API 26 to 30, support found, PiP enabled and the activity not already
        // in PiP.
        Log.d(TAG, "onUserLeaveHint");
        //如果是8.X的流程需要跟原生請求進入PiP
        //因為Build.VERSION.SDK_INT >= 31，原生會自行進入PiP，需要防呆，避免重複進入
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && supportPiPMode && enablePiPMode && !enterPiPMode)) {
            Log.d(TAG, "onUserLeaveHint and enter PiPMode");
            EnterPiPMode();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // The player was resumed on entering PiP, so it has to be paused explicitly once the PiP
        // window stops, even if SetPiPMode disabled PiP meanwhile.
        if(supportPiPMode && enterPiPMode) {
            Log.d(TAG, "onStop and inPiPMode exit Game");
            // Pausing the player and dropping focus stops Unity once the PiP window is gone,
            // undoing the resume done in onPictureInPictureModeChanged.
            mUnityPlayer.pause();
            mUnityPlayer.windowFocusChanged(false);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory level"+level);
        // The trim level is sent as a decimal string, for example "20"; the send result is
        // ignored.
        CallUnity("AnalysisManager", "onTrimMemory", String.valueOf(level));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass only.
        if (requestCode == PLUGIN_PERMISSIONS_REQUEST_CODE) {
            IPermissionRequestCallback callback = pendingPermissionCallback;
            // Cleared before invoking, so a callback that starts a new request keeps that
            // request's callback pending instead of having it erased or denied.
            pendingPermissionCallback = null;
            InvokePermissionCallback(callback, VerifyPermissions(grantResults));
        }
    }

    /**
     * Check permission ---
     * @param grantResults 權限請求結果
     */
    public static boolean VerifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults == null || grantResults.length < 1) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as a deny.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // One denial fails the whole request; for example [GRANTED, DENIED] returns false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //-----PIP Bussiness ----------
    // 依 PiPIsPortrait 決定比例；API 31 以上另外設定自動進入與無縫縮放。
    private static PictureInPictureParams buildPiPParams(boolean autoEnter) {
        // Width to height: portrait gives 9:16, otherwise 16:9.
        Rational aspectRatio = PiPIsPortrait ? new Rational(9, 16) : new Rational(16, 9);
        PictureInPictureParams.Builder builder = PiPParamsBuilderFactory.newPiPParamsBuilder()
                .setAspectRatio(aspectRatio);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both builder methods exist only from API 31, hence the version guard.
            builder.setAutoEnterEnabled(autoEnter);
            builder.setSeamlessResizeEnabled(true);
        }
        return builder.build();
    }

    private void EnterPiPMode() {
        Log.d(TAG, "Enter PiP Mode");
        // The checks run inside the posted task because the flags or the activity state can change
        // between posting and running.
        runOnUiThread(() -> {
            if(!supportPiPMode)
                return;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            // Activity 已在 finishing/destroyed 時不嘗試進入 PiP。
            if (isFinishing() || isDestroyed()) {
                Log.w(TAG, "Activity is finishing or destroyed, skip PiP.");
                return;
            }

            try {
                // Always asks for auto-enter; enterPictureInPictureMode throws
                // IllegalStateException when the activity is not in a state that allows entry.
                enterPictureInPictureMode(buildPiPParams(true));
            } catch (IllegalStateException e) {
                Log.w(TAG, "Failed to enter PiP: Activity not in resumed state.");
            } catch (Exception e) {
                Log.w(TAG, "General PiP error: " + e.getMessage());
            }
        });
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.d(TAG, "onPictureInPictureModeChanged " + isInPictureInPictureMode);
        // Stored before Unity is messaged, so onStop and onUserLeaveHint see the new state.
        enterPiPMode = isInPictureInPictureMode;

        // Unity receives the string "true" or "false".
        CallUnity("Canvas_Android", "onPictureInPictureModeChanged", String.valueOf(enterPiPMode));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // autoEnter 依 enablePiPMode 維持。
            try {
                // Keeps auto-enter as SetPiPMode last set it. Below API 31 only the aspect ratio
                // takes effect.
                setPictureInPictureParams(buildPiPParams(enablePiPMode));
            } catch (Exception e) {
                Log.w(TAG, "setPictureInPictureParams failed: " + e);
            }
            // The system pauses the activity when it enters PiP, so the player is resumed and
            // given focus to keep running in the small window; onStop pauses it again later.
            if(isInPictureInPictureMode)
            {
                //切換進入PiP不暂停
                mUnityPlayer.resume();
                mUnityPlayer.windowFocusChanged(true);
            }
        }
    }
}
