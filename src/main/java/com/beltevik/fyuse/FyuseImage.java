/*
 * Wraps one frame as either an Android Bitmap or a NativeImage, never both, and reports its size
 * from whichever is set. Each instance starts its own render timer. Copying duplicates Bitmap
 * pixels, but a NativeImage copy is a new wrapper pointing at the same NativeImage.
 */
package com.beltevik.fyuse;

import android.graphics.Bitmap;

import com.beltevik.fyuse.util.Timer;

/*
	FyuseImage ---

	Stores a reference to either a Bitmap or a NativeImage.
 */

public class FyuseImage {

	private Bitmap mBitmap;
	private NativeImage mNativeImage;
    public Timer renderTimer;
	public FyuseImage(Bitmap bmp) {
		mBitmap = bmp;
		mNativeImage = null;
        renderTimer = new Timer("render time");
	}

	public FyuseImage(NativeImage ni) {
		mNativeImage = ni;
		mBitmap = null;
        renderTimer = new Timer("render time");
	}

	public Bitmap bitmapImage(){
		return mBitmap;
	}

	public NativeImage nativeImage(){
		return mNativeImage;
	}

	/**
	 * Uses the Bitmap size first, else the NativeImage media format's "width" key, else 0 when
	 * neither is set.
	 */
	public int getWidth() {
		if (mBitmap != null)
			return mBitmap.getWidth();
		else if (mNativeImage != null)
			return mNativeImage.mediaFormat().getInteger("width");
		else
			return 0;
	}

	public int getHeight() {
		if (mBitmap != null)
			return mBitmap.getHeight();
		else if (mNativeImage != null)
			return mNativeImage.mediaFormat().getInteger("height");
		else
			return 0;
	}

	// Produce a copy of the image
	public FyuseImage copy(Bitmap.Config config, boolean isMutable) {
		// Stays null when neither image is set.
		FyuseImage copy = null;
		if (mNativeImage != null) {
			copy = new FyuseImage(mNativeImage);
		} else {
			if(mBitmap != null) {
				Bitmap bmTest = mBitmap.copy(config, isMutable);
				copy = new FyuseImage(bmTest);
			}
		}
		return copy;
	}
}
