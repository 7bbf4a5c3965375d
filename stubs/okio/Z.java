// Stand-in for okio's source under the obfuscated name that AssetRequestHandler uses; it hands on
// to the real okio.
package okio;

public final class Z extends ForwardingSource {
    public Z(Source delegate) {
        super(delegate);
    }
}
