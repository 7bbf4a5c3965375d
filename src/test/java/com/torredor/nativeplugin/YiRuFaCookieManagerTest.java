/*
 * Round-trips one cookie: syncCookie reports success, and getCookie for the same URL returns
 * exactly the name=value pair that was stored.
 */
package com.torredor.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YiRuFaCookieManagerTest {
    @Test
    public void syncedCookieIsReadBackForItsUrl() {
        assertTrue(YiRuFaCookieManager.syncCookie("https://example.com", "session=abc"));
        assertEquals("session=abc", YiRuFaCookieManager.getCookie("https://example.com"));
    }
}
