/*
 * Wraps one fixed slot of a shared pool ByteBuffer as its own slice, so each buffer from
 * RecycledImageBufferPool reads and writes only its own bytes, indexed from 0.
 */
package com.beltevik.fyuse;

import java.nio.ByteBuffer;

public class RecycledImageBuffer {
    private final String TAG = "RecycledImageBuffer";

    private int index;
    private int position;
    private int sizeBytes;
    String tag;

    private ByteBuffer buffer;

    /**
     * The slot starts at index × 3110400, so index 2 begins at 6220800. Setting limit then
     * position and slicing gives a buffer of capacity sizeBytes. This changes the pool's limit and
     * position, which is why the pool constructs it under its lock. If position + sizeBytes
     * exceeds the pool's capacity, limit throws IllegalArgumentException.
     */
    RecycledImageBuffer(ByteBuffer pool, int index, int sizeBytes, String tag) {
        this.index = index;
        // each slot holds one 1920x1080 frame at 1.5 bytes per pixel
        this.position = (int) (index * (1920L * 1080 * 3 / 2));
        this.sizeBytes = sizeBytes;
        this.tag = tag;

        pool.limit(this.position + sizeBytes);
        pool.position(this.position);
        this.buffer = pool.slice();
        this.buffer.rewind();
    }

    public String toString() {
        // For the heap pool, arrayOffset equals the slot's start position.
        String result = tag + "," + position + "," + sizeBytes + "," + buffer.arrayOffset();
        return result;
    }

    public int index() {
        return index;
    }
    public int position() {
        return position;
    }
    public int sizeBytes() {
        return sizeBytes;
    }
    public String tag() {
        return tag;
    }
    public ByteBuffer buffer() {
        return buffer;
    }
}
