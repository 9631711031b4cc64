/*
 * Checks opening a file as a chain of images. Classic TIFF, BigTIFF and big-endian copies of one
 * image must decode identically, whether read from a path or from bytes in memory. Indexes outside
 * the chain and input that is not a TIFF must fail with GeoTiffException.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.renreza.geotiff.source.ArrayBufferSource;

class GeoTiffTest {

    @Test
    void opensClassicBigTiffAndBigEndianFromFileAndBytes() throws IOException {
        for (String name : new String[]{"u8.tif", "u8_big.tif", "u8_be.tif"}) {
            try (GeoTiff tiff = Fixtures.open(name)) {
                assertEquals(1, tiff.getImageCount(), name);
                // The window starts at 0, 0 and bands 0, 1 and 2 are checked, so every pixel must
                // match the Fixtures formula.
                Fixtures.assertBands(tiff.getImage(0).readRasters(), 0, 0, 0, 1, 2);
            }
            byte[] bytes = Files.readAllBytes(Fixtures.DIR.resolve(name));
            try (GeoTiff tiff = GeoTiff.fromSource(new ArrayBufferSource(bytes), false)) {
                Fixtures.assertBands(tiff.getImage(0).readRasters(), 0, 0, 0, 1, 2);
            }
        }
    }

    @Test
    void walksEveryImageOfTheChain() throws IOException {
        try (GeoTiff tiff = Fixtures.open("u8_internal_ovr.tif")) {
            assertEquals(2, tiff.getImageCount());
            assertEquals(40, tiff.getImage(0).getWidth());
            assertEquals(20, tiff.getImage(1).getWidth());
            assertThrows(GeoTiff.GeoTiffException.class, () -> tiff.getImage(2));
            assertThrows(GeoTiff.GeoTiffException.class, () -> tiff.getImage(-1));
        }
    }

    @Test
    void rejectsWhatIsNotATiff() {
        assertThrows(GeoTiff.GeoTiffException.class,
                () -> GeoTiff.fromFile(Fixtures.DIR.resolve("make-fixtures.sh"), false));
        // The byte-order mark II is valid, but 41 is neither the classic TIFF version 42 nor the
        // BigTIFF version 43, so the header alone must be refused.
        byte[] badMagic = {'I', 'I', 41, 0, 8, 0, 0, 0};
        assertThrows(GeoTiff.GeoTiffException.class,
                () -> GeoTiff.fromSource(new ArrayBufferSource(badMagic), false));
    }
}
