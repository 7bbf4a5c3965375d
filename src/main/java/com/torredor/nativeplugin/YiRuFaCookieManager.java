/*
 * Static helpers over the shared WebView CookieManager: read the cookies for a URL, or store one
 * and report whether that URL then has any cookies.
 */
package com.torredor.nativeplugin;

import android.text.TextUtils;
import android.webkit.CookieManager;

public class YiRuFaCookieManager {

    public static String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static boolean syncCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        return !TextUtils.isEmpty(cookieManager.getCookie(url));
    }
}
