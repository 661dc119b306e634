/*
 * Holds the fields of one collected chunk as final public values; the package-private constructor
 * means instances come from this package or native code, such as ChunkData.getChunkPayload.
 */
package ai.dordevik.dfx;

public class ChunkPayload {
    /**
     * Stored as a byte rather than a boolean, so toString prints it as a number.
     */
    public final byte      valid;

    public final long      startFrame;
    public final long      endFrame;
    public final long      chunkNumber;
    public final long      numberChunks;
    public final long      firstChunkStartTime_s;
    public final long      startTime_s;
    public final long      endTime_s;
    public final float     duration_s;

    /**
     * The constructor stores both arrays by reference without copying, so their contents stay
     * mutable through these fields.
     */
    public final byte[]    payload;
    public final byte[]    metadata;

    ChunkPayload(byte valid,
          long startFrame, long endFrame, long chunkNumber, long numberChunks,
          long firstChunkStartTime_s, long startTime_s, long endTime_s, float duration_s,
          byte[] payload, byte[] metadata)
    {
        this.valid                  = valid;

        this.startFrame             = startFrame;
        this.endFrame               = endFrame;
        this.chunkNumber            = chunkNumber;
        this.numberChunks           = numberChunks;

        this.firstChunkStartTime_s  = firstChunkStartTime_s;
        this.startTime_s            = startTime_s;
        this.endTime_s              = endTime_s;
        this.duration_s             = duration_s;

        this.payload                = payload;
        this.metadata               = metadata;
    }

    /**
     * Only the valid flag, chunk number and frame range are printed; the times, duration and byte
     * arrays are left out.
     */
    public String toString() {
        return "ChunkPayload: [valid=" + valid + ",chunk#=" + chunkNumber + ",startFrame=" + startFrame + ",endFrame=" + endFrame + "]";
    }
}
