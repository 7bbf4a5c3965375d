/*
 * Drives a single APK download through the system DownloadManager and then opens the installer for
 * it. startDownload enqueues the request and records the manager, id and application context in
 * static fields. It then registers a completion broadcast receiver and a content observer whose
 * changes refresh a progress dialog. Completion arrives either from the broadcast or from
 * updateProgress seeing a terminal status, and both paths lead to onDownloadFinished, which
 * releases every registration first, checks the status and reports to the callback. Only one
 * download is tracked at a time, and cancel and startDownload hop to the main thread before
 * touching this state.
 */
package com.torredor.nativeplugin;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torredor.nativeplugin.utils.YileProgressDialog;

import java.io.File;

public class DownloadManagerService {
    private final static String TAG = "DownloadManager";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the tracked download; -1 together with a null manager is the idle state that every
     * method checks before doing any work.
     */
    private static long mdownloadId = -1L;
    private static DownloadManager mdownloadManager = null;
    private static DownloadChangeObserver mDownLoadChangeObserver = null;
    /**
     * Volatile so a callback set from another thread is seen by the notify methods, which read it
     * once into a local.
     */
    private static volatile DownloadCallback mdownloadCallback = null;

    @SuppressLint("StaticFieldLeak")
    private static Context mRegisteredContext = null;

    private static final BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }

            // Completions for any id other than the tracked one are ignored.
            long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (receivedId != getDownloadId()) {
                Log.d(TAG, "OnReceive - ignore other download id: " + receivedId);
                return;
            }
            Log.d(TAG, "OnReceive - Complete");
            handleDownloadComplete();
        }
    };

    static long getDownloadId() {
        return mdownloadId;
    }

    static void handleDownloadComplete() {
        onDownloadFinished();
    }

    /**
     * Removes the tracked download from DownloadManager and releases all registrations, doing
     * nothing more when no download is tracked; calls from other threads are reposted to the main
     * thread and return immediately.
     */
    public static void cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(DownloadManagerService::cancel);
            return;
        }
        // Snapshot taken before releaseDownload, which resets these fields to null and -1.
        DownloadManager manager = mdownloadManager;
        long id = mdownloadId;
        releaseDownload();

        if (manager == null || id == -1L) {
            return;
        }
        try {
            manager.remove(id);
            Log.d(TAG, "cancel: removed download id " + id);
        } catch (Exception e) {
            Log.w(TAG, "cancel failed: " + e);
        }
    }

    static void refreshProgress() {
        updateProgress();
    }

    /**
     * Deletes a file of the same name left in the app's external Downloads directory so the new
     * request targets a free path; a missing directory or a failed delete is only logged.
     */
    private static void deleteExistingFile(Context context, String fileName) {
        try {
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                return;
            }
            File existing = new File(downloadDir, fileName);
            if (existing.exists() && !existing.delete()) {
                Log.w(TAG, "deleteExistingFile: cannot delete " + existing.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "deleteExistingFile failed: " + e);
        }
    }

    /**
     * Returns the app label with characters not allowed in file names replaced, so the label
     * My:App? becomes My_App_; it falls back to the package name when the label is empty or the
     * lookup throws.
     */
    public static String getApplicationName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            if (label != null && label.length() > 0) {
                return label.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
            }
        } catch (Exception e) {
            Log.w(TAG, "getApplicationName failed: " + e);
        }
        return context.getPackageName();
    }

    /**
     * Reads the callback once into a local so it cannot change between the null check and the
     * call; exceptions thrown by the callback are logged and swallowed so they never escape into
     * the download flow.
     */
    private static void notifyError(String message) {
        Log.w(TAG, "download error: " + message);
        DownloadCallback callback = mdownloadCallback;
        if (callback == null) {
            return;
        }
        try {
            callback.onError(message);
        } catch (Throwable t) {
            Log.w(TAG, "onError callback threw: " + t);
        }
    }

    /**
     * Same single read and exception swallowing as notifyError; the uri may be an empty string
     * when none could be resolved.
     */
    private static void notifySuccess(String uri) {
        DownloadCallback callback = mdownloadCallback;
        if (callback == null) {
            return;
        }
        try {
            callback.onSuccess(uri);
        } catch (Throwable t) {
            Log.w(TAG, "onSuccess callback threw: " + t);
        }
    }

    /**
     * Single completion path for both the broadcast and updateProgress. Fields are copied and
     * released first so any later trigger sees no tracked download, while the local manager and id
     * are still used to query the result.
     */
    private static void onDownloadFinished() {
        DownloadManager manager = mdownloadManager;
        long id = mdownloadId;
        Context context = mRegisteredContext;

        releaseDownload();

        if (manager == null || id == -1L) {
            notifyError("DownloadManager is null");
            return;
        }

        // Any status other than success, including -1 from a failed query, is reported as an error
        // carrying the raw status number.
        int status = queryStatus(manager, id);
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            notifyError("Error Status: " + status);
            return;
        }

        Uri apkUri = null;
        try {
            apkUri = manager.getUriForDownloadedFile(id);
        } catch (Exception e) {
            Log.w(TAG, "getUriForDownloadedFile failed: " + e);
        }
        // onSuccess fires before the install starts, so if startInstall then fails the same
        // callback also receives onError.
        notifySuccess(apkUri == null ? "" : apkUri.toString());
        if (apkUri != null && context != null) {
            startInstall(context, apkUri.toString());
        }
    }


    /**
     * Returns the status column of the download's row, or -1 when the query throws, finds no row
     * or lacks the column; the cursor is always closed.
     */
    private static int queryStatus(DownloadManager manager, long id) {
        Cursor cur = null;
        try {
            cur = manager.query(new DownloadManager.Query().setFilterById(id));
            if (cur != null && cur.moveToFirst()) {
                int col = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (col >= 0) {
                    return cur.getInt(col);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "queryStatus failed: " + e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return -1;
    }

    /**
     * Built with the main-thread handler in startDownload, so onChange runs on the main thread,
     * and every change triggers a fresh progress query.
     */
    static class DownloadChangeObserver extends ContentObserver {
        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshProgress();
        }
    }

    /**
     * Teardown that may be called repeatedly: it ignores the IllegalArgumentException for a
     * receiver that is not registered, unregisters the observer, resets all tracked state to idle
     * and closes the dialog. It does not remove the download itself; cancel does that.
     */
    private static void releaseDownload() {
        Context context = mRegisteredContext;
        if (context != null) {
            try {
                context.unregisterReceiver(downloadStatusReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            if (mDownLoadChangeObserver != null) {
                try {
                    context.getContentResolver().unregisterContentObserver(mDownLoadChangeObserver);
                } catch (Exception e) {
                    Log.w(TAG, "unregisterContentObserver failed: " + e);
                }
            }
        }
        mDownLoadChangeObserver = null;
        mRegisteredContext = null;
        mdownloadManager = null;
        mdownloadId = -1L;
        YileProgressDialog.close();
    }

    public static void setDownloadCallback(DownloadCallback callback) {
        mdownloadCallback = callback;
    }

    /**
     * Enqueues an APK download into the app's external Downloads directory as the app label plus
     * .apk and starts tracking it; validation and enqueue failures go to onError and leave nothing
     * new tracked.
     */
    public static void startDownload(Context context, String title, String content, String httpUrl) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startDownload(context, title, content, httpUrl));
            return;
        }
        if (context == null) {
            notifyError("context is null");
            return;
        }
        if (httpUrl == null || httpUrl.isEmpty()) {
            notifyError("download url is empty");
            return;
        }

        if (mdownloadId != -1L) {
            // Cancel the still-tracked previous download so its receiver and observer are released.
            Log.w(TAG, "startDownload: previous download still running, cancel it first");
            cancel();
        }

        // The application context is what gets stored in the static field, so an activity context
        // is never kept alive by it.
        Context appContext = context.getApplicationContext();
        DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            notifyError("DownloadManager service unavailable");
            return;
        }

        long enqueuedId;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(httpUrl));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(title);
            request.setDescription(content);
            request.setMimeType(APK_MIME_TYPE);

            String appName = getApplicationName(appContext);
            String fileName = appName + ".apk";
            Log.d(TAG, "AppName: " + fileName);
            deleteExistingFile(appContext, fileName);
            request.setDestinationInExternalFilesDir(
                    appContext,
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName);

            enqueuedId = manager.enqueue(request);
        } catch (Exception e) {
            Log.w(TAG, "startDownload failed: " + e);
            notifyError("Enqueue failed: " + e.getMessage());
            return;
        }

        // State is published only after enqueue succeeds, and before the receiver is registered,
        // so the receiver's id check always compares against the new id.
        mdownloadManager = manager;
        mdownloadId = enqueuedId;
        mRegisteredContext = appContext;
        Log.d(TAG, "startDownload: " + httpUrl);

        try {
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            ContextCompat.registerReceiver(appContext, downloadStatusReceiver, intentFilter,
                    ContextCompat.RECEIVER_EXPORTED);

            mDownLoadChangeObserver = new DownloadChangeObserver(mainHandler);
            appContext.getContentResolver().registerContentObserver(
                    Uri.parse("content://downloads/my_downloads"),
                    true,
                    mDownLoadChangeObserver);
        } catch (Exception e) {
            Log.w(TAG, "register receiver/observer failed: " + e);
            // Removes the already-enqueued download and clears any partial registration before
            // reporting the error.
            cancel();
            notifyError("Register receiver failed: " + e.getMessage());
            return;
        }

        // The dialog receives the caller's context rather than the application context.
        YileProgressDialog.show(context, title, content);
    }

    /**
     * Opens the system installer for the uri of a downloaded APK. NEW_TASK allows starting from a
     * non-activity context such as the application context passed by onDownloadFinished, and the
     * read grant lets the installer open the uri. Failures are reported through onError.
     */
    public static void startInstall(Context context, String apkUri) {
        Log.d(TAG, "startInstall: SDK -> " + Build.VERSION.SDK_INT);
        Log.d(TAG, "startInstall: APK_Uri -> " + apkUri);

        if (context == null || apkUri == null || apkUri.isEmpty()) {
            Log.w(TAG, "startInstall: context or uri is null");
            return;
        }

        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.parse(apkUri), APK_MIME_TYPE);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startInstall: no activity can handle apk install: " + e);
            notifyError("No installer available");
        } catch (Exception e) {
            Log.w(TAG, "startInstall failed: " + e);
            notifyError("Install failed: " + e.getMessage());
        }
    }

    /**
     * Runs on each downloads content change: it turns the tracked row into a percentage for the
     * dialog, or finishes the download when the row already shows success or failure.
     */
    private static void updateProgress() {
        DownloadManager manager = mdownloadManager;
        long id = mdownloadId;
        if (manager == null || id == -1L) {
            return;
        }
        Cursor cur = null;
        try {
            cur = manager.query(new DownloadManager.Query().setFilterById(id));
            if (cur == null || !cur.moveToFirst()) {
                return;
            }

            // A terminal status seen here finishes the download as well.
            int statusCol = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusCol >= 0) {
                int status = cur.getInt(statusCol);
                if (status == DownloadManager.STATUS_SUCCESSFUL
                        || status == DownloadManager.STATUS_FAILED) {
                    // Closed and nulled here so the finally block skips it and the cursor is not
                    // held while onDownloadFinished runs its own query.
                    cur.close();
                    cur = null;
                    Log.d(TAG, "updateProgress: terminal status " + status + " observed, finishing");
                    onDownloadFinished();
                    return;
                }
            }

            int bytesSoFarCol = cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalSizeCol = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            if (bytesSoFarCol < 0 || totalSizeCol < 0) {
                return;
            }
            long bytesSoFar = cur.getLong(bytesSoFarCol);
            long totalSize = cur.getLong(totalSizeCol);
            // Multiplying by 100L first keeps precision in long arithmetic, so 2,500,000 of
            // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25; a total of zero or less shows
            // 0.
            int progress = totalSize > 0 ? (int) (100L * bytesSoFar / totalSize) : 0;
            YileProgressDialog.setValue(progress);
        } catch (Exception e) {
            Log.w(TAG, "updateProgress failed: " + e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
