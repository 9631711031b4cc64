package org.renreza.geotiff.source;

/**
 * A byte range of a source: length bytes starting at offset.
 */
public class Slice {
    /**
     * The offset is a long, so positions past 4 GiB fit. One fetch is limited to an int length.
     */
    public final long offset;
    public final int length;

    public Slice(long offset, int length) {
        this.offset = offset;
        this.length = length;
    }
}
