package org.renreza.geotiff;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.renreza.geotiff.compression.BaseDecoder;
import org.renreza.geotiff.compression.DecoderParameters;
import org.renreza.geotiff.compression.DecoderRegistry;

/**
 * Thread pool for concurrent decoding operations.
 */
public class Pool implements Closeable {

    private final ExecutorService executor;
    private final int size;

    /**
     * Create a pool with default size (number of CPU cores).
     */
    public Pool() {
        // One thread per available processor.
        this(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Create a pool with specified size.
     * If size is 0 or negative, no dedicated executor is created.
     */
    public Pool(int size) {
        this.size = size;
        if (size > 0) {
            // Threads of this executor are non-daemon and keep the JVM alive until close() is
            // called.
            this.executor = Executors.newFixedThreadPool(size);
        } else {
            this.executor = null; // No dedicated executor
        }
    }

    /**
     * Get the pool size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Bind decoder parameters to this pool, creating a BoundDecoder.
     *
     * @param compression Compression type
     * @param parameters Decoder parameters
     * @return BoundDecoder instance
     */
    public BoundDecoder bindParameters(int compression, DecoderParameters parameters) {
        return new BoundDecoder(this, compression, parameters);
    }

    /**
     * Decode data asynchronously, on the pool's executor or on the common pool if there is none.
     *
     * @param compression Compression type
     * @param parameters Decoder parameters
     * @param data Compressed data
     * @return Future with decoded data (or CompletableFuture if no pool)
     */
    public Future<byte[]> decode(int compression, DecoderParameters parameters, byte[] data) {
        // If pool size is 0 or negative, run on the common fork-join pool
        if (executor == null) {
            // Without an executor, work runs on the common ForkJoinPool; checked IOExceptions are
            // wrapped so get() reports them as an ExecutionException cause.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    BaseDecoder decoder = DecoderRegistry.getDecoder(compression, parameters);
                    return decoder.decode(data);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        }

        // Otherwise, use thread pool for async execution
        return executor.submit(() -> {
            BaseDecoder decoder = DecoderRegistry.getDecoder(compression, parameters);
            return decoder.decode(data);
        });
    }

    /**
     * Synchronously decode data (bypasses pool, useful for testing or when pool size is 0).
     */
    public byte[] decodeSync(int compression, DecoderParameters parameters, byte[] data) throws IOException {
        BaseDecoder decoder = DecoderRegistry.getDecoder(compression, parameters);
        return decoder.decode(data);
    }

    /**
     * Bound decoder that holds pre-configured decoder parameters.
     */
    public static class BoundDecoder {
        private final Pool pool;
        private final int compression;
        private final DecoderParameters parameters;

        public BoundDecoder(Pool pool, int compression, DecoderParameters parameters) {
            this.pool = pool;
            this.compression = compression;
            this.parameters = parameters;
        }

        /**
         * Blocks until decoding finishes, so the pool bounds concurrency rather than letting the
         * caller overlap work.
         */
        public byte[] decode(byte[] data) throws IOException {
            // If pool is null or size is 0, decode synchronously
            if (pool == null || pool.executor == null) {
                return DecoderRegistry.getDecoder(compression, parameters).decode(data);
            }

            // Otherwise, use async decoding
            try {
                return pool.decode(compression, parameters, data).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Decoding interrupted", e);
            } catch (ExecutionException e) {
                // Unwraps IOException so callers see the same exception type as synchronous
                // decoding.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new IOException("Decoding failed", e.getCause());
            }
        }
    }

    @Override
    public void close() {
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits up to 60 seconds for queued decodes to finish before forcing interruption.
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
