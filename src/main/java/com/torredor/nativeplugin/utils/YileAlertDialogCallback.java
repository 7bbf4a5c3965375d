/*
 * Receives the pressed button as an int; the tests expect DialogInterface's button constants.
 */
package com.torredor.nativeplugin.utils;

/**
 * Button click of YileAlertDialog; Unity's scripts implement it through AndroidJavaProxy.
 */
public interface YileAlertDialogCallback {
    void onClick(int which);
}
