/*
 * Tests the utils UI helpers under Robolectric: YileAlertDialog's message, buttons and click
 * report, YileToast replacing the previous toast, and YileProgressDialog's clamped value and
 * closing. The activity built in launch is also what the helpers fall back to when they get the
 * application context or no context at all.
 */
package com.torredor.nativeplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Toast;

import com.torredor.nativeplugin.Answers;
import com.torredor.nativeplugin.YiRuFaUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YileUiTest {
    private Activity activity;
    private final Answers answers = new Answers();

    @Before
    public void launch() {
        // The calls that get no activity rely on this one having been created first.
        activity = Robolectric.buildActivity(YiRuFaUnityActivity.class).setup().get();
    }

    @Test
    public void alertShowsMessageAndButtonsAndReportsTheClick() {
        YileAlertDialog.show(activity, "Update?", "Yes", "No", answers);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click reaches the callback only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback gets the DialogInterface constant of the pressed button.
        assertEquals(Arrays.asList("click " + DialogInterface.BUTTON_POSITIVE), answers.got);
    }

    @Test
    public void alertLeavesOutEmptyLabelsAndFallsBackToTheUnityActivity() {
        YileAlertDialog.show(activity.getApplicationContext(), "Note", "OK", "", answers);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Given the application context, the dialog is still built on the Unity activity, as its
        // base context shows.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The empty negative label leaves that button hidden.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void toastShowsTheTextAndANewOneCancelsTheLast() {
        // Works without a context argument.
        YileToast.showText("first", Toast.LENGTH_SHORT);
        Toast first = ShadowToast.getLatestToast();
        YileToast.showText(activity, "second", Toast.LENGTH_SHORT);
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        // Showing a new toast cancels the previous one, so at most one stays on screen.
        assertTrue(shadowOf(first).isCancelled());
    }

    @Test
    public void progressDialogShowsKeepsItsValueInRangeAndCloses() {
        YileProgressDialog.show(activity, "Download", "Please wait");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        YileProgressDialog.setValue(40);
        assertEquals(40, dialog.getProgress());
        YileProgressDialog.setValue(150);
        assertEquals(100, dialog.getProgress());
        YileProgressDialog.setValue(-5);
        // Values are clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        assertEquals(0, dialog.getProgress());
        YileProgressDialog.close();
        assertFalse(dialog.isShowing());

        YileProgressDialog.show(activity.getApplicationContext(), "Download", "");
        assertFalse(dialog.isShowing());
        // Called with the application context, show opens no new dialog, so the latest dialog is
        // still the closed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
