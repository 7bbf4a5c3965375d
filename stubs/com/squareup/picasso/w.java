// Stand-in for Picasso's request, under the obfuscated name that AssetRequestHandler reads.
package com.squareup.picasso;

import android.net.Uri;

public final class w {
    public final Uri d;

    public w(Uri uri) {
        this.d = uri;
    }
}
