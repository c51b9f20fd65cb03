package com.beltevik.fyuse.filtering;

import android.opengl.GLES20;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.visualization.GLErrorHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport as a quad whose corners (attribute quad_vertex) run
 * from 0 to 1; the fragment shader samples the uniform sampler "texture" on unit 0. Subclasses
 * give their own shaders and hook their uniforms and extra textures in.
 */
public class TextureRenderer {
    private static final String TAG = "TextureRenderer";

    private static final String VERTEX_SHADER = "#version 100\n" +
            "attribute vec2 quad_vertex;" +
            "varying vec2 texture_coordinate;" +
            "void main (){" +
            "    gl_Position = vec4 (quad_vertex * 2.0 - 1.0, 0.0, 1.0);" +
            "    texture_coordinate = quad_vertex;" +
            "}";

    private static final String FRAGMENT_SHADER = "#version 100\n" +
            "uniform sampler2D texture;" +
            "varying highp vec2 texture_coordinate;" +
            "void main (){" +
            "    gl_FragColor = texture2D (texture, texture_coordinate);" +
            "}";

    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    static {
        QUAD.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1}).position(0);
    }

    protected int program_ = 0;
    private int texture_ = 0;
    private int quad_vertex_attribute_ = -1;
    private int texture_uniform_ = -1;

    public void initialize() {
        initializeWithShaders(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    protected void initializeWithShaders(String vertex_shader_source, String fragment_shader_source) {
        program_ = createProgram(vertex_shader_source, fragment_shader_source);

        quad_vertex_attribute_ = GLES20.glGetAttribLocation(program_, "quad_vertex");
        texture_uniform_ = GLES20.glGetUniformLocation(program_, "texture");
        retrieveUniformLocations(program_);
        GLErrorHandler.checkOpenGlErrors();
    }

    /**
     * Compiles both shaders and links them into a program (failures are logged).
     */
    public static int createProgram(String vertex_shader_source, String fragment_shader_source) {
        int vertex_shader = compileShader(GLES20.GL_VERTEX_SHADER, vertex_shader_source);
        int fragment_shader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment_shader_source);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex_shader);
        GLES20.glAttachShader(program, fragment_shader);
        GLES20.glLinkProgram(program);
        int[] status = {0};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            DLog.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDeleteShader(vertex_shader);
        GLES20.glDeleteShader(fragment_shader);
        return program;
    }

    static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = {0};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            DLog.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader) + " in " + source);
        }
        return shader;
    }

    protected void deleteProgram() {
        if (program_ != 0) {
            GLES20.glDeleteProgram(program_);
            program_ = 0;
        }
    }

    protected void bindGLResources() {
    }

    protected void unbindGLResources() {
    }

    protected void setupUniforms() {
    }

    protected void retrieveUniformLocations(int program) {
    }

    public void setTexture(int texture) {
        texture_ = texture;
    }

    public void render() {
        GLES20.glUseProgram(program_);
        bindGLResources();
        setupUniforms();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_);
        GLES20.glUniform1i(texture_uniform_, 0);

        GLES20.glEnableVertexAttribArray(quad_vertex_attribute_);
        GLES20.glVertexAttribPointer(quad_vertex_attribute_, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(quad_vertex_attribute_);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        unbindGLResources();
        GLES20.glUseProgram(0);
        GLErrorHandler.checkOpenGlErrors();
    }
}
