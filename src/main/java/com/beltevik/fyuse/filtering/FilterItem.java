package com.beltevik.fyuse.filtering;

import java.io.Serializable;

/**
 * Filter item class. Holds filter type, intensity, if it is applied.
 */
public class FilterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Type of the filter
     */
    private FilterType type;

    /**
     * Filter intensity
     */
    private int strength;

    /**
     * True if filter should be applied
     */
    private boolean applied;

    /**
     * Defaults: filter off, strength 50 (the middle of a 0–100 range if that is the scale),
     * DEFAULT type.
     */
    public FilterItem() {
        applied = false;
        strength = 50;
        type = FilterType.DEFAULT;
    }

    /**
     * Returns the filtering intensity
     *
     * @return Strength of the filter
     */
    public int getStrength() {
        return strength;
    }

    /**
     * Sets the filtering intensity
     */
    public void setStrength(int strength) {
        this.strength = strength;
    }

    public FilterType getType() {
        return type;
    }

    public void setType(FilterType type) {
        this.type = type;
    }

    /**
     * Returns whether the filter should be applied
     *
     * @return True if the filter will be applied on rendering
     */
    public boolean isApplied() {
        return applied;
    }

    /**
     * Sets whether the filter should be applied
     *
     * @param applied Flag indicating if the filter will be applied on rendering
     */
    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    /**
     * Copies every field. A field added later must also be copied here, or copies will silently
     * get the constructor default.
     */
    public FilterItem makeCopy() {
        FilterItem copy = new FilterItem();
        copy.applied = applied;
        copy.strength = strength;
        copy.type = type;
        return copy;
    }

    @Override
    public String toString() {
        // Expects type to be non-null; setType accepts null, and then this call throws.
        return type.getName() + "\t Strength:" + strength + "\t applied:" + applied;
    }

}
