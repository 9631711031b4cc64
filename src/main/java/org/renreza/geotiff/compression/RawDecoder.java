package org.renreza.geotiff.compression;

/**
 * Compression 1: the data is stored as it is.
 */
public class RawDecoder extends BaseDecoder {

    public RawDecoder(DecoderParameters parameters) {
        super(parameters);
    }

    @Override
    protected byte[] decodeBlock(byte[] data) {
        // This returns the input array itself, not a copy.
        return data;
    }
}
