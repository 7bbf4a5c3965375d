/*
 * Tests YiRuFaUnityActivity's static bridge methods against the activity that UnityHost launches:
 * messages to Unity, installed-package checks, permission checks and requests, API level,
 * picture-in-picture and memory trimming. Permission dialogs are answered by dispatching the
 * activity result Android uses for permission requests. The system side of picture-in-picture is
 * replaced by a shadow that keeps the last params. Each test then reads the callbacks' answers, in
 * order, from an Answers object.
 */
package com.torredor.nativeplugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Rational;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YiRuFaUnityActivityTest {
    /** The system side of PiP: keeps the params that the activity hands over. */
    @Implements(value = ActivityClient.class, isInAndroidSdk = false)
    public static class ShadowActivityClient {
        /**
         * Static so the test can read what the activity handed over; reset in launch so one test
         * never sees another's params.
         */
        static PictureInPictureParams params;

        /**
         * Takes the place of the call that reaches the system, so the params are captured and the
         * test can inspect them.
         */
        @Implementation
        protected void setPictureInPictureParams(IBinder token, PictureInPictureParams p) {
            params = p;
        }
    }

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ShadowPackageManager device;
    private final Answers answers = new Answers();

    @Before
    public void launch() throws Exception {
        ShadowActivityClient.params = null;
        controller = UnityHost.launch();
        activity = controller.get();
        device = shadowOf(activity.getPackageManager());
    }

    /**
     * Makes the permission known to the shadow package manager; the request tests show undefined
     * names are never asked for.
     */
    private void define(String permission) {
        PermissionInfo info = new PermissionInfo();
        info.name = permission;
        device.addPermissionInfo(info);
    }

    private void grant(String... permissions) {
        // Grants at application level, which is where the permission checks read.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(permissions);
    }

    @Test
    public void callUnitySendsTheMessageToUnity() {
        assertTrue(YiRuFaUnityActivity.CallUnity("Game", "OnNative", "hello"));
        // The message is logged in this form by UnitySendMessage, so its presence shows the three
        // strings were passed unchanged.
        assertTrue(UnityHost.received().contains("UnitySendMessage Game.OnNative(hello)"));
    }

    @Test
    public void checkIsExistAppAnswersWhetherThePackageIsInstalled() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        device.installPackage(other);
        assertTrue(YiRuFaUnityActivity.CheckIsExistApp("com.example.other"));
        assertFalse(YiRuFaUnityActivity.CheckIsExistApp("com.example.missing"));
        // An empty package name answers false instead of throwing.
        assertFalse(YiRuFaUnityActivity.CheckIsExistApp(""));
    }

    @Test
    public void permissionChecksFollowTheGrant() {
        assertFalse(YiRuFaUnityActivity.HasPermission(CAMERA));
        assertFalse(YiRuFaUnityActivity.CheckNotificationsPermissionsEnabled());
        grant(CAMERA, POST_NOTIFICATIONS);
        assertTrue(YiRuFaUnityActivity.HasPermission(CAMERA));
        assertTrue(YiRuFaUnityActivity.CheckNotificationsPermissionsEnabled());
        // An empty name is reported as not held.
        assertFalse(YiRuFaUnityActivity.HasPermission(""));
    }

    /** The permission dialog's answer, delivered as Android delivers it; null: dialog interrupted. */
    private void answer(int... results) {
        // Carries the same extras Android puts in a permission result: the names array and the
        // matching results array.
        Intent data = results == null ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { POST_NOTIFICATIONS })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The requestPermissions who prefix and code 111 route this to onRequestPermissionsResult,
        // as Android's own dispatch does.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", 111, Activity.RESULT_OK, data);
    }

    @Test
    public void requestAsksOnlyForDefinedDeclaredMissingPermissionsAndAnswersOnce() {
        define(POST_NOTIFICATIONS);
        define(CAMERA); // defined, but not declared in the manifest
        // Only POST_NOTIFICATIONS is both defined and declared, so it alone is asked for.
        YiRuFaUnityActivity.RequestPermissions(
                new String[] { POST_NOTIFICATIONS, CAMERA, "com.example.UNDEFINED" }, "", answers);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The bridge asks with code 111, which answer and the direct call below reuse.
        assertEquals(111, request.requestCode);
        assertEquals(Arrays.asList(POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // Nothing is answered until the dialog's result arrives.
        assertTrue(answers.got.isEmpty());

        answer(PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(111, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // The result arrives twice, by dispatch and by the direct call, yet the callback gets a
        // single grant.
        assertEquals(Arrays.asList("grant"), answers.got);
    }

    @Test
    public void requestResultRules() {
        define(POST_NOTIFICATIONS);
        // A denial, or an empty result from an interrupted dialog, denies.
        YiRuFaUnityActivity.RequestPermission(POST_NOTIFICATIONS, "", answers);
        answer(PackageManager.PERMISSION_DENIED);
        YiRuFaUnityActivity.RequestPermission(POST_NOTIFICATIONS, "", answers);
        // Passes no intent at all, so there are no result arrays to read.
        answer(null);
        assertEquals(Arrays.asList("deny", "deny"), answers.got);

        // A newer request with another callback denies the older pending one; each gets one answer.
        Answers newer = new Answers();
        YiRuFaUnityActivity.RequestPermission(POST_NOTIFICATIONS, "", answers);
        YiRuFaUnityActivity.RequestPermission(POST_NOTIFICATIONS, "", newer);
        answer(PackageManager.PERMISSION_GRANTED);
        // The second request denies the first callback, making three denies; the newer callback
        // gets exactly one answer.
        assertEquals(Arrays.asList("deny", "deny", "deny"), answers.got);
        assertEquals(1, newer.got.size());
    }

    @Test
    public void requestWithNothingToAskAnswersAtOnce() {
        define(POST_NOTIFICATIONS);
        grant(POST_NOTIFICATIONS);
        YiRuFaUnityActivity.RequestPermission(POST_NOTIFICATIONS, "", answers);
        YiRuFaUnityActivity.RequestPermissions(new String[0], "", answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Already granted, so no dialog appears and grant comes at once; an empty array asks
        // nothing and answers deny.
        assertEquals(Arrays.asList("grant", "deny"), answers.got);
    }

    @Test
    public void getDeviceAPILevelIsTheDevicesLevel() {
        // 35 is the SDK level this test runs at, so the method reports the running device's level.
        assertEquals(35, YiRuFaUnityActivity.GetDeviceAPILevel());
    }

    @Test
    public void pipModeFollowsTheDeviceFeature() {
        device.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        YiRuFaUnityActivity.CheckSupportPiPMode(answers);
        YiRuFaUnityActivity.SetPiPMode(true, answers);
        assertEquals(new Rational(16, 9), ShadowActivityClient.params.getAspectRatio());
        // With the feature on, both calls answer true; the default orientation gives 16:9, and
        // enabling turns auto-enter on.
        assertTrue(ShadowActivityClient.params.isAutoEnterEnabled());

        YiRuFaUnityActivity.SetPiPOrientation(true);
        YiRuFaUnityActivity.SetPiPMode(false, answers);
        assertEquals(new Rational(9, 16), ShadowActivityClient.params.getAspectRatio());
        // Portrait flips the ratio to 9:16, and disabling still sends params, with auto-enter off.
        assertFalse(ShadowActivityClient.params.isAutoEnterEnabled());

        device.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        YiRuFaUnityActivity.CheckSupportPiPMode(answers);
        YiRuFaUnityActivity.SetPiPMode(true, answers);
        // Traced: check true, enable true, disable false, then with the feature off check false
        // and enable false.
        assertEquals(Arrays.asList("true", "true", "false", "false", "false"), answers.got);
    }

    @Test
    public void pipLifecycleKeepsUnityRunningInPiPAndPausesItOnStop() {
        device.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        YiRuFaUnityActivity.CheckSupportPiPMode(null);
        // Null callbacks are accepted and auto-enter is still set up.
        YiRuFaUnityActivity.SetPiPMode(true, null);
        // Leaving the app on SDK 35: the system enters PiP by itself, the plugin must not ask.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());

        // Clears earlier entries so received holds only what this transition sends.
        ShadowLog.clear();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // Entering picture-in-picture tells Canvas_Android, then resumes the player and gives it
        // focus, so the game keeps running in the small window.
        assertEquals(Arrays.asList("UnitySendMessage Canvas_Android.onPictureInPictureModeChanged(true)",
                "resume", "windowFocusChanged true"), UnityHost.received());

        // Unity disables PiP while in PiP: the closed window still pauses it, and auto-enter
        // stays off.
        YiRuFaUnityActivity.SetPiPMode(false, null);
        controller.pause();
        ShadowLog.clear();
        controller.stop();
        // The log is cleared after pause, so these two entries come from stop: the player pauses
        // when the window closes.
        assertEquals(Arrays.asList("pause", "windowFocusChanged false"), UnityHost.received());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        // Leaving picture-in-picture does not turn auto-enter back on once Unity has disabled it.
        assertFalse(ShadowActivityClient.params.isAutoEnterEnabled());
    }

    @Test
    public void trimMemoryLevelReachesUnity() {
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // TRIM_MEMORY_UI_HIDDEN is level 20, which is sent as the message text.
        assertTrue(UnityHost.received().contains("UnitySendMessage AnalysisManager.onTrimMemory(20)"));
    }
}
