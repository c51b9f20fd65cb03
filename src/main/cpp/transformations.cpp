// vislib: 2D affine transforms as parameters, and the frame blender used for tweening.
#include "transformations.hpp"

#include <cmath>
#include <fstream>
#include <sstream>

namespace vislib {

TransformationParameters parametersFromAffine(const Affine& a) {
    // [a c; b d] = R(angle) * [sx k; 0 sy]
    TransformationParameters p;
    const double a00 = a.m[0], a01 = a.m[1], a10 = a.m[3], a11 = a.m[4];
    p.scale_x = std::hypot(a00, a10);
    p.angle = std::atan2(a10, a00);
    if (p.scale_x > 0.0) {
        p.shear = (a00 * a01 + a10 * a11) / p.scale_x;
        p.scale_y = (a00 * a11 - a01 * a10) / p.scale_x;
    } else {
        p.angle = 0.0;
        p.shear = a01;
        p.scale_y = a11;
    }
    p.translation_x = a.m[2];
    p.translation_y = a.m[5];
    return p;
}

Affine affineFromParameters(const TransformationParameters& p) {
    const double c = std::cos(p.angle), s = std::sin(p.angle);
    Affine a;
    a.m[0] = c * p.scale_x;
    a.m[1] = c * p.shear - s * p.scale_y;
    a.m[2] = p.translation_x;
    a.m[3] = s * p.scale_x;
    a.m[4] = s * p.shear + c * p.scale_y;
    a.m[5] = p.translation_y;
    return a;
}

Affine multiply(const Affine& l, const Affine& r) {
    Affine o;
    o.m[0] = l.m[0] * r.m[0] + l.m[1] * r.m[3];
    o.m[1] = l.m[0] * r.m[1] + l.m[1] * r.m[4];
    o.m[2] = l.m[0] * r.m[2] + l.m[1] * r.m[5] + l.m[2];
    o.m[3] = l.m[3] * r.m[0] + l.m[4] * r.m[3];
    o.m[4] = l.m[3] * r.m[1] + l.m[4] * r.m[4];
    o.m[5] = l.m[3] * r.m[2] + l.m[4] * r.m[5] + l.m[5];
    return o;
}

Affine invert(const Affine& a) {
    const double det = a.m[0] * a.m[4] - a.m[1] * a.m[3];
    Affine o;
    if (det == 0.0) return o;  // not invertible: identity
    o.m[0] = a.m[4] / det;
    o.m[1] = -a.m[1] / det;
    o.m[3] = -a.m[3] / det;
    o.m[4] = a.m[0] / det;
    o.m[2] = -(o.m[0] * a.m[2] + o.m[1] * a.m[5]);
    o.m[5] = -(o.m[3] * a.m[2] + o.m[4] * a.m[5]);
    return o;
}

TransformationParameters interpolate(const TransformationParameters& p, double t) {
    TransformationParameters o;
    o.translation_x = p.translation_x * t;
    o.translation_y = p.translation_y * t;
    o.angle = p.angle * t;
    o.scale_x = 1.0 + (p.scale_x - 1.0) * t;
    o.scale_y = 1.0 + (p.scale_y - 1.0) * t;
    o.shear = p.shear * t;
    return o;
}

bool FrameBlender::setTweeningFileAndSizes(const std::string& path, int camera_width, int camera_height,
                                           int processed_width, int processed_height, float cover_scale) {
    forward_.clear();
    if (camera_width <= 0 || camera_height <= 0 || processed_width <= 0 || processed_height <= 0) return false;
    std::ifstream in(path);
    if (!in) return false;

    // The file's transforms act on camera-size pixels: conjugate them with the scale to the
    // processed size.
    Affine scale;
    scale.m[0] = static_cast<double>(processed_width) / camera_width;
    scale.m[4] = static_cast<double>(processed_height) / camera_height;
    const Affine unscale = invert(scale);
    std::string line;
    while (std::getline(in, line)) {
        std::istringstream fields(line);
        int frame;
        Affine a;
        if (!(fields >> frame >> a.m[0] >> a.m[1] >> a.m[2] >> a.m[3] >> a.m[4] >> a.m[5])) continue;
        forward_[frame] = multiply(scale, multiply(a, unscale));
    }
    processed_width_ = processed_width;
    processed_height_ = processed_height;
    cover_scale_ = cover_scale;
    return !forward_.empty();
}

bool FrameBlender::queryBlendingInfoForFrameId(float frame_id, int* frame_id_0, float* alpha_0,
                                               TransformationParameters* t0, int* frame_id_1, float* alpha_1,
                                               TransformationParameters* t1) const {
    const int first = static_cast<int>(std::floor(frame_id));
    int second = first + 1;
    if (loop_closed_ && end_frame_ >= 0 && first == end_frame_) second = start_frame_;
    auto it = forward_.find(first - indexing_offset_);
    if (it == forward_.end()) return false;

    const double t = frame_id - first;
    TransformationParameters forward_part, backward_part;  // identity
    if (stabilized_) {
        // Frame 0 goes the part t of the way onto frame 1, frame 1 the rest of the way back.
        forward_part = interpolate(parametersFromAffine(it->second), t);
        backward_part = interpolate(parametersFromAffine(invert(it->second)), 1.0 - t);
    }
    if (cover_scale_ > 0.0f) {
        // Zoom about the image centre so that the warped borders stay out of view.
        Affine zoom;
        zoom.m[0] = zoom.m[4] = cover_scale_;
        zoom.m[2] = (1.0 - cover_scale_) * processed_width_ / 2.0;
        zoom.m[5] = (1.0 - cover_scale_) * processed_height_ / 2.0;
        forward_part = parametersFromAffine(multiply(zoom, affineFromParameters(forward_part)));
        backward_part = parametersFromAffine(multiply(zoom, affineFromParameters(backward_part)));
    }
    *frame_id_0 = first;
    *alpha_0 = static_cast<float>(1.0 - t);
    *t0 = forward_part;
    *frame_id_1 = second;
    *alpha_1 = static_cast<float>(t);
    *t1 = backward_part;
    return true;
}

}  // namespace vislib
