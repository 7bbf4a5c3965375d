// Stand-in for Picasso's main class, under the obfuscated name that AssetRequestHandler uses for
// its load source enum.
package com.squareup.picasso;

public class t {
    /** Where an image was loaded from. */
    public enum e {
        DISK
    }
}
