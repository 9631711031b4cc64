/*
 * Defines the byte-range reading contract. Subclasses supply fetchSlice, and fetch calls it once
 * per slice, in list order. By default the size is unknown and close does nothing.
 */
package org.renreza.geotiff.source;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseSource implements Closeable {
    public List<byte[]> fetch(List<Slice> slices) throws IOException {
        List<byte[]> results = new ArrayList<>(slices.size());
        for (Slice slice : slices) {
            results.add(fetchSlice(slice));
        }
        return results;
    }

    public abstract byte[] fetchSlice(Slice slice) throws IOException;

    public Long getFileSize() {
        // Null means the size is unknown. Subclasses that know it override this.
        return null;
    }

    @Override
    public void close() throws IOException {
        // Default implementation does nothing
    }
}
