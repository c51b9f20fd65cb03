// vislib: 2D affine transforms as parameters, and the frame blender used for tweening.
#pragma once

#include <map>
#include <string>
#include <vector>

namespace vislib {

// A 2x3 affine matrix [a c tx; b d ty], row-major as in OpenCV and CVTransform.
struct Affine {
    double m[6] = {1, 0, 0, 0, 1, 0};
};

// The affine transform R(angle) * [scale_x shear; 0 scale_y] followed by the translation.
struct TransformationParameters {
    double translation_x = 0.0;
    double translation_y = 0.0;
    double angle = 0.0;  // radians
    double scale_x = 1.0;
    double scale_y = 1.0;
    double shear = 0.0;
};

struct CVTransform {
    std::vector<float> transform;  // six values, row-major 2x3
};

TransformationParameters parametersFromAffine(const Affine& a);
Affine affineFromParameters(const TransformationParameters& p);
Affine multiply(const Affine& lhs, const Affine& rhs);  // lhs after rhs
Affine invert(const Affine& a);
// The part t (0..1) of the way from the identity to p.
TransformationParameters interpolate(const TransformationParameters& p, double t);

class FrameBlender {
public:
    bool setTweeningFileAndSizes(const std::string& path, int camera_width, int camera_height,
                                 int processed_width, int processed_height, float cover_scale);
    void setIndexingOffset(int offset) { indexing_offset_ = offset; }
    void setLoopClosed(bool loop_closed, int start_frame, int end_frame) {
        loop_closed_ = loop_closed;
        start_frame_ = start_frame;
        end_frame_ = end_frame;
    }
    void setStabilizedMJPEG(bool stabilized) { stabilized_ = stabilized; }
    bool queryBlendingInfoForFrameId(float frame_id, int* frame_id_0, float* alpha_0, TransformationParameters* t0,
                                     int* frame_id_1, float* alpha_1, TransformationParameters* t1) const;

private:
    std::map<int, Affine> forward_;  // tweening-file frame -> transform onto the next frame (processed size)
    double processed_width_ = 0.0, processed_height_ = 0.0;
    float cover_scale_ = -1.0f;
    int indexing_offset_ = 0;
    bool loop_closed_ = false;
    int start_frame_ = 0, end_frame_ = -1;
    bool stabilized_ = true;
};

}  // namespace vislib
