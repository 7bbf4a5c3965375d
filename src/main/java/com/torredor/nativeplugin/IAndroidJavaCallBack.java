/*
 * Two argumentless methods; which one is called carries the answer.
 */
package com.torredor.nativeplugin;

/**
 * Boolean answer to Unity; its scripts implement it through AndroidJavaProxy.
 */
public interface IAndroidJavaCallBack {
    void onReturnBooleanTure();

    void onReturnBooleanFalse();
}
