/*
 * Checks RgbConverter's output of interleaved 8-bit RGB, three bytes per pixel. Sources are a
 * palette through the file's ColorMap, grey as black-is-zero and white-is-zero, and hand-made
 * YCbCr, CMYK and CIE L*a*b* pixels. Splitting RGB into one array per channel is checked too.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class RgbConverterTest {

    /**
     * Java bytes are signed, so & 0xFF reads each channel as 0 to 255.
     */
    private static void assertPixel(byte[] rgb, int pixel, int red, int green, int blue) {
        assertEquals(red, rgb[pixel * 3] & 0xFF, "red of pixel " + pixel);
        assertEquals(green, rgb[pixel * 3 + 1] & 0xFF, "green of pixel " + pixel);
        assertEquals(blue, rgb[pixel * 3 + 2] & 0xFF, "blue of pixel " + pixel);
    }

    @Test
    void convertsAPalettedFileThroughItsColorMap() throws IOException {
        GeoTiffImage image = Fixtures.image("palette.tif");
        assertEquals(3, image.getPhotometricInterpretation());
        int[] colorMap = image.getFileDirectory().loadValue("ColorMap");
        byte[] rgb = RgbConverter.fromPalette(image.readRasters().getSample(0), 40, 32, colorMap);
        for (int pixel : new int[]{0, 1, 40 * 5 + 17, 40 * 32 - 1}) {
            int v = Fixtures.value(0, pixel % 40, pixel / 40);
            // The fixture palette maps grid value v to red v, green 255 - v and blue 3 * v mod
            // 256.
            assertPixel(rgb, pixel, v, 255 - v, 3 * v % 256);
        }
        byte[][] bands = RgbConverter.splitRGB(rgb);
        assertEquals(40 * 32, bands[0].length);
        assertEquals(255 - Fixtures.value(0, 1, 0), bands[1][1] & 0xFF);
        assertEquals(3 * Fixtures.value(0, 2, 0), bands[2][2] & 0xFF);
    }

    @Test
    void convertsGreyBlackIsZeroAndWhiteIsZero() throws IOException {
        int[] grey = Fixtures.image("grey.tif").readRasters().getSample(0);
        // The grey image is 8 by 300 with a maximum of 255, so white-is-zero gives 255 - v.
        byte[] black = RgbConverter.fromBlackIsZero(grey, 8, 300, 255);
        byte[] white = RgbConverter.fromWhiteIsZero(grey, 8, 300, 255);
        for (int pixel : new int[]{0, 1, 8 * 150 + 3, 8 * 300 - 1}) {
            int v = grey[pixel];
            assertPixel(black, pixel, v, v, v);
            assertPixel(white, pixel, 255 - v, 255 - v, 255 - v);
        }
        // At the maximum of 255, black-is-zero gives white and white-is-zero gives black.
        assertPixel(RgbConverter.fromBlackIsZero(new int[]{255}, 1, 1, 255), 0, 255, 255, 255);
        assertPixel(RgbConverter.fromWhiteIsZero(new int[]{255}, 1, 1, 255), 0, 0, 0, 0);
    }

    @Test
    void convertsYCbCrCmykAndCieLab() {
        // Three pixels of Y, Cb, Cr; with both chroma values at the midpoint 128, the first stays
        // grey at its Y of 100.
        byte[] fromYCbCr = RgbConverter.fromYCbCr(new int[]{100, 128, 128, 100, 128, 200, 0, 255, 0}, 3, 1);
        assertPixel(fromYCbCr, 0, 100, 100, 100);
        assertPixel(fromYCbCr, 1, 200, 48, 100);
        assertPixel(fromYCbCr, 2, 0, 47, 225);

        byte[] fromCmyk = RgbConverter.fromCMYK(
                new int[]{0, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0, 255, 0, 255, 255, 0}, 4, 1);
        assertPixel(fromCmyk, 0, 255, 255, 255);
        assertPixel(fromCmyk, 1, 0, 255, 255);
        assertPixel(fromCmyk, 2, 0, 0, 0);
        assertPixel(fromCmyk, 3, 255, 0, 0);

        // L, then a and b as 8-bit two's complement: 148 is -108 and 242 is -14.
        byte[] fromLab = RgbConverter.fromCIELab(new int[]{0, 0, 0, 50, 0, 0, 53, 80, 67, 32, 79, 148, 88, 242, 83}, 5, 1);
        assertPixel(fromLab, 0, 0, 0, 0);
        // L of 50 with a and b of 0 is a neutral grey, 118 on each channel.
        assertPixel(fromLab, 1, 118, 118, 118);
        assertPixel(fromLab, 2, 254, 0, 0);
        assertPixel(fromLab, 3, 0, 0, 254);
        assertPixel(fromLab, 4, 237, 225, 34);
    }
}
