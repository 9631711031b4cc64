/*
 * Inflates one zlib-wrapped strip or tile with java.util.zip.Inflater, copying the output through
 * an 8 KB buffer until the stream ends or stalls.
 */
package org.renreza.geotiff.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Compressions 8 and 32946: zlib (Deflate) data.
 */
public class DeflateDecoder extends BaseDecoder {

    public DeflateDecoder(DecoderParameters parameters) {
        super(parameters);
    }

    @Override
    protected byte[] decodeBlock(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            // Four times the input is only a starting capacity; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while input is exhausted or a preset dictionary is requested cannot
                // make progress, so the loop returns what was inflated so far instead of spinning.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("Invalid Deflate data", e);
        } finally {
            // end frees the Inflater's native memory on every path, including DataFormatException.
            inflater.end();
        }
    }
}
