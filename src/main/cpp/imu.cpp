// vislib: IMU data of a capture and what is computed from it.
#include "imu.hpp"

#include <algorithm>
#include <cmath>
#include <fstream>
#include <sstream>

namespace vislib {

bool IMUData::loadFromFile(const std::string& path) {
    std::ifstream in(path);
    if (!in) return false;
    timestamps.clear();
    rates.clear();
    std::string line;
    while (std::getline(in, line)) {
        std::istringstream fields(line);
        double t;
        std::array<double, 3> w;
        if (fields >> t >> w[0] >> w[1] >> w[2]) {
            timestamps.push_back(t);
            rates.push_back(w);
        }
    }
    return true;
}

std::vector<int> frameIndicesForUniformRotationIntervals(const Fyuse& fyuse, const IMUData& imu, int axis,
                                                         int num_intervals) {
    std::vector<int> result;
    const int samples = static_cast<int>(imu.timestamps.size());
    const int first = std::max(fyuse.start_frame, 0);
    int last = fyuse.end_frame >= 0 ? fyuse.end_frame
             : fyuse.number_of_processed_frames > 0 ? fyuse.number_of_processed_frames - 1 : samples - 1;
    last = std::min(last, samples - 1);
    if (num_intervals <= 0 || last <= first) return result;

    // The angle turned since the first frame, by the trapezoid rule.
    std::vector<double> angle(last - first + 1, 0.0);
    for (int i = first + 1; i <= last; ++i) {
        const double dt = imu.timestamps[i] - imu.timestamps[i - 1];
        angle[i - first] = angle[i - 1 - first] + 0.5 * (imu.rates[i - 1][axis] + imu.rates[i][axis]) * dt;
    }
    const double total = angle.back();
    for (int k = 0; k <= num_intervals; ++k) {
        const double target = total * k / num_intervals;
        int best = 0;
        for (int i = 1; i < static_cast<int>(angle.size()); ++i) {
            if (std::fabs(angle[i] - target) < std::fabs(angle[best] - target)) best = i;
        }
        result.push_back(first + best);
    }
    return result;
}

std::array<float, 4> angleAxisFromRotationMatrix(const float m[9]) {
    // The quaternion of the matrix (taking the largest of w, x, y, z first for accuracy).
    const double m00 = m[0], m01 = m[1], m02 = m[2], m10 = m[3], m11 = m[4], m12 = m[5], m20 = m[6], m21 = m[7],
                 m22 = m[8];
    const double trace = m00 + m11 + m22;
    double w, x, y, z;
    if (trace > 0) {
        const double s = std::sqrt(trace + 1.0) * 2;
        w = 0.25 * s; x = (m21 - m12) / s; y = (m02 - m20) / s; z = (m10 - m01) / s;
    } else if (m00 > m11 && m00 > m22) {
        const double s = std::sqrt(1.0 + m00 - m11 - m22) * 2;
        w = (m21 - m12) / s; x = 0.25 * s; y = (m01 + m10) / s; z = (m02 + m20) / s;
    } else if (m11 > m22) {
        const double s = std::sqrt(1.0 + m11 - m00 - m22) * 2;
        w = (m02 - m20) / s; x = (m01 + m10) / s; y = 0.25 * s; z = (m12 + m21) / s;
    } else {
        const double s = std::sqrt(1.0 + m22 - m00 - m11) * 2;
        w = (m10 - m01) / s; x = (m02 + m20) / s; y = (m12 + m21) / s; z = 0.25 * s;
    }
    if (w < 0) { w = -w; x = -x; y = -y; z = -z; }
    const double n = std::sqrt(x * x + y * y + z * z);
    if (n < 1e-12) return {0.0f, 1.0f, 0.0f, 0.0f};  // no rotation: any axis
    return {static_cast<float>(2.0 * std::atan2(n, w)), static_cast<float>(x / n), static_cast<float>(y / n),
            static_cast<float>(z / n)};
}

}  // namespace vislib
