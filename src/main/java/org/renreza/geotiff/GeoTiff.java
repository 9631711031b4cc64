package org.renreza.geotiff;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.renreza.geotiff.source.BaseSource;
import org.renreza.geotiff.source.FileSource;
import org.renreza.geotiff.source.Slice;

/**
 * A GeoTIFF or BigTIFF file: reads its header and gives its images (IFDs) in file order.
 */
public class GeoTiff implements Closeable {

    /**
     * Thrown for a file that is not a TIFF or an image that does not exist.
     */
    public static class GeoTiffException extends IOException {
        /**
         * This extends IOException, so callers handle format errors together with read errors.
         */
        public GeoTiffException(String message) {
            super(message);
        }
    }

    private final BaseSource source;
    private final boolean littleEndian;
    private final boolean bigTiff;
    private final boolean cache;
    private final long firstIFDOffset;
    /** Directories parsed so far, in chain order. */
    private final List<ImageFileDirectory> fileDirectories = new ArrayList<>();

    private GeoTiff(BaseSource source, boolean littleEndian, boolean bigTiff, long firstIFDOffset, boolean cache) {
        this.source = source;
        this.littleEndian = littleEndian;
        this.bigTiff = bigTiff;
        this.firstIFDOffset = firstIFDOffset;
        this.cache = cache;
    }

    /**
     * Opens the file at path; with cache, decoded tiles are kept for later reads.
     */
    public static GeoTiff fromFile(Path path, boolean cache) throws IOException {
        // If the header is rejected, the caller never receives a GeoTiff to close, so the source
        // is closed here.
        FileSource source = new FileSource(path);
        try {
            return fromSource(source, cache);
        } catch (IOException e) {
            source.close();
            throw e;
        }
    }

    /**
     * Opens a GeoTIFF read from the given source, for example an ArrayBufferSource over bytes.
     */
    public static GeoTiff fromSource(BaseSource source, boolean cache) throws IOException {
        // 16 bytes hold a BigTIFF header, and a classic header needs only 8. A short file can
        // return fewer bytes than requested.
        byte[] header = source.fetchSlice(new Slice(0, 16));
        if (header.length < 8) {
            throw new GeoTiffException("File too short to be a TIFF");
        }
        boolean littleEndian;
        if (header[0] == 'I' && header[1] == 'I') {
            littleEndian = true;
        } else if (header[0] == 'M' && header[1] == 'M') {
            littleEndian = false;
        } else {
            throw new GeoTiffException("Invalid byte order value");
        }
        // Only 2- and 4-byte reads happen here, so the BigTIFF flag does not matter yet.
        DataSlice dataSlice = new DataSlice(header, 0, littleEndian, false);
        int magic = dataSlice.readUint16(2);
        // Classic TIFF: the magic 42 is at bytes 2-3, and the first IFD offset is at bytes 4-7.
        if (magic == 42) {
            return new GeoTiff(source, littleEndian, false, dataSlice.readUint32(4), cache);
        } else if (magic == 43 && header.length >= 16) {
            dataSlice = new DataSlice(header, 0, littleEndian, true);
            if (dataSlice.readUint16(4) != 8) {
                throw new GeoTiffException("Unsupported offset byte size in BigTIFF header");
            }
            return new GeoTiff(source, littleEndian, true, dataSlice.readUint64(8), cache);
        }
        throw new GeoTiffException("Invalid magic number: " + magic);
    }

    /**
     * Parses directories along the chain until the one at index, or the end of the chain.
     */
    private synchronized boolean parseUntil(int index) throws IOException {
        // This is synchronized so that concurrent callers cannot append the same directory twice.
        // A next offset of 0 ends the chain, and the method returns false if it ends before index.
        ImageFileDirectoryParser parser = new ImageFileDirectoryParser(source, littleEndian, bigTiff);
        while (fileDirectories.size() <= index) {
            long next = fileDirectories.isEmpty() ? firstIFDOffset
                    : fileDirectories.get(fileDirectories.size() - 1).getNextIFDByteOffset();
            if (next == 0) {
                return false;
            }
            fileDirectories.add(parser.parseFileDirectoryAt(next));
        }
        return true;
    }

    /**
     * Returns the number of images, walking the whole IFD chain.
     */
    public int getImageCount() throws IOException {
        // The list never reaches this size, so only the zero offset at the end of the chain stops
        // the walk.
        parseUntil(Integer.MAX_VALUE - 1);
        return fileDirectories.size();
    }

    /**
     * Returns the image at index, counted from 0 in file order.
     */
    public GeoTiffImage getImage(int index) throws IOException {
        // A negative index is rejected before any parsing.
        if (index < 0 || !parseUntil(index)) {
            throw new GeoTiffException("No image at index " + index);
        }
        // Each call builds a new GeoTiffImage over the same parsed directory and shared source.
        return new GeoTiffImage(fileDirectories.get(index), littleEndian, cache, source);
    }

    @Override
    public void close() throws IOException {
        // Images taken from this GeoTiff use this same source, so they cannot read after close.
        source.close();
    }
}
