package org.renreza.geotiff;

/**
 * Operations related to raster manipulation.
 *
 */
public final class RgbConverter
{
    // Reference white used by the CIELab conversion.
    private static final double Xn = 0.95047;
    private static final double Yn = 1;
    private static final double Zn = 1.08883;

    private RgbConverter()
    {
        // No-op constructor.
    }

    /**
     * For the photometric interpreter WhiteIsZero, convert from grayscale values
     * to an RGB raster representation.
     *
     * @param raster
     *            Raster data.
     * @param width
     *            The raster width.
     * @param height
     *            The raster height.
     * @param max
     *            The maximum raster value.
     * @return An rgb raster containing the bytes.
     */
    public static byte[] fromWhiteIsZero(final Object raster, final int width, final int height, final int max)
    {
        // raster holds one sample per pixel and needs at least width * height elements. The output
        // is packed RGB with three equal bytes per pixel.
        final int numPixels = width * height;
        final byte[] rgbRaster = new byte[numPixels * 3];
        int i = 0;
        int j = 0;

        while (i < numPixels)
        {
            final double value = getDoubleValue(raster, i);
            // The scale is inverted so that 0 maps to white. With max 255, value 0 gives 256
            // (clamped to 255), value 100 gives 155 and value 255 gives 0. max must be nonzero,
            // because at 0 the division yields NaN or infinity instead of throwing.
            int gray = (int) (256.0 - ((value / max) * 256.0));
            // Clamping before the byte cast stops 256 from wrapping to 0.
            gray = clamp(gray, 0, 255);
            rgbRaster[j] = (byte) gray;
            rgbRaster[j + 1] = (byte) gray;
            rgbRaster[j + 2] = (byte) gray;
            i++;
            j += 3;
        }

        return rgbRaster;
    }

    /**
     * For the photometric interpreter From BlackIsZero, convert from grayscale
     * values to an RGB raster representation.
     *
     * @param raster
     *            Raster data.
     * @param width
     *            The raster width.
     * @param height
     *            The raster height.
     * @param max
     *            The maximum raster value.
     * @return An rgb raster containing the bytes.
     */
    public static byte[] fromBlackIsZero(final Object raster, final int width, final int height, final int max)
    {
        final int numPixels = width * height;
        final byte[] rgbRaster = new byte[numPixels * 3];

        int i = 0;
        int j = 0;

        while (i < numPixels)
        {
            final double value = getDoubleValue(raster, i);
            // Value max maps to 256, which is clamped to 255. With max 255, value 100 gives 100.
            int gray = (int) ((value / max) * 256.0);
            gray = clamp(gray, 0, 255);
            rgbRaster[j] = (byte) gray;
            rgbRaster[j + 1] = (byte) gray;
            rgbRaster[j + 2] = (byte) gray;

            i++;
            j += 3;
        }

        return rgbRaster;
    }

    /**
     * Convert palette-based colors values to an RGB raster representation.
     *
     * @param raster
     *            Raster data.
     * @param width
     *            The raster width.
     * @param height
     *            The raster height.
     * @param colorMap
     *            The color map.
     * @return An rgb raster containing the bytes.
     */
    public static byte[] fromPalette(final Object raster, final int width, final int height,
            final int[] colorMap)
    {
        final int numPixels = width * height;
        final byte[] rgbRaster = new byte[numPixels * 3];
        // colorMap holds all reds, then all greens, then all blues, each a third of its length. A
        // pixel's index must be below greenOffset so that each lookup stays in its own third.
        final int greenOffset = colorMap.length / 3;
        final int blueOffset = (colorMap.length / 3) * 2;

        int i = 0;
        int j = 0;
        while (i < numPixels)
        {
            // getDoubleValue reads bytes and shorts unsigned, so 16-bit indices above 32767 stay
            // positive. Fractional indices are truncated.
            final int mapIndex = (int) getDoubleValue(raster, i);
            // Entries are 16-bit, and dividing by 65536 then scaling by 256 keeps the top 8 bits:
            // 65535 gives 255 and 32768 gives 128. There is no clamp, so entries must stay within
            // 0..65535.
            rgbRaster[j] = (byte) ((colorMap[mapIndex] / 65536.0) * 256.0);
            rgbRaster[j + 1] = (byte) ((colorMap[mapIndex + greenOffset] / 65536.0) * 256.0);
            rgbRaster[j + 2] = (byte) ((colorMap[mapIndex + blueOffset] / 65536.0) * 256.0);

            i++;
            j += 3;
        }

        return rgbRaster;
    }

    /**
     * Convert from CMYK values to an RGB raster representation.
     *
     * @param cmykRaster
     *            Raster data, interleaved CMYK.
     * @param width
     *            The raster width.
     * @param height
     *            The raster height.
     * @return An rgb raster containing the bytes.
     */
    public static byte[] fromCMYK(final Object cmykRaster, final int width, final int height)
    {
        final int numPixels = width * height;
        final byte[] rgbRaster = new byte[numPixels * 3];

        int i = 0;
        int j = 0;

        while (i < numPixels)
        {
            // There are four interleaved samples per pixel, in C, M, Y, K order.
            final int srcIdx = i * 4;
            final double c = getDoubleValue(cmykRaster, srcIdx);
            final double m = getDoubleValue(cmykRaster, srcIdx + 1);
            final double y = getDoubleValue(cmykRaster, srcIdx + 2);
            final double k = getDoubleValue(cmykRaster, srcIdx + 3);

            // Each channel is scaled by the remainder of its ink and of black, each over 255. c =
            // k = 0 gives 255, while c = 255 or k = 255 gives 0.
            final int r = (int) ((255 * ((255 - c) / 255.0) * ((255 - k) / 255.0)));
            final int g = (int) ((255 * ((255 - m) / 255.0) * ((255 - k) / 255.0)));
            final int b = (int) ((255 * ((255 - y) / 255.0) * ((255 - k) / 255.0)));

            rgbRaster[j] = (byte) clamp(r, 0, 255);
            rgbRaster[j + 1] = (byte) clamp(g, 0, 255);
            rgbRaster[j + 2] = (byte) clamp(b, 0, 255);

            i++;
            j += 3;
        }

        return rgbRaster;
    }

    /**
     * Convert from YCbCr values to an RGB raster representation.
     *
     * @param yCbCrRaster
     *            Raster data.
     * @param width
     *            The raster width.
     * @param height
     *            The raster height.
     * @return An rgb raster containing the bytes.
     */
    public static byte[] fromYCbCr(final Object yCbCrRaster, final int width, final int height)
    {
        final int numPixels = width * height;
        final byte[] rgbRaster = new byte[numPixels * 3];

        int i = 0;
        int j = 0;

        while (i < numPixels)
        {
            // There are three interleaved samples per pixel, each pixel with its own Cb and Cr,
            // and chroma is centred on 128.
            final int srcIdx = i * 3;
            final double yVal = getDoubleValue(yCbCrRaster, srcIdx);
            final double cb = getDoubleValue(yCbCrRaster, srcIdx + 1);
            final double cr = getDoubleValue(yCbCrRaster, srcIdx + 2);

            // Neutral chroma (128, 128) gives a gray equal to Y. Y 100 with Cr 200 gives red 100 +
            // 1.402 * 72 = 200.9, truncated to 200. Results can leave 0..255 in either direction,
            // hence the clamps below.
            final int r = (int) (yVal + 1.402 * (cr - 128));
            final int g = (int) (yVal - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
            final int b = (int) (yVal + 1.772 * (cb - 128));

            rgbRaster[j] = (byte) clamp(r, 0, 255);
            rgbRaster[j + 1] = (byte) clamp(g, 0, 255);
            rgbRaster[j + 2] = (byte) clamp(b, 0, 255);

            i++;
            j += 3;
        }

        return rgbRaster;
    }

    /**
     * Convert from CIELab values to an RGB raster representation.
     *
     * @param cieLabRaster
     *            Raster data.
     * @param width
     *            The raster width.
     * @param height
     *            The raster height.
     * @return An rgb raster containing the bytes.
     */
    public static byte[] fromCIELab(final Object cieLabRaster, final int width, final int height)
    {
        final int numPixels = width * height;
        final byte[] rgbRaster = new byte[numPixels * 3];

        int i = 0;
        int j = 0;

        while (i < numPixels)
        {
            final int srcIdx = i * 3;
            final double L = getDoubleValue(cieLabRaster, srcIdx);
            final int aInt = (int) getDoubleValue(cieLabRaster, srcIdx + 1);
            final int bInt = (int) getDoubleValue(cieLabRaster, srcIdx + 2);
            // a and b are stored as 8-bit two's complement, and narrowing to byte restores the
            // sign: a stored 246 becomes -10, while 10 stays 10.
            final double aStar = (byte) aInt;
            final double bStar = (byte) bInt;

            double x, y, z, r, g, b;

            // L is used unscaled, so L = 100 gives y = 1, the full reference white luminance. L =
            // 0 with a = b = 0 gives black.
            y = (L + 16) / 116;
            x = y + (aStar / 500);
            z = y - (bStar / 200);

            // Each coordinate is cubed above the threshold and mapped linearly below it, then
            // scaled by the reference white.
            x = Xn * (x * x * x > 0.008856 ? x * x * x : (x - 16.0 / 116) / 7.787);
            y = Yn * (y * y * y > 0.008856 ? y * y * y : (y - 16.0 / 116) / 7.787);
            z = Zn * (z * z * z > 0.008856 ? z * z * z : (z - 16.0 / 116) / 7.787);

            // This converts XYZ to linear sRGB, and out-of-gamut colors can come out negative or
            // above 1 here.
            r = x * 3.2406 + y * -1.5372 + z * -0.4986;
            g = x * -0.9689 + y * 1.8758 + z * 0.0415;
            b = x * 0.0557 + y * -0.2040 + z * 1.0570;

            // This applies the sRGB transfer curve. Negative inputs take the linear branch, which
            // keeps Math.pow away from negative bases.
            r = r > 0.0031308 ? 1.055 * Math.pow(r, 1 / 2.4) - 0.055 : 12.92 * r;
            g = g > 0.0031308 ? 1.055 * Math.pow(g, 1 / 2.4) - 0.055 : 12.92 * g;
            b = b > 0.0031308 ? 1.055 * Math.pow(b, 1 / 2.4) - 0.055 : 12.92 * b;

            // Clamping to [0, 1] before scaling keeps the cast in 0..255. 1.0 gives 255 and 0.5
            // gives 127, since the cast truncates.
            rgbRaster[j] = (byte) (Math.max(0, Math.min(1, r)) * 255);
            rgbRaster[j + 1] = (byte) (Math.max(0, Math.min(1, g)) * 255);
            rgbRaster[j + 2] = (byte) (Math.max(0, Math.min(1, b)) * 255);

            i++;
            j += 3;
        }

        return rgbRaster;
    }

    /**
     * Split packed RGB data into separated bands.
     *
     * @param rgbData
     *            Packed RGB data (3 bytes per pixel).
     * @return Array of 3 byte arrays (R, G, B).
     */
    public static byte[][] splitRGB(final byte[] rgbData)
    {
        // Trailing bytes that do not make a whole pixel are ignored, and an empty input gives
        // three empty bands.
        final int numPixels = rgbData.length / 3;
        final byte[] red = new byte[numPixels];
        final byte[] green = new byte[numPixels];
        final byte[] blue = new byte[numPixels];

        int i = 0;
        int j = 0;
        while (i < numPixels)
        {
            red[i] = rgbData[j];
            green[i] = rgbData[j + 1];
            blue[i] = rgbData[j + 2];
            i++;
            j += 3;
        }

        return new byte[][]
                { red, green, blue };
    }

    /**
     * Gets a double value from a primitive array at the given index.
     */
    private static double getDoubleValue(final Object array, final int index)
    {
        if (array instanceof int[])
        {
            return ((int[]) array)[index];
        }
        else if (array instanceof long[])
        {
            return ((long[]) array)[index];
        }
        else if (array instanceof float[])
        {
            return ((float[]) array)[index];
        }
        else if (array instanceof double[])
        {
            return ((double[]) array)[index];
        }
        else if (array instanceof byte[])
        {
            return ((byte[]) array)[index] & 0xFF;
        }
        else if (array instanceof short[])
        {
            // Shorts are read unsigned, 0..65535.
            return ((short[]) array)[index] & 0xFFFF;
        }
        throw new IllegalArgumentException("Unsupported array type: " + array.getClass());
    }

    /**
     * Clamps a value to a specific low high bound.
     *
     * @param value
     *            Original value.
     * @param min
     *            Lower bound.
     * @param max
     *            Upper bound.
     * @return A value that is between the given bounds.
     */
    private static int clamp(final int value, final int min, final int max)
    {
        // This assumes min <= max; otherwise the result is always min.
        return Math.max(min, Math.min(max, value));
    }
}
