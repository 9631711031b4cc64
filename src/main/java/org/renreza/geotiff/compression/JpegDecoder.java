package org.renreza.geotiff.compression;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Compression 7: a JPEG stream per strip or tile, sharing the image's JPEGTables. Samples are
 * given as stored, without colour conversion, so YCbCr data stays YCbCr.
 */
public class JpegDecoder extends BaseDecoder {

    public JpegDecoder(DecoderParameters parameters) {
        super(parameters);
    }

    @Override
    protected byte[] decodeBlock(byte[] data) throws IOException {
        byte[] stream = data;
        byte[] tables = parameters.getJpegTables();
        // Tables of 4 bytes or fewer carry nothing between the start and end markers, so the block
        // is used alone. Example: 100 bytes of tables and a 500-byte block give a 596-byte stream.
        if (tables != null && tables.length > 4) {
            // The tables without their end marker, then the block without its start marker.
            stream = new byte[tables.length - 2 + data.length - 2];
            System.arraycopy(tables, 0, stream, 0, tables.length - 2);
            System.arraycopy(data, 2, stream, tables.length - 2, data.length - 2);
        }
        // The first JPEG reader registered with ImageIO is used.
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IOException("No JPEG reader available");
        }
        ImageReader reader = readers.next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(stream))) {
            reader.setInput(input);
            // readRaster returns stored samples without colour conversion. This keeps YCbCr as it
            // is.
            Raster raster = reader.readRaster(0, null);
            int[] samples = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[]) null);
            byte[] decoded = new byte[samples.length];
            for (int i = 0; i < samples.length; i++) {
                // Only the low 8 bits of each sample are kept, which fits 8-bit JPEG samples.
                decoded[i] = (byte) samples[i];
            }
            return decoded;
        } finally {
            // The reader is disposed even when decoding fails.
            reader.dispose();
        }
    }
}
