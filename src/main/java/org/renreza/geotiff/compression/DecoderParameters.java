package org.renreza.geotiff.compression;

/**
 * What a decoder needs to know of the image besides the compressed bytes.
 */
public class DecoderParameters {
    /**
     * Unset fields default as follows: tile size 0, bitsPerSample null, planar configuration 1,
     * predictor 1 and little-endian true. Callers must set the tile size and bits per sample
     * before a predictor is used.
     */
    private int tileWidth;
    private int tileHeight;
    private int planarConfiguration = 1;
    private int[] bitsPerSample;
    private int predictor = 1;
    private byte[] jpegTables;
    private boolean littleEndian = true;

    public int getTileWidth() {
        return tileWidth;
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
    }

    public int getPlanarConfiguration() {
        return planarConfiguration;
    }

    public void setPlanarConfiguration(int planarConfiguration) {
        this.planarConfiguration = planarConfiguration;
    }

    /**
     * This returns the stored array itself, so changing it changes the parameters.
     */
    public int[] getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int[] bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    /**
     * Returns the TIFF predictor, 1 (none) when unset.
     */
    public int getPredictor() {
        return predictor;
    }

    public void setPredictor(int predictor) {
        this.predictor = predictor;
    }

    /**
     * Returns the JPEGTables of the image, or null when it has none.
     */
    public byte[] getJpegTables() {
        return jpegTables;
    }

    /**
     * The array is kept by reference, not copied.
     */
    public void setJpegTables(byte[] jpegTables) {
        this.jpegTables = jpegTables;
    }

    /**
     * Returns whether the samples are in little-endian byte order, true when unset.
     */
    public boolean isLittleEndian() {
        return littleEndian;
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }
}
