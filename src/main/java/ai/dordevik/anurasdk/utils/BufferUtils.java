/*
 * Copies Java arrays into direct buffers in the platform's native byte order, rewound to position
 * 0, as native code such as OpenGL reads them. Each overload allocates element count × element
 * size bytes; only the float-array variant can refill a buffer passed in by the caller instead.
 */
package ai.dordevik.anurasdk.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public class BufferUtils {
    public static FloatBuffer getNativeOrderBuffer(float[] floatArray) {
        return getNativeOrderBuffer(floatArray, null);
    }

    /**
     * A given buffer is written from its current position and then rewound; it is neither cleared
     * nor resized, so it needs room for the whole array from that position.
     */
    public static FloatBuffer getNativeOrderBuffer(float[] floatArray, FloatBuffer floatBuffer) {
        if (floatBuffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(floatArray.length * Float.BYTES);
            byteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer newFloatBuffer = byteBuffer.asFloatBuffer();
            newFloatBuffer.put(floatArray);
            newFloatBuffer.position(0);
            return newFloatBuffer;
        } else {
            floatBuffer.put(floatArray);
            floatBuffer.position(0);
            return floatBuffer;
        }
    }

    /**
     * Unboxes into a float array first; a null element throws during unboxing.
     */
    public static FloatBuffer getNativeOrderBuffer(List<Float> floatList) {
        float[] floatArray = new float[floatList.size()];
        int i = 0;

        for (Float f : floatList) {
            floatArray[i++] = f;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(floatList.size() * Float.BYTES);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(floatArray);
        floatBuffer.position(0);
        return floatBuffer;
    }

    public static ShortBuffer getNativeOrderBuffer(short[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * Short.BYTES);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        shortBuffer.put(array);
        shortBuffer.position(0);
        return shortBuffer;
    }

    public static IntBuffer getNativeOrderBuffer(int[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * Integer.BYTES);
        byteBuffer.order(ByteOrder.nativeOrder());
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(array);
        intBuffer.position(0);
        return intBuffer;
    }
}
