/*
 * Hands out two reusable heap ByteBuffers in turn, and reallocates one only when the requested
 * size differs from its capacity.
 */
package com.beltevik.fyuse;

import java.nio.ByteBuffer;

public class ByteBufferCache {
    private static final String TAG = "ByteBufferCache";
    private static int size = 2;
    private static int useBufferIndex = 0;
    private static ByteBuffer bufferZero = null;
    private static ByteBuffer bufferOne = null;

    public static int getSize() {
        return size;
    }

    /**
     * Three calls of size 100 return bufferZero, bufferOne, then bufferZero again; a call of size
     * 200 replaces whichever buffer comes next.
     */
    public static ByteBuffer getBuffer(int sz) {
        if (useBufferIndex == 0) {
            if (bufferZero == null || sz != bufferZero.capacity()) {
                bufferZero = ByteBuffer.allocate(sz);
            }
            useBufferIndex = 1;
            return bufferZero;
        } else {
            if (bufferOne == null || sz != bufferOne.capacity()) {
                bufferOne = ByteBuffer.allocate(sz);
            }
            useBufferIndex = 0;
            return bufferOne;
        }
    }
}
