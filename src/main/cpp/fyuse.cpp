// vislib: the fyuse description, read from and written to the magic file.
#include "fyuse.hpp"

#include <cmath>
#include <fstream>

#include <nlohmann/json.hpp>

namespace vislib {

using nlohmann::json;

const char* const kMagicFileName = "fyuse.magic";

namespace {

std::string joinPath(const std::string& directory, const std::string& name) {
    if (directory.empty() || directory.back() == '/') return directory + name;
    return directory + "/" + name;
}

double number(const json& j, const char* key, double fallback) {
    auto it = j.find(key);
    if (it == j.end()) return fallback;
    if (it->is_number()) return it->get<double>();
    if (it->is_boolean()) return it->get<bool>() ? 1.0 : 0.0;
    return fallback;
}

std::string text(const json& j, const char* key) {
    auto it = j.find(key);
    return (it != j.end() && it->is_string()) ? it->get<std::string>() : std::string();
}

}  // namespace

bool Fyuse::readFromFilePath(const std::string& directory) {
    std::ifstream in(joinPath(directory, kMagicFileName));
    if (!in) return false;
    json j = json::parse(in, nullptr, false);
    if (j.is_discarded() || !j.is_object()) return false;

    Fyuse f;
    f.direction_x = static_cast<float>(number(j, "dx", 0.0));
    f.direction_y = static_cast<float>(number(j, "dy", 0.0));
    f.number_of_processed_frames = static_cast<int>(number(j, "f", 0));
    f.curvature = static_cast<float>(number(j, "cv", 0.0));
    f.thumbnail_index = static_cast<int>(number(j, "t", 0));
    f.front_camera = number(j, "fr", 0) > 0;
    auto bounds = j.find("l");
    if (bounds != j.end() && bounds->is_array() && bounds->size() >= 2
        && (*bounds)[0].is_number() && (*bounds)[1].is_number()) {
        f.start_frame = (*bounds)[0].get<int>();
        f.end_frame = (*bounds)[1].get<int>();
    }
    auto slices = j.find("s");
    if (slices != j.end() && slices->is_array()) {
        for (const json& s : *slices) {
            if (!s.is_array() || s.size() < 3 || !s[0].is_number() || !s[1].is_number() || !s[2].is_number()) continue;
            FyuseSlice slice;
            slice.index = s[0].get<int>();
            slice.start_frame = s[1].get<int>();
            slice.end_frame = s[2].get<int>();
            // Without names the slice has the names of a downloaded slice.
            const std::string i = std::to_string(slice.index);
            slice.h264_file_name = s.size() > 3 && s[3].is_string() ? s[3].get<std::string>() : "fyuse_h264_" + i + ".mp4";
            slice.mjpeg_file_name = s.size() > 4 && s[4].is_string() ? s[4].get<std::string>() : "fyuse_mjpeg_slice" + i + ".mp4";
            slice.index_file_name = s.size() > 5 && s[5].is_string() ? s[5].get<std::string>() : "fyuse_mjpeg_slice" + i + ".index";
            f.slices.push_back(slice);
        }
    }
    f.stabilization_data_frame_offset = static_cast<int>(number(j, "so", 0));

    // As a feed entry's magic is read: rotation mode 2 is vertical gravity, its sign from the
    // horizontal flag m; modes 0 and 1 are horizontal gravity, its sign from the mode and camera.
    // m > 0 also means that w and h are width and height, else height and width.
    const bool horizontal = number(j, "m", 1) > 0;
    const int rotation_mode = static_cast<int>(number(j, "r", -1));
    if (rotation_mode == 2) {
        f.gravity_x = 0.0f;
        f.gravity_y = horizontal ? -1.0f : 1.0f;
    } else if (rotation_mode == 0 || rotation_mode == 1) {
        f.gravity_y = 0.0f;
        f.gravity_x = (f.front_camera == (rotation_mode == 0)) ? 1.0f : -1.0f;
    }
    const double w = number(j, "w", 0), h = number(j, "h", 0);
    f.processed_width = horizontal ? w : h;
    f.processed_height = horizontal ? h : w;
    f.camera_width = number(j, "cw", 0);
    f.camera_height = number(j, "ch", 0);

    f.camera_orientation = static_cast<int>(number(j, "camera_orientation", 90));
    f.loop_closed = number(j, "loop_closed", 0) > 0;
    f.creation_date.seconds_since_1970 = number(j, "creation_date", 0);
    f.placemark.latitude = number(j, "latitude", 0);
    f.placemark.longitude = number(j, "longitude", 0);
    f.selected_filter_id = text(j, "selected_filter_id");
    f.selected_filter_parameter = text(j, "selected_filter_parameter");
    f.adjustment_filters = text(j, "adjustment_filters");
    f.adjustment_filter_parameters = text(j, "adjustment_filter_parameters");
    *this = f;
    return true;
}

bool Fyuse::writeToFile(const std::string& directory, const std::string& file_name) const {
    json j;
    j["dx"] = direction_x;
    j["dy"] = direction_y;
    j["f"] = number_of_processed_frames;
    j["cv"] = curvature;
    j["t"] = thumbnail_index;
    j["fr"] = front_camera ? 1 : 0;
    j["o"] = 1;  // recorded on Android
    j["l"] = json::array({start_frame, end_frame});
    json slice_list = json::array();
    for (const FyuseSlice& s : slices) {
        slice_list.push_back({s.index, s.start_frame, s.end_frame, s.h264_file_name, s.mjpeg_file_name, s.index_file_name});
    }
    j["s"] = slice_list;
    j["so"] = stabilization_data_frame_offset;

    // The inverse of the reading above.
    int rotation_mode, horizontal;
    if (std::fabs(gravity_y) >= std::fabs(gravity_x)) {
        rotation_mode = 2;
        horizontal = gravity_y < 0 ? 1 : 0;
    } else {
        rotation_mode = ((gravity_x > 0) == front_camera) ? 0 : 1;
        horizontal = 1;
    }
    j["m"] = horizontal;
    j["r"] = rotation_mode;
    j["w"] = horizontal ? processed_width : processed_height;
    j["h"] = horizontal ? processed_height : processed_width;
    j["cw"] = camera_width;
    j["ch"] = camera_height;

    j["camera_orientation"] = camera_orientation;
    j["loop_closed"] = loop_closed ? 1 : 0;
    j["creation_date"] = creation_date.seconds_since_1970;
    j["latitude"] = placemark.latitude;
    j["longitude"] = placemark.longitude;
    j["selected_filter_id"] = selected_filter_id;
    j["selected_filter_parameter"] = selected_filter_parameter;
    j["adjustment_filters"] = adjustment_filters;
    j["adjustment_filter_parameters"] = adjustment_filter_parameters;

    std::ofstream out(joinPath(directory, file_name), std::ios::trunc);
    if (!out) return false;
    out << j.dump() << '\n';
    return static_cast<bool>(out);
}

void Fyuse::updateWithDefaultSlices() {
    // A local capture keeps every processed frame in one movie.
    FyuseSlice s;
    s.index = 0;
    s.start_frame = 0;
    s.end_frame = number_of_processed_frames - 1;
    s.h264_file_name = "fyuse_raw.mp4";
    s.mjpeg_file_name = "fyuse_mjpeg.mp4";
    s.index_file_name = "fyuse_mjpeg.idx";
    slices.assign(1, s);
}

int Fyuse::imageOrientation() const {
    if (std::fabs(gravity_y) >= std::fabs(gravity_x)) return gravity_y >= 0 ? 0 : 180;
    return gravity_x > 0 ? 90 : -90;
}

int Fyuse::fullScreenOrientation() const {
    const int o = imageOrientation();
    return (o == 180 || o == -90) ? 180 : 0;
}

}  // namespace vislib
