/*
 * Reads pixel values and georeferencing out of one parsed image file directory. Getters look up
 * tags on every call and fill in defaults for missing ones, and readRasters builds on them. It
 * checks the window and samples, allocates typed output arrays, and builds decoder parameters. It
 * then walks every tile or strip overlapping the window: each block is fetched by offset and byte
 * count and decoded, or synthesized when its byte count is zero, then copied into the output. Byte
 * order, planar configuration and the optional block cache are set in the constructor and shared
 * by all reads; resampling runs last, only when a target size differs.
 */
package org.renreza.geotiff;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.renreza.geotiff.compression.DecoderParameters;
import org.renreza.geotiff.source.BaseSource;
import org.renreza.geotiff.source.Slice;

/**
 * The only state that changes after construction is the optional block cache, which getTileOrStrip
 * fills and nothing in this class removes from.
 */
public class GeoTiffImage {

    /**
     * Every geometry and format getter reads this again on each call rather than keeping its own
     * copy.
     */
    private final ImageFileDirectory fileDirectory;
    /**
     * Byte order used both by the decoder and by the ByteBuffers that read and write sample values
     * in blocks.
     */
    private final boolean littleEndian;
    /**
     * Selects the TileOffsets/TileByteCounts or StripOffsets/StripByteCounts tags, and whether
     * block size comes from TileWidth/TileLength.
     */
    private final boolean isTiled;
    /**
     * 1 means chunky (all samples of a pixel sit together in one block); 2 means planar (each
     * sample has its own set of blocks). The constructor rejects any other value.
     */
    private final int planarConfiguration;
    private final BaseSource source;
    /**
     * Keyed by the flat block index computed in getTileOrStrip; null when caching is off, so each
     * read fetches again.
     */
    private final Map<Integer, byte[]> tileCache;

    /**
     * Construct a new GeoTiffImage from the given image file directory (IFD).
     */
    public GeoTiffImage(ImageFileDirectory fileDirectory, boolean littleEndian, boolean cache, BaseSource source) {
        this.fileDirectory = fileDirectory;
        this.littleEndian = littleEndian;
        this.source = source;
        // An image counts as tiled exactly when the StripOffsets tag is absent.
        this.isTiled = !fileDirectory.hasTag("StripOffsets");

        Integer planarConfig = (Integer) fileDirectory.getValue("PlanarConfiguration");
        // A missing PlanarConfiguration tag is treated as chunky.
        this.planarConfiguration = planarConfig != null ? planarConfig : 1;

        if (planarConfiguration != 1 && planarConfiguration != 2) {
            throw new IllegalArgumentException("Invalid planar configuration: " + planarConfiguration);
        }

        this.tileCache = cache ? new HashMap<>() : null;
    }

    /**
     * Returns the raw file directory.
     */
    public ImageFileDirectory getFileDirectory() {
        return fileDirectory;
    }

    /**
     * Returns parsed geo keys.
     */
    public Map<String, Object> getGeoKeys() {
        return fileDirectory.parseGeoKeyDirectory();
    }

    /**
     * Returns the image width.
     */
    public int getWidth() {
        Object value = fileDirectory.getValue("ImageWidth");
        return ((Number) value).intValue();
    }

    /**
     * Returns the image height.
     */
    public int getHeight() {
        Object value = fileDirectory.getValue("ImageLength");
        return ((Number) value).intValue();
    }

    /**
     * Returns the number of samples per pixel.
     */
    public int getSamplesPerPixel() {
        // A missing SamplesPerPixel tag means one sample per pixel.
        if (!fileDirectory.hasTag("SamplesPerPixel")) {
            return 1;
        }
        Object value = fileDirectory.getValue("SamplesPerPixel");
        return ((Number) value).intValue();
    }

    /**
     * Returns the tile width.
     */
    public int getTileWidth() {
        // Strips span the full image width, so a strip is handled as a tile as wide as the image.
        if (this.isTiled) {
            Object value = fileDirectory.getValue("TileWidth");
            return ((Number) value).intValue();
        } else {
            return getWidth();
        }
    }

    /**
     * Returns the tile height. For strip images this is the rows per strip,
     * capped at the image height.
     */
    public int getTileHeight() {
        if (this.isTiled) {
            Object value = fileDirectory.getValue("TileLength");
            return ((Number) value).intValue();
        } else if (fileDirectory.hasTag("RowsPerStrip")) {
            Object value = fileDirectory.getValue("RowsPerStrip");
            // Capped so oversized strips still count as one strip; for example RowsPerStrip 1024
            // on a 300-row image gives 300, and ceil(300 / 300) yields a single strip row.
            return Math.min(((Number) value).intValue(), getHeight());
        } else {
            return getHeight();
        }
    }

    /**
     * Returns the bits per sample.
     */
    public int[] getBitsPerSample() {
        Object value = fileDirectory.getValue("BitsPerSample");
        // A multi-valued tag comes back as int[]; a single value is wrapped so callers can always
        // index by sample.
        if (value instanceof int[]) {
            return (int[]) value;
        } else {
            return new int[]{((Number) value).intValue()};
        }
    }

    /**
     * Returns the sample format for a specific sample index.
     */
    public int getSampleFormat(int sampleIndex) {
        if (!fileDirectory.hasTag("SampleFormat")) {
            return 1; // Unsigned integer
        }
        Object value = fileDirectory.getValue("SampleFormat");
        // A per-sample array is indexed by sampleIndex; a single value applies to every sample.
        if (value instanceof int[]) {
            return ((int[]) value)[sampleIndex];
        } else {
            return ((Number) value).intValue();
        }
    }

    /**
     * Returns the compression code.
     */
    public int getCompression() {
        if (!fileDirectory.hasTag("Compression")) {
            return 1; // No compression
        }
        Object value = fileDirectory.getValue("Compression");
        return ((Number) value).intValue();
    }

    /**
     * Returns the photometric interpretation.
     */
    public int getPhotometricInterpretation() {
        Object value = fileDirectory.getValue("PhotometricInterpretation");
        // A missing tag yields 0 instead of throwing.
        return value != null ? ((Number) value).intValue() : 0;
    }

    /**
     * Returns the "GDAL_NODATA" value.
     */
    public Double getGdalNoData() {
        if (!fileDirectory.hasTag("GDAL_NODATA")) {
            return null;
        }
        String value = (String) fileDirectory.getValue("GDAL_NODATA");
        // Remove trailing null byte if present
        if (value.endsWith("\0")) {
            value = value.substring(0, value.length() - 1);
        }
        // "nan" in any letter case maps to NaN; other text goes to Double.parseDouble, which
        // throws NumberFormatException if it cannot parse it.
        return value.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(value);
    }

    /**
     * Returns the image origin [x, y, z].
     */
    public double[] getOrigin() {
        double[] tiePoints = (double[]) fileDirectory.getValue("ModelTiepoint");
        double[] transformation = (double[]) fileDirectory.getValue("ModelTransformation");

        // A ModelTiepoint of exactly six values (I, J, K, X, Y, Z) gives the model coordinates of
        // the tie point; tie point lists of other lengths fall through to the transformation.
        if (tiePoints != null && tiePoints.length == 6) {
            return new double[]{tiePoints[3], tiePoints[4], tiePoints[5]};
        } else if (transformation != null) {
            // ModelTransformation is a row-major 4x4 matrix, so elements 3, 7 and 11 are the
            // translation column.
            return new double[]{transformation[3], transformation[7], transformation[11]};
        } else {
            throw new IllegalStateException("The image does not have an affine transformation.");
        }
    }

    /**
     * Returns the image resolution [x, y, z].
     */
    public double[] getResolution() {
        return getResolution(null);
    }

    /**
     * Returns the image resolution with optional reference image.
     */
    public double[] getResolution(GeoTiffImage referenceImage) {
        double[] pixelScale = (double[]) fileDirectory.getValue("ModelPixelScale");
        double[] transformation = (double[]) fileDirectory.getValue("ModelTransformation");

        if (pixelScale != null) {
            // The Y scale is negated because the tag stores a positive size while rows run
            // downward; a pixel scale of [10, 10, 0] gives [10, -10, 0].
            return new double[]{pixelScale[0], -pixelScale[1], pixelScale[2]};
        } else if (transformation != null) {
            // With no rotation or shear terms the diagonal is used as is, keeping the sign of
            // element 5.
            if (transformation[1] == 0.0 && transformation[4] == 0.0) {
                return new double[]{transformation[0], transformation[5], transformation[10]};
            } else {
                // With rotation, X and Y resolution are the lengths of the first two matrix
                // columns; for example t0 = 6 and t4 = 8 give an X resolution of 10. Y is always
                // returned negative here.
                return new double[]{
                    Math.sqrt(transformation[0] * transformation[0] + transformation[4] * transformation[4]),
                    -Math.sqrt(transformation[1] * transformation[1] + transformation[5] * transformation[5]),
                    transformation[10]
                };
            }
        } else if (referenceImage != null) {
            // Scales the reference image's own resolution by the size ratio. For a reference 10
            // units per pixel at width 1000 and this image at width 250, X gives 10 * 1000 / 250 =
            // 40. Z also uses the width ratio.
            double[] refRes = referenceImage.getResolution();
            return new double[]{
                refRes[0] * referenceImage.getWidth() / this.getWidth(),
                refRes[1] * referenceImage.getHeight() / this.getHeight(),
                refRes[2] * referenceImage.getWidth() / this.getWidth()
            };
        } else {
            throw new IllegalStateException("The image does not have an affine transformation.");
        }
    }

    /**
     * Returns the bounding box [minX, minY, maxX, maxY].
     */
    public double[] getBoundingBox() {
        return getBoundingBox(false);
    }

    /**
     * Returns the bounding box [minX, minY, maxX, maxY].
     */
    public double[] getBoundingBox(boolean tilegrid) {
        // Returns [minX, minY, maxX, maxY] in model coordinates covering the whole image extent.
        int height = this.getHeight();
        int width = this.getWidth();

        // The full affine transform is used unless tilegrid is requested; in that case the
        // origin-plus-resolution path runs even if a transformation exists.
        if (fileDirectory.hasTag("ModelTransformation") && !tilegrid) {
            // Initialize the transformation matrix
            double[] t = (double[]) fileDirectory.getValue("ModelTransformation");
            double a = t[0], b = t[1], d = t[3];
            double e = t[4], f = t[5], h = t[7];

            // All four corners are transformed because under rotation any corner can be the
            // extreme in X or Y.
            double[][] corners = {
                {0, 0},
                {0, height},
                {width, 0},
                {width, height}
            };

            double[] xs = new double[4];
            double[] ys = new double[4];

            for (int i = 0; i < 4; i++) {
                double I = corners[i][0];
                double J = corners[i][1];
                xs[i] = d + a * I + b * J;
                ys[i] = h + e * I + f * J;
            }

            return new double[]{min(xs), min(ys), max(xs), max(ys)};
        } else {
            // The axis-aligned path places the far corner at origin plus resolution times size.
            // For origin (100, 500), resolution (10, -10) and a 20x30 image, x spans 100..300 and
            // y spans 200..500, hence the min/max ordering.
            double[] origin = getOrigin();
            double[] resolution = getResolution();

            double x1 = origin[0];
            double y1 = origin[1];
            double x2 = x1 + (resolution[0] * width);
            double y2 = y1 + (resolution[1] * height);

            return new double[]{
                Math.min(x1, x2),
                Math.min(y1, y2),
                Math.max(x1, x2),
                Math.max(y1, y2)
            };
        }
    }

    /**
     * Read rasters with default options.
     */
    public ReadRasterResult readRasters() throws IOException {
        return readRasters(new ReadRasterOptions());
    }

    /**
     * Read rasters with specified options.
     */
    public ReadRasterResult readRasters(ReadRasterOptions options) throws IOException {
        // The window is [x0, y0, x1, y1] in image pixels, with x1 and y1 exclusive; the default
        // covers the whole image.
        int[] window = options.getWindow();
        if (window == null) {
            window = new int[]{0, 0, this.getWidth(), this.getHeight()};
        }

        // Only the ordering is checked, so an empty window (x0 == x1) passes and produces zero
        // pixels.
        if (window[0] > window[2] || window[1] > window[3]) {
            throw new IllegalArgumentException("Invalid window");
        }

        int[] samples = options.getSamples();
        int samplesPerPixel = this.getSamplesPerPixel();

        // With no samples requested, all samples are returned in file order.
        if (samples == null || samples.length == 0) {
            samples = new int[samplesPerPixel];
            for (int i = 0; i < samplesPerPixel; i++) {
                samples[i] = i;
            }
        }

        // Validate samples
        for (int sample : samples) {
            // Only the upper bound is checked here.
            if (sample >= samplesPerPixel) {
                throw new IllegalArgumentException("Invalid sample index: " + sample);
            }
        }

        int windowWidth = window[2] - window[0];
        int windowHeight = window[3] - window[1];
        // multiplyExact throws ArithmeticException instead of wrapping when the pixel count
        // overflows int.
        int numPixels = Math.multiplyExact(windowWidth, windowHeight);

        // Allocate output arrays
        Object[] valueArrays = null;
        Object interleavedArray = null;

        if (options.isInterleave()) {
            // The interleaved array takes its element type from sample 0 and holds samples.length
            // values per pixel, pixel after pixel.
            interleavedArray = allocateArrayForSample(0, Math.multiplyExact(numPixels, samples.length));
            if (options.getFillValue() != null) {
                // Filling happens before reading, so output positions that no block writes keep
                // the fill value rather than Java's zero default.
                fillArray(interleavedArray, options.getFillValue());
            }
        } else {
            valueArrays = new Object[samples.length];
            for (int i = 0; i < samples.length; i++) {
                valueArrays[i] = allocateArrayForSample(samples[i], numPixels);
                if (options.getFillValue() != null) {
                    fillArray(valueArrays[i], options.getFillValue());
                }
            }
        }

        // Create decoder
        int compression = this.getCompression();
        DecoderParameters decoderParams = buildDecoderParameters();
        Pool pool = options.getPool();
        Pool.BoundDecoder decoder;

        // Without a caller-supplied pool, a fresh Pool is created for every call.
        if (pool != null) {
            decoder = pool.bindParameters(compression, decoderParams);
        } else {
            decoder = new Pool(0).bindParameters(compression, decoderParams);
        }

        // Read data
        readRasterInternal(window, samples, 
                          options.isInterleave() ? interleavedArray : valueArrays, 
                          options.isInterleave(), decoder, windowWidth, windowHeight);

        // Handle resampling if needed
        Integer targetWidth = options.getWidth();
        Integer targetHeight = options.getHeight();
        int finalWidth = targetWidth != null ? targetWidth : windowWidth;
        int finalHeight = targetHeight != null ? targetHeight : windowHeight;

        // Resampling runs only when a requested size differs from the window. A 100x50 window with
        // only width 200 requested resamples to 200x50, since a missing target keeps the window
        // size.
        if ((targetWidth != null && targetWidth != windowWidth) ||
            (targetHeight != null && targetHeight != windowHeight)) {
            String resampleMethod = options.getResampleMethod();
            if (resampleMethod == null) {
                // Nearest-neighbour is the default when no method is named.
                resampleMethod = Resample.NEAREST;
            }
            
            if (options.isInterleave()) {
                interleavedArray = Resample.resampleInterleaved(
                        interleavedArray, windowWidth, windowHeight, 
                        finalWidth, finalHeight, samples.length, resampleMethod);
            } else {
                valueArrays = Resample.resample(valueArrays, windowWidth, windowHeight,
                        finalWidth, finalHeight, resampleMethod);
            }
        }

        // Return result
        if (options.isInterleave()) {
            return new ReadRasterResult(interleavedArray, finalWidth, finalHeight, 
                                       samples.length, true);
        } else {
            return new ReadRasterResult(valueArrays, finalWidth, finalHeight, 
                                       samples.length, false);
        }
    }

    /**
     * Collects everything the decoder needs: block size, layout, bits per sample, byte order, and,
     * only when their tags are present, the predictor and JPEG tables.
     */
    private DecoderParameters buildDecoderParameters() throws IOException {
        DecoderParameters params = new DecoderParameters();
        params.setTileWidth(this.getTileWidth());
        params.setTileHeight(this.getTileHeight());
        params.setPlanarConfiguration(this.planarConfiguration);
        params.setBitsPerSample(this.getBitsPerSample());
        params.setLittleEndian(this.littleEndian);

        if (fileDirectory.hasTag("Predictor")) {
            Object value = fileDirectory.getValue("Predictor");
            params.setPredictor(((Number) value).intValue());
        }

        if (fileDirectory.hasTag("JPEGTables")) {
            Object value = fileDirectory.loadValue("JPEGTables");
            // JPEG tables are passed on only when the loaded value is a byte array.
            if (value instanceof byte[]) {
                params.setJpegTables((byte[]) value);
            }
        }

        return params;
    }

    /**
     * valueArrays is either the single interleaved primitive array or an Object[] holding one
     * primitive array per requested sample, as chosen by the interleave flag.
     */
    private void readRasterInternal(int[] window, int[] samples, Object valueArrays, 
                                   boolean interleave, Pool.BoundDecoder decoder,
                                   int windowWidth, int windowHeight) throws IOException {
        int tileWidth = this.getTileWidth();
        int tileHeight = this.getTileHeight();
        int imageWidth = this.getWidth();
        int imageHeight = this.getHeight();

        // Calculate tile ranges to read
        int minXTile = Math.max(window[0] / tileWidth, 0);
        int maxXTile = Math.min((int) Math.ceil((double) window[2] / tileWidth),
                               (int) Math.ceil((double) imageWidth / tileWidth));
        int minYTile = Math.max(window[1] / tileHeight, 0);
        int maxYTile = Math.min((int) Math.ceil((double) window[3] / tileHeight),
                               (int) Math.ceil((double) imageHeight / tileHeight));

        int[] bitsPerSample = this.getBitsPerSample();
        // Each sample is rounded up to whole bytes; bits [8, 16, 16] give 1 + 2 + 2 = 5 bytes per
        // pixel.
        int bytesPerPixel = 0;
        for (int bits : bitsPerSample) {
            bytesPerPixel += (bits + 7) / 8;
        }
        
        // Calculate byte offsets for each requested sample (only for chunky planar config)
        int[] srcSampleOffsets = new int[samples.length];
        // In chunky blocks a sample starts after the bytes of all earlier samples; with bits [8,
        // 16, 16], sample 2 starts at byte 3 of each pixel.
        for (int i = 0; i < samples.length; i++) {
            if (this.planarConfiguration == 1) {  // Chunky
                int offset = 0;
                for (int j = 0; j < samples[i]; j++) {
                    offset += (bitsPerSample[j] + 7) / 8;
                }
                srcSampleOffsets[i] = offset;
            } else {  // Planar - offset is 0 because each sample is in a separate tile
                srcSampleOffsets[i] = 0;
            }
        }

        // Read tiles
        for (int yTile = minYTile; yTile < maxYTile; yTile++) {
            for (int xTile = minXTile; xTile < maxXTile; xTile++) {
                // Chunky layout needs one block per tile position; planar layout needs one block
                // per requested sample, and samples not requested are never fetched.
                if (this.planarConfiguration == 1) {
                    // Chunky: single block per tile (all samples in one block)
                    TileData tile = getTileOrStrip(xTile, yTile, 0, decoder);
                    processTile(tile, window, samples, valueArrays, interleave, 
                               windowWidth, srcSampleOffsets, bytesPerPixel, tileWidth, tileHeight);
                } else {
                    // Planar: one block per sample
                    for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
                        int sample = samples[sampleIndex];
                        TileData tile = getTileOrStrip(xTile, yTile, sample, decoder);
                        int sampleBytesPerPixel = (bitsPerSample[sample] + 7) / 8;
                        processTilePlanar(tile, window, sampleIndex, valueArrays, interleave, 
                                         windowWidth, samples.length, sampleBytesPerPixel, tileWidth, tileHeight);
                    }
                }
            }
        }
    }

    private TileData getTileOrStrip(int x, int y, int sample, Pool.BoundDecoder decoder) throws IOException {
        // Block counts across and down the image, used to flatten (x, y, sample) into the index of
        // the offset and byte-count tag arrays.
        int numTilesPerRow = (int) Math.ceil((double) this.getWidth() / this.getTileWidth());
        int numTilesPerCol = (int) Math.ceil((double) this.getHeight() / this.getTileHeight());
        int index;

        if (this.planarConfiguration == 1) {  // Chunky
            index = y * numTilesPerRow + x;
        } else {  // Planar
            // Planar blocks are stored sample after sample. With 3 columns and 2 rows, sample 1 at
            // x=2, y=1 has index 1*6 + 1*3 + 2 = 11; chunky would give 5.
            index = sample * numTilesPerRow * numTilesPerCol + y * numTilesPerRow + x;
        }

        // Check cache
        if (tileCache != null && tileCache.containsKey(index)) {
            return new TileData(x, y, sample, tileCache.get(index));
        }

        // Get offset and byte count
        long offset, byteCount;
        if (isTiled) {
            offset = ((Number) fileDirectory.loadValueIndexed("TileOffsets", index)).longValue();
            byteCount = ((Number) fileDirectory.loadValueIndexed("TileByteCounts", index)).longValue();
        } else {
            offset = ((Number) fileDirectory.loadValueIndexed("StripOffsets", index)).longValue();
            byteCount = ((Number) fileDirectory.loadValueIndexed("StripByteCounts", index)).longValue();
        }

        byte[] data;
        // A zero byte count marks a block with no stored data, so one is built in memory at its
        // decoded size.
        if (byteCount == 0) {
            // Empty tile
            int blockHeight = getBlockHeight(y);
            int[] bitsPerSample = this.getBitsPerSample();
            int bytesPerPixel;
            if (this.planarConfiguration == 2) {  // Planar
                bytesPerPixel = (bitsPerSample[sample] + 7) / 8;
            } else {  // Chunky
                bytesPerPixel = getTotalBytesPerPixel();
            }
            int tileWidth = this.getTileWidth();
            if (blockHeight < 0 || tileWidth < 0 || bytesPerPixel < 0) {
                throw new IOException("Invalid block dimensions: " + tileWidth + "x" + blockHeight
                        + ", " + bytesPerPixel + " bytes per pixel");
            }
            int size;
            try {
                // Size is height * width * bytes per pixel; overflow becomes an IOException
                // instead of a wrong or negative array length.
                size = Math.multiplyExact(Math.multiplyExact(blockHeight, tileWidth), bytesPerPixel);
            } catch (ArithmeticException ex) {
                throw new IOException("Block size exceeds supported range", ex);
            }
            data = new byte[size];

            // Fill the block with the no-data value, in each sample's format and the file's byte order
            Double noData = this.getGdalNoData();
            // Without a GDAL_NODATA tag the synthesized block stays all zero bytes.
            if (noData != null) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                // Planar blocks hold only their own sample; chunky blocks cycle through every
                // sample of each pixel in order.
                int first = this.planarConfiguration == 2 ? sample : 0;
                int last = this.planarConfiguration == 2 ? sample : bitsPerSample.length - 1;
                // Each pass writes one pixel's values with relative puts, which advance the buffer
                // position until the block is full.
                while (buffer.hasRemaining()) {
                    for (int s = first; s <= last; s++) {
                        writeValueToBuffer(buffer, noData, bitsPerSample[s], this.getSampleFormat(s));
                    }
                }
            }
        } else {
            // Fetch and decode tile
            if (offset < 0 || byteCount < 0 || byteCount > Integer.MAX_VALUE) {
                throw new IOException("Invalid tile offset or byte count: " + offset + ", " + byteCount);
            }
            byte[] compressed = source.fetchSlice(new Slice(offset, (int) byteCount));
            data = decoder.decode(compressed);
        }

        // Cache if enabled
        if (tileCache != null) {
            // Both decoded and synthesized blocks are cached under the same index.
            tileCache.put(index, data);
        }

        return new TileData(x, y, sample, data);
    }

    private int getBlockHeight(int yTile) {
        int tileHeight = this.getTileHeight();
        // Only strips are shortened; the last strip of a 300-row image with 128 rows per strip
        // (strip 2) has 300 - 256 = 44 rows. Tiles keep full height, and padding rows are skipped
        // later through ymax.
        if (!isTiled && (yTile + 1) * tileHeight > this.getHeight()) {
            return this.getHeight() - yTile * tileHeight;
        } else {
            return tileHeight;
        }
    }

    private int getTotalBytesPerPixel() {
        int[] bitsPerSample = this.getBitsPerSample();
        int total = 0;
        for (int bits : bitsPerSample) {
            total += (bits + 7) / 8;
        }
        return total;
    }

    /**
     * Copies the requested samples of every pixel where this chunky block meets the window into
     * the output, converting each to the output array's type.
     */
    private void processTile(TileData tile, int[] window, int[] samples, Object valueArrays,
                            boolean interleave, int windowWidth, int[] srcSampleOffsets, int bytesPerPixel,
                            int tileWidth, int tileHeight) {
        ByteBuffer buffer = ByteBuffer.wrap(tile.data);
        buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        int blockHeight = getBlockHeight(tile.y);
        int firstLine = tile.y * tileHeight;
        int firstCol = tile.x * tileWidth;
        int lastLine = firstLine + blockHeight;
        int lastCol = firstCol + tileWidth;
        int imageWidth = this.getWidth();
        int imageHeight = this.getHeight();

        // ymax is the exclusive end row inside the block: the least of block height, rows up to
        // the window's end, and rows up to the image's end. For tile row 1 of height 256 and
        // window end 300, this gives 256 - (512 - 300) = 44.
        int ymax = Math.min(Math.min(blockHeight, blockHeight - (lastLine - window[3])), 
                           imageHeight - firstLine);
        int xmax = Math.min(Math.min(tileWidth, tileWidth - (lastCol - window[2])), 
                           imageWidth - firstCol);

        // Starting at window start minus block start skips block rows above the window; for blocks
        // fully inside, the start is 0.
        for (int y = Math.max(0, window[1] - firstLine); y < ymax; y++) {
            for (int x = Math.max(0, window[0] - firstCol); x < xmax; x++) {
                // The row stride is always the full tile width, even for edge tiles whose right
                // part lies outside the image.
                int pixelOffset = (y * tileWidth + x) * bytesPerPixel;

                for (int si = 0; si < samples.length; si++) {
                    int sampleIndex = samples[si];
                    int[] bitsPerSample = this.getBitsPerSample();
                    Object value = readValueFromBuffer(buffer, pixelOffset + srcSampleOffsets[si],
                                                      bitsPerSample[sampleIndex],
                                                      this.getSampleFormat(sampleIndex));

                    int windowY = y + firstLine - window[1];
                    int windowX = x + firstCol - window[0];

                    if (interleave) {
                        // Interleaved position is (row * width + column) * samples + slot; a
                        // 10-pixel-wide window with 3 samples puts pixel (2, 1), slot 1 at 30 + 6
                        // + 1 = 37.
                        int windowCoord = windowY * windowWidth * samples.length + windowX * samples.length + si;
                        setArrayValue(valueArrays, windowCoord, value);
                    } else {
                        int windowCoord = windowY * windowWidth + windowX;
                        setArrayValue(((Object[]) valueArrays)[si], windowCoord, value);
                    }
                }
            }
        }
    }

    /**
     * Planar counterpart of processTile: the block holds only tile.sample, so there is no in-pixel
     * offset. sampleIndex is the slot in the requested list, which picks the output position.
     */
    private void processTilePlanar(TileData tile, int[] window, int sampleIndex, Object valueArrays,
                                   boolean interleave, int windowWidth, int numSamples, int bytesPerPixel,
                                   int tileWidth, int tileHeight) {
        ByteBuffer buffer = ByteBuffer.wrap(tile.data);
        buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        int blockHeight = getBlockHeight(tile.y);
        int firstLine = tile.y * tileHeight;
        int firstCol = tile.x * tileWidth;
        int lastLine = firstLine + blockHeight;
        int lastCol = firstCol + tileWidth;
        int imageWidth = this.getWidth();
        int imageHeight = this.getHeight();

        int[] bitsPerSample = this.getBitsPerSample();
        int ymax = Math.min(Math.min(blockHeight, blockHeight - (lastLine - window[3])),
                           imageHeight - firstLine);
        int xmax = Math.min(Math.min(tileWidth, tileWidth - (lastCol - window[2])),
                           imageWidth - firstCol);

        for (int y = Math.max(0, window[1] - firstLine); y < ymax; y++) {
            for (int x = Math.max(0, window[0] - firstCol); x < xmax; x++) {
                int pixelOffset = (y * tileWidth + x) * bytesPerPixel;
                Object value = readValueFromBuffer(buffer, pixelOffset,
                                                  bitsPerSample[tile.sample],
                                                  this.getSampleFormat(tile.sample));

                int windowY = y + firstLine - window[1];
                int windowX = x + firstCol - window[0];

                if (interleave) {
                    int windowCoord = windowY * windowWidth * numSamples + windowX * numSamples + sampleIndex;
                    setArrayValue(valueArrays, windowCoord, value);
                } else {
                    int windowCoord = windowY * windowWidth + windowX;
                    setArrayValue(((Object[]) valueArrays)[sampleIndex], windowCoord, value);
                }
            }
        }
    }

    /**
     * Uses absolute gets, so the buffer position never changes. Unsigned values are masked so 0xFF
     * reads as 255, and 32-bit unsigned values become long to keep values above Integer.MAX_VALUE.
     */
    private Object readValueFromBuffer(ByteBuffer buffer, int offset, int bitsPerSample, int sampleFormat) {
        switch (sampleFormat) {
            case 1: // Unsigned integer
                if (bitsPerSample <= 8) {
                    return buffer.get(offset) & 0xFF;
                } else if (bitsPerSample <= 16) {
                    return buffer.getShort(offset) & 0xFFFF;
                } else if (bitsPerSample <= 32) {
                    return buffer.getInt(offset) & 0xFFFFFFFFL;
                }
                break;
            // Signed 8-bit and 16-bit values are widened with sign, so byte 0xFF reads as -1.
            case 2: // Signed integer
                if (bitsPerSample <= 8) {
                    return (int) buffer.get(offset);
                } else if (bitsPerSample <= 16) {
                    return (int) buffer.getShort(offset);
                } else if (bitsPerSample <= 32) {
                    return buffer.getInt(offset);
                }
                break;
            // Floating point supports exactly 32 and 64 bits; any other width, or any unlisted
            // format, falls through to the exception.
            case 3: // Floating point
                if (bitsPerSample == 32) {
                    return buffer.getFloat(offset);
                } else if (bitsPerSample == 64) {
                    return buffer.getDouble(offset);
                }
                break;
        }
        throw new IllegalArgumentException("Unsupported sample format/bits per sample: " + 
                                          sampleFormat + "/" + bitsPerSample);
    }

    /**
     * Relative puts advance the buffer, which the fill loop in getTileOrStrip relies on to finish.
     * Integer formats convert through long and then narrow, so -9999 stored as 16 bits keeps the
     * bit pattern of (short) -9999.
     */
    private static void writeValueToBuffer(ByteBuffer buffer, double value, int bitsPerSample, int sampleFormat) {
        if (sampleFormat == 3) { // Floating point
            if (bitsPerSample == 64) {
                buffer.putDouble(value);
            } else {
                buffer.putFloat((float) value);
            }
        } else if (bitsPerSample <= 8) {
            buffer.put((byte) (long) value);
        } else if (bitsPerSample <= 16) {
            buffer.putShort((short) (long) value);
        } else {
            buffer.putInt((int) (long) value);
        }
    }

    /**
     * Element types match what readValueFromBuffer returns: long only for unsigned 32-bit, int for
     * the other integer widths, and float or double for floating point. A single BitsPerSample
     * value is reused for every sample, and unknown formats fall back to int.
     */
    private Object allocateArrayForSample(int sampleIndex, int size) {
        int[] bitsPerSample = this.getBitsPerSample();
        int bits = bitsPerSample.length > sampleIndex ? bitsPerSample[sampleIndex] : bitsPerSample[0];
        int format = this.getSampleFormat(sampleIndex);

        switch (format) {
            case 1: // Unsigned integer
                if (bits <= 8) return new int[size];
                else if (bits <= 16) return new int[size];
                else if (bits <= 32) return new long[size];
                break;
            case 2: // Signed integer
                if (bits <= 8) return new int[size];
                else if (bits <= 16) return new int[size];
                else if (bits <= 32) return new int[size];
                break;
            case 3: // Floating point
                if (bits <= 32) return new float[size];
                else return new double[size];
        }
        return new int[size];
    }

    /**
     * Converts the boxed value into the array's element type through Number; arrays of any other
     * type are left unchanged.
     */
    private void setArrayValue(Object array, int index, Object value) {
        if (array instanceof int[]) {
            ((int[]) array)[index] = ((Number) value).intValue();
        } else if (array instanceof long[]) {
            ((long[]) array)[index] = ((Number) value).longValue();
        } else if (array instanceof float[]) {
            ((float[]) array)[index] = ((Number) value).floatValue();
        } else if (array instanceof double[]) {
            ((double[]) array)[index] = ((Number) value).doubleValue();
        } else if (array instanceof byte[]) {
            ((byte[]) array)[index] = ((Number) value).byteValue();
        }
    }

    /**
     * Applies one fill value to the whole array, narrowed to its element type.
     */
    private void fillArray(Object array, Number value) {
        if (array instanceof int[]) {
            Arrays.fill((int[]) array, value.intValue());
        } else if (array instanceof long[]) {
            Arrays.fill((long[]) array, value.longValue());
        } else if (array instanceof float[]) {
            Arrays.fill((float[]) array, value.floatValue());
        } else if (array instanceof double[]) {
            Arrays.fill((double[]) array, value.doubleValue());
        } else if (array instanceof byte[]) {
            Arrays.fill((byte[]) array, value.byteValue());
        }
    }

    /**
     * Starts from the first element, so the array must not be empty; getBoundingBox always passes
     * four corners.
     */
    private static double min(double[] arr) {
        double m = arr[0];
        for (double v : arr) {
            if (v < m) m = v;
        }
        return m;
    }

    private static double max(double[] arr) {
        double m = arr[0];
        for (double v : arr) {
            if (v > m) m = v;
        }
        return m;
    }

    /**
     * Internal class to hold tile data.
     */
    private static class TileData {
        /**
         * x and y are block column and row; sample is the sample number for planar blocks and 0
         * for chunky ones. data is the decoded block, which may be the same array held in the
         * cache.
         */
        final int x;
        final int y;
        final int sample;
        final byte[] data;

        TileData(int x, int y, int sample, byte[] data) {
            this.x = x;
            this.y = y;
            this.sample = sample;
            this.data = data;
        }
    }
}
