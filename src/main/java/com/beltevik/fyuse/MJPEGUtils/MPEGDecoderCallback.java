package com.beltevik.fyuse.MJPEGUtils;

import java.nio.ByteBuffer;

/**
 * Callback interface used when events occur in the MPEGDecoder class.
 *
 */
public interface MPEGDecoderCallback {

  void onProgress(int progress, int frameNumber);
  /**
   * MPEGDecoder always passes null here.
   */
  void onNewFrameAvailable(ByteBuffer yuvBuffer);
  void onProcessingFinished(String fileUrl);
  void onDecoderTerminated();
  void onEOSReached();
}
