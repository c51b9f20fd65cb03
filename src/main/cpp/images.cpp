// vislib: work on image pixels and image files.
#include "images.hpp"

#include <algorithm>
#include <cmath>
#include <cstdlib>
#include <fstream>
#include <iterator>
#include <sstream>
#include <vector>

namespace vislib {

bool readMeshForFrame(const std::string& path, int frame, VisualizationMeshFrameData* mesh) {
    std::ifstream in(path);
    std::string line;
    while (std::getline(in, line)) {
        std::istringstream fields(line);
        int f, nodes, edges;
        if (!(fields >> f) || f != frame || !(fields >> nodes) || nodes < 0) continue;
        VisualizationMeshFrameData m;
        m.frame = f;
        m.mesh_point_coordinates.resize(2 * static_cast<size_t>(nodes));
        for (float& v : m.mesh_point_coordinates) fields >> v;
        if (!(fields >> edges) || edges < 0) continue;
        m.edges.resize(2 * static_cast<size_t>(edges));
        for (int& e : m.edges) fields >> e;
        if (fields.fail()) continue;
        *mesh = m;
        return true;
    }
    return false;
}

void drawMesh(const VisualizationMeshFrameData& mesh, uint8_t* rgba, int width, int height, int row_bytes,
              bool flip_horizontally) {
    const int nodes = static_cast<int>(mesh.mesh_point_coordinates.size() / 2);
    auto point = [&](int node, int* x, int* y) {
        double fx = mesh.mesh_point_coordinates[2 * node + 1];
        if (flip_horizontally) fx = 1.0 - fx;
        *x = static_cast<int>(std::lround(fx * (width - 1)));
        *y = static_cast<int>(std::lround(mesh.mesh_point_coordinates[2 * node] * (height - 1)));
    };
    auto plot = [&](int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        uint8_t* p = rgba + static_cast<size_t>(y) * row_bytes + static_cast<size_t>(x) * 4;
        p[0] = 0; p[1] = 255; p[2] = 0; p[3] = 255;
    };
    for (size_t e = 0; e + 1 < mesh.edges.size(); e += 2) {
        const int a = mesh.edges[e], b = mesh.edges[e + 1];
        if (a < 0 || b < 0 || a >= nodes || b >= nodes) continue;
        int x0, y0, x1, y1;
        point(a, &x0, &y0);
        point(b, &x1, &y1);
        // Bresenham
        const int dx = std::abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        const int dy = -std::abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            plot(x0, y0);
            if (x0 == x1 && y0 == y1) break;
            const int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }
}

bool tagJPEG(const std::string& path, const std::string& fyuse_id) {
    std::vector<unsigned char> in;
    {
        std::ifstream f(path, std::ios::binary);
        if (!f) return false;
        in.assign(std::istreambuf_iterator<char>(f), std::istreambuf_iterator<char>());
    }
    if (in.size() < 4 || in[0] != 0xFF || in[1] != 0xD8) return false;

    static const char kIdentifier[] = "FYUSE";  // followed by its terminating zero
    const size_t payload = sizeof(kIdentifier) + fyuse_id.size();
    if (payload + 2 > 0xFFFF) return false;
    std::vector<unsigned char> segment = {0xFF, 0xEA, static_cast<unsigned char>((payload + 2) >> 8),
                                          static_cast<unsigned char>((payload + 2) & 0xFF)};
    segment.insert(segment.end(), kIdentifier, kIdentifier + sizeof(kIdentifier));
    segment.insert(segment.end(), fyuse_id.begin(), fyuse_id.end());

    // Walk the header segments up to the start of scan: keep all but an earlier mark, and put the
    // mark after the leading APP0/APP1 segments.
    std::vector<unsigned char> out = {0xFF, 0xD8};
    size_t pos = 2;
    bool placed = false;
    while (pos + 4 <= in.size() && in[pos] == 0xFF) {
        const unsigned char marker = in[pos + 1];
        if (marker == 0xDA) break;  // start of scan: the rest is image data
        const size_t length = (static_cast<size_t>(in[pos + 2]) << 8) | in[pos + 3];
        if (length < 2 || pos + 2 + length > in.size()) return false;
        const bool ours = marker == 0xEA && length >= 2 + sizeof(kIdentifier)
                          && std::equal(kIdentifier, kIdentifier + sizeof(kIdentifier), in.begin() + pos + 4);
        if (!placed && marker != 0xE0 && marker != 0xE1) {
            out.insert(out.end(), segment.begin(), segment.end());
            placed = true;
        }
        if (!ours) out.insert(out.end(), in.begin() + pos, in.begin() + pos + 2 + length);
        pos += 2 + length;
    }
    if (!placed) out.insert(out.end(), segment.begin(), segment.end());
    out.insert(out.end(), in.begin() + pos, in.end());

    std::ofstream f(path, std::ios::binary | std::ios::trunc);
    if (!f) return false;
    f.write(reinterpret_cast<const char*>(out.data()), static_cast<std::streamsize>(out.size()));
    return static_cast<bool>(f);
}

}  // namespace vislib
