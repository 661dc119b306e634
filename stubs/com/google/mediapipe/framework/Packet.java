// Stand-in for MediaPipe's graph packet (com.google.mediapipe:solution-core, not served by Maven Central):
// a value with the timestamp it was produced for, held on the Java side instead of in native memory.
package com.google.mediapipe.framework;

public class Packet {
    private final Object value;
    private final long timestamp;

    private Packet(Object value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public static Packet create(Object value, long timestamp) {
        return new Packet(value, timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getValue() {
        return value;
    }
}
