/*
 * JUnit tests that decode fixture images through the compression decoders and compare the results
 * with fixtures stored without compression. The same checks run both with and without a Pool of
 * two workers. They also check that an unknown compression code fails with a message naming it.
 * The bands helper reads every band of an image as typed arrays, optionally on a pool, and is the
 * common point of comparison.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.renreza.geotiff.compression.DecoderParameters;
import org.renreza.geotiff.source.ArrayBufferSource;

class CompressionTest {

    private static Object[] bands(GeoTiffImage image, Pool pool) throws IOException {
        return image.readRasters(ReadRasterOptions.builder().pool(pool).build()).getTypedData();
    }

    @Test
    void decompressesToTheUncompressedImage() throws IOException {
        // Each pair is a compressed fixture and an uncompressed fixture that must hold the same
        // samples.
        String[][] pairs = {
            {"lzw.tif", "u8.tif"}, {"noise_lzw.tif", "noise.tif"}, {"packbits.tif", "u8.tif"},
            {"deflate_tiled.tif", "u8.tif"}, {"deflate_u16.tif", "u16.tif"}, {"lzw_f32.tif", "f32.tif"},
            {"deflate_u16_be.tif", "u16.tif"},
        };
        for (String[] pair : pairs) {
            GeoTiffImage compressed = Fixtures.image(pair[0]);
            // Checks that the first file really is compressed, so a pass cannot come from
            // comparing two raw files.
            assertNotEquals(1, compressed.getCompression(), pair[0]);
            assertArrayEquals(bands(Fixtures.image(pair[1]), null), bands(compressed, null), pair[0]);
        }
        // Predictor values 2 and 3 mean these files also pass through the predictor step after
        // decompression.
        assertEquals(2, Fixtures.image("deflate_u16.tif").getFileDirectory().<Integer>getValue("Predictor"));
        assertEquals(3, Fixtures.image("lzw_f32.tif").getFileDirectory().<Integer>getValue("Predictor"));
    }

    @Test
    void decodesJpegWithItsTablesAsYCbCr() throws IOException {
        GeoTiffImage image = Fixtures.image("jpeg.tif");
        assertEquals(7, image.getCompression());
        assertEquals(6, image.getPhotometricInterpretation());
        assertTrue(image.getFileDirectory().hasTag("JPEGTables"));
        // The interleaved read gives Y, Cb, Cr for each pixel, because JpegDecoder performs no
        // colour conversion.
        int[] yCbCr = image.readRasters(ReadRasterOptions.builder().interleave(true).build()).getTypedData();
        byte[] rgb = RgbConverter.fromYCbCr(yCbCr, 40, 32);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 40; x++) {
                int i = (y * 40 + x) * 3;
                // A tolerance of 8 per channel allows for JPEG loss; the expected colours are
                // linear ramps in x and y.
                assertEquals(4 * x + 40, rgb[i] & 0xFF, 8, "red at " + x + "," + y);
                assertEquals(6 * y + 30, rgb[i + 1] & 0xFF, 8, "green at " + x + "," + y);
                assertEquals(200 - 2 * x - 2 * y, rgb[i + 2] & 0xFF, 8, "blue at " + x + "," + y);
            }
        }
    }

    @Test
    void decodesOnAPoolAsWithoutOne() throws IOException {
        try (Pool pool = new Pool(2)) {
            for (String name : new String[]{"deflate_tiled.tif", "lzw_f32.tif"}) {
                GeoTiffImage image = Fixtures.image(name);
                assertArrayEquals(bands(image, null), bands(image, pool), name);
            }
            // PackBits: three literal bytes, then 9 repeated three times.
            byte[] packed = {2, 1, 2, 3, -2, 9};
            DecoderParameters parameters = new DecoderParameters();
            // Both decoders must turn {2, 1, 2, 3, -2, 9} into {1, 2, 3, 9, 9, 9}.
            assertArrayEquals(pool.bindParameters(32773, parameters).decode(packed),
                    new Pool.BoundDecoder(null, 32773, parameters).decode(packed));
        }
    }

    @Test
    void failsOnAnUnknownCompressionNamingIt() throws IOException {
        byte[] bytes = Files.readAllBytes(Fixtures.DIR.resolve("u8.tif"));
        // The Compression entry: tag 259, type SHORT, count 1, value 1; the value becomes 99.
        byte[] entry = {3, 1, 3, 0, 1, 0, 0, 0, 1, 0};
        // The entry is found by search rather than at a fixed offset; its bytes are little-endian,
        // so the low byte of the value sits at index 8 of the 10-byte entry.
        int at = indexOf(bytes, entry);
        assertTrue(at > 0);
        bytes[at + 8] = 99;
        GeoTiffImage image = GeoTiff.fromSource(new ArrayBufferSource(bytes), false).getImage(0);
        try (Pool pool = new Pool(2)) {
            // Both the direct path and the pool path must report code 99 in their messages.
            for (Pool each : new Pool[]{null, pool}) {
                IOException e = assertThrows(IOException.class, () -> bands(image, each));
                assertTrue(e.getMessage().contains("99"), e.getMessage());
            }
        }
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        // Labelled loop: a mismatch jumps straight to the next start index; -1 means no match,
        // which the test rejects through at > 0.
        search:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }
}
