/*
 * Checks that MultiGeoTiff joins a main file and its overviews into one list ordered from finest
 * to coarsest. The list is opened either from a path, beside which u8.tif.ovr lies, or from
 * explicit sources. A sized read uses the coarsest image still at least as fine as the output, and
 * a full-resolution window is scaled into that image.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.renreza.geotiff.source.ArrayBufferSource;

class MultiGeoTiffTest {

    private static Object[] read(MultiGeoTiff multi, int width, int height) throws IOException {
        return multi.readRasters(ReadRasterOptions.builder().width(width).height(height).build()).getTypedData();
    }

    private static Object[] read(GeoTiffImage image, ReadRasterOptions options) throws IOException {
        return image.readRasters(options).getTypedData();
    }

    @Test
    void readsAQuarterSizeFromTheOverviewFile() throws IOException {
        try (MultiGeoTiff multi = MultiGeoTiff.fromFile(Fixtures.DIR.resolve("u8.tif"), false)) {
            // The 40-pixel main image plus two images from the overview file; 10 by 8 is exactly
            // the quarter image's size, so the read must equal a plain read of it.
            assertEquals(3, multi.getImageCount());
            assertEquals(40, multi.getImage(0).getWidth());
            assertEquals(10, multi.getImage(2).getWidth());
            assertArrayEquals(read(multi.getImage(2), new ReadRasterOptions()), read(multi, 10, 8));
            assertThrows(GeoTiff.GeoTiffException.class, () -> multi.getImage(3));
        }
        byte[] main = Files.readAllBytes(Fixtures.DIR.resolve("u8.tif"));
        byte[] overviews = Files.readAllBytes(Fixtures.DIR.resolve("u8.tif.ovr"));
        try (MultiGeoTiff multi = MultiGeoTiff.fromSources(new ArrayBufferSource(main),
                List.of(new ArrayBufferSource(overviews)))) {
            assertEquals(3, multi.getImageCount());
            assertArrayEquals(read(multi.getImage(2), new ReadRasterOptions()), read(multi, 10, 8));
        }
    }

    @Test
    void choosesTheCoarsestImageAtLeastAsFineAsTheOutput() throws IOException {
        try (MultiGeoTiff multi = MultiGeoTiff.fromFile(Fixtures.DIR.resolve("u8.tif"), false)) {
            GeoTiffImage half = multi.getImage(1);
            GeoTiffImage quarter = multi.getImage(2);
            // 13 by 11 exceeds the quarter image's 10 by 8, so the 20 by 16 half image is
            // resampled down. 5 by 4 fits the quarter image, and 60 by 48 is finer than any image,
            // so the full one is used.
            assertArrayEquals(read(half, ReadRasterOptions.builder().width(13).height(11).build()),
                    read(multi, 13, 11));
            assertArrayEquals(read(quarter, ReadRasterOptions.builder().width(5).height(4).build()),
                    read(multi, 5, 4));
            assertArrayEquals(read(multi.getImage(0), ReadRasterOptions.builder().width(60).height(48).build()),
                    read(multi, 60, 48));
            // A window in full-resolution pixels is scaled into the chosen image.
            Object[] window = multi.readRasters(ReadRasterOptions.builder().window(8, 4, 28, 20)
                    .width(5).height(4).build()).getTypedData();
            // Dividing the window 8, 4, 28, 20 by the quarter image's factor of 4 gives 2, 1, 7,
            // 5, which is already 5 by 4 pixels.
            assertArrayEquals(read(quarter, ReadRasterOptions.builder().window(2, 1, 7, 5).build()), window);
        }
    }
}
