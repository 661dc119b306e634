/*
 * Wraps a native chunk-data object held by a long handle, and hands its contents out as a
 * ChunkPayload built by native code; the object is released once, by close or otherwise by
 * finalize.
 */
package ai.dordevik.dfx;

import java.io.Closeable;

public class ChunkData implements Closeable
{
    private long handle;

    ChunkData(long handle) {
        this.handle = handle;
    }

    @Override
    public void close() {
        // A zero handle marks the object as already released, so a second close, or finalize after
        // close, skips the native destroy.
        if (handle != 0) {
            dfx_chunk_data_destroy(handle);
            handle = 0;
        }
    }

    @Override
    protected void finalize() {
        if (handle != 0) {
            dfx_chunk_data_destroy(handle);
            handle = 0;
        }
    }

    public ChunkPayload getChunkPayload() {
        return dfx_chunk_data_get_chunk_payload(handle);
    }
    private static native void dfx_chunk_data_destroy(long chunkData);
    private static native ChunkPayload dfx_chunk_data_get_chunk_payload(long chunkData);
}
