package com.beltevik.fyuse;

/**
 * Class whose objects are used to capture width and height.
 */

public class CGSize {
    public CGSize(double w, double h) {
        this.width = w;
        this.height = h;
    }

	public double width;   // width.
    public double height;  // height.
}
