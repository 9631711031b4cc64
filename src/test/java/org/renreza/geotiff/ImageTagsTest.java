/*
 * Checks the TIFF tags an image exposes and how ImageFileDirectory handles deferred values. A
 * deferred value is one that lies outside the bytes first read. It stays hidden from getValue and
 * toMap until loadValue or loadValueIndexed fetches it. Concurrent loads of one deferred tag must
 * both get its value, and a failing load must report an IOException on each call.
 */
package org.renreza.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.renreza.geotiff.source.ArrayBufferSource;

class ImageTagsTest {

    @Test
    void readsTheTiffPropertiesOfStripedAndTiledImages() throws IOException {
        GeoTiffImage striped = Fixtures.image("u8.tif");
        assertEquals(40, striped.getWidth());
        assertEquals(32, striped.getHeight());
        // Strips count as tiles the full image width wide, with the rows per strip as tile height:
        // 32 rows at 7 per strip make five strips, the last four rows tall.
        assertEquals(40, striped.getTileWidth());
        assertEquals(7, striped.getTileHeight());
        assertEquals(3, striped.getSamplesPerPixel());
        assertArrayEquals(new int[]{8, 8, 8}, striped.getBitsPerSample());
        // In TIFF codes, sample format 1 is unsigned integer, compression 1 is none and
        // photometric 2 is RGB.
        assertEquals(1, striped.getSampleFormat(2));
        assertEquals(1, striped.getCompression());
        assertEquals(2, striped.getPhotometricInterpretation());
        assertNull(striped.getGdalNoData());

        GeoTiffImage tiled = Fixtures.image("u8_tiled.tif");
        assertEquals(16, tiled.getTileWidth());
        assertEquals(16, tiled.getTileHeight());
        assertTrue(tiled.getFileDirectory().hasTag("TileOffsets"));
        assertFalse(tiled.getFileDirectory().hasTag("StripOffsets"));
    }

    @Test
    void readsGdalNoDataAndSignedSamples() throws IOException {
        GeoTiffImage image = Fixtures.image("i16.tif");
        assertEquals(-9999.0, image.getGdalNoData());
        // Sample format 2 is signed integer; the no-data value is held as text in the tag and
        // returned as a double by getGdalNoData.
        assertEquals(2, image.getSampleFormat(0));
        assertArrayEquals(new int[]{16}, image.getBitsPerSample());
        assertEquals("-9999", image.getFileDirectory().toMap().get("GDAL_NODATA"));
    }

    @Test
    void loadsStripOffsetsLyingOutsideTheFirstBytesRead() throws IOException {
        GeoTiffImage image = Fixtures.image("grey.tif");
        ImageFileDirectory directory = image.getFileDirectory();
        assertEquals(1, image.getTileHeight());
        assertTrue(directory.hasTag("StripOffsets"));
        // With one row per strip there are 300 offsets. The tag is listed, but its value is still
        // deferred: toMap omits it and getValue throws.
        assertFalse(directory.toMap().containsKey("StripOffsets"));
        assertThrows(IllegalStateException.class, () -> directory.getValue("StripOffsets"));

        // One item can be fetched on its own; loadValue then loads the full array, which getValue
        // returns and toMap contains from then on.
        Object last = directory.loadValueIndexed("StripOffsets", 299);
        long[] offsets = directory.loadValue("StripOffsets");
        assertEquals(300, offsets.length);
        assertArrayEquals(offsets, directory.getValue("StripOffsets"));
        assertTrue(directory.toMap().containsKey("StripOffsets"));
        assertEquals(offsets[299], last);
        // 273 is the numeric TIFF tag for StripOffsets, so lookup by number reaches the same
        // array.
        assertEquals(offsets[0], directory.loadValueIndexed(273, 0));

        int[] band = image.readRasters().getSample(0);
        assertEquals((7 * 5 + 13 * 299) % 251, band[299 * 8 + 5]);
    }

    @Test
    void loadsADeferredValueOnceForEveryThreadAndAgainAfterAFailure() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Supplier<Object> slow = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "metadata";
        };
        ImageFileDirectory directory = new ImageFileDirectory(Map.of(), Map.of(42112, slow), Map.of(), 0);
        AtomicReference<Object> second = new AtomicReference<>();
        Thread first = new Thread(() -> assertDoesNotThrow(() -> directory.loadValue(42112)));
        Thread other = new Thread(() -> second.set(assertDoesNotThrow(() -> directory.loadValue(42112))));
        first.start();
        // Waits until the first thread is parked inside the supplier, so the second call starts
        // while the first load is still running.
        while (first.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        other.start();
        // The second thread is expected to block behind the first load; the isAlive check also
        // ends the wait if it finishes instead.
        while (other.isAlive() && other.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        release.countDown();
        first.join();
        other.join();
        assertEquals("metadata", second.get());

        Supplier<Object> failing = () -> {
            throw new UncheckedIOException(new IOException("file cut short"));
        };
        ImageFileDirectory cut = new ImageFileDirectory(Map.of(), Map.of(42112, failing), Map.of(), 0);
        for (int call = 0; call < 2; call++) {
            // The supplier's UncheckedIOException surfaces as a checked IOException, and the
            // second call fails the same way.
            assertThrows(IOException.class, () -> cut.loadValue(42112));
        }
    }

    @Test
    void readsOneItemOfADeferredRationalArrayAsItsPair() throws IOException {
        // Two rationals, 1/2 and 3/4.
        ByteBuffer bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(2).putInt(3).putInt(4);
        ImageFileDirectory.DeferredArray array =
                new ImageFileDirectory.DeferredArray(new ArrayBufferSource(bytes.array()), 0, true, 5, 2);
        // Each rational (TIFF type 5) is two 4-byte numbers, so item 1 starts at byte 8 and comes
        // back as the pair 3, 4.
        assertArrayEquals(new long[]{3, 4}, (long[]) array.get(1));
    }
}
