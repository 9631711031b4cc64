package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ImageTagsTest {

    @Test
    void readsTheTiffPropertiesOfStripedAndTiledImages() throws IOException {
        GeoTiffImage striped = Fixtures.image("u8.tif");
        assertEquals(40, striped.getWidth());
        assertEquals(32, striped.getHeight());
        assertEquals(40, striped.getTileWidth());
        assertEquals(7, striped.getTileHeight());
        assertEquals(3, striped.getSamplesPerPixel());
        assertArrayEquals(new int[]{8, 8, 8}, striped.getBitsPerSample());
        assertEquals(1, striped.getSampleFormat(2));
        assertEquals(1, striped.getCompression());
        assertEquals(2, striped.getPhotometricInterpretation());
        assertNull(striped.getGdalNoData());

        GeoTiffImage tiled = Fixtures.image("u8_tiled.tif");
        assertEquals(16, tiled.getTileWidth());
        assertEquals(16, tiled.getTileHeight());
        assertTrue(tiled.getFileDirectory().hasTag("TileOffsets"));
        assertFalse(tiled.getFileDirectory().hasTag("StripOffsets"));
    }

    @Test
    void readsGdalNoDataAndSignedSamples() throws IOException {
        GeoTiffImage image = Fixtures.image("i16.tif");
        assertEquals(-9999.0, image.getGdalNoData());
        assertEquals(2, image.getSampleFormat(0));
        assertArrayEquals(new int[]{16}, image.getBitsPerSample());
        assertEquals("-9999", image.getFileDirectory().toMap().get("GDAL_NODATA"));
    }

    @Test
    void loadsStripOffsetsLyingOutsideTheFirstBytesRead() throws IOException {
        GeoTiffImage image = Fixtures.image("grey.tif");
        ImageFileDirectory directory = image.getFileDirectory();
        assertEquals(1, image.getTileHeight());
        assertTrue(directory.hasTag("StripOffsets"));
        assertFalse(directory.toMap().containsKey("StripOffsets"));
        assertThrows(IllegalStateException.class, () -> directory.getValue("StripOffsets"));

        Object last = directory.loadValueIndexed("StripOffsets", 299);
        long[] offsets = directory.loadValue("StripOffsets");
        assertEquals(300, offsets.length);
        assertEquals(offsets[299], last);
        assertEquals(offsets[0], directory.loadValueIndexed(273, 0));

        int[] band = image.readRasters().getSample(0);
        assertEquals((7 * 5 + 13 * 299) % 251, band[299 * 8 + 5]);
    }
}
