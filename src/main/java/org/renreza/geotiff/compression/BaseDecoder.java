package org.renreza.geotiff.compression;

import java.io.IOException;

import org.renreza.geotiff.Predictor;

/**
 * Decodes one strip or tile: decompresses it, then undoes the predictor.
 */
public abstract class BaseDecoder {
    /**
     * The parameters are held by reference and read at each decode, so later changes to them
     * affect later decodes.
     */
    protected final DecoderParameters parameters;

    protected BaseDecoder(DecoderParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Decodes one compressed strip or tile into its raw sample bytes.
     */
    public byte[] decode(byte[] data) throws IOException {
        // Decompression must come first, because the predictor works on the raw sample bytes.
        // Undoing it needs the tile size, bits per sample, planar configuration and byte order.
        byte[] decoded = decodeBlock(data);
        if (parameters.getPredictor() != Predictor.NONE) {
            decoded = Predictor.applyPredictor(decoded, parameters.getPredictor(), parameters.getTileWidth(),
                    parameters.getTileHeight(), parameters.getBitsPerSample(), parameters.getPlanarConfiguration(),
                    parameters.isLittleEndian());
        }
        return decoded;
    }

    /**
     * Decompresses one strip or tile.
     */
    protected abstract byte[] decodeBlock(byte[] data) throws IOException;
}
