/*
 * Combines one optional multiple-pixel filter and integer-keyed per-pixel filters into pieces of
 * one shader program and its GL setup. Every generator visits the multiple-pixel filter first, as
 * function id 0, then the per-pixel filters in ascending key order, with key k becoming id k+1.
 * Because of this shared order, the declarations, functions and call chain line up.
 * retrieveUniformLocations must run with the program built from these sources before
 * setupUniforms.
 */
package com.beltevik.fyuse.filtering;

import java.util.Map;
import java.util.TreeMap;

public class FilterContainer {
    private MultiplePixelFilter multiple_pixel_filter_ = null;
    /**
     * A TreeMap gives ascending key order; putting an existing key replaces that filter.
     */
    private Map<Integer, PerPixelFilter> per_pixel_filters_ = new TreeMap<Integer, PerPixelFilter>();

    public void setMultiplePixelFilter(MultiplePixelFilter filter) {
        multiple_pixel_filter_ = filter;
    }

    public void resetMultiplePixelFilter() {
        multiple_pixel_filter_ = null;
    }

    public boolean hasMultiplePixelFilter() {
        return multiple_pixel_filter_ != null;
    }

    public void putPerPixelFilter(int key, PerPixelFilter filter) {
        per_pixel_filters_.put(key, filter);
    }

    public void removePerPixelFilter(int key) {
        per_pixel_filters_.remove(key);
    }

    public boolean hasPerPixelFilter(int key) {
        return per_pixel_filters_.containsKey(key);
    }

    /**
     * Copied into every filter on each bind, then cleared, so only the first bind after it is set
     * passes true.
     */
    public boolean reinitialization_needed = true;
    public boolean is_drawn_on_screen = true;

    public void bindGLResources() {
        if (multiple_pixel_filter_ != null) {
            multiple_pixel_filter_.reinitialization_needed = this.reinitialization_needed;
            multiple_pixel_filter_.is_drawn_on_screen = this.is_drawn_on_screen;
            multiple_pixel_filter_.bindGLResources();
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            filter.getValue().reinitialization_needed = this.reinitialization_needed;
            filter.getValue().is_drawn_on_screen = this.is_drawn_on_screen;
            filter.getValue().bindGLResources();
        }
        this.reinitialization_needed = false;
    }

    public void unbindGLResources() {
        if (multiple_pixel_filter_ != null) {
            multiple_pixel_filter_.unbindGLResources();
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            filter.getValue().unbindGLResources();
        }
    }

    public String getVertexShaderSource() {
        // The default shader maps the unit quad to clip space, so x = 0 gives -1, 0.5 gives 0 and
        // 1 gives 1, and passes the quad coordinate on as the texture coordinate.
        return (multiple_pixel_filter_ != null) ?
                multiple_pixel_filter_.getVertexShaderSource() :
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
     * Returns an empty string when no filters are present.
     */
    public String getFragmentVariableDeclarations() {
        String code = "";

        if (multiple_pixel_filter_ != null) {
            code += multiple_pixel_filter_.getFragmentVariableDeclarations();
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            code += filter.getValue().getFragmentVariableDeclarations();
        }

        return code;
    }

    public String getFragmentFilterFunctions() {
        String code = "";

        if (multiple_pixel_filter_ != null) {
            code += createFilterFunction(0, multiple_pixel_filter_.getFragmentFilterFunctionBody());
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            // The +1 keeps key 0 from clashing with id 0; for example, key 2 becomes applyFilter3.
            code += createFilterFunction(filter.getKey() + 1, filter.getValue().getFragmentFilterFunctionBody());
        }

        return code;
    }

    private String createFilterFunction(int filter_id, String body) {
        return "highp vec4 applyFilter" + filter_id + " (highp vec4 input_color, highp vec2 texture_coordinate){" + body + "}";
    }

    /**
     * Chains the filters through `color`, so the enclosing shader must declare `color` and
     * `texture_coordinate`. With a multiple-pixel filter and key 2 this yields calls to
     * applyFilter0 and then applyFilter3.
     */
    public String applyFilters() {
        String code = "";

        if (multiple_pixel_filter_ != null) {
            code += applyFilter(0);
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            code += applyFilter(filter.getKey() + 1);
        }

        return code;
    }

    private String applyFilter(int filter_id) {
        return "color = applyFilter" + filter_id + " (color, texture_coordinate);";
    }

    /**
     * Use the program compiled from this container's sources, so that every uniform lookup
     * succeeds.
     */
    public void retrieveUniformLocations(int program) {
        if (multiple_pixel_filter_ != null) {
            multiple_pixel_filter_.getUniformLocations(program);
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            filter.getValue().getUniformLocations(program);
        }
    }

    /**
     * Uploads each filter's current values and needs the matching program to be in use.
     */
    public void setupUniforms() {
        if (multiple_pixel_filter_ != null) {
            multiple_pixel_filter_.setupUniforms();
        }

        for (Map.Entry<Integer, PerPixelFilter> filter : per_pixel_filters_.entrySet()) {
            filter.getValue().setupUniforms();
        }
    }
}
