package org.renreza.geotiff;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.renreza.geotiff.source.BaseSource;

/**
 * MultiGeoTiff combines a main GeoTiff file with its overview files.
 * It merges images from all sources and selects the best resolution for reading.
 */
public class MultiGeoTiff implements Closeable {

    /**
     * Owns the main file and closes it in close(); callers must not close it separately while this
     * object is in use.
     */
    private final GeoTiff mainTiff;
    private final List<GeoTiff> overviewTiffs;
    private final List<GeoTiffImage> allImages;
    private final boolean cache;

    /**
     * Create MultiGeoTiff from a main GeoTiff and its overview GeoTiffs.
     */
    public MultiGeoTiff(GeoTiff mainTiff, List<GeoTiff> overviewTiffs, boolean cache) {
        this.mainTiff = mainTiff;
        // A null overview list is replaced by an empty one so later loops never need a null check.
        this.overviewTiffs = overviewTiffs != null ? overviewTiffs : new ArrayList<>();
        // Filled lazily by ensureImagesLoaded(); an empty list means "not loaded yet".
        this.allImages = new ArrayList<>();
        this.cache = cache;
    }

    /**
     * Create MultiGeoTiff from file path with automatic overview discovery.
     */
    public static MultiGeoTiff fromFile(String path) throws IOException {
        return fromFile(Path.of(path), false);
    }

    /**
     * Create MultiGeoTiff from file path with caching option.
     */
    public static MultiGeoTiff fromFile(Path path, boolean cache) throws IOException {
        // A failure to open the main file propagates, unlike overview failures, which are silently
        // skipped.
        GeoTiff mainTiff = GeoTiff.fromFile(path, cache);
        List<GeoTiff> overviewTiffs = new ArrayList<>();

        // Try to find overview files (.ovr, .OVR, .rrd, .RRD)
        String[] overviewExtensions = {".ovr", ".OVR", ".rrd", ".RRD"};
        String basePath = path.toString();

        // Each existing sibling file is opened, so on a case-insensitive file system ".ovr" and
        // ".OVR" may both match and the same overview is added twice.
        for (String ext : overviewExtensions) {
            // The extension is appended to the full name, e.g. "a.tif" gives "a.tif.ovr", not
            // "a.ovr".
            Path overviewPath = Path.of(basePath + ext);
            if (Files.exists(overviewPath)) {
                try {
                    GeoTiff overviewTiff = GeoTiff.fromFile(overviewPath, cache);
                    overviewTiffs.add(overviewTiff);
                } catch (IOException e) {
                    // Skip overview if it can't be read
                }
            }
        }

        return new MultiGeoTiff(mainTiff, overviewTiffs, cache);
    }

    /**
     * Create MultiGeoTiff from sources.
     */
    public static MultiGeoTiff fromSources(BaseSource mainSource, List<BaseSource> overviewSources) throws IOException {
        return fromSources(mainSource, overviewSources, false);
    }

    /**
     * Create MultiGeoTiff from sources with caching option.
     */
    public static MultiGeoTiff fromSources(BaseSource mainSource, List<BaseSource> overviewSources, boolean cache) throws IOException {
        GeoTiff mainTiff = GeoTiff.fromSource(mainSource, cache);
        List<GeoTiff> overviewTiffs = new ArrayList<>();

        // A null overview list is treated as empty.
        if (overviewSources != null) {
            for (BaseSource source : overviewSources) {
                try {
                    GeoTiff overviewTiff = GeoTiff.fromSource(source, cache);
                    overviewTiffs.add(overviewTiff);
                } catch (IOException e) {
                    // Skip overview if it can't be read
                }
            }
        }

        return new MultiGeoTiff(mainTiff, overviewTiffs, cache);
    }

    /**
     * Get total number of images across all files.
     */
    public int getImageCount() throws IOException {
        ensureImagesLoaded();
        return allImages.size();
    }

    /**
     * Get image at specific index.
     */
    public GeoTiffImage getImage(int index) throws IOException {
        ensureImagesLoaded();
        // Indices follow the sorted order from ensureImagesLoaded(), largest pixel count first,
        // not file order.
        if (index >= 0 && index < allImages.size()) {
            return allImages.get(index);
        }
        throw new GeoTiff.GeoTiffException("No image at index " + index);
    }

    /**
     * Get first image.
     */
    public GeoTiffImage getImage() throws IOException {
        return getImage(0);
    }

    /**
     * Read raster data with automatic resolution selection.
     * Selects the image with the best resolution that is higher than or equal to the requested window resolution.
     */
    public ReadRasterResult readRasters(ReadRasterOptions options) throws IOException {
        ensureImagesLoaded();

        if (allImages.isEmpty()) {
            throw new GeoTiff.GeoTiffException("No images available");
        }

        // Determine the target window dimensions
        GeoTiffImage firstImage = allImages.get(0);
        int[] window = options.getWindow();
        if (window == null) {
            // Without a window the whole reference image is read.
            window = new int[]{0, 0, firstImage.getWidth(), firstImage.getHeight()};
        }

        // Calculate window dimensions
        int windowWidth = window[2] - window[0];
        int windowHeight = window[3] - window[1];

        // If width/height are specified, use those as target resolution
        Integer targetWidth = options.getWidth();
        Integer targetHeight = options.getHeight();
        // With no output size given, the desired ratio becomes 1 and the full-resolution image is
        // chosen.
        if (targetWidth == null) targetWidth = windowWidth;
        if (targetHeight == null) targetHeight = windowHeight;

        // Find best image based on resolution
        GeoTiffImage bestImage = firstImage;
        double bestRatio = Double.MAX_VALUE;

        // Calculate required resolution ratios
        double desiredXRatio = (double) windowWidth / targetWidth;
        double desiredYRatio = (double) windowHeight / targetHeight;
        double desiredRatio = Math.max(desiredXRatio, desiredYRatio);

        // Find the image with resolution just higher than desired
        for (GeoTiffImage img : allImages) {
            double xRatio = (double) firstImage.getWidth() / img.getWidth();
            double yRatio = (double) firstImage.getHeight() / img.getHeight();
            // Ratio is how many reference pixels one pixel of img covers; e.g. reference 1000x800
            // and overview 250x200 gives 4.0.
            double ratio = Math.max(xRatio, yRatio); // Use the larger ratio to ensure we have enough resolution

            // Check if this image has sufficient resolution and is coarser than the current best
            if (ratio <= desiredRatio && (bestRatio == Double.MAX_VALUE || ratio > bestRatio)) {
                bestRatio = ratio;
                bestImage = img;
            }
        }

        // If no image matched, fall back to the full-resolution image
        if (bestRatio == Double.MAX_VALUE) {
            bestImage = firstImage;
            bestRatio = 1.0;
        }

        // Adjust window to selected image resolution
        int[] adjustedWindow = new int[4];
        // Window coordinates are given in reference-image pixels and are scaled into the chosen
        // image; e.g. x 400 at ratio 4.0 becomes 100.
        adjustedWindow[0] = (int) Math.round(window[0] / bestRatio);
        adjustedWindow[1] = (int) Math.round(window[1] / bestRatio);
        adjustedWindow[2] = (int) Math.round(window[2] / bestRatio);
        adjustedWindow[3] = (int) Math.round(window[3] / bestRatio);

        // Ensure window is within image bounds
        adjustedWindow[0] = Math.max(0, Math.min(adjustedWindow[0], bestImage.getWidth()));
        adjustedWindow[1] = Math.max(0, Math.min(adjustedWindow[1], bestImage.getHeight()));
        adjustedWindow[2] = Math.max(adjustedWindow[0], Math.min(adjustedWindow[2], bestImage.getWidth()));
        adjustedWindow[3] = Math.max(adjustedWindow[1], Math.min(adjustedWindow[3], bestImage.getHeight()));

        // Create new options with adjusted window
        ReadRasterOptions adjustedOptions = ReadRasterOptions.builder()
                .window(adjustedWindow[0], adjustedWindow[1], adjustedWindow[2], adjustedWindow[3])
                .samples(options.getSamples())
                .interleave(options.isInterleave())
                .fillValue(options.getFillValue())
                .pool(options.getPool())
                .width(targetWidth)
                .height(targetHeight)
                .resampleMethod(options.getResampleMethod())
                .build();

        // Read from the selected image
        return bestImage.readRasters(adjustedOptions);
    }

    /**
     * Read raster data with default options (selects best resolution automatically).
     */
    public ReadRasterResult readRasters() throws IOException {
        return readRasters(new ReadRasterOptions());
    }

    /**
     * Get main GeoTiff file.
     */
    public GeoTiff getMainTiff() {
        return mainTiff;
    }

    /**
     * Get list of overview GeoTiff files.
     */
    public List<GeoTiff> getOverviewTiffs() {
        return new ArrayList<>(overviewTiffs);
    }

    /**
     * Ensure all images from main and overview files are loaded.
     */
    private void ensureImagesLoaded() throws IOException {
        // A file set with no images stays empty and is reloaded on every call.
        if (!allImages.isEmpty()) {
            return;
        }

        // Add images from main file
        int mainCount = mainTiff.getImageCount();
        for (int i = 0; i < mainCount; i++) {
            allImages.add(mainTiff.getImage(i));
        }

        // Add images from overview files
        for (GeoTiff overviewTiff : overviewTiffs) {
            int overviewCount = overviewTiff.getImageCount();
            for (int i = 0; i < overviewCount; i++) {
                allImages.add(overviewTiff.getImage(i));
            }
        }

        // Sort images by resolution (highest to lowest)
        allImages.sort((a, b) -> {
            long aPixels = (long) a.getWidth() * a.getHeight();
            long bPixels = (long) b.getWidth() * b.getHeight();
            return Long.compare(bPixels, aPixels); // Descending order
        });
    }

    @Override
    public void close() throws IOException {
        // Every file is closed even if an earlier one fails; only the first exception is rethrown.
        IOException firstException = null;

        // Close main TIFF
        try {
            mainTiff.close();
        } catch (IOException e) {
            firstException = e;
        }

        // Close overview TIFFs
        for (GeoTiff overviewTiff : overviewTiffs) {
            try {
                overviewTiff.close();
            } catch (IOException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }
}
