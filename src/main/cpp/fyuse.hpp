// vislib: the fyuse description and the small structures that travel with it.
#pragma once

#include <string>
#include <utility>
#include <vector>

namespace vislib {

struct FyuseSlice {
    int index = 0;
    int start_frame = 0;
    int end_frame = -1;  // included
    std::string h264_file_name;
    std::string mjpeg_file_name;
    std::string index_file_name;
};

struct FyusePlacemark {
    double latitude = 0.0;
    double longitude = 0.0;
};

struct FyuseDate {
    double seconds_since_1970 = 0.0;
};

// A skipped frame and why.
struct FyuseBlacklistEntry {
    int frame = 0;
    std::string reason;
};

struct FyuseFrameInformation {
    int index = 0;
    double timestamp = 0.0;
};

// The mesh of one frame: node positions as (y, x) fractions of the image, edges as node pairs.
struct VisualizationMeshFrameData {
    int frame = 0;
    std::vector<float> mesh_point_coordinates;
    std::vector<int> edges;
};

struct VisualizationMeshStorage {
    std::vector<VisualizationMeshFrameData> frames;
};

typedef std::pair<int, int> IntPair;

// The magic file's name in a fyuse directory (GlobalConstants.g_FYUSE_MAGIC).
extern const char* const kMagicFileName;

class Fyuse {
public:
    // The magic file is JSON with the keys of a feed entry's "fy" object (dx, dy, f, cv, t, fr,
    // o, l, s, so, m, r, w, h, cw, ch) plus the local ones (camera_orientation, loop_closed,
    // creation_date, latitude, longitude, selected_filter_id, selected_filter_parameter,
    // adjustment_filters, adjustment_filter_parameters).
    bool readFromFilePath(const std::string& directory);
    bool writeToFile(const std::string& directory, const std::string& file_name) const;

    void updateWithDefaultSlices();

    int imageOrientation() const;
    int fullScreenOrientation() const;
    bool isConvex() const { return curvature >= 0.0f; }
    float imuDirectionX() const { return isConvex() ? -direction_x : direction_x; }
    float imuDirectionY() const { return isConvex() ? direction_y : -direction_y; }

    std::vector<FyuseSlice> slices;
    int thumbnail_index = 0;
    int start_frame = 0;
    int end_frame = -1;  // negative: up to the last processed frame
    int number_of_processed_frames = 0;
    bool front_camera = false;
    float direction_x = 0.0f;
    float direction_y = 0.0f;
    float curvature = 0.0f;
    float gravity_x = 0.0f;
    float gravity_y = 1.0f;
    int stabilization_data_frame_offset = 0;
    double processed_width = 0.0, processed_height = 0.0;
    double camera_width = 0.0, camera_height = 0.0;
    int camera_orientation = 90;
    bool loop_closed = false;
    FyusePlacemark placemark;
    FyuseDate creation_date;
    std::string selected_filter_id;
    std::string selected_filter_parameter;
    std::string adjustment_filters;
    std::string adjustment_filter_parameters;
};

}  // namespace vislib
