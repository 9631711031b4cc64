package org.renreza.geotiff;

import java.lang.reflect.Array;

/**
 * Resampling algorithms for raster data.
 *
 * <p>These can be used to change the resolution of a raster to any arbitrary
 * width/height pair.
 *
 */
public final class Resample
{
    /**
     * The nearest-pixel resampling scheme.
     */
    public static final String NEAREST = "nearest";

    /**
     * The bilinear resampling scheme.
     */
    public static final String BILINEAR = "bilinear";

    private Resample()
    {
        // Not instantiable.
    }

    /**
     * Resamples pixels using the given algorithm and resolution.
     *
     * @param valueArrays
     *            Pixel values.
     * @param inWidth
     *            Current width.
     * @param inHeight
     *            Current height.
     * @param outWidth
     *            The target width.
     * @param outHeight
     *            The target height.
     * @param sampleAlgorithm
     *            The sampling algorithm.
     * @return The resampled image.
     */
    public static Object[] resample(final Object[] valueArrays, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight, final String sampleAlgorithm)
    {
        // Matching ignores case, and "linear" is accepted as another name for bilinear. Any other
        // name, including null or "nearest", falls through to nearest-pixel sampling.
        if (BILINEAR.equalsIgnoreCase(sampleAlgorithm) || "linear".equalsIgnoreCase(sampleAlgorithm))
        {
            return resampleBilinear(valueArrays, inWidth, inHeight, outWidth, outHeight);
        }
        return resampleNearest(valueArrays, inWidth, inHeight, outWidth, outHeight);
    }

    /**
     * Resamples each band array on its own. The result has one entry per input band, in the same
     * order, and each holds outWidth * outHeight elements of that band's primitive type.
     */
    public static Object[] resampleNearest(final Object[] valueArrays, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight)
    {
        // These factors map an output coordinate back to the source; for 4 in and 2 out the factor
        // is 2.0. With outWidth 0 it becomes infinite, or NaN when inWidth is also 0, but the
        // loops then run zero times and each band comes back empty.
        final double relX = inWidth / (double) outWidth;
        final double relY = inHeight / (double) outHeight;
        final Object[] result = new Object[valueArrays.length];
        for (int i = 0; i < valueArrays.length; i++)
        {
            result[i] = resampleNearestSingle(valueArrays[i], inWidth, inHeight, outWidth, outHeight, relX, relY);
        }
        return result;
    }

    /**
     * Return the value of the nearest neighbour to the pixel being resampled.
     *
     * @param array
     *            The initial values.
     * @param inWidth
     *            The initial width.
     * @param inHeight
     *            The initial height.
     * @param outWidth
     *            The resample width.
     * @param outHeight
     *            The resample height.
     * @param relX
     *            The scaling factor in X.
     * @param relY
     *            The scaling factor in Y.
     * @return The resulting value.
     */
    private static Object resampleNearestSingle(final Object array, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight, final double relX, final double relY)
    {
        final Object newArray = createNewArray(array, outWidth * outHeight);
        for (int y = 0; y < outHeight; ++y)
        {
            // Rounding picks the nearest source row, and the min keeps upsampled edges inside the
            // source. For inHeight 2 and outHeight 4, y = 3 gives round(1.5) = 2, which is clamped
            // to row 1.
            final int cy = Math.min((int) Math.round(relY * y), (inHeight - 1));
            for (int x = 0; x < outWidth; ++x)
            {
                final int cx = Math.min((int) Math.round(relX * x), (inWidth - 1));
                // Bands are stored row-major, one element per pixel.
                final int srcIdx = (cy * inWidth) + cx;
                final int dstIdx = (y * outWidth) + x;
                // Values are copied without conversion, so nearest sampling keeps the exact values
                // of every supported type.
                copyArrayElement(array, srcIdx, newArray, dstIdx);
            }
        }
        return newArray;
    }

    /**
     * Resamples pixels using the bilinear algorithm and resolution.
     *
     * <p>This method doesn't do anything clever when getting pixels from the
     * source image; anything requested outside the boundary gets the value of
     * the pixel closest to the bounds.
     *
     * @param valueArrays
     *            The initial values.
     * @param inWidth
     *            The initial width.
     * @param inHeight
     *            The initial height.
     * @param outWidth
     *            The resample width.
     * @param outHeight
     *            The resample height.
     * @return The resampled pixels.
     */
    public static Object[] resampleBilinear(final Object[] valueArrays, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight)
    {
        final double relX = inWidth / (double) outWidth;
        final double relY = inHeight / (double) outHeight;
        final Object[] result = new Object[valueArrays.length];
        for (int i = 0; i < valueArrays.length; i++)
        {
            result[i] = resampleBilinearSingle(valueArrays[i], inWidth, inHeight, outWidth, outHeight, relX, relY);
        }
        return result;
    }

    /**
     * Resamples pixels using the bilinear algorithm and resolution, for a single band.
     */
    private static Object resampleBilinearSingle(final Object array, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight, final double relX, final double relY)
    {
        final Object newArray = createNewArray(array, outWidth * outHeight);
        for (int y = 0; y < outHeight; y++)
        {
            // Floor and ceil give the two rows around the source position, and ty is the weight of
            // the upper one. For inHeight 4 and outHeight 3, y = 2 gives rawY 2.667, rows 2 and 3,
            // and ty 0.667. rawY stays below inHeight, so yl is always in range and only yh needs
            // the min.
            final double rawY = relY * y;
            final int yl = (int) Math.floor(rawY);
            final int yh = Math.min((int) Math.ceil(rawY), (inHeight - 1));
            final double ty = rawY % 1.0;
            for (int x = 0; x < outWidth; x++)
            {
                final double rawX = relX * x;
                final int xl = (int) Math.floor(rawX);
                // When upsampling past the last column, xh is clamped onto xl, so both samples
                // come from the edge pixel. For inWidth 2 and outWidth 4, x = 3 gives rawX 1.5
                // with xl 1 and xh 1.
                final int xh = Math.min((int) Math.ceil(rawX), (inWidth - 1));
                // rawX is never negative, so % 1.0 yields its fractional part in [0, 1).
                final double tx = rawX % 1.0;
                final double ll = getDoubleValue(array, yl * inWidth + xl);
                final double hl = getDoubleValue(array, yl * inWidth + xh);
                final double lh = getDoubleValue(array, yh * inWidth + xl);
                final double hh = getDoubleValue(array, yh * inWidth + xh);
                // Both rows are blended horizontally first, then the two results vertically. When
                // rawX is whole, tx is 0 and the left pixel passes through unchanged.
                final double value = lerp(lerp(ll, hl, tx), lerp(lh, hh, tx), ty);
                setDoubleValue(newArray, y * outWidth + x, value);
            }
        }
        return newArray;
    }

    /**
     * Resamples pixels using the given algorithm and resolution for interleaved data.
     *
     * @param valueArray
     *            Interleaved pixel values.
     * @param inWidth
     *            Current width.
     * @param inHeight
     *            Current height.
     * @param outWidth
     *            The target width.
     * @param outHeight
     *            The target height.
     * @param samples
     *            Number of samples per pixel (e.g. 3 for RGB, 4 for RGBA).
     * @param sampleAlgorithm
     *            The sampling algorithm.
     * @return The resampled image.
     */
    public static Object resampleInterleaved(final Object valueArray, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight, final int samples, final String sampleAlgorithm)
    {
        if (BILINEAR.equalsIgnoreCase(sampleAlgorithm) || "linear".equalsIgnoreCase(sampleAlgorithm))
        {
            return resampleBilinearInterleaved(valueArray, inWidth, inHeight, outWidth, outHeight, samples);
        }
        return resampleNearestInterleaved(valueArray, inWidth, inHeight, outWidth, outHeight, samples);
    }

    public static Object resampleNearestInterleaved(final Object valueArray, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight, final int samples)
    {
        final double relX = inWidth / (double) outWidth;
        final double relY = inHeight / (double) outHeight;
        // One buffer holds every band, with samples elements per pixel.
        final Object newArray = createNewArray(valueArray, outWidth * outHeight * samples);
        for (int y = 0; y < outHeight; ++y)
        {
            final int cy = Math.min((int) Math.round(relY * y), (inHeight - 1));
            for (int x = 0; x < outWidth; ++x)
            {
                final int cx = Math.min((int) Math.round(relX * x), (inWidth - 1));
                for (int i = 0; i < samples; ++i)
                {
                    // The index is (row * width + column) * samples + band. For width 4 and 3
                    // samples, pixel (1, 2) band 2 sits at 24 + 3 + 2 = 29.
                    final int srcIdx = (cy * inWidth * samples) + (cx * samples) + i;
                    final int dstIdx = (y * outWidth * samples) + (x * samples) + i;
                    copyArrayElement(valueArray, srcIdx, newArray, dstIdx);
                }
            }
        }
        return newArray;
    }

    public static Object resampleBilinearInterleaved(final Object valueArray, final int inWidth, final int inHeight,
            final int outWidth, final int outHeight, final int samples)
    {
        final double relX = inWidth / (double) outWidth;
        final double relY = inHeight / (double) outHeight;
        final Object newArray = createNewArray(valueArray, outWidth * outHeight * samples);
        for (int y = 0; y < outHeight; y++)
        {
            final double rawY = relY * y;
            final int yl = (int) Math.floor(rawY);
            final int yh = Math.min((int) Math.ceil(rawY), (inHeight - 1));
            final double ty = rawY % 1.0;
            for (int x = 0; x < outWidth; x++)
            {
                final double rawX = relX * x;
                final int xl = (int) Math.floor(rawX);
                final int xh = Math.min((int) Math.ceil(rawX), (inWidth - 1));
                final double tx = rawX % 1.0;
                // Every band uses the same four neighbours and weights.
                for (int i = 0; i < samples; i++)
                {
                    final double ll = getDoubleValue(valueArray, (yl * inWidth * samples) + (xl * samples) + i);
                    final double hl = getDoubleValue(valueArray, (yl * inWidth * samples) + (xh * samples) + i);
                    final double lh = getDoubleValue(valueArray, (yh * inWidth * samples) + (xl * samples) + i);
                    final double hh = getDoubleValue(valueArray, (yh * inWidth * samples) + (xh * samples) + i);
                    final double value = lerp(lerp(ll, hl, tx), lerp(lh, hh, tx), ty);
                    setDoubleValue(newArray, (y * outWidth * samples) + (x * samples) + i, value);
                }
            }
        }
        return newArray;
    }

    /**
     * Interpolates in a linear fashion.
     *
     * @param v0
     *            First value.
     * @param v1
     *            Last value.
     * @param t
     *            Interpolation.
     * @return The interpolated value.
     */
    private static double lerp(final double v0, final double v1, final double t)
    {
        // t = 0 returns v0 and t = 1 returns v1; lerp(10, 20, 0.25) is 12.5.
        return (1.0 - t) * v0 + t * v1;
    }

    /**
     * Creates a new array of the same type as the source array.
     */
    private static Object createNewArray(final Object source, final int size)
    {
        // source must be an array; its component type fixes the output type, so int[] in gives
        // int[] out.
        final Class<?> componentType = source.getClass().getComponentType();
        return Array.newInstance(componentType, size);
    }

    /**
     * Copies a single element from one array to another.
     */
    private static void copyArrayElement(final Object src, final int srcIdx, final Object dst, final int dstIdx)
    {
        // Arrays of any other component type match no branch and leave the destination element at
        // its default value.
        if (src instanceof int[])
        {
            ((int[]) dst)[dstIdx] = ((int[]) src)[srcIdx];
        }
        else if (src instanceof long[])
        {
            ((long[]) dst)[dstIdx] = ((long[]) src)[srcIdx];
        }
        else if (src instanceof float[])
        {
            ((float[]) dst)[dstIdx] = ((float[]) src)[srcIdx];
        }
        else if (src instanceof double[])
        {
            ((double[]) dst)[dstIdx] = ((double[]) src)[srcIdx];
        }
        else if (src instanceof byte[])
        {
            ((byte[]) dst)[dstIdx] = ((byte[]) src)[srcIdx];
        }
        else if (src instanceof short[])
        {
            ((short[]) dst)[dstIdx] = ((short[]) src)[srcIdx];
        }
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
            // Bytes are read as unsigned 0..255, so blending 200 and 100 gives 150. setDoubleValue
            // narrows 150 back to a byte with the same bit pattern.
            return ((byte[]) array)[index] & 0xFF;
        }
        else if (array instanceof short[])
        {
            // Shorts are read as signed here, so their range is -32768..32767.
            return ((short[]) array)[index];
        }
        // char[], boolean[] and non-array inputs end here.
        throw new IllegalArgumentException("Unsupported array type");
    }

    /**
     * Sets a double value in a primitive array at the given index.
     */
    private static void setDoubleValue(final Object array, final int index, final double value)
    {
        // Integral types round to nearest rather than truncate, so 12.5 becomes 13 and 12.4
        // becomes 12. Results outside the target type's range are narrowed, not clamped.
        if (array instanceof int[])
        {
            ((int[]) array)[index] = (int) Math.round(value);
        }
        else if (array instanceof long[])
        {
            ((long[]) array)[index] = Math.round(value);
        }
        else if (array instanceof float[])
        {
            ((float[]) array)[index] = (float) value;
        }
        else if (array instanceof double[])
        {
            ((double[]) array)[index] = value;
        }
        else if (array instanceof byte[])
        {
            ((byte[]) array)[index] = (byte) Math.round(value);
        }
        else if (array instanceof short[])
        {
            ((short[]) array)[index] = (short) Math.round(value);
        }
    }
}
