/*
 * Holds the settings for one raster read, which callers fill either through setters or through a
 * Builder that writes straight into a single instance. Fields left unset stay null, apart from
 * interleave (false) and the resample method (nearest); readers such as MultiGeoTiff.readRasters
 * treat null as "use the default".
 */
package org.renreza.geotiff;

/**
 * Options for reading rasters.
 */
public class ReadRasterOptions {

    /**
     * The window holds corner coordinates {x1, y1, x2, y2}, not an offset plus a size. Readers
     * take the width as window[2] - window[0], so window(10, 20, 110, 70) covers 100 by 50 pixels.
     * A null window means the whole image.
     */
    private int[] window;
    private int[] samples;
    private boolean interleave = false;
    private Pool pool;
    /**
     * Width and height are boxed so that null can mean "not set", in which case readers use the
     * window's own size as the output size.
     */
    private Integer width;
    private Integer height;
    private String resampleMethod = Resample.NEAREST;
    private Number fillValue;

    /**
     * Create a new builder for ReadRasterOptions.
     */
    public static Builder builder() {
        return new Builder();
    }

    // Getters and setters
    public int[] getWindow() {
        return window;
    }

    public void setWindow(int[] window) {
        this.window = window;
    }

    public int[] getSamples() {
        return samples;
    }

    public void setSamples(int[] samples) {
        this.samples = samples;
    }

    public boolean isInterleave() {
        return interleave;
    }

    public void setInterleave(boolean interleave) {
        this.interleave = interleave;
    }

    public Pool getPool() {
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getResampleMethod() {
        return resampleMethod;
    }

    public void setResampleMethod(String resampleMethod) {
        this.resampleMethod = resampleMethod;
    }

    public Number getFillValue() {
        return fillValue;
    }

    public void setFillValue(Number fillValue) {
        this.fillValue = fillValue;
    }

    /**
     * Builder for ReadRasterOptions.
     */
    public static class Builder {
        /**
         * Each builder call writes into this one instance, and build() returns it without copying,
         * so builder calls made after build() still change the returned options.
         */
        private final ReadRasterOptions options = new ReadRasterOptions();

        public Builder window(int x1, int y1, int x2, int y2) {
            options.window = new int[]{x1, y1, x2, y2};
            return this;
        }

        /**
         * The caller's array itself is stored, not a copy, so later changes to it show through
         * here.
         */
        public Builder window(int[] window) {
            options.window = window;
            return this;
        }

        public Builder samples(int... samples) {
            options.samples = samples;
            return this;
        }

        public Builder interleave(boolean interleave) {
            options.interleave = interleave;
            return this;
        }

        public Builder pool(Pool pool) {
            options.pool = pool;
            return this;
        }

        /**
         * This takes a primitive, so the builder cannot reset width to null; setWidth(null) can.
         */
        public Builder width(int width) {
            options.width = width;
            return this;
        }

        public Builder height(int height) {
            options.height = height;
            return this;
        }

        public Builder resampleMethod(String method) {
            options.resampleMethod = method;
            return this;
        }

        public Builder fillValue(Number fillValue) {
            options.fillValue = fillValue;
            return this;
        }

        public ReadRasterOptions build() {
            return options;
        }
    }
}
