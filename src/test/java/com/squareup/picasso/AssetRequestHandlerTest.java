/*
 * Checks the asset request handler under Robolectric: it accepts only file URIs under
 * /android_asset/, and loading one returns the asset's bytes, marked as read from disk.
 */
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

    private static Request request(String uri) {
        return new Request.Builder(Uri.parse(uri)).build();
    }

    @Test
    public void takesOnlyAndroidAssetFileUris() {
        assertTrue(handler.canHandleRequest(request("file:///android_asset/sample.txt")));
        assertFalse(handler.canHandleRequest(request("file:///sdcard/sample.txt")));
        // The path matches, but the scheme is https rather than file, so the handler refuses it.
        assertFalse(handler.canHandleRequest(request("https://example.com/android_asset/sample.txt")));
    }

    @Test
    public void loadsTheAssetsBytesFromDisk() throws Exception {
        RequestHandler.Result result = handler.load(request("file:///android_asset/sample.txt"), 0);
        assertEquals(Picasso.LoadedFrom.DISK, result.getLoadedFrom());
        // Needs a sample.txt asset whose whole content is the line asset plus a newline.
        assertEquals("asset\n", Okio.buffer(result.getSource()).readUtf8());
    }
}
