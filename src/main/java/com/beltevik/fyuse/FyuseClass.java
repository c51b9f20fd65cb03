package com.beltevik.fyuse;

import beltevik.vislib.Fyuse;

/**
 * The app's fyuse object: the vision library's Fyuse (magic file, slices, frames, sizes,
 * orientation, direction, filter settings), with what the app adds on top.
 */
public class FyuseClass extends Fyuse {

    public FyuseClass() {
        super();
    }

    /**
     * The rotation by getImageOrientation() that turns the image upright.
     */
    public CGHelpers.CGAffineTransform getImageTransform() {
        return CGHelpers.CGAffineTransformMakeRotation(Math.toRadians(getImageOrientation()));
    }
}
