/*
 * Checks how an image's pixel grid is placed in map coordinates. Origin, resolution and bounding
 * box come from either a tie point with a pixel scale or a model transformation. An overview is
 * georeferenced only through its full-resolution image. GeoKeys are read into a map by name.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GeoReferenceTest {

    @Test
    void georeferencesANorthUpImageFromTiePointAndPixelScale() throws IOException {
        GeoTiffImage image = Fixtures.image("u8.tif");
        assertArrayEquals(new double[]{500000, 4000000, 0}, image.getOrigin());
        assertArrayEquals(new double[]{10, -10, 0}, image.getResolution());
        // The 40 by 32 image at 10 units per pixel ends at 500000 + 40 * 10 = 500400 east and
        // 4000000 - 32 * 10 = 3999680 south.
        assertArrayEquals(new double[]{500000, 3999680, 500400, 4000000}, image.getBoundingBox());
    }

    @Test
    void georeferencesFromAModelTransformation() throws IOException {
        GeoTiffImage rotated = Fixtures.image("rotated.tif");
        assertArrayEquals(new double[]{500000, 4000000, 0}, rotated.getOrigin());
        assertArrayEquals(new double[]{10, -10, 0}, rotated.getResolution(), 1e-9);
        assertArrayEquals(new double[]{500000, 3999744, 500512, 4000240}, rotated.getBoundingBox(), 1e-9);

        // Without rotation the transformation's own y scale is the resolution, here south-up.
        GeoTiffImage southUp = Fixtures.image("south_up.tif");
        assertArrayEquals(new double[]{10, 10, 0}, southUp.getResolution());
        // A positive y scale makes the 32 rows run upward, so the top edge is 4000000 + 32 * 10 =
        // 4000320; the box is still min x, min y, max x, max y.
        assertArrayEquals(new double[]{500000, 4000000, 500400, 4000320}, southUp.getBoundingBox(true));
        assertArrayEquals(southUp.getBoundingBox(false), southUp.getBoundingBox(true));
    }

    @Test
    void resolvesAnOverviewFromItsReferenceImage() throws IOException {
        try (GeoTiff tiff = Fixtures.open("u8_internal_ovr.tif")) {
            GeoTiffImage overview = tiff.getImage(1);
            // The overview is 20 pixels wide against the reference's 40, so its pixels are twice
            // as large: 20 rather than 10.
            assertArrayEquals(new double[]{20, -20, 0}, overview.getResolution(tiff.getImage(0)));
            assertThrows(IllegalStateException.class, overview::getResolution);
            assertThrows(IllegalStateException.class, overview::getOrigin);
        }
    }

    @Test
    void readsGeoKeysWithAsciiAndDoubleParams() throws IOException {
        Map<String, Object> keys = Fixtures.image("u8.tif").getGeoKeys();
        // Numeric keys come back as Integer and text keys as String, each under its GeoKey name.
        assertEquals(32633, keys.get("ProjectedCSTypeGeoKey"));
        assertEquals("WGS 84 / UTM zone 33N", keys.get("GTCitationGeoKey"));
        assertEquals("WGS 84", keys.get("GeogCitationGeoKey"));

        Map<String, Object> custom = Fixtures.image("rotated.tif").getGeoKeys();
        assertEquals(6378137.0, custom.get("GeogSemiMajorAxisGeoKey"));
        assertEquals(298.257223563, custom.get("GeogInvFlatteningGeoKey"));
    }
}
