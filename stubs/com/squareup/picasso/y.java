// Stand-in for Picasso's request-handler base class, under the obfuscated name that
// AssetRequestHandler extends.
package com.squareup.picasso;

import java.io.IOException;

import okio.Source;

public abstract class y {
    /** Whether this handler can load the request. */
    public abstract boolean c(w data);

    /** Loads the request. */
    public abstract a f(w data, int networkPolicy) throws IOException;

    /** A loaded result: its source and where it came from. */
    public static final class a {
        final Source source;
        final t.e loadedFrom;

        public a(Source source, t.e loadedFrom) {
            this.source = source;
            this.loadedFrom = loadedFrom;
        }
    }
}
