/*
 * Command-line tool that opens the GeoTIFF named by its one argument and prints the image count,
 * the first image's size, bounding box, geo keys and up to ten values of its first band. The file
 * is opened without the tile cache, and the try-with-resources closes it whether printing succeeds
 * or fails. Exit code 2 means wrong usage, and 1 means the file is missing or cannot be read.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.renreza.geotiff.GeoTiff;
import org.renreza.geotiff.GeoTiffImage;
import org.renreza.geotiff.ReadRasterResult;

/**
 * Prints what a GeoTIFF holds. Run after the build:
 * java -cp target/classes examples/ReadGeoTiff.java FILE.tif
 */
public class ReadGeoTiff {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java -cp target/classes examples/ReadGeoTiff.java FILE.tif");
            // Exits before args[0] is read, so running with no argument or with two never reaches
            // the file code.
            System.exit(2);
        }
        try (GeoTiff tiff = GeoTiff.fromFile(Path.of(args[0]), false)) {
            System.out.println("Images: " + tiff.getImageCount());
            GeoTiffImage image = tiff.getImage(0);
            System.out.println("Size: " + image.getWidth() + " x " + image.getHeight()
                    + ", samples per pixel: " + image.getSamplesPerPixel());
            try {
                System.out.println("Bounding box: " + Arrays.toString(image.getBoundingBox()));
            } catch (IllegalStateException e) {
                // getBoundingBox can throw IllegalStateException; catching it here lets an image
                // without a box still have its geo keys and band values printed.
                System.out.println("Bounding box: none (" + e.getMessage() + ")");
            }
            System.out.println("Geo keys: " + image.getGeoKeys());
            ReadRasterResult raster = image.readRasters();
            Object band = raster.getSample(0);
            // The band is a primitive array whose element type is not known here, so reflection
            // gives its length and elements; a 3-element band prints 3 values, a million-element
            // band 10.
            int count = Math.min(10, java.lang.reflect.Array.getLength(band));
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < count; i++) {
                values.append(i == 0 ? "" : ", ").append(java.lang.reflect.Array.get(band, i));
            }
            System.out.println("First values of band 1: " + values);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay before
            // the general one or it would never be reached.
            System.err.println("No such file: " + args[0]);
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Cannot read " + args[0] + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
