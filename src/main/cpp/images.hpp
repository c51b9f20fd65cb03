// vislib: work on image pixels and image files.
#pragma once

#include <cstdint>
#include <string>

#include "fyuse.hpp"

namespace vislib {

// The mesh of a frame from the intermediate stabilization data file (text, one line per frame:
// "frame n y0 x0 ... y(n-1) x(n-1) m a0 b0 ... a(m-1) b(m-1)"). False when the frame has none.
bool readMeshForFrame(const std::string& path, int frame, VisualizationMeshFrameData* mesh);

// Draws the mesh's edges in green into RGBA pixels (rows of row_bytes bytes).
void drawMesh(const VisualizationMeshFrameData& mesh, uint8_t* rgba, int width, int height, int row_bytes,
              bool flip_horizontally);

// Writes an APP10 segment "FYUSE\0<id>" into the JPEG file after its JFIF/EXIF segments,
// replacing an earlier one. False when the file is not a JPEG or cannot be rewritten.
bool tagJPEG(const std::string& path, const std::string& fyuse_id);

}  // namespace vislib
