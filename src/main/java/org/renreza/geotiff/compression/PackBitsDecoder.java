/*
 * Expands PackBits run-length data, where each signed header byte starts either a literal run or a
 * repeated byte.
 */
package org.renreza.geotiff.compression;

import java.io.ByteArrayOutputStream;

/**
 * Compression 32773: PackBits run-length encoding.
 */
public class PackBitsDecoder extends BaseDecoder {

    public PackBitsDecoder(DecoderParameters parameters) {
        super(parameters);
    }

    @Override
    protected byte[] decodeBlock(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        int i = 0;
        while (i < data.length) {
            int header = data[i++];
            if (header >= 0) {
                // A literal run of header + 1 bytes.
                int count = Math.min(header + 1, data.length - i);
                // The count is clamped to the bytes left, so a truncated literal run yields what
                // remains instead of throwing.
                out.write(data, i, count);
                i += count;
            } else if (header != -128 && i < data.length) {
                // One byte repeated 1 - header times; -128 is a no-op.
                byte value = data[i++];
                // For header -2 the loop writes 1 - (-2) = 3 copies; a header with no byte after
                // it writes nothing.
                for (int j = 0; j < 1 - header; j++) {
                    out.write(value);
                }
            }
        }
        return out.toByteArray();
    }
}
