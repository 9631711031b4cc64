/*
 * Checks readRasters on the fixture images. It covers windows and sample choice across strips,
 * tiles and separate planes, separate or interleaved output, filling outside the image and each
 * sample type. It also covers empty tiles, the tile cache, argument checks and resampling.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ReadRastersTest {

    @Test
    void readsAWindowOfChosenSamplesFromStripsTilesAndPlanes() throws IOException {
        for (String name : new String[]{"u8.tif", "u8_tiled.tif", "u8_planar.tif"}) {
            GeoTiffImage image = Fixtures.image(name);
            // Windows are x0, y0, x1, y1 with exclusive ends, so 5 to 37 gives 32 columns and 3 to
            // 30 gives 27 rows; samples return in the order asked, band 2 first.
            ReadRasterResult separate = image.readRasters(ReadRasterOptions.builder()
                    .window(5, 3, 37, 30).samples(2, 0).build());
            assertEquals(32, separate.getWidth());
            assertEquals(27, separate.getHeight());
            Fixtures.assertBands(separate, 5, 3, 2, 0);

            ReadRasterResult interleaved = image.readRasters(ReadRasterOptions.builder()
                    .window(5, 3, 37, 30).samples(2, 0).interleave(true).build());
            int[] data = interleaved.getTypedData();
            assertEquals(32 * 27 * 2, data.length);
            // Index 2 is band 2 of pixel 1, which lies at 6, 3. The last entry is band 0 of the
            // window's last pixel, at 36, 29.
            assertEquals(Fixtures.value(2, 6, 3), data[2]);
            assertEquals(Fixtures.value(0, 36, 29), data[data.length - 1]);
        }
    }

    @Test
    void fillsWhatLiesOutsideTheImage() throws IOException {
        ReadRasterResult result = Fixtures.image("u8_tiled.tif").readRasters(ReadRasterOptions.builder()
                .window(38, 30, 42, 34).samples(1).fillValue(255).build());
        int[] band = result.getSample(0);
        // On the 40 by 32 image only the top-left 2 by 2 of this window lie inside: entry 1, 1 is
        // pixel 39, 31, while x 40 and y 33 take the fill value.
        assertEquals(Fixtures.value(1, 39, 31), band[1 * 4 + 1]);
        assertEquals(255, band[1 * 4 + 2]);
        assertEquals(255, band[3 * 4]);
    }

    @Test
    void readsSignedUnsignedAndFloatingPointSamples() throws IOException {
        int v = Fixtures.value(0, 39, 31);
        int[] int16 = Fixtures.image("i16.tif").readRasters().getSample(0);
        // Each fixture stores the grid value scaled into its type; 31 * 40 + 39 is the grid's last
        // pixel, and pixel 0 holds 0, giving -12000.
        assertEquals(v * 100 - 12000, int16[31 * 40 + 39]);
        assertEquals(-12000, int16[0]);
        int[] uint16 = Fixtures.image("u16.tif").readRasters().getSample(0);
        assertEquals(v * 200 + 7, uint16[31 * 40 + 39]);
        float[] float32 = Fixtures.image("f32.tif").readRasters().getSample(0);
        assertEquals(v * 100 - 11999.75, float32[31 * 40 + 39], 1e-3);
        double[] float64 = Fixtures.image("f64.tif").readRasters().getSample(0);
        assertEquals(v * 100 - 11999.75, float64[31 * 40 + 39], 1e-9);
    }

    @Test
    void readsAnEmptyTileAsTheNoDataValue() throws IOException {
        int[] int16 = Fixtures.image("sparse_i16.tif").readRasters().getSample(0);
        // The tile holding pixel 15, 15 has no data and reads as -9999, while pixel 16, 0 still
        // holds its grid value.
        assertEquals(-9999, int16[15 * 40 + 15]);
        assertEquals(Fixtures.value(0, 16, 0), int16[16]);
        GeoTiffImage float32 = Fixtures.image("sparse_f32.tif");
        assertEquals(Double.NaN, float32.getGdalNoData());
        float[] values = float32.readRasters().getSample(0);
        // NaN matches here because these JUnit assertions compare floating-point values by their
        // bits.
        assertEquals(Float.NaN, values[0]);
        assertEquals(Fixtures.value(0, 39, 31), values[31 * 40 + 39]);
    }

    @Test
    void readsTheSameWithTheTileCache() throws IOException {
        try (GeoTiff tiff = GeoTiff.fromFile(Fixtures.DIR.resolve("u8_tiled.tif"), true)) {
            GeoTiffImage image = tiff.getImage(0);
            ReadRasterOptions options = ReadRasterOptions.builder().window(10, 10, 30, 30).build();
            Fixtures.assertBands(image.readRasters(options), 10, 10, 0, 1, 2);
            Fixtures.assertBands(image.readRasters(options), 10, 10, 0, 1, 2);
        }
    }

    @Test
    void rejectsABadWindowOrSample() throws IOException {
        GeoTiffImage image = Fixtures.image("u8.tif");
        // Here x1 of 5 lies before x0 of 10, and the image has only samples 0 to 2.
        assertThrows(IllegalArgumentException.class,
                () -> image.readRasters(ReadRasterOptions.builder().window(10, 0, 5, 5).build()));
        assertThrows(IllegalArgumentException.class,
                () -> image.readRasters(ReadRasterOptions.builder().samples(3).build()));
    }

    @Test
    void resamplesToALargerOrSmallerSize() throws IOException {
        GeoTiffImage image = Fixtures.image("u8.tif");
        int[] half = image.readRasters(ReadRasterOptions.builder().width(20).height(16).build()).getSample(1);
        assertEquals(20 * 16, half.length);
        // Halving maps output pixel 7, 5 to source 14, 10; at this exact factor of two, bilinear
        // gives the same band as no method given.
        assertEquals(Fixtures.value(1, 2 * 7, 2 * 5), half[5 * 20 + 7]);
        int[] halfBilinear = image.readRasters(ReadRasterOptions.builder().width(20).height(16)
                .resampleMethod(Resample.BILINEAR).build()).getSample(1);
        assertArrayEquals(half, halfBilinear);

        int[] nearest = image.readRasters(ReadRasterOptions.builder().width(80).height(64).build()).getSample(0);
        // When doubling, output column 3 takes source column 2, and the last output pixel takes
        // the last source pixel.
        assertEquals(Fixtures.value(0, 2, 0), nearest[3]);
        assertEquals(Fixtures.value(0, 39, 31), nearest[80 * 64 - 1]);

        ReadRasterOptions bilinear = ReadRasterOptions.builder().width(80).height(64)
                .resampleMethod(Resample.BILINEAR).build();
        int[] blended = image.readRasters(bilinear).getSample(0);
        // Half-way between 0 and 7 on row 0; between 0, 7, 13 and 20 at (0.5, 0.5).
        assertEquals(4, blended[1]);
        assertEquals(10, blended[80 + 1]);

        // Setting interleave on the built options gives the same band 0 values, now at every third
        // entry.
        bilinear.setInterleave(true);
        int[] interleaved = image.readRasters(bilinear).getTypedData();
        assertEquals(80 * 64 * 3, interleaved.length);
        assertEquals(4, interleaved[3]);
        assertEquals(10, interleaved[(80 + 1) * 3]);
    }
}
