package org.renreza.geotiff;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Predictor handling for TIFF decompression.
 * Implements horizontal differencing and floating point predictors as specified by the TIFF format.
 */
public final class Predictor {

    /**
     * Predictor types
     */
    public static final int NONE = 1;
    public static final int HORIZONTAL = 2;
    public static final int FLOATING_POINT = 3;

    private Predictor() {
        // Utility class - prevent instantiation
    }

    /**
     * Apply predictor to decompressed data.
     *
     * @param block The decompressed data block
     * @param predictor The predictor type (1=none, 2=horizontal, 3=floating point)
     * @param width The image width for this block
     * @param height The image height for this block
     * @param bitsPerSample Array of bits per sample for each channel
     * @param planarConfiguration 1=chunky/interleaved, 2=planar/separate
     * @param littleEndian Whether the samples are in little-endian byte order, as the file's
     * @return The predictor-decoded data (may be the same array if modified in-place)
     */
    public static byte[] applyPredictor(byte[] block, int predictor, int width, int height,
                                       int[] bitsPerSample, int planarConfiguration, boolean littleEndian) {
        // Type 1 returns the input unchanged without checking bit depths.
        if (predictor == NONE) {
            return block;
        }

        // Validate bit depths
        for (int i = 0; i < bitsPerSample.length; i++) {
            if (bitsPerSample[i] % 8 != 0) {
                throw new IllegalArgumentException("When decoding with predictor, only multiple of 8 bits are supported.");
            }
            if (bitsPerSample[i] != bitsPerSample[0]) {
                throw new IllegalArgumentException("When decoding with predictor, all samples must have the same size.");
            }
        }

        int bytesPerSample = bitsPerSample[0] / 8;
        // Planar data holds one sample per pixel in each block; chunky data holds all samples of a
        // pixel together.
        int stride = planarConfiguration == 2 ? 1 : bitsPerSample.length;

        // Decode each row
        for (int i = 0; i < height; i++) {
            // Stops at the first row starting past the data, so a short final block decodes only
            // its complete leading rows.
            if (i * stride * width * bytesPerSample >= block.length) {
                break; // Don't read past the block end
            }

            if (predictor == HORIZONTAL) {
                decodeRowHorizontal(block, i, stride, width, bytesPerSample,
                        littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            } else if (predictor == FLOATING_POINT) {
                decodeRowFloatingPoint(block, i, stride, width, bytesPerSample);
            }
        }

        return block;
    }

    /**
     * Decode a row using horizontal differencing (predictor type 2).
     */
    private static void decodeRowHorizontal(byte[] block, int row, int stride, int width, int bytesPerSample,
                                            ByteOrder order) {
        int rowStart = row * stride * width * bytesPerSample;
        int rowLength = stride * width * bytesPerSample;

        switch (bytesPerSample) {
            case 1: // 8-bit
                decodeRowAcc8(block, rowStart, rowLength, stride);
                break;
            case 2: // 16-bit
                decodeRowAcc16(block, rowStart, rowLength, stride, order);
                break;
            case 4: // 32-bit
                decodeRowAcc32(block, rowStart, rowLength, stride, order);
                break;
            default:
                throw new IllegalArgumentException(
                        "Predictor 2 not allowed with " + (bytesPerSample * 8) + " bits per sample."
                );
        }
    }

    /**
     * Horizontal differencing for 8-bit samples.
     */
    private static void decodeRowAcc8(byte[] block, int offset, int length, int stride) {
        int idx = offset;
        // Each sample adds the value stride positions earlier, i.e. the same channel in the
        // previous pixel; the first pixel is left as is.
        int count = length - stride;

        while (count > 0) {
            for (int i = stride; i > 0; i--) {
                block[idx + stride] = (byte) (block[idx + stride] + block[idx]);
                idx++;
            }
            count -= stride;
        }
    }

    /**
     * Horizontal differencing for 16-bit samples.
     * Uses the given byte order, the file's.
     */
    private static void decodeRowAcc16(byte[] block, int offset, int length, int stride, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.wrap(block).order(order);
        int count = (length / 2) - stride;
        int idx = offset / 2;

        while (count > 0) {
            for (int i = stride; i > 0; i--) {
                short prev = buffer.getShort(idx * 2);
                short curr = buffer.getShort((idx + stride) * 2);
                buffer.putShort((idx + stride) * 2, (short) (prev + curr));
                idx++;
            }
            count -= stride;
        }
    }

    /**
     * Horizontal differencing for 32-bit samples.
     * Uses the given byte order, the file's.
     */
    private static void decodeRowAcc32(byte[] block, int offset, int length, int stride, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.wrap(block).order(order);
        int count = (length / 4) - stride;
        int idx = offset / 4;

        while (count > 0) {
            for (int i = stride; i > 0; i--) {
                int prev = buffer.getInt(idx * 4);
                int curr = buffer.getInt((idx + stride) * 4);
                buffer.putInt((idx + stride) * 4, prev + curr);
                idx++;
            }
            count -= stride;
        }
    }

    /**
     * Decode a row using floating point predictor (predictor type 3).
     */
    private static void decodeRowFloatingPoint(byte[] block, int row, int stride, int width, int bytesPerSample) {
        int rowStart = row * stride * width * bytesPerSample;
        int rowLength = stride * width * bytesPerSample;

        // First, apply horizontal differencing for 8-bit
        int idx = rowStart;
        // Step one undoes byte-wise differencing across the whole row, treated as bytes regardless
        // of sample size.
        int count = rowLength - stride;

        while (count > 0) {
            for (int i = stride; i > 0; i--) {
                block[idx + stride] = (byte) (block[idx + stride] + block[idx]);
                idx++;
            }
            count -= stride;
        }

        // Then regroup the byte planes into whole samples, reversing byte order
        int sampleCount = rowLength / bytesPerSample;
        byte[] copy = new byte[rowLength];
        System.arraycopy(block, rowStart, copy, 0, rowLength);

        for (int i = 0; i < sampleCount; i++) {
            for (int b = 0; b < bytesPerSample; b++) {
                block[rowStart + bytesPerSample * i + b] = copy[(bytesPerSample - b - 1) * sampleCount + i];
            }
        }
    }
}
