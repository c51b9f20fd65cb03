// vislib: IMU data of a capture and what is computed from it.
#pragma once

#include <array>
#include <string>
#include <vector>

#include "fyuse.hpp"

namespace vislib {

// One sample per frame: the frame's time stamp (s) and the rotation rates (rad/s) about the
// device's x, y and z axes. The motion file (GlobalConstants.g_FYUSE_MOTION) is text, one line per
// frame: "timestamp rate_x rate_y rate_z".
struct IMUData {
    std::vector<double> timestamps;
    std::vector<std::array<double, 3>> rates;

    bool loadFromFile(const std::string& path);
};

// Integrates the rotation about the axis (0 x, 1 y, 2 z) over the fyuse's frames and returns the
// frames nearest to num_intervals + 1 equally spaced angles from the first frame's to the last's.
std::vector<int> frameIndicesForUniformRotationIntervals(const Fyuse& fyuse, const IMUData& imu, int axis,
                                                         int num_intervals);

// A rotation matrix (row-major 3x3) as angle (radians, 0..pi) and unit axis.
std::array<float, 4> angleAxisFromRotationMatrix(const float m[9]);

}  // namespace vislib
