/*
 * Serves byte ranges from an in-memory array. Each slice is clipped to the array's end and
 * returned as a new copy, and the array length is reported as the file size.
 */
package org.renreza.geotiff.source;

import java.io.IOException;
import java.util.Arrays;

public class ArrayBufferSource extends BaseSource {
    private final byte[] data;

    public ArrayBufferSource(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] fetchSlice(Slice slice) throws IOException {
        int offset = (int) slice.offset;
        int length = slice.length;

        if (offset < 0 || offset >= data.length) {
            throw new IOException("Offset out of bounds: " + offset);
        }

        // Clips to the array's end: with 10 bytes, offset 8 and length 5 give 2 bytes.
        int actualLength = Math.min(length, data.length - offset);
        return Arrays.copyOfRange(data, offset, offset + actualLength);
    }

    @Override
    public Long getFileSize() {
        return (long) data.length;
    }
}
