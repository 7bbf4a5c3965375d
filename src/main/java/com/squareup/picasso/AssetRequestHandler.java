package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends y {
  // length of the "file:///android_asset/" prefix
  private static final int ASSET_PREFIX_LENGTH = 22;

  private final Context context;

  private final Object lock = new Object();
  private AssetManager assetManager;

  AssetRequestHandler(Context context) {
    this.context = context;
  }

  static String getFilePath(w data) {
    return data.d.toString().substring(ASSET_PREFIX_LENGTH);
  }

  @Override public boolean c(w data) {
    Uri uri = data.d;
    // Only URIs whose first path segment is android_asset are handled.
    return ("file".equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0)));
  }

  @Override public y.a f(w data, int networkPolicy)
      throws IOException {
    // Fetched once on first use; the lock keeps concurrent first calls from racing.
    if (assetManager == null) {
      synchronized (lock) {
        if (assetManager == null) {
          assetManager = context.getAssets();
        }
      }
    }
    Source source = Okio.source(assetManager.open(getFilePath(data)));
    return new y.a(source, t.e.DISK);
  }
}
