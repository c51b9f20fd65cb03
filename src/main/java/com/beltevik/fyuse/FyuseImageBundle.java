/*
 * Holds up to two frames, each with an alpha, an affine transform and a frame index, describing a
 * blend between frames. uploadToPending hands the pair to a TweeningRenderer's pending state,
 * while flattenToBitmap composes a Bitmap-backed pair on the CPU into one Bitmap. bmOverlay is the
 * drawing target: it is created on the first two-image flatten and then reused, so each later
 * flatten overwrites and returns the same Bitmap. copy and copyWithoutImages produce a bundle with
 * its own transform objects and no bmOverlay.
 */
package com.beltevik.fyuse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

/*
    A pair of images with their alphas and transforms, which can be uploaded to a TweeningRenderer
    or flattened into a single Bitmap.
*/

public class FyuseImageBundle
{
	private static boolean DEBUG_PRINTOUTS = false;
	FyuseImage  image0;
	FyuseImage  image1;
	Bitmap      bmOverlay;
	float       alpha0;
	float       alpha1;

	CGHelpers.CGAffineTransform trans0;
	CGHelpers.CGAffineTransform trans1;
	/**
	 * Frame indexes passed to the renderer alongside each image; the constructors set -1 where no
	 * image is given.
	 */
	int idx0, idx1;

    /**
     * Empty bundle that copyWithoutImages fills in field by field.
     */
    FyuseImageBundle() {
		image0      = null;
		image1      = null;
		bmOverlay   = null;
		alpha0      = 0.0f;
		alpha1      = 0.0f;
		trans0      = CGHelpers.CGAffineTransformIdentity();
		trans1      = CGHelpers.CGAffineTransformIdentity();
		idx0        = -1;
		idx1        = -1;
	}
    /**
     * Single fully opaque frame, so uploadToPending sends alpha 0 and only a source image.
     */
    public FyuseImageBundle(FyuseImage i, int index)
    {
        image0      = i;
        image1      = null;
        bmOverlay   = null;
        alpha0      = 1.0f;
        alpha1      = 0.0f;
        trans0      = CGHelpers.CGAffineTransformIdentity();
        trans1      = CGHelpers.CGAffineTransformIdentity();
        idx0        = index;
        idx1        = -1;
    }

	public FyuseImage getImage0(){
		return this.image0;
	}
	public FyuseImage getImage1(){
		return this.image1;
	}
    /**
     * Reads image0 only, so image0 must be set.
     */
    public CGSize imageSize() { return new CGSize(image0.getWidth(), image0.getHeight()); }
	/**
	 * Bitmap images are copied as mutable in their own config; a NativeImage gets a null config
	 * and a new wrapper around the same NativeImage.
	 */
	FyuseImageBundle copy() {
		FyuseImageBundle Result = copyWithoutImages();
		if (image0 != null)
			Result.image0 = image0.copy(image0.bitmapImage() != null ? image0.bitmapImage().getConfig() : null, true);
		if (image1 != null)
			Result.image1 = image1.copy(image1.bitmapImage() != null ? image1.bitmapImage().getConfig() : null, true);
		return Result;
	}

	/**
	 * Copies the six fields into the default constructor's identity transforms, so the copy never
	 * shares a transform object with this bundle; a null transform here leaves identity in the
	 * copy.
	 */
	FyuseImageBundle copyWithoutImages() {
		FyuseImageBundle Result = new FyuseImageBundle();
		Result.image0 = null;
		Result.image1 = null;

		Result.alpha0       = alpha0;
		Result.alpha1       = alpha1;
		if (trans0!= null) {
            Result.trans0.a = trans0.a;
            Result.trans0.b = trans0.b;
            Result.trans0.c = trans0.c;
            Result.trans0.d = trans0.d;
            Result.trans0.tx = trans0.tx;
            Result.trans0.ty = trans0.ty;
        }
		if (trans1!= null) {
            Result.trans1.a = trans1.a;
            Result.trans1.b = trans1.b;
            Result.trans1.c = trans1.c;
            Result.trans1.d = trans1.d;
            Result.trans1.tx = trans1.tx;
            Result.trans1.ty = trans1.ty;
        }
		Result.idx0         = idx0;
		Result.idx1         = idx1;

		return Result;
	}

	public void uploadToPending(TweeningRenderer r, String fyuseId)
	{
		if (DEBUG_PRINTOUTS) {
			Log.i("uploadTo", "Uploading with alpha: " + alpha0 + ", image0: " + idx0 + ", image1: " + idx1);

			if ((image0 == null)
					&& (image1 == null))
				Log.e("uploadTo", "No image set");
		}

		// The renderer gets the inverse of alpha0, e.g. alpha0 0.75 sends 0.25.
		r.setAlphaPending(1.0f - alpha0);

		// With image0 null only the alpha is sent; image1 on its own is ignored.
		if (image0 != null) {
			if (image1 != null) {
				r.setSourceAndTargetImagePending(image0, idx0, image1, idx1, fyuseId);
				r.setSourceAndTargetTransformationPending(trans0, trans1);
			}
			else { // if image1 == null
				r.setSourceImagePending(image0, idx0, fyuseId);
				r.setSourceTransformationPending(trans0);
			}
		}
	}

	/**
	 * Returns null when neither image has a Bitmap and non-zero alpha, and a lone qualifying
	 * Bitmap as it is, without its transform or alpha. Only when both qualify is the pair drawn
	 * into bmOverlay.
	 */
	Bitmap flattenToBitmap() {
        // alpha0 only decides whether image0 takes part; it is never used as a drawing opacity.
        boolean hasImage0 = ((image0 != null) && (image0.bitmapImage() != null)
                && (alpha0 != 0.0f));
        boolean hasImage1 = ((image1 != null) && (image1.bitmapImage() != null)
                && (alpha1 != 0.0f));
        Bitmap ci0 = null;
        if (!hasImage0 && !hasImage1)
            ci0 = null;
        else if (hasImage0 && !hasImage1)
            ci0 = image0.bitmapImage();
        else if (hasImage1 && !hasImage0) {
            ci0 = image1.bitmapImage();
        } else {
            // bmOverlay keeps the size and config of the first pair it was made for.
            if (bmOverlay == null) {
				if (image0 != null) {
					bmOverlay = Bitmap.createBitmap(image0.getWidth(), image0.getHeight(),
							image0.bitmapImage().getConfig());
				} else {
					bmOverlay = Bitmap.createBitmap(image1.getWidth(), image1.getHeight(),
							image1.bitmapImage().getConfig());
				}
            }

            CGRect extent0 = new CGRect();
            CGRect extent1 = new CGRect();
            Bitmap ci1 = null;
            Matrix matrix0 = null;
            Matrix matrix1 = null;

            if (hasImage0) {
                ci0 = image0.bitmapImage();
                extent0.origin = new CGPoint(0, 0);
                extent0.size = new CGSize(image0.getWidth(), image0.getHeight());
                // An identity transform leaves the matrix null, so the bitmap is drawn at the
                // origin.
                if (!CGHelpers.CGAffineTransformIsIdentity(trans0)) {
                    matrix0 = new Matrix();
                    float[] test = new float[9];
                    CGHelpers.CATransform3DToAndroidMatrix(CGHelpers.CATransform3DMakeAffineTransform(trans0), test, extent0.size);
                    matrix0.setValues(test);

                    // apply the transform around the image centre
                    matrix0.preTranslate(-((float)extent0.size.width / 2.0f), -((float)extent0.size.height / 2.0f));
                    // For a 100x50 image: shift by (-50,-25), apply the transform, shift back by
                    // (50,25), so a pure rotation keeps (50,25) fixed.
                    matrix0.postTranslate(((float)extent0.size.width / 2.0f), ((float)extent0.size.height / 2.0f));
                }
            }
            if (hasImage1) {
                ci1 = image1.bitmapImage();
                extent1.origin = new CGPoint(0, 0);
                extent1.size = new CGSize(image1.getWidth(), image1.getHeight());
                if (!CGHelpers.CGAffineTransformIsIdentity(trans1)) {
                    matrix1 = new Matrix();
                    float[] test = new float[9];
                    CGHelpers.CATransform3DToAndroidMatrix(CGHelpers.CATransform3DMakeAffineTransform(trans1), test, extent1.size);
                    matrix1.setValues(test);
                    matrix1.preTranslate(-((float)extent1.size.width / 2.0f), -((float)extent1.size.height / 2.0f));
                    matrix1.postTranslate(((float)extent1.size.width / 2.0f), ((float)extent1.size.height / 2.0f));
                }
            }
            // Both flags are true on this path, so ci0 and ci1 are set and the drawing branch
            // below runs.
            if (ci0 == null || ci1 != null) {
                if (ci1 != null && ci0 == null)
                    ci0 = ci1;
                else if (image0 == null)
                    ci0 = null;
                else {
                    if (bmOverlay == null) {
                        bmOverlay = Bitmap.createBitmap(image0.getWidth(), image0.getHeight(), image0.bitmapImage().getConfig());
                    }
                    Canvas c = new Canvas(bmOverlay);
                    Paint pborders = new Paint();
                    Paint paint0 = new Paint();
                    Paint paint1 = new Paint();
                    pborders.setAlpha(255);
                    paint0.setAlpha(255);
                    paint1.setAlpha((int)Math.round(255.0*alpha1));
                    paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    // Draws image1 opaque, then image0 opaque over it, then image1 again at alpha1
                    // with source-over; alpha1 0.5 rounds 127.5 to paint alpha 128, giving about
                    // half of each frame where they overlap, while areas image0 leaves uncovered
                    // show image1 fully.
                    if(matrix1 == null)
                        c.drawBitmap(ci1, 0, 0, pborders);
                    else
                        c.drawBitmap(ci1, matrix1, pborders);
                    if(matrix0 == null)
                        c.drawBitmap(ci0, 0, 0, paint0);
                    else
                        c.drawBitmap(ci0, matrix0, paint0);
                    if(matrix1 == null)
                        c.drawBitmap(ci1, 0, 0, paint1);
                    else
                        c.drawBitmap(ci1, matrix1, paint1);

					c.clipRect(0, 0, image0.getWidth(), image0.getHeight());
                    // Returns bmOverlay itself, so an earlier result is overwritten by the next
                    // two-image flatten.
                    ci0 = bmOverlay;
                }
            }
		}
        return ci0;
	}

}
