// Stand-in for okio's factory under the obfuscated name that AssetRequestHandler uses; it hands on
// to the real okio.
package okio;

import java.io.InputStream;

public final class L {
    private L() {
    }

    /** A source that reads the stream. */
    public static Z l(InputStream in) {
        return new Z(Okio.source(in));
    }
}
