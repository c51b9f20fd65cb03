/*
 * OpenGL ES 2 surface view whose drawing is done by a TweeningViewRenderer created with it;
 * setImageMatrixPending and checkRendererHealth pass straight to that renderer. It renders only
 * when a redraw is requested, into a 16-bit RGB 565 surface with no alpha, depth or stencil bits.
 * The surface is layered as a media overlay above other surface views.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class TweeningView extends GLSurfaceView {
  private static final String TAG = "TweeningView";
  private static final boolean VERBOSE = false;

  public final TweeningViewRenderer renderer_; // A handle to update the view

  public boolean isAdded = false; // A flag to see if the fragment which have this view is added to its activity

  public TweeningView(Context context) {
    this(context,null);
  }

  public TweeningView(Context context, AttributeSet attrs) {
    super(context,attrs);

    // GLSurfaceView requires the client version and config chooser to be set before setRenderer,
    // and setRenderMode after it.
    setEGLContextClientVersion(2);

    renderer_ = new TweeningViewRenderer();
    setEGLConfigChooser(5, 6, 5, 0, 0, 0);
    getHolder().setFormat(PixelFormat.RGB_565);
    setRenderer(renderer_);
    setRenderMode(RENDERMODE_WHEN_DIRTY);
    setZOrderMediaOverlay(true);
  }
  public void setImageMatrixPending(Matrix matrix) {
    renderer_.setImageMatrixPending(matrix);
  }
  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  public boolean checkRendererHealth(String action ) {
    return renderer_.checkHealth(action );
  }
  public String toString() {
    return "{TweeningView-"+getWidth()+","+getHeight()+"-"+isAdded+"}";
  }
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }
}
