/*
 * Serves only as a holder for the nested interface that reports a permission outcome.
 */
package com.torredor.nativeplugin;

public class Permission {
    /**
     * Answer to a permission request; Unity's scripts implement it through AndroidJavaProxy.
     */
    public interface IPermissionRequestCallback {
        void onPermissionGrant();

        void onPermissionDeny();
    }
}
