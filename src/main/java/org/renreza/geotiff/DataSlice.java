package org.renreza.geotiff;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bytes fetched from a source, read at absolute file offsets in the file's byte order.
 */
public class DataSlice {
    /**
     * Positions are absolute file offsets. sliceOffset is the file offset of data[0]. Example: a
     * 16-byte slice at 1000 covers 1000 to 1015, and readUint16(1004) reads data[4] and data[5].
     */
    private final ByteBuffer buffer;
    private final long sliceOffset;
    private final boolean bigTiff;

    public DataSlice(byte[] data, long sliceOffset, boolean littleEndian, boolean bigTiff) {
        this.buffer = ByteBuffer.wrap(data).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        this.sliceOffset = sliceOffset;
        this.bigTiff = bigTiff;
    }

    /**
     * Returns whether the bytes from offset to offset + length all lie in this slice.
     */
    public boolean covers(long offset, int length) {
        // The end is exclusive, so a slice at 1000 of 16 bytes covers (1000, 16) but not (1000,
        // 17).
        return offset >= sliceOffset && offset + length <= sliceOffset + buffer.capacity();
    }

    private int position(long offset) {
        return (int) (offset - sliceOffset);
    }

    public int readUint8(long offset) {
        return buffer.get(position(offset)) & 0xFF;
    }

    public int readInt8(long offset) {
        return buffer.get(position(offset));
    }

    public int readUint16(long offset) {
        return buffer.getShort(position(offset)) & 0xFFFF;
    }

    public int readInt16(long offset) {
        return buffer.getShort(position(offset));
    }

    public long readUint32(long offset) {
        // The mask keeps values of 2^31 and above positive, so bytes FF FF FF FF read as
        // 4294967295 rather than -1.
        return buffer.getInt(position(offset)) & 0xFFFFFFFFL;
    }

    public int readInt32(long offset) {
        return buffer.getInt(position(offset));
    }

    public long readUint64(long offset) {
        return buffer.getLong(position(offset));
    }

    public float readFloat32(long offset) {
        return buffer.getFloat(position(offset));
    }

    public double readFloat64(long offset) {
        return buffer.getDouble(position(offset));
    }

    /**
     * Reads a file offset: 4 bytes in classic TIFF, 8 in BigTIFF.
     */
    public long readOffset(long offset) {
        // All offset reads in directory parsing should go through here so the width follows the
        // header.
        return bigTiff ? readUint64(offset) : readUint32(offset);
    }
}
