package com.beltevik.fyuse.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Stands in for the device's GLES20 under Robolectric (registered in robolectric.properties): the
 * calls the app's GL code makes go to Mesa's software renderer through GlesHost, so shaders run,
 * textures and framebuffers hold pixels, and glReadPixels gives what was drawn. Calls not listed
 * here stay Robolectric's no-ops.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {

    @Implementation protected static void glActiveTexture(int texture) { GlesHost.activeTexture(texture); }
    @Implementation protected static void glAttachShader(int program, int shader) { GlesHost.attachShader(program, shader); }
    @Implementation protected static void glBindFramebuffer(int target, int framebuffer) { GlesHost.bindFramebuffer(target, framebuffer); }
    @Implementation protected static void glBindRenderbuffer(int target, int renderbuffer) { GlesHost.bindRenderbuffer(target, renderbuffer); }
    @Implementation protected static void glBindTexture(int target, int texture) { GlesHost.bindTexture(target, texture); }
    @Implementation protected static void glBlendFunc(int sfactor, int dfactor) { GlesHost.blendFunc(sfactor, dfactor); }
    @Implementation protected static int glCheckFramebufferStatus(int target) { return GlesHost.checkFramebufferStatus(target); }
    @Implementation protected static void glClear(int mask) { GlesHost.clear(mask); }
    @Implementation protected static void glClearColor(float r, float g, float b, float a) { GlesHost.clearColor(r, g, b, a); }
    @Implementation protected static void glCompileShader(int shader) { GlesHost.compileShader(shader); }
    @Implementation protected static int glCreateProgram() { return GlesHost.createProgram(); }
    @Implementation protected static int glCreateShader(int type) { return GlesHost.createShader(type); }
    @Implementation protected static void glDeleteProgram(int program) { GlesHost.deleteProgram(program); }
    @Implementation protected static void glDeleteShader(int shader) { GlesHost.deleteShader(shader); }
    @Implementation protected static void glDisable(int cap) { GlesHost.disable(cap); }
    @Implementation protected static void glDisableVertexAttribArray(int index) { GlesHost.disableVertexAttribArray(index); }
    @Implementation protected static void glDrawArrays(int mode, int first, int count) { GlesHost.drawArrays(mode, first, count); }
    @Implementation protected static void glEnable(int cap) { GlesHost.enable(cap); }
    @Implementation protected static void glEnableVertexAttribArray(int index) { GlesHost.enableVertexAttribArray(index); }
    @Implementation protected static void glFramebufferRenderbuffer(int target, int attachment, int rbtarget, int rb) { GlesHost.framebufferRenderbuffer(target, attachment, rbtarget, rb); }
    @Implementation protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) { GlesHost.framebufferTexture2D(target, attachment, textarget, texture, level); }
    @Implementation protected static int glGetError() { return GlesHost.getError(); }
    @Implementation protected static void glLinkProgram(int program) { GlesHost.linkProgram(program); }
    @Implementation protected static void glPixelStorei(int pname, int param) { GlesHost.pixelStorei(pname, param); }
    @Implementation protected static void glRenderbufferStorage(int target, int format, int width, int height) { GlesHost.renderbufferStorage(target, format, width, height); }
    @Implementation protected static void glTexParameteri(int target, int pname, int param) { GlesHost.texParameteri(target, pname, param); }
    @Implementation protected static void glUniform1f(int location, float x) { GlesHost.uniform1f(location, x); }
    @Implementation protected static void glUniform1i(int location, int x) { GlesHost.uniform1i(location, x); }
    @Implementation protected static void glUniform2f(int location, float x, float y) { GlesHost.uniform2f(location, x, y); }
    @Implementation protected static void glUseProgram(int program) { GlesHost.useProgram(program); }
    @Implementation protected static void glViewport(int x, int y, int width, int height) { GlesHost.viewport(x, y, width, height); }
    @Implementation protected static void glGenTextures(int n, int[] textures, int offset) { GlesHost.genTextures(n, textures, offset); }
    @Implementation protected static void glDeleteTextures(int n, int[] textures, int offset) { GlesHost.deleteTextures(n, textures, offset); }
    @Implementation protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) { GlesHost.genFramebuffers(n, framebuffers, offset); }
    @Implementation protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) { GlesHost.deleteFramebuffers(n, framebuffers, offset); }
    @Implementation protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) { GlesHost.genRenderbuffers(n, renderbuffers, offset); }
    @Implementation protected static void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset) { GlesHost.deleteRenderbuffers(n, renderbuffers, offset); }
    @Implementation protected static String glGetProgramInfoLog(int program) { return GlesHost.getProgramInfoLog(program); }
    @Implementation protected static String glGetShaderInfoLog(int shader) { return GlesHost.getShaderInfoLog(shader); }
    @Implementation protected static void glShaderSource(int shader, String source) { GlesHost.shaderSource(shader, source); }
    @Implementation protected static int glGetAttribLocation(int program, String name) { return GlesHost.getAttribLocation(program, name); }
    @Implementation protected static int glGetUniformLocation(int program, String name) { return GlesHost.getUniformLocation(program, name); }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = GlesHost.getProgramiv(program, pname);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = GlesHost.getShaderiv(shader, pname);
    }

    @Implementation
    protected static void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        GlesHost.uniformMatrix3fv(location, count, transpose, value, offset);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        Buffer direct = direct(pixels);
        GlesHost.texImage2D(target, level, internalformat, width, height, border, format, type, direct, offset(direct));
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Buffer direct = direct(pixels);
        GlesHost.readPixels(x, y, width, height, format, type, direct, offset(direct));
        if (direct != pixels && pixels instanceof ByteBuffer) {
            ByteBuffer target = ((ByteBuffer) pixels).duplicate();
            target.put((ByteBuffer) direct);
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                                Buffer pointer) {
        GlesHost.vertexAttribPointer(index, size, type, normalized, stride, pointer, offset(pointer));
    }

    /** The buffer itself if it is direct, else a direct copy of its remaining bytes. */
    private static Buffer direct(Buffer buffer) {
        if (buffer == null || buffer.isDirect()) {
            return buffer;
        }
        ByteBuffer source = ((ByteBuffer) buffer).duplicate();
        ByteBuffer copy = ByteBuffer.allocateDirect(source.remaining()).order(ByteOrder.nativeOrder());
        copy.put(source).position(0);
        return copy;
    }

    private static long offset(Buffer buffer) {
        if (buffer == null) {
            return 0;
        }
        int shift = buffer instanceof ByteBuffer ? 0 : buffer instanceof ShortBuffer ? 1
                : (buffer instanceof IntBuffer || buffer instanceof FloatBuffer) ? 2 : 0;
        return (long) buffer.position() << shift;
    }
}
