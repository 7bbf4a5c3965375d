/*
 * One object implements all four plugin callback interfaces, so a test can pass it wherever any of
 * them is expected and then compare got with the expected sequence.
 */
package com.torredor.nativeplugin;

import com.torredor.nativeplugin.utils.YileAlertDialogCallback;

import java.util.ArrayList;
import java.util.List;

/** Plays a Unity script's AndroidJavaProxy: records every answer the plugin gives, in order. */
public class Answers implements IAndroidJavaCallBack, Permission.IPermissionRequestCallback,
        DownloadCallback, YileAlertDialogCallback {
    /**
     * Each answer adds one entry, for example onError("x") adds "error x" and onPermissionGrant
     * adds "grant".
     */
    public final List<String> got = new ArrayList<>();

    @Override public void onReturnBooleanTure() { got.add("true"); }
    @Override public void onReturnBooleanFalse() { got.add("false"); }
    @Override public void onPermissionGrant() { got.add("grant"); }
    @Override public void onPermissionDeny() { got.add("deny"); }
    @Override public void onSuccess(String uri) { got.add("success " + uri); }
    @Override public void onError(String message) { got.add("error " + message); }
    @Override public void onClick(int which) { got.add("click " + which); }
}
