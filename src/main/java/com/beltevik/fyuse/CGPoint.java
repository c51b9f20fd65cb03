package com.beltevik.fyuse;

/**
 * Class defining a point structure.
 * Can be thought of as the tip of a vector in the vector space described by the unit vectors i
 * and j.
 */

public class CGPoint {
    public float x = 0;  // x coordinate
    public float y = 0;  // y coordinate

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
