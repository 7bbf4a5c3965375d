/*
 * Drives DownloadManagerService's static API against Robolectric's download manager. Each test
 * launches the Unity activity, registers a fresh Answers as the download callback and cancels
 * afterwards, so a test's download and dialog do not carry into the next. The progress and
 * complete helpers play the device's side: progress changes the queued request and notifies its
 * downloads content URI, complete broadcasts the completion intent, and both idle the main looper
 * so the service reacts before the asserts run.
 */
package com.torredor.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServiceTest {
    /**
     * MIME type of an Android package; both the enqueued request and the install intent are
     * expected to carry it.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private Activity activity;
    private Application app;
    private ShadowDownloadManager downloads;
    private final Answers answers = new Answers();

    @Before
    public void launch() throws Exception {
        activity = UnityHost.launch().get();
        app = (Application) activity.getApplicationContext();
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The callback is registered through a static method, so each test must set its own
        // Answers or it would read another test's.
        DownloadManagerService.setDownloadCallback(answers);
    }

    @After
    public void cancel() {
        DownloadManagerService.cancel();
    }

    /** The device's download: its status, bytes and size change, then Android tells the app. */
    private void progress(int status, long bytes, long size) {
        // Index 0 is the only request the tests enqueue; a later startDownload with an empty URL
        // enqueues nothing.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(size);
        // The path ends in download id 0; the progress asserts depend on the service reacting to
        // this change notification.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/0"), null);
        // Runs the queued main-thread work, where the notification and the broadcast are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete(long id) {
        // The id in the extra selects the download; completionRules shows that an id other than
        // the running one is ignored.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProgressDialog dialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startDownloadEnqueuesShowsProgressAndInstallsWhenComplete() {
        DownloadManagerService.startDownload(activity, "Update", "New version", "https://example.com/a.apk");

        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(APK, request.getMimeType());
        assertEquals("Update", request.getTitle());
        assertEquals("New version", request.getDescription());
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The file name is getApplicationName plus .apk, so the label YiRuFa gives YiRuFa.apk in
        // the app's external downloads folder.
        assertEquals(Uri.fromFile(new File(dir, "YiRuFa.apk")), request.getDestination());
        assertTrue(dialog().isShowing());

        progress(DownloadManager.STATUS_RUNNING, 30, 120);
        // 30 of 120 bytes: 30 * 100 / 120 = 25 percent on the dialog.
        assertEquals(25, dialog().getProgress());

        progress(DownloadManager.STATUS_RUNNING, 120, 120);
        // Set before the broadcast because on completion the service reads the status to choose
        // between success and error.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);
        // Success reports the all_downloads content URI of download 0, and the same URI is opened
        // to install the package.
        String uri = "content://downloads/all_downloads/0";
        assertEquals(Arrays.asList("success " + uri), answers.got);
        assertFalse(dialog().isShowing());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse(uri), install.getData());
    }

    @Test
    public void completionRules() {
        DownloadManagerService.startDownload(activity, "Update", "", "https://example.com/a.apk");
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        // Id 7 is not the enqueued download, so nothing is reported.
        complete(7);
        assertTrue(answers.got.isEmpty());
        complete(0);
        // Id 0 with status failed reports the numeric status, 16 being
        // DownloadManager.STATUS_FAILED, and starts no installer.
        assertEquals(Arrays.asList("error Error Status: 16"), answers.got);
        assertNull(shadowOf(app).getNextStartedActivity());

        DownloadManagerService.startDownload(activity, "Update", "", "");
        // An empty URL is reported through the callback at once and nothing is enqueued, so the
        // count stays 1.
        assertEquals(Arrays.asList("error Error Status: 16", "error download url is empty"), answers.got);
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void cancelRemovesTheDownloadAndClosesTheDialog() {
        DownloadManagerService.startDownload(activity, "Update", "", "https://example.com/a.apk");
        DownloadManagerService.cancel();
        // Cancel removes the request from the download manager itself, not only the dialog.
        assertEquals(0, downloads.getRequestCount());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void startInstallViewsTheApkOrReportsNoInstaller() {
        DownloadManagerService.startInstall(app, "content://downloads/all_downloads/3");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // A new task is needed because the context is the application, not an activity; the read
        // grant lets the installer open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());

        // Robolectric now throws when no activity resolves an intent, which stands for a device
        // without an installer; the service turns that into an error answer.
        shadowOf(app).checkActivities(true);
        DownloadManagerService.startInstall(app, "content://downloads/all_downloads/3");
        assertEquals(Arrays.asList("error No installer available"), answers.got);
    }

    @Test
    public void applicationNameIsTheLabelMadeSafeForAFileName() {
        assertEquals("YiRuFa", DownloadManagerService.getApplicationName(app));
        app.getApplicationInfo().nonLocalizedLabel = "Yi/Ru:Fa*?";
        // Each of / : * ? becomes an underscore, so Yi/Ru:Fa*? gives Yi_Ru_Fa__.
        assertEquals("Yi_Ru_Fa__", DownloadManagerService.getApplicationName(app));
    }
}
