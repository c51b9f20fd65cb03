package com.beltevik.fyuse.filtering;

/**
 * A filter contributes declarations and a function body that are inlined into a fragment shader.
 * The body reads input_color and returns the filtered color.
 */
public abstract class PerPixelFilter {

    /**
     * Set to true if the filter needs to be initialized again.
     */
    public boolean reinitialization_needed = true;

    /**
     * Set to true if the current filter is being drawn on screen.
     */
    public boolean is_drawn_on_screen = true;

    /**
     * Should define new variables that will be inserted at the top of the fragment shader.
     */
    abstract String getFragmentVariableDeclarations ();

    /**
     * Implements the per-pixel filter in a fragment shader.
     * The filter function that gets inlined into the fragment shader.
     */
    abstract String getFragmentFilterFunctionBody ();

    /**
     * Looks up uniform locations in the linked program. Must run before setupUniforms().
     */
    abstract void getUniformLocations (int program_);

    /**
     * Uploads current values to the program currently in use.
     */
    abstract void setupUniforms ();

    /**
     * Hook for binding GL resources the filter needs, such as textures.
     */
    public void bindGLResources() {

    }

    /**
     * Hook for releasing GL resources the filter has bound.
     */
    public void unbindGLResources() {

    }
}
