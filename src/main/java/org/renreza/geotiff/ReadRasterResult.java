package org.renreza.geotiff;

/**
 * Result of raster reading operations.
 * Can be either an array of bands or an interleaved array.
 */
public class ReadRasterResult {

    /**
     * Either Object[] of per-band arrays or one interleaved typed array, as selected by
     * interleaved.
     */
    private final Object data;
    private final int width;
    private final int height;
    private final int samplesPerPixel;
    private final boolean interleaved;

    public ReadRasterResult(Object data, int width, int height, int samplesPerPixel, boolean interleaved) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.samplesPerPixel = samplesPerPixel;
        this.interleaved = interleaved;
    }

    /**
     * Get the raw data object.
     * For non-interleaved: Object[] of typed arrays [band1, band2, ...]
     * For interleaved: single typed array
     */
    public Object getData() {
        return data;
    }

    /**
     * Get a specific band.
     * Throws IllegalStateException if this is an interleaved result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSample(int index) {
        if (interleaved) {
            throw new IllegalStateException("Cannot get sample from interleaved result");
        }
        // The cast to T is unchecked; a wrong target type fails with ClassCastException at the
        // caller, and a bad index throws ArrayIndexOutOfBoundsException.
        return (T) ((Object[]) data)[index];
    }

    /**
     * Get typed data as an array.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTypedData() {
        // Unchecked cast; for non-interleaved results this is the Object[] of bands, not a single
        // array.
        return (T) data;
    }

    /**
     * Get the width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the number of samples per pixel.
     */
    public int getSamplesPerPixel() {
        return samplesPerPixel;
    }

    /**
     * Check if the result is interleaved.
     */
    public boolean isInterleaved() {
        return interleaved;
    }
}
