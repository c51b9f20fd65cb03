package com.beltevik.fyuse.Viewer;

/**
 * One mesh edge as MeshDrawView draws it, from (startX, startY) to (stopX, stopY) in view pixels.
 */
class Line {
    float startX, startY, stopX, stopY;

    Line(float startX, float startY, float stopX, float stopY) {
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
    }
}
