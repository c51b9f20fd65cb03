/*
 * Builds a flat circle from a fixed ring of 20 vertices, each stored as x, y and z = 0, around a
 * center point, and hands the ring to the inherited init as a triangle fan. setCenter recomputes
 * the same ring and rewrites the vertex buffer in place.
 */
package com.beltevik.fyuse;

import android.opengl.GLES20;

public class GLCircle extends GLShape {

    private static final double RADIANS_TO_DEGREES = 0.017444444444444446;
    private static final int drawType = GLES20.GL_TRIANGLE_FAN;
    private static final float STEP_BY  = 18.0f;
    private static final int FIXED_NO_OF_VERTICES = 20;

    private float x = 0, y = 0, radius = 0.01f;
    private float vertices[] = new float[3*FIXED_NO_OF_VERTICES];

    public GLCircle() {initCircle();    }
    public GLCircle(float x, float y) {

        this.x = x;
        this.y = y;
        initCircle();
    }
    public GLCircle(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        initCircle();
    }
    private void initCircle(){

        calculateVertices(x,y);
        init(drawType, vertices);
    }

    private void calculateVertices(float x, float y){

        // Vertex i sits at angle i*STEP_BY scaled by RADIANS_TO_DEGREES. For example, i=1 gives
        // 18*0.017444 ≈ 0.314, so the steps run from 0 to 342.
        for (int i = 0; i < FIXED_NO_OF_VERTICES; i++) {

            vertices[i * 3 + 0] = (float) (radius * Math.cos(i * RADIANS_TO_DEGREES* STEP_BY) + x);
            vertices[i * 3 + 1] = (float) (radius * Math.sin(i * RADIANS_TO_DEGREES* STEP_BY) + y);
            vertices[i * 3 + 2] = 0.0f;
        }

    }

    public void setCenter(float x, float y) {

        calculateVertices(x,y);
        vertexBuffer.put(vertices);
        // Rewinds after put, which leaves the position past the last vertex.
        vertexBuffer.position(0);
        setCoords(vertices);
    }
}
