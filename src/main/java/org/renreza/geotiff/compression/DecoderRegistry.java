package org.renreza.geotiff.compression;

import java.io.IOException;

/**
 * Gives the decoder for a TIFF compression code.
 */
public final class DecoderRegistry {

    private DecoderRegistry() {
        // Not instantiable.
    }

    /**
     * Returns a decoder for the compression code, bound to the parameters.
     *
     * @throws IOException for a compression this library cannot decode
     */
    public static BaseDecoder getDecoder(int compression, DecoderParameters parameters) throws IOException {
        // Each call returns a new decoder. Codes 8 and 32946 are both Deflate. Any other code
        // throws an IOException whose message names the code.
        switch (compression) {
            case 1:
                return new RawDecoder(parameters);
            case 5:
                return new LZWDecoder(parameters);
            case 7:
                return new JpegDecoder(parameters);
            case 8:
            case 32946:
                return new DeflateDecoder(parameters);
            case 32773:
                return new PackBitsDecoder(parameters);
            default:
                throw new IOException("Unsupported compression: " + compression);
        }
    }
}
