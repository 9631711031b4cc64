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
        switch (compression) {
            case 1:
                return new RawDecoder(parameters);
            default:
                throw new IOException("Unsupported compression: " + compression);
        }
    }
}
