/*
 * Decodes TIFF LZW: codes are read most significant bit first, starting at 9 bits wide, and each
 * code emits a string from the table. Each code that follows another since the last clear adds a
 * new entry: the previous string plus the first byte of the current one. The table holds 4096
 * entries and the code width grows as it fills. A clear code resets the table and the width, and
 * an end-of-information code or running out of bits ends decoding.
 */
package org.renreza.geotiff.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Compression 5: TIFF's LZW, with codes of 9 to 12 bits read most significant bit first.
 */
public class LZWDecoder extends BaseDecoder {
    private static final int CLEAR_CODE = 256;
    private static final int EOI_CODE = 257;
    private static final int FIRST_CODE = 258;
    private static final int MIN_BITS = 9;
    private static final int MAX_BITS = 12;

    public LZWDecoder(DecoderParameters parameters) {
        super(parameters);
    }

    @Override
    protected byte[] decodeBlock(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        // Entries 0 to 255 are single bytes, 256 and 257 stay null as control codes, and entries
        // from 258 up are filled while decoding.
        byte[][] table = new byte[1 << MAX_BITS][];
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[]{(byte) i};
        }
        int nextCode = FIRST_CODE;
        int codeLength = MIN_BITS;
        byte[] previous = null;
        long bitPosition = 0;
        long totalBits = (long) data.length * 8;

        // Stops when fewer bits remain than one code needs, so trailing padding bits are ignored.
        while (bitPosition + codeLength <= totalBits) {
            int code = readCode(data, bitPosition, codeLength);
            bitPosition += codeLength;
            if (code == EOI_CODE) {
                break;
            }
            if (code == CLEAR_CODE) {
                nextCode = FIRST_CODE;
                codeLength = MIN_BITS;
                previous = null;
                continue;
            }
            byte[] entry;
            // Entries above nextCode may still hold strings from before a clear, so the code is
            // also checked against nextCode.
            if (code < nextCode && table[code] != null) {
                entry = table[code];
            } else if (code == nextCode && previous != null) {
                // The code being defined: the previous string and its own first byte.
                entry = append(previous, previous[0]);
            } else {
                throw new IOException("Invalid LZW code: " + code);
            }
            out.write(entry, 0, entry.length);
            // Once all 4096 entries exist no more are added, and the width stays at 12 bits.
            if (previous != null && nextCode < table.length) {
                table[nextCode++] = append(previous, entry[0]);
            }
            previous = entry;
            // TIFF writers widen the code one code before the table fills.
            if (nextCode + 1 >= (1 << codeLength) && codeLength < MAX_BITS) {
                // With 9-bit codes, nextCode 511 gives 511 + 1 >= 512, so the width becomes 10
                // bits one code before 512 is reached.
                codeLength++;
            }
        }
        return out.toByteArray();
    }

    private static int readCode(byte[] data, long bitPosition, int codeLength) {
        int code = 0;
        for (int i = 0; i < codeLength; i++) {
            long bit = bitPosition + i;
            // Bit 0 of a position is the high bit of its byte; position 10 reads byte 1 shifted
            // right by 7 - 2 = 5.
            int value = (data[(int) (bit >>> 3)] >>> (7 - (int) (bit & 7))) & 1;
            code = (code << 1) | value;
        }
        return code;
    }

    private static byte[] append(byte[] bytes, byte last) {
        byte[] result = Arrays.copyOf(bytes, bytes.length + 1);
        result[bytes.length] = last;
        return result;
    }
}
