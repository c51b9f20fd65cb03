package com.beltevik.fyuse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A shape drawn from a vertex array: the GL primitive type and the (x, y, z) coordinates, kept in
 * a native-order buffer that glVertexAttribPointer can read.
 */
public class GLShape {
    protected int drawType;
    protected float[] coords;
    protected FloatBuffer vertexBuffer;

    protected void init(int drawType, float[] coords) {
        this.drawType = drawType;
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(coords);
        vertexBuffer.position(0);
        setCoords(coords);
    }

    public void setCoords(float[] coords) {
        this.coords = coords;
    }
}
