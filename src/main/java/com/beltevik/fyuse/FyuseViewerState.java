/*
 * Plain mutable holder of a fyuse viewer's per-frame state: previous touch point and angle deltas,
 * rendered, visible and target image indices, step size, motion values and a tweening flag.
 */
package com.beltevik.fyuse;

//Helper class to keep track of viewer state
class FyuseViewerState {
    CGPoint prevPoint_ =  new CGPoint(0.0f, 0.0f);
    float lastRenderedIndex_ = -1;
    double prevDeltaPitch_ = 0;
    double prevDeltaRoll_ = 0;
    boolean hasTarget_ = false;
    int direction_;
    float prevFileNo_;
    float targetImageIndex_ = -1;
    float stepSizeTowardsTargetImageIndex_ = 0;
    float visibleImageIndex_ = -1;
    double velocity_ = 0;
    double speed_ = 0;
    boolean wasTweening_ = false;

    FyuseViewerState() {
        prevDeltaPitch_ = 0;
        prevDeltaRoll_ = 0;
    }
}
