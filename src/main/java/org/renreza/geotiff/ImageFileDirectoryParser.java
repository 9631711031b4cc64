/*
 * Reads one TIFF or BigTIFF image file directory at a given byte offset and builds an
 * ImageFileDirectory from it. parseFileDirectoryAt fetches a first slice and refetches a larger
 * one when the entries may not fit. It then decodes each entry: values that fit in the entry or
 * lie inside the fetched slice are read at once, and others are read at once if eager. Otherwise
 * they are deferred, as a DeferredArray for array tags or as a Supplier that fetches later.
 * readValues and its helpers turn raw bytes into primitive arrays, a String for ASCII, or a boxed
 * scalar.
 */
package org.renreza.geotiff;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.renreza.geotiff.source.BaseSource;
import org.renreza.geotiff.source.Slice;

public class ImageFileDirectoryParser {
    private final BaseSource source;
    private final boolean littleEndian;
    private final boolean bigTiff;
    /**
     * When true, every out-of-line value is read during parsing, whatever its tag definition says.
     */
    private final boolean eager;

    public ImageFileDirectoryParser(BaseSource source, boolean littleEndian, boolean bigTiff, boolean eager) {
        this.source = source;
        this.littleEndian = littleEndian;
        this.bigTiff = bigTiff;
        this.eager = eager;
    }

    /**
     * Leaves eager off, so only tags whose definition is eager are read at once when out of line.
     */
    public ImageFileDirectoryParser(BaseSource source, boolean littleEndian, boolean bigTiff) {
        this(source, littleEndian, bigTiff, false);
    }

    /**
     * A null length falls back to a fixed guess of 1024 bytes, or 4048 for BigTIFF. The DataSlice
     * keeps the file offset it starts at, so callers read from it with absolute file offsets.
     */
    private DataSlice getSlice(long offset, Integer length) throws IOException {
        int fallbackLength = bigTiff ? 4048 : 1024;
        int actualLength = (length != null ? length : fallbackLength);
        
        byte[] data = source.fetchSlice(new Slice(offset, actualLength));
        return new DataSlice(data, offset, littleEndian, bigTiff);
    }

    public ImageFileDirectory parseFileDirectoryAt(long offset) throws IOException {
        // Classic TIFF entries are 12 bytes after a 2-byte count; BigTIFF entries are 20 bytes
        // after an 8-byte count.
        int entrySize = bigTiff ? 20 : 12;
        int entryCountSize = bigTiff ? 8 : 2;
        
        // Get initial slice
        DataSlice dataSlice = getSlice(offset, null);
        
        // Read number of entries
        long numDirEntries = bigTiff ? dataSlice.readUint64(offset) : dataSlice.readUint16(offset);
        
        // Check if we need a larger slice
        if (numDirEntries < 0 || numDirEntries > Integer.MAX_VALUE / (entrySize + (bigTiff ? 16 : 6))) {
            throw new IOException("Invalid number of directory entries: " + numDirEntries);
        }
        // Allows 18 bytes per classic entry and 36 per BigTIFF entry. That covers the count, the
        // entries and the next-directory pointer for any count from 1, e.g. one classic entry
        // needs 2 + 12 + 4 = 18. The check above keeps the product within int.
        int byteSize = (int)(numDirEntries * (entrySize + (bigTiff ? 16 : 6)));
        if (!dataSlice.covers(offset, byteSize)) {
            // The wider slice again starts at the directory and replaces the first one.
            dataSlice = getSlice(offset, byteSize);
        }
        
        Map<Integer, Object> actualizedFields = new HashMap<>();
        Map<Integer, Supplier<Object>> deferredFields = new HashMap<>();
        Map<Integer, ImageFileDirectory.DeferredArray> deferredArrays = new HashMap<>();
        
        // Parse directory entries
        long entryOffset = offset + entryCountSize;
        for (int entryIndex = 0; entryIndex < numDirEntries; entryIndex++) {
            int fieldTag = dataSlice.readUint16(entryOffset);
            int fieldType = dataSlice.readUint16(entryOffset + 2);
            long typeCount = bigTiff ? dataSlice.readUint64(entryOffset + 4) : dataSlice.readUint32(entryOffset + 4);
            int fieldTypeLength = Globals.getFieldTypeSize(fieldType);
            // The bound keeps fieldTypeLength * typeCount within int for the casts below.
            if (typeCount < 0 || typeCount > Integer.MAX_VALUE / Math.max(fieldTypeLength, 2)) {
                throw new IOException("Invalid value count " + typeCount + " for tag " + fieldTag);
            }
            // The value or offset field follows the tag, type and count: 8 bytes into a classic
            // entry, 12 into a BigTIFF one.
            long valueOffset = entryOffset + (bigTiff ? 12 : 8);
            
            // Get tag definition
            Globals.TagDefinition tagDef = Globals.getTagDefinition(fieldTag);
            boolean isArray = tagDef != null && tagDef.isArray;
            // Tags without a definition are never treated as arrays, and they load at once only
            // when the parser is eager.
            boolean eagerLoad = (tagDef != null && tagDef.eager) || eager;
            
            Object fieldValues = null;
            Supplier<Object> deferredFieldValues = null;
            ImageFileDirectory.DeferredArray deferredArray = null;
            
            // Determine if value is inline or at an offset
            int maxInlineSize = bigTiff ? 8 : 4;
            // Values fit in the entry when their total size is at most 4 bytes, or 8 in BigTIFF.
            // For example, two SHORTs take 4 bytes and stay inline, while three go out of line.
            if (fieldTypeLength * typeCount <= maxInlineSize) {
                // Value is inline
                fieldValues = readValues(dataSlice, fieldType, (int)typeCount, valueOffset, isArray);
            } else {
                long actualOffset = dataSlice.readOffset(valueOffset);
                int length = fieldTypeLength * (int)typeCount;
                
                // Data already inside the directory slice is decoded without another read.
                if (dataSlice.covers(actualOffset, length)) {
                    // Data is in current slice
                    fieldValues = readValues(dataSlice, fieldType, (int)typeCount, actualOffset, isArray);
                } else if (eagerLoad) {
                    // Load immediately
                    DataSlice fieldDataSlice = getSlice(actualOffset, length);
                    fieldValues = readValues(fieldDataSlice, fieldType, (int)typeCount, actualOffset, isArray);
                } else if (isArray) {
                    // Defer array loading
                    deferredArray = new ImageFileDirectory.DeferredArray(
                        source, actualOffset, littleEndian, fieldType, (int)typeCount);
                } else {
                    // Defer loading of the non-array field
                    // IOException is wrapped because Supplier cannot throw checked exceptions;
                    // ImageFileDirectory.loadValue unwraps it.
                    deferredFieldValues = () -> {
                        // The loader captures the offset, length and type, and fetches again on
                        // each call; ImageFileDirectory.loadValue drops it after the first
                        // success.
                        try {
                            DataSlice fieldDataSlice = getSlice(actualOffset, length);
                            return readValues(fieldDataSlice, fieldType, (int)typeCount, actualOffset, isArray);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    };
                }
            }
            
            // readValues never returns null, so each entry lands in one map; a repeated tag in the
            // same map is overwritten by the later entry.
            if (fieldValues != null) {
                actualizedFields.put(fieldTag, fieldValues);
            } else if (deferredFieldValues != null) {
                deferredFields.put(fieldTag, deferredFieldValues);
            } else if (deferredArray != null) {
                deferredArrays.put(fieldTag, deferredArray);
            }
            
            entryOffset += entrySize;
        }
        
        // Read next IFD offset
        long nextIFDOffset = dataSlice.readOffset(offset + entryCountSize + (entrySize * numDirEntries));
        
        // The next-directory pointer sits right after the last entry, e.g. a classic directory at
        // offset 8 with 3 entries has it at 8 + 2 + 36 = 46.
        return new ImageFileDirectory(actualizedFields, deferredFields, deferredArrays, nextIFDOffset);
    }
    
    /**
     * Decodes count values starting at the absolute offset. Rationals are read as numerator and
     * denominator pairs into a long array twice as long, and they stay arrays even for one value.
     * ASCII becomes a String, and a single value of a non-array tag is returned boxed. Anything
     * else comes back as the array.
     */
    private Object readValues(DataSlice dataSlice, int fieldType, int count, long offset, boolean isArray) {
        int fieldTypeLength = Globals.getFieldTypeSize(fieldType);
        // RATIONAL or SRATIONAL
        boolean isRational = fieldType == 5 || fieldType == 10;
        
        // Allocate result array based on type
        Object values = allocateArray(fieldType, isRational ? count * 2 : count);
        
        if (!isRational) {
            // Read each value
            for (int i = 0; i < count; i++) {
                Object value = readSingleValue(dataSlice, fieldType, offset + (long) i * fieldTypeLength);
                setArrayValue(values, i, value);
            }
        } else {
            // Read rationals as pairs
            for (int i = 0; i < count; i++) {
                // Each rational occupies fieldTypeLength bytes, with its denominator 4 bytes after
                // the numerator.
                long pos = offset + (long) i * fieldTypeLength;
                Object v1 = readSingleValue(dataSlice, fieldType, pos);
                Object v2 = readSingleValue(dataSlice, fieldType, pos + 4);
                setArrayValue(values, i * 2, v1);
                setArrayValue(values, i * 2 + 1, v2);
            }
        }
        
        // Handle special cases
        if (fieldType == 2) { // ASCII
            // Remove trailing null bytes
            byte[] bytes = (byte[]) values;
            int len = bytes.length;
            // Only trailing NUL bytes are trimmed, e.g. 'a', 'b', 0, 0 gives "ab". NULs inside the
            // text stay, and all zeros give an empty String.
            while (len > 0 && bytes[len - 1] == 0) {
                len--;
            }
            return new String(bytes, 0, len, StandardCharsets.UTF_8);
        } else if (count == 1 && !isArray && !isRational) {
            // Single non-array value
            return getArrayValue(values, 0);
        }
        
        return values;
    }
    
    /**
     * Unlike DeferredArray's version, this does not double the length for rationals, because
     * readValues passes count * 2 itself. SHORT types go into int so unsigned values fit.
     */
    private Object allocateArray(int fieldType, int count) {
        switch (fieldType) {
            case 1: // BYTE
            case 2: // ASCII
            case 6: // SBYTE
            case 7: // UNDEFINED
                return new byte[count];
            case 3: // SHORT
            case 8: // SSHORT
                return new int[count];
            case 4: // LONG
            case 9: // SLONG
            case 5: // RATIONAL
            case 10: // SRATIONAL
            case 13: // IFD
            case 16: // LONG8
            case 17: // SLONG8
            case 18: // IFD8
                return new long[count];
            case 11: // FLOAT
                return new float[count];
            case 12: // DOUBLE
                return new double[count];
            default:
                throw new IllegalArgumentException("Invalid field type: " + fieldType);
        }
    }
    
    /**
     * The boxed type from each branch must suit the cast setArrayValue applies to the array
     * allocateArray picked; the long array branch takes any Number. BYTE is narrowed to Java's
     * signed byte, so 200 is stored as -56 and needs masking with 0xFF to read back.
     */
    private Object readSingleValue(DataSlice dataSlice, int fieldType, long offset) {
        switch (fieldType) {
            case 1: // BYTE
            case 2: // ASCII
            case 7: // UNDEFINED
                return (byte) dataSlice.readUint8(offset);
            case 3: // SHORT
                return dataSlice.readUint16(offset);
            case 4: // LONG
            case 13: // IFD
                return dataSlice.readUint32(offset);
            case 5: // RATIONAL
                return dataSlice.readUint32(offset);
            case 6: // SBYTE
                return (byte) dataSlice.readInt8(offset);
            case 8: // SSHORT
                return dataSlice.readInt16(offset);
            case 9: // SLONG
                return (long) dataSlice.readInt32(offset);
            case 10: // SRATIONAL
                return (long) dataSlice.readInt32(offset);
            case 11: // FLOAT
                return dataSlice.readFloat32(offset);
            case 12: // DOUBLE
                return dataSlice.readFloat64(offset);
            case 16: // LONG8
            case 17: // SLONG8
            case 18: // IFD8
                return dataSlice.readUint64(offset);
            default:
                throw new IllegalArgumentException("Invalid field type: " + fieldType);
        }
    }
    
    /**
     * Arrays of any other type have no branch, so nothing is stored for them.
     */
    private void setArrayValue(Object array, int index, Object value) {
        if (array instanceof byte[]) {
            ((byte[]) array)[index] = (Byte) value;
        } else if (array instanceof int[]) {
            ((int[]) array)[index] = (Integer) value;
        } else if (array instanceof long[]) {
            ((long[]) array)[index] = ((Number) value).longValue();
        } else if (array instanceof float[]) {
            ((float[]) array)[index] = (Float) value;
        } else if (array instanceof double[]) {
            ((double[]) array)[index] = (Double) value;
        }
    }
    
    /**
     * Boxes one element so single values come back as Byte, Integer, Long, Float or Double.
     */
    private Object getArrayValue(Object array, int index) {
        if (array instanceof byte[]) {
            return ((byte[]) array)[index];
        } else if (array instanceof int[]) {
            return ((int[]) array)[index];
        } else if (array instanceof long[]) {
            return ((long[]) array)[index];
        } else if (array instanceof float[]) {
            return ((float[]) array)[index];
        } else if (array instanceof double[]) {
            return ((double[]) array)[index];
        } else {
            throw new IllegalArgumentException("Unknown array type");
        }
    }
}
