/*
 * Reads byte ranges from a file opened read-only, with its length taken once at construction.
 * Slices are clipped to that cached length. The seek and read run under a lock on the file, so
 * concurrent callers can't move each other's position.
 */
package org.renreza.geotiff.source;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

public class FileSource extends BaseSource {
    private final RandomAccessFile file;
    private final long fileSize;

    public FileSource(Path path) throws IOException {
        this.file = new RandomAccessFile(path.toFile(), "r");
        this.fileSize = file.length();
    }

    public FileSource(String filePath) throws IOException {
        this(Path.of(filePath));
    }

    @Override
    public byte[] fetchSlice(Slice slice) throws IOException {
        long offset = slice.offset;
        int length = slice.length;

        long actualLength = Math.min(length, fileSize - offset);
        // An offset at or past the cached end gives an empty array rather than an error.
        if (actualLength <= 0) {
            return new byte[0];
        }

        byte[] buffer = new byte[(int) actualLength];
        synchronized (file) {
            file.seek(offset);
            int bytesRead = file.read(buffer);
            // One read call may return fewer bytes than asked, so the result is trimmed to what
            // was read.
            if (bytesRead < actualLength) {
                byte[] result = new byte[bytesRead];
                System.arraycopy(buffer, 0, result, 0, bytesRead);
                return result;
            }
            return buffer;
        }
    }

    @Override
    public Long getFileSize() {
        return fileSize;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
