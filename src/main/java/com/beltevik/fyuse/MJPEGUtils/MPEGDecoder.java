/*
 * Decodes the video track of a media file on a background thread and reports each decoded frame,
 * the end of input and the end of the run through an MPEGDecoderCallback. The constructor opens
 * the file in a MediaExtractor, and init picks the track and records its size. startDecoderLoop
 * then runs one decode pass that feeds samples into a MediaCodec and drains its output, optionally
 * onto a CodecOutputSurface. Other threads steer that pass through fields guarded by
 * decoderControl: decodeNextFrameAsync releases one frame when decoding is not continuous, and
 * setShouldSendEOS lets input finish when end of stream is controlled manually.
 */
package com.beltevik.fyuse.MJPEGUtils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.StreamingUtils.CodecOutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEGDecoder {

  private final boolean VERBOSE = false;
  private final String TAG = "MPEGDecoder";
  /**
   * Limit on consecutive output polls that return no buffer.
   */
  private final int MAX_NUMBER_OF_ATTEMPTS = 25;

  private MediaExtractor extractor = null;
  private MediaCodec decoder = null;
  private CodecOutputSurface mCodecOutputSurface = null;
  private MPEGDecoderCallback callback = null;
  private Context context = null;
  private String inputFile = "";
  private int trackIndex = 0;
  private int imageHeight = 0;
  private int imageWidth = 0;
  private long videoDurationUs = 0;
  private int videoFrameRate = 0;
  private int videoNumberOfFrames = 0;

  /**
   * Lock and monitor for decodeNextFrame and shouldSendEOS, shared by the decoder thread and the
   * callers of decodeNextFrameAsync and setShouldSendEOS.
   */
  private Object decoderControl = new Object();

  private boolean continuousDecode = true;
  /**
   * Starts true so the first rendered frame passes shouldContinueDecode without waiting.
   */
  private boolean decodeNextFrame = true;
  private boolean controlledEOS = false;
  private boolean shouldSendEOS = false;
  private boolean bRenderToSurface = false;

  public MPEGDecoder(Context context, String inputFile) {
    this.inputFile = inputFile;
    this.context = context;

    extractor = new MediaExtractor();

    try {
      // An open failure is only printed, and the object is still built.
      extractor.setDataSource(inputFile.toString());
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public void registerWithCallback(MPEGDecoderCallback callback) {
    this.callback = callback;
  }

  /**
   * Selects the first track whose MIME type starts with "video/" and records its dimensions.
   * Returns false when the file has no tracks, as when it could not be opened, and true even
   * when none of its tracks is video.
   */
  public boolean init(boolean continuousDecode, boolean manualEOS, boolean renderToSurface) {

    this.bRenderToSurface = renderToSurface;

    this.controlledEOS = manualEOS;
    this.continuousDecode = continuousDecode;

    if (decoder != null) {
      decoder.release();
    }

    if (extractor.getTrackCount() == 0) {
      return false;
    }

    for (int i = 0; i < extractor.getTrackCount(); i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("video/")) {

        DLog.w(TAG, "Found video track for fyuseId: " + inputFile + " | on track: " + trackIndex);
        trackIndex = i;
        extractor.selectTrack(i);
        imageWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        imageHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        try {
          decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          return false;
        }
        break;
      }
    }


    return true;
  }

  public int[] getImageDimensions() {
    int dims[] = {imageWidth, imageHeight};
    return dims;
  }

  public int getVideoFrameRate() {
    return videoFrameRate;
  }

  /**
   * Acts only when decoding is not continuous. It blocks the decoder thread until
   * decodeNextFrameAsync sets decodeNextFrame, then clears the flag, so each request lets one
   * frame through. A request made before the thread gets here is kept in the flag and not lost,
   * but several requests between two frames count as one.
   */
  private void shouldContinueDecode() {
    if (!continuousDecode) {
      synchronized (decoderControl) {
        if (!decodeNextFrame) {
          try {
            DLog.e(TAG, "--- Processing lock wait! ---");
            decoderControl.wait();
          } catch (InterruptedException ie) {
            ie.printStackTrace();
            // On interruption the flag is left as it was and decoding goes on.
            return;
          }
        }
        decodeNextFrame = false;

      }

    }
  }

  public boolean getContinuousMode() {
    return continuousDecode;
  }

  public void decodeNextFrameAsync() {
    synchronized (decoderControl) {
      decodeNextFrame = true;
      decoderControl.notify();
    }
  }

  public void setShouldSendEOS() {
    synchronized (decoderControl) {
      shouldSendEOS = true;
    }
  }

  /**
   * Returns at once; decoding runs on a new thread, and every result arrives through the callback
   * on that thread. init must have run first so that trackIndex and the image size are set, and a
   * callback must be registered because the end of the run calls it without a null check. The
   * extractor is released when the run ends, so an instance decodes only once.
   */
  public boolean startDecoderLoop() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        String mime = format.getString(MediaFormat.KEY_MIME);

        // The decoder made by init is replaced with a fresh one for the same MIME type.
        if (decoder != null) {
          decoder.release();
        }
        try {
          decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }

        //prepare for output
        if (bRenderToSurface) {
          mCodecOutputSurface = new CodecOutputSurface(context, imageWidth, imageHeight);
        }
        // With renderToSurface the codec draws into the CodecOutputSurface's surface, sized from
        // init; otherwise it gets no surface.
        decoder.configure(format, bRenderToSurface ? mCodecOutputSurface.getSurface() : null, null, 0);

        decoder.start();
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inputChunk = 0;
        int frameNumber = 0;
        int numberOfAttempts = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean didFail = false;
        boolean forceExit = false;
        while (!outputDone && !forceExit) {
          // Feed more data to the decoder.
          if (!inputDone && !forceExit) {
            int inputBufIndex = decoder.dequeueInputBuffer(100000);
            if (inputBufIndex >= 0) {
              ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];

              // Read the sample data into the ByteBuffer.  This neither respects nor
              // updates inputBuf's position, limit, etc.
              int chunkSize = extractor.readSampleData(inputBuf, 0);
              // A negative size means the extractor has no samples left.
              if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                synchronized (decoderControl) {
                  // In manual mode the end-of-stream buffer is queued only after setShouldSendEOS.
                  // Until then, onEOSReached is called on every pass that gets an input buffer,
                  // while frames already queued keep draining.
                  if (controlledEOS) {
                    if (shouldSendEOS) {
                      decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                      inputDone = true;
                    }

                    callback.onEOSReached();

                  } else {
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                  }
                }
              } else {
                if (extractor.getSampleTrackIndex() != trackIndex) {
                  DLog.w(TAG, "WEIRD: got sample from track " +
                    extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                }

                long presentationTimeUs = extractor.getSampleTime();
                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                  presentationTimeUs, 0 /*flags*/);
                if (VERBOSE)
                  DLog.i("TAG", "submitted frame " + inputChunk + " to dec, size=" +
                    chunkSize);


                inputChunk++;
                extractor.advance();
              }
            } else {
              if (VERBOSE) DLog.i("TAG", "input buffer not available");
            }
          }

          if (!outputDone) {
            int decoderStatus = decoder.dequeueOutputBuffer(info, 100000);
            // Each empty poll waits up to 100 ms in dequeueOutputBuffer and then 30 ms more. The
            // 26th consecutive one, after roughly 3.4 s, ends the loop with didFail set, and the
            // run reports onDecoderTerminated.
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
              numberOfAttempts++;
              try {
                Thread.sleep(30);
              } catch (InterruptedException te) {
                te.printStackTrace();
              }
              // no output available yet
              if (VERBOSE) DLog.i("TAG", "no output from decoder available");
              if (numberOfAttempts > MAX_NUMBER_OF_ATTEMPTS) {
                outputDone = true;
                didFail = true;
              }

              synchronized (decoderControl) {
                if (shouldSendEOS || !controlledEOS) {
                  if (numberOfAttempts > MAX_NUMBER_OF_ATTEMPTS) {
                    DLog.i(TAG, "EOS received! Terminating decode.");
                    outputDone = true;
                    if (shouldSendEOS)
                      didFail = true;
                  }
                }
              }

            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
              decoderOutputBuffers = decoder.getOutputBuffers();
              if (VERBOSE) DLog.i("TAG", "decoder output buffers changed");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              MediaFormat newFormat = decoder.getOutputFormat();
              if (VERBOSE) DLog.i("TAG", "decoder output format changed: " + newFormat);
            } else if (decoderStatus < 0) {
              if (VERBOSE) DLog.e("TAG", "unexpected result from decoder.dequeueOutputBuffer: " +
                decoderStatus);
            } else { // decoderStatus >= 0

              // A real buffer resets the empty-poll count, so only consecutive empty polls count
              // toward the limit.
              numberOfAttempts = 0;
              if (VERBOSE) DLog.i("TAG", "surface decoder given buffer " + decoderStatus +
                " (size=" + info.size + ")");
              if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (VERBOSE) DLog.i("TAG", "output EOS");
                outputDone = true;
              }


              // The buffer is released with render set before the pacing wait. Buffers of size
              // zero, such as a bare end-of-stream buffer, cause no wait, surface work or
              // callback.
              decoder.releaseOutputBuffer(decoderStatus, true /* render */);

              boolean doRender = (info.size != 0);
              if (doRender) {

                if (VERBOSE)
                  DLog.e(TAG, "awaiting decode of frame " + frameNumber + " timestamp: " + info.presentationTimeUs);

                // When not decoding continuously, wait until the next frame is requested.
                shouldContinueDecode();

                if (mCodecOutputSurface != null) {
                  // The CodecOutputSurface handles the frame before listeners are told;
                  // onNewFrameAvailable always receives null here.
                  mCodecOutputSurface.awaitNewImage();
                  mCodecOutputSurface.drawImage(true);
                }

                if (callback != null) {
                  callback.onNewFrameAvailable(null);
                }
              }

              if (doRender) {
                frameNumber++;
              }
            }
          }
        }

        decoder.stop();
        decoder.release();
        decoder = null;
        extractor.release();

        // A timeout reports onDecoderTerminated; any other end reports onProcessingFinished with
        // "Success".
        if (didFail) {
          MPEGDecoder.this.callback.onDecoderTerminated();
        } else {
          MPEGDecoder.this.callback.onProcessingFinished("Success");
        }
      }
    };
    Thread thread = new Thread(runnable);
    thread.start();

    return true;
  }

}
