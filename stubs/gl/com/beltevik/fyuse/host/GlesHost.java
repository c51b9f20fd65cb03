package com.beltevik.fyuse.host;

import java.nio.Buffer;

/**
 * The natives of libgleshost (stubs/gl/gles_host.c): OpenGL ES 2.0 on Mesa's software renderer,
 * a context per calling thread. Used by ShadowGLES20 and ShadowGLUtils only.
 */
final class GlesHost {
    static {
        System.loadLibrary("gleshost");
    }

    private GlesHost() {
    }

    static native boolean available();
    static native void activeTexture(int texture);
    static native void attachShader(int program, int shader);
    static native void bindFramebuffer(int target, int framebuffer);
    static native void bindRenderbuffer(int target, int renderbuffer);
    static native void bindTexture(int target, int texture);
    static native void blendFunc(int sfactor, int dfactor);
    static native int checkFramebufferStatus(int target);
    static native void clear(int mask);
    static native void clearColor(float red, float green, float blue, float alpha);
    static native void compileShader(int shader);
    static native int createProgram();
    static native int createShader(int type);
    static native void deleteProgram(int program);
    static native void deleteShader(int shader);
    static native void disable(int cap);
    static native void disableVertexAttribArray(int index);
    static native void drawArrays(int mode, int first, int count);
    static native void enable(int cap);
    static native void enableVertexAttribArray(int index);
    static native void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
    static native void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
    static native int getError();
    static native void linkProgram(int program);
    static native void pixelStorei(int pname, int param);
    static native void renderbufferStorage(int target, int internalformat, int width, int height);
    static native void texParameteri(int target, int pname, int param);
    static native void uniform1f(int location, float x);
    static native void uniform1i(int location, int x);
    static native void uniform2f(int location, float x, float y);
    static native void useProgram(int program);
    static native void viewport(int x, int y, int width, int height);
    static native void genTextures(int n, int[] textures, int offset);
    static native void deleteTextures(int n, int[] textures, int offset);
    static native void genFramebuffers(int n, int[] framebuffers, int offset);
    static native void deleteFramebuffers(int n, int[] framebuffers, int offset);
    static native void genRenderbuffers(int n, int[] renderbuffers, int offset);
    static native void deleteRenderbuffers(int n, int[] renderbuffers, int offset);
    static native int getProgramiv(int program, int pname);
    static native int getShaderiv(int shader, int pname);
    static native String getProgramInfoLog(int program);
    static native String getShaderInfoLog(int shader);
    static native void shaderSource(int shader, String source);
    static native int getAttribLocation(int program, String name);
    static native int getUniformLocation(int program, String name);
    static native void uniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset);
    static native void texImage2D(int target, int level, int internalformat, int width, int height, int border,
                                  int format, int type, Buffer pixels, long byteOffset);
    static native void readPixels(int x, int y, int width, int height, int format, int type, Buffer pixels,
                                  long byteOffset);
    static native void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                           Buffer pointer, long byteOffset);
}
