package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The test GeoTIFFs made by src/test/resources/make-fixtures.sh, and the values they hold.
 */
final class Fixtures {
    static final Path DIR = Path.of("src/test/resources");

    private Fixtures() {
    }

    static GeoTiff open(String name) throws IOException {
        return GeoTiff.fromFile(DIR.resolve(name), false);
    }

    static GeoTiffImage image(String name) throws IOException {
        return open(name).getImage(0);
    }

    /** The value of band b at column x, row y of the grids. */
    static int value(int b, int x, int y) {
        // Taken mod 251, every value is in 0..250 and fits an unsigned byte. For example, band 1
        // at column 2, row 3 is (14 + 39 + 50) % 251 = 103.
        return (7 * x + 13 * y + 50 * b) % 251;
    }

    /** Checks a separate-band result of the window starting at (x0, y0) against the grids. */
    static void assertBands(ReadRasterResult result, int x0, int y0, int... bands) {
        for (int i = 0; i < bands.length; i++) {
            int[] data = result.getSample(i);
            for (int y = 0; y < result.getHeight(); y++) {
                for (int x = 0; x < result.getWidth(); x++) {
                    // Results are row-major with the result's own width as the stride. The offset
                    // (x0, y0) maps a result pixel back to image coordinates.
                    assertEquals(value(bands[i], x0 + x, y0 + y), data[y * result.getWidth() + x],
                            "band " + bands[i] + " at " + (x0 + x) + "," + (y0 + y));
                }
            }
        }
    }
}
