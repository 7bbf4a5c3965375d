/*
 * Reports how a download ended: either the resulting URI or an error message.
 */
package com.torredor.nativeplugin;

/**
 * Result of DownloadManagerService; Unity's scripts implement it through AndroidJavaProxy.
 */
public interface DownloadCallback {
    void onSuccess(String uri);

    void onError(String message);
}
