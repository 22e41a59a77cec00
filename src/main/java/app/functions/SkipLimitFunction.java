/*
 * Maps a JSON node to a stream holding only the metadata part at index skipCount, or an empty
 * stream when the array is shorter.
 */
package app.functions;

import app.json.JsonNode;

import java.util.function.Function;

public final class SkipLimitFunction implements Function {
    public final int skipCount;
    public SkipLimitFunction(int skipCount) { this.skipCount = skipCount; }
    @Override public final Object apply(Object node) {
        return ((JsonNode) node).getArray("metadataParts").stream().skip(skipCount).limit(1);
    }
}
