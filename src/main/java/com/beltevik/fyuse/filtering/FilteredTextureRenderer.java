/*
 * Renders a texture through a GLSL ES 1.00 program built from an optional FilterContainer. With no
 * container it draws the texture unchanged over a full-screen quad. Otherwise resource binding,
 * uniform lookup and uniform setup are passed on to the container. The shader text is built when
 * the program is built, so a change to filters needs reinitialize.
 */
package com.beltevik.fyuse.filtering;

public class FilteredTextureRenderer extends TextureRenderer {
    /**
     * Read when shaders are built and in every GL hook, so it should be set before initialize or
     * reinitialize.
     */
    public FilterContainer filters = null;

    @Override
    public void initialize() {
        super.initializeWithShaders(getVertexShaderSource(), getFragmentShaderSource());
    }
    public void reinitialize() {
        // The old program is deleted before a new one is built from the current filters.
        super.deleteProgram();
        super.initializeWithShaders(getVertexShaderSource(), getFragmentShaderSource());
    }

    @Override
    protected void bindGLResources() {
        if (this.filters != null) {
            this.filters.bindGLResources();
        }
    }

    @Override
    protected void unbindGLResources() {
        if (this.filters != null) {
            this.filters.unbindGLResources();
        }
    }

    @Override
    protected void setupUniforms() {
        if (this.filters != null) {
            this.filters.setupUniforms();
        }
    }

    @Override
    protected void retrieveUniformLocations(int program) {
        if (this.filters != null) {
            this.filters.retrieveUniformLocations(program);
        }
    }

    /**
     * The default shader maps quad_vertex from 0..1 to clip space -1..1 (0 gives -1, 0.5 gives 0,
     * 1 gives 1) and passes the same value on as the texture coordinate.
     */
    private String getVertexShaderSource() {
        return filters != null ?
                    this.filters.getVertexShaderSource() :
                    "#version 100\n" +
                    "attribute vec2 quad_vertex;" +
                    "varying vec2 texture_coordinate;" +
                    "void main (){" +
                        "    highp float x = quad_vertex.x * 2.0 - 1.0;" +
                        "    highp float y = quad_vertex.y * 2.0 - 1.0;" +
                        "    gl_Position = vec4 (x, y, 0.0, 1.0);" +
                        "    texture_coordinate = quad_vertex;" +
                    "}";
    }

    /**
     * The container's declarations and functions go before main, and its applyFilters code is
     * placed between the texture sample and the write to gl_FragColor, so that code can read and
     * change the local color.
     */
    private String getFragmentShaderSource() {
        return "#version 100\n" +
                    "uniform sampler2D texture;" +
                    "varying highp vec2 texture_coordinate;" +
                    (this.filters == null ? "" : (this.filters.getFragmentVariableDeclarations() +
                    this.filters.getFragmentFilterFunctions())) +
                    "void main (){" +
                        "    highp vec4 color = texture2D (texture, texture_coordinate);" +
                        (this.filters == null ? "" : this.filters.applyFilters()) +
                        "    gl_FragColor = color;" +
                    "}";
    }
}
