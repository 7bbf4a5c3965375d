package com.squareup.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class AssetRequestHandlerTest {
    private final AssetRequestHandler handler = new AssetRequestHandler(RuntimeEnvironment.getApplication());

    private static w request(String uri) {
        return new w(Uri.parse(uri));
    }

    @Test
    public void takesOnlyAndroidAssetFileUris() {
        assertTrue(handler.c(request("file:///android_asset/sample.txt")));
        assertFalse(handler.c(request("file:///sdcard/sample.txt")));
        assertFalse(handler.c(request("https://example.com/android_asset/sample.txt")));
    }

    @Test
    public void loadsTheAssetsBytesFromDisk() throws Exception {
        y.a result = handler.f(request("file:///android_asset/sample.txt"), 0);
        assertEquals(t.e.DISK, result.loadedFrom);
        assertEquals("asset\n", Okio.buffer(result.source).readUtf8());
    }
}
