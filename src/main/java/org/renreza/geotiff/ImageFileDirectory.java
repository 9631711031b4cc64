/*
 * Holds the tags of one TIFF image file directory, keyed by numeric tag, in three forms: decoded
 * values, Supplier loaders for out-of-line single values, and DeferredArray readers for
 * out-of-line arrays. getValue reads only decoded values and refuses deferred ones. loadValue runs
 * the loader or the full array read once, stores the result with the decoded values and drops the
 * deferred entry. loadValueIndexed can fetch one element of a deferred array without loading the
 * rest. parseGeoKeyDirectory and toMap build name-keyed views from decoded values only, so any
 * deferred tags they depend on must be loaded first.
 */
package org.renreza.geotiff;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.renreza.geotiff.source.BaseSource;
import org.renreza.geotiff.source.Slice;

public class ImageFileDirectory {
    /**
     * Decoded tag values as the parser produces them: primitive arrays, a String for ASCII, or a
     * boxed scalar; deferred entries join this map once loaded.
     */
    private final Map<Integer, Object> actualizedFields;
    /**
     * Loaders for out-of-line values, removed only after a successful load.
     */
    private final Map<Integer, Supplier<Object>> deferredFields;
    private final Map<Integer, Object> deferredFieldsBeingResolved;
    /**
     * Out-of-line array tags; an entry leaves this map when loadValue reads it whole, but not when
     * loadValueIndexed reads single items.
     */
    private final Map<Integer, DeferredArray> deferredArrays;
    /**
     * Byte offset of the next directory, read after this directory's entries; TIFF uses 0 to mark
     * the last one.
     */
    private final long nextIFDByteOffset;
    
    /**
     * Reads one tag's value array from the source on demand, either all at once through loadAll or
     * one item at a time through get. Decoded items are kept in data, with one bit per item in
     * loadedMask. Both public methods are synchronized, so the array and the mask change together.
     */
    public static class DeferredArray {
        private final BaseSource source;
        private final long arrayOffset;
        private final boolean littleEndian;
        private final int fieldType;
        private final int length;
        private final Object data; // byte[], int[], long[], float[] or double[]
        private final int itemSize;
        private final byte[] loadedMask;  // Bit mask for loaded items
        /**
         * Once loadAll sets this, later loadAll calls return data without touching the source.
         */
        private boolean fullyLoaded = false;
        
        public DeferredArray(BaseSource source, long arrayOffset, boolean littleEndian,
                           int fieldType, int length) {
            this.source = source;
            this.arrayOffset = arrayOffset;
            this.littleEndian = littleEndian;
            this.fieldType = fieldType;
            this.length = length;
            this.itemSize = Globals.getFieldTypeSize(fieldType);
            
            // Allocate appropriate array based on field type
            this.data = allocateArray(fieldType, length);
            // Rounds up to whole bytes, e.g. length 10 needs 2 bytes, of which bits 0 to 9 are
            // used.
            this.loadedMask = new byte[(length + 7) / 8];  // Bit mask, 1 bit per item
        }
        
        /**
         * Widening SHORT to int lets unsigned values up to 65535 fit; an unknown type throws, so
         * the constructor fails before any read.
         */
        private Object allocateArray(int fieldType, int length) {
            switch (fieldType) {
                case 1: // BYTE
                case 2: // ASCII
                case 6: // SBYTE
                case 7: // UNDEFINED
                    return new byte[length];
                case 3: // SHORT
                case 8: // SSHORT
                    return new int[length];  // Store as int for consistency
                case 4: // LONG
                case 9: // SLONG
                case 13: // IFD
                    return new long[length];
                case 5: // RATIONAL
                case 10: // SRATIONAL
                    return new long[length * 2];  // Numerator and denominator
                case 11: // FLOAT
                    return new float[length];
                case 12: // DOUBLE
                    return new double[length];
                case 16: // LONG8
                case 17: // SLONG8
                case 18: // IFD8
                    return new long[length];
                default:
                    throw new IllegalArgumentException("Invalid field type: " + fieldType);
            }
        }
        
        /**
         * Fetches the whole range in one read, itemSize times length bytes from arrayOffset, and
         * decodes every item, overwriting items that get loaded earlier. It returns the internal
         * array itself, which ImageFileDirectory then stores as the decoded value.
         */
        public synchronized Object loadAll() throws IOException {
            if (fullyLoaded) {
                return data;
            }
            
            // Fetch all data
            byte[] raw = source.fetchSlice(new Slice(arrayOffset, itemSize * length));
            parseIntoArray(raw, 0, length);
            
            // Mark all as loaded
            Arrays.fill(loadedMask, (byte) 0xFF);
            fullyLoaded = true;
            
            return data;
        }
        
        /**
         * Returns a cached item when its bit is set; otherwise it fetches only that item's bytes,
         * decodes them and sets the bit. For example, index 10 uses mask byte 1 and bit 1 << 2 =
         * 4. A failed fetch throws before the bit is set, so the item is tried again on the next
         * call.
         */
        public synchronized Object get(int index) throws IOException {
            if (index < 0 || index >= length) {
                throw new IndexOutOfBoundsException("Index " + index + " out of bounds for length " + length);
            }
            
            // Check if already loaded
            int byteIndex = index / 8;
            int bitMask = 1 << (index % 8);
            if ((loadedMask[byteIndex] & bitMask) != 0) {
                return getFromArray(index);
            }
            
            // Load just this item
            long offset = arrayOffset + (long) index * itemSize;
            byte[] raw = source.fetchSlice(new Slice(offset, itemSize));
            parseIntoArray(raw, index, 1);
            
            // Mark as loaded
            loadedMask[byteIndex] |= bitMask;
            
            return getFromArray(index);
        }
        
        /**
         * raw holds count items back to back from position 0, and item i goes to slot startIndex +
         * i; the absolute ByteBuffer getters leave the position alone. Unsigned types are masked
         * after reading, so SHORT bytes FF FF become 65535 while SSHORT gives -1. LONG8, SLONG8
         * and IFD8 are all read as Java's signed long.
         */
        private void parseIntoArray(byte[] raw, int startIndex, int count) {
            ByteBuffer buffer = ByteBuffer.wrap(raw);
            buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            
            for (int i = 0; i < count; i++) {
                int idx = startIndex + i;
                int bufferOffset = i * itemSize;
                
                switch (fieldType) {
                    case 1: // BYTE
                    case 2: // ASCII
                    case 7: // UNDEFINED
                        ((byte[]) data)[idx] = buffer.get(bufferOffset);
                        break;
                    case 6: // SBYTE
                        ((byte[]) data)[idx] = buffer.get(bufferOffset);
                        break;
                    case 3: // SHORT
                        ((int[]) data)[idx] = buffer.getShort(bufferOffset) & 0xFFFF;
                        break;
                    case 8: // SSHORT
                        ((int[]) data)[idx] = buffer.getShort(bufferOffset);
                        break;
                    case 4: // LONG
                    case 13: // IFD
                        ((long[]) data)[idx] = buffer.getInt(bufferOffset) & 0xFFFFFFFFL;
                        break;
                    case 9: // SLONG
                        ((long[]) data)[idx] = buffer.getInt(bufferOffset);
                        break;
                    case 5: // RATIONAL
                        ((long[]) data)[idx * 2] = buffer.getInt(bufferOffset) & 0xFFFFFFFFL;
                        ((long[]) data)[idx * 2 + 1] = buffer.getInt(bufferOffset + 4) & 0xFFFFFFFFL;
                        break;
                    case 10: // SRATIONAL
                        ((long[]) data)[idx * 2] = buffer.getInt(bufferOffset);
                        ((long[]) data)[idx * 2 + 1] = buffer.getInt(bufferOffset + 4);
                        break;
                    case 11: // FLOAT
                        ((float[]) data)[idx] = buffer.getFloat(bufferOffset);
                        break;
                    case 12: // DOUBLE
                        ((double[]) data)[idx] = buffer.getDouble(bufferOffset);
                        break;
                    case 16: // LONG8
                    case 17: // SLONG8
                    case 18: // IFD8
                        ((long[]) data)[idx] = buffer.getLong(bufferOffset);
                        break;
                }
            }
        }
        
        /**
         * Rational arrays store pairs, so for those types this returns item index as its numerator
         * and denominator, the form a single rational is read in.
         */
        private Object getFromArray(int index) {
            if (fieldType == 5 || fieldType == 10) {
                // The copy is new, so changing it leaves the cached pair intact; other types come
                // back boxed.
                return Arrays.copyOfRange((long[]) data, index * 2, index * 2 + 2);
            } else if (data instanceof byte[]) {
                return ((byte[]) data)[index];
            } else if (data instanceof int[]) {
                return ((int[]) data)[index];
            } else if (data instanceof long[]) {
                return ((long[]) data)[index];
            } else if (data instanceof float[]) {
                return ((float[]) data)[index];
            } else if (data instanceof double[]) {
                return ((double[]) data)[index];
            } else {
                throw new IllegalStateException("Unknown array type");
            }
        }
    }

    /**
     * Each map is copied into a new ConcurrentHashMap, so later loads change only this directory's
     * maps and not the caller's.
     */
    public ImageFileDirectory(Map<Integer, Object> actualizedFields,
                            Map<Integer, Supplier<Object>> deferredFields,
                            Map<Integer, DeferredArray> deferredArrays,
                            long nextIFDByteOffset) {
        this.actualizedFields = new ConcurrentHashMap<>(actualizedFields);
        this.deferredFields = new ConcurrentHashMap<>(deferredFields);
        this.deferredFieldsBeingResolved = new ConcurrentHashMap<>();
        this.deferredArrays = new ConcurrentHashMap<>(deferredArrays);
        this.nextIFDByteOffset = nextIFDByteOffset;
    }

    public long getNextIFDByteOffset() { return nextIFDByteOffset; }

    /**
     * True for a tag in any form, loaded or not; it never triggers a load. Tags may be given by
     * name or by number, as parseGeoKeyDirectory does.
     */
    public boolean hasTag(Object tagIdentifier) {
        int tag = Globals.resolveTag(tagIdentifier);
        return actualizedFields.containsKey(tag) || 
               deferredFields.containsKey(tag) || 
               deferredArrays.containsKey(tag);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Object tagIdentifier) {
        int tag = Globals.resolveTag(tagIdentifier);
        
        if (deferredFields.containsKey(tag) || deferredArrays.containsKey(tag)) {
            Globals.TagDefinition tagDef = Globals.getTagDefinition(tag);
            String tagName = tagDef != null ? tagDef.name : "Tag" + tag;
            throw new IllegalStateException(
                "Field '" + tagName + "' (" + tag + ") is deferred. " +
                "Use loadValue() to load it."
            );
        }

        return (T) actualizedFields.get(tag);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T loadValue(Object tagIdentifier) throws IOException {
        int tag = Globals.resolveTag(tagIdentifier);
        
        if (actualizedFields.containsKey(tag)) {
            return (T) actualizedFields.get(tag);
        }

        if (deferredFieldsBeingResolved.containsKey(tag)) {
            return (T) deferredFieldsBeingResolved.get(tag);
        }

        if (deferredFields.containsKey(tag)) {
            // Removed only once loaded, so if the loader throws, later calls try it again.
            Supplier<Object> loader = deferredFields.get(tag);
            try {
                Object value = loader.get();
                actualizedFields.put(tag, value);
                deferredFields.remove(tag);
                return (T) value;
            } catch (RuntimeException e) {
                // The parser's loaders wrap IOException in RuntimeException. Unwrapping it here
                // lets callers catch the checked IOException, while other runtime failures pass
                // through unchanged.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw e;
            }
        }
        
        if (deferredArrays.containsKey(tag)) {
            DeferredArray array = deferredArrays.get(tag);
            // For a full array load, return the whole array, which is actualized from now on
            Object value = array.loadAll();
            // From now on the tag is a plain array, so loadValueIndexed indexes it directly
            // instead of going through DeferredArray.
            actualizedFields.put(tag, value);
            deferredArrays.remove(tag);
            return (T) value;
        }

        return null;
    }
    
    /**
     * Relies on the concurrent maps and on DeferredArray's own locking rather than being
     * synchronized. For a deferred array only the one item is fetched, and the array stays
     * deferred. A tag with a Supplier loader is loaded whole through loadValue and then indexed.
     * Returns null for an absent tag.
     */
    public Object loadValueIndexed(Object tagIdentifier, int index) throws IOException {
        int tag = Globals.resolveTag(tagIdentifier);
        
        if (actualizedFields.containsKey(tag)) {
            Object value = actualizedFields.get(tag);
            // A decoded value that is not an array, such as a String or a boxed scalar, makes
            // getArrayElement throw IllegalArgumentException.
            return getArrayElement(value, index);
        }
        
        DeferredArray array = deferredArrays.get(tag);
        if (array != null) {
            return array.get(index);
        }
        
        if (hasTag(tag)) {
            Object value = loadValue(tag);
            return getArrayElement(value, index);
        }
        
        return null;
    }
    
    private Object getArrayElement(Object array, int index) {
        if (array instanceof int[]) {
            return ((int[]) array)[index];
        } else if (array instanceof long[]) {
            return ((long[]) array)[index];
        } else if (array instanceof double[]) {
            return ((double[]) array)[index];
        } else if (array instanceof float[]) {
            return ((float[]) array)[index];
        } else if (array instanceof short[]) {
            return ((short[]) array)[index];
        } else if (array instanceof byte[]) {
            return ((byte[]) array)[index];
        } else if (array instanceof Object[]) {
            return ((Object[]) array)[index];
        } else {
            throw new IllegalArgumentException("Value is not an array: " + array.getClass());
        }
    }

    /**
     * Decodes the GeoTIFF GeoKeyDirectory: four header shorts, the fourth being the key count,
     * then four shorts per key giving key id, tag location, count and value offset. It uses
     * getValue, so the directory and every tag it refers to must already be decoded, or
     * IllegalStateException follows. Returns null when the tag is absent.
     */
    public Map<String, Object> parseGeoKeyDirectory() {
        int[] rawDirectory = getValue("GeoKeyDirectory");
        if (rawDirectory == null) {
            return null;
        }
        
        Map<String, Object> geoKeyDirectory = new HashMap<>();
        int numKeys = rawDirectory[3];
        
        // Key entries start at index 4; with 2 keys, i takes 4 and 8 and stops after i <= 8.
        for (int i = 4; i <= numKeys * 4; i += 4) {
            int keyId = rawDirectory[i];
            int location = rawDirectory[i + 1];
            int count = rawDirectory[i + 2];
            int offset = rawDirectory[i + 3];
            
            Object value;
            String keyName = Globals.getGeoKeyName(keyId);
            if (keyName == null) {
                keyName = "GeoKey" + keyId;
            }
            
            // Location 0 means the value offset field holds the value itself.
            if (location == 0) {
                value = offset;
            } else {
                Object tagValue = getValue(location);
                if (tagValue == null) {
                    throw new IllegalStateException("Could not get value of geoKey '" + keyName + "'");
                }
                if (tagValue instanceof String) {
                    // The count includes the closing '|' of the GeoTIFF ASCII parameters, so that
                    // character is dropped, e.g. offset 0 and count 7 on "WGS 84|" give "WGS 84".
                    value = ((String) tagValue).substring(offset, offset + count - 1);
                } else if (tagValue instanceof double[]) {
                    double[] arr = (double[]) tagValue;
                    // A single item comes back as a boxed scalar, more than one as a copied
                    // subarray.
                    if (count == 1) {
                        value = arr[offset];
                    } else {
                        value = Arrays.copyOfRange(arr, offset, offset + count);
                    }
                } else if (tagValue instanceof int[]) {
                    int[] arr = (int[]) tagValue;
                    if (count == 1) {
                        value = arr[offset];
                    } else {
                        value = Arrays.copyOfRange(arr, offset, offset + count);
                    }
                } else {
                    value = tagValue;
                }
            }
            
            geoKeyDirectory.put(keyName, value);
        }
        
        return geoKeyDirectory;
    }

    /**
     * Includes only decoded tags, so deferred ones appear only after loadValue. Unknown tags are
     * named "Tag" plus their number, and values go in as stored, without copying.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<Integer, Object> entry : actualizedFields.entrySet()) {
            Globals.TagDefinition tagDef = Globals.getTagDefinition(entry.getKey());
            String tagName = tagDef != null ? tagDef.name : "Tag" + entry.getKey();
            result.put(tagName, entry.getValue());
        }
        return result;
    }
}
