/*
 * Loads an image for a URL into this ImageView. It checks the Volley request queue's cache first
 * and otherwise fetches the bytes with a ThumbRequest; both paths decode on a background task and
 * can blur the result. setImageUrl stores mUrl and calls loadImageIfNecessary, which does nothing
 * when mUrl equals setUrl (the URL of the bitmap on screen) or when a bitmap was handed in through
 * passImageAndSet. The overridden setImageBitmap keeps setUrl in step: a bitmap records mUrl, and
 * null clears it so the same URL can load again. Decode results are used only if their path still
 * equals mUrl, so late results for an earlier URL are dropped.
 */
package com.beltevik.fyuse.feed;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseImage;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.volley.ThumbRequest;

import java.util.concurrent.RejectedExecutionException;

public class VolleyImageView extends ImageView{
	/** Log tag. */
	private static final String TAG = "VolleyImageView";
	/** Whether verbose logging is enabled. */
	private static final boolean VERBOSE = false;

	/**
	 * When true and blur is off, loads start translucent and animate to alpha 1.
	 */
	public boolean doFadeIn = true;
	/**
	 * Set once a decoded bitmap is shown and cleared whenever the image is cleared; a view already
	 * showing at full alpha skips the fade.
	 */
	private boolean isBitmapSet = false;

	// if used for blurring
	private boolean applyBlur = false;
	/**
	 * Set only by passImageAndSet and reset nowhere in this class, so after that call
	 * loadImageIfNecessary never loads again.
	 */
	private boolean wasBitmapPassedOn = false;
	/**
	 * Decode task for cached bytes; a new cache hit cancels and detaches it first.
	 */
	private DecodeByteArrayTask decodeByteArrayTask = null;
	private static final int FADE_SPEED_WHEN_FINISHED_DOWNLOADING = 400;
	private static final int FADE_SPEED_WHEN_READ_FROM_CACHE = 100;
	/**
	 * Lets the anonymous listeners hand this view to FastBlurTaskBitmap, since inside them `this`
	 * is the listener.
	 */
	private ImageView mInstance = this;
	/**
	 * Last decoded bitmap from either path, kept even when only the blurred version is displayed.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBlurBitmap = null;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public Bitmap getBlurBitmap() {
		return mBlurBitmap;
	}

	private FastBlurTaskBitmap fastBlurTask;

	public void setResponseObserver(ResponseObserver observer) {
		this.mObserver = observer;
	}

	public interface ResponseObserver {
		public void onError();
		public void onSuccess();
	}

	/**
	 * Shown under the dark filter while a blurred load is in progress.
	 */
	private int mDefaultImageId = R.drawable.navy;

	ThumbRequest thumbRequest;

	private int mErrorImageId;

	/**
	 * Decode task for bytes delivered by the network request.
	 */
	private DecodeByteArrayTask decodeCachedImageTask = null;

	private ResponseObserver mObserver;

	/**
	 * The URL of the network image to load
	 */
	private String mUrl;
	/**
	 * Empty when nothing is shown; compared with mUrl to skip reloading the image already
	 * displayed.
	 */
	private String setUrl = "";
	/** URL whose incomplete network response has already been retried once. */
	private String retriedUrl = null;

	public VolleyImageView(Context context) {
		this(context, null);
	}

	public VolleyImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Sets URL of the image that should be loaded into this view.
	 *
	 * @param url The URL that should be loaded into this ImageView.
	 */
	public void setImageUrl(String url) {
		// Calling this again with the URL already shown does nothing, because setUrl matches.
		mUrl = url;
		loadImageIfNecessary();
	}

	public void applyBlur() {
		// Must be called before setImageUrl to affect that load; nothing here turns it off again.
		this.applyBlur = true;
	}

	/**
	 * Sets the default image resource ID to be used for this view until the attempt to load it
	 * completes.
	 */
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	/**
	 * Sets the error image resource ID.
	 */
	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 */
	private void loadImageIfNecessary() {
		// The URL has potentially changed. See if we need to load it.
		if (mUrl != null && !mUrl.equals(setUrl) && !wasBitmapPassedOn) {

			// In blur mode the default drawable is shown, darkened, until the blur task delivers.
			if (applyBlur) {
				if (mDefaultImageId != 0) {
					setImageResource(mDefaultImageId);
				}
				applyDarkFilter();
			}

			// url is indicating that the image has to set to null
			if (mUrl.isEmpty()) {
				setAlpha(1);
				setImageBitmap(null);
				if (thumbRequest != null) {
					thumbRequest.cancel();
				}
				return;
			}



			// Is there a pending request ?
			if (thumbRequest != null && thumbRequest.getOriginUrl() != null) {
				// Are we set to the same original but have not had our response delivered ?
				if (mUrl.equals(thumbRequest.getOriginUrl())) {
					if (thumbRequest.hasHadResponseDelivered())
						thumbRequest.cancel();
					else
						return;
				} else
					thumbRequest.cancel();
			}

			// Reads the request queue's cache directly, so a hit needs no network request.
			Cache cache = AppController.getInstance().getRequestQueue()
					.getCache();
			Cache.Entry entry = cache.get(mUrl);

			if (entry != null) {
				try {
					// Detaching the listener before cancelling keeps a stale decode from
					// overwriting the new image.
					if (decodeByteArrayTask != null) {
						decodeByteArrayTask.setListener(null);
						decodeByteArrayTask.cancel(true);
					}

					// only decode complete JPEG data (ends with the 0xD9 end-of-image marker)
					if (entry.data.length > 0 && entry.data[entry.data.length-1] == (byte) 0xD9) {

						if (!applyBlur) {
							if (doFadeIn) {
								// The cache path fades from 0.2, and the network path below fades
								// from 0.1.
								setAlpha(0.2f);
							}
						}


						decodeByteArrayTask = new DecodeByteArrayTask(entry.data, mUrl, new FyuseImageListener() {
							@Override
							public void onResult(FyuseImage fyomorph) {

							}

							@Override
							public void onResult(FyuseImage fi, String filePath) {

								// Drops the result if mUrl changed while decoding.
								if (mUrl.equals(filePath)) {

									mBitmap = fi.bitmapImage();

									if (applyBlur) {
										setAlpha(1);
										fastBlurTask = new FastBlurTaskBitmap(mInstance);
										fastBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fi.bitmapImage());

									} else {
										setImage(fi);
										// Otherwise it fades from 0.2 to 1 over 100 ms; ending or
										// cancelling the animation forces alpha 1, so the view is
										// never left translucent.
										if (!doFadeIn || (isBitmapSet && getAlpha() >= 1)) {
											setAlpha(1);
										} else {
											if (getAlpha() == 1)
												setAlpha(0.2f);
											animate().alpha(1).setDuration(FADE_SPEED_WHEN_READ_FROM_CACHE).setListener(new Animator.AnimatorListener() {
												@Override
												public void onAnimationStart(Animator animation) {

												}

												@Override
												public void onAnimationEnd(Animator animation) {
													setAlpha(1);
												}

												@Override
												public void onAnimationCancel(Animator animation) {
													setAlpha(1);
												}

												@Override
												public void onAnimationRepeat(Animator animation) {

												}
											});
										}
										isBitmapSet = true;
									}
								}
							}
						});

						// Cached bytes decode on the serial executor, and network bytes on the
						// thread pool.
						decodeByteArrayTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new byte[0][0]);

						// onSuccess is reported when decoding starts, before any bitmap is shown.
						if (mObserver != null)
							mObserver.onSuccess();

						return;
					} else {
						// Removing incomplete cached data means the network request below fetches
						// fresh bytes.
						cache.remove(mUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (mObserver != null)
						mObserver.onError();
				}
			}
			if (!applyBlur) {
				if (doFadeIn)
					setAlpha(0.1f);
			}


			thumbRequest = new ThumbRequest(mUrl, new Response.Listener<byte[]>() {

				@Override
				public void onResponse(byte[] response) {
					// only decode complete JPEG data (ends with the 0xD9 end-of-image marker)
					if (response.length > 0 && response[response.length-1] == (byte) 0xD9) {
						decodeCachedImageTask = new DecodeByteArrayTask(response, mUrl, new FyuseImageListener() {
							@Override
							public void onResult(FyuseImage fyuse) {

							}

							@Override
							public void onResult(FyuseImage fi, String filePath) {
								// A null result or one for an outdated URL clears the image
								// instead.
								if (fi != null && mUrl.equals(filePath)) {

									mBitmap = fi.bitmapImage();
									isBitmapSet = true;

									if (applyBlur) {
										setAlpha(1);
										fastBlurTask = new FastBlurTaskBitmap(mInstance);
										fastBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fi.bitmapImage());
									} else {
										setImage(fi);
										if (doFadeIn) {
											if (isBitmapSet && getAlpha() >= 1) {
												setAlpha(1);
											} else {
												if (getAlpha() == 1)
													setAlpha(0.2f);
												// Network loads fade in more slowly, over 400 ms.
												animate().alpha(1).setDuration(FADE_SPEED_WHEN_FINISHED_DOWNLOADING).setListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(Animator animation) {

													}

													@Override
													public void onAnimationEnd(Animator animation) {
														setAlpha(1);
													}

													@Override
													public void onAnimationCancel(Animator animation) {
														setAlpha(1);
													}

													@Override
													public void onAnimationRepeat(Animator animation) {

													}
												});
											}
										} else {
											setAlpha(1);
										}
										isBitmapSet = true;
									}
								} else {
									setAlpha(1);
									setDefaultImageOrNull();
								}
							}
						});
						decodeCachedImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[0][0]);

						if (mObserver != null)
							mObserver.onSuccess();

					} else {
						// Incomplete response: the image is cleared and onError fires before the
						// single retry.
						setAlpha(1);
						setDefaultImageOrNull();
						if (mObserver != null){
							mObserver.onError();
						}
						// Retries the same URL once. setDefaultImageOrNull cleared setUrl, so the URL
						// check passes again.
						if (mUrl != null && !mUrl.equals(retriedUrl)) {
							retriedUrl = mUrl;
							setImageUrl(mUrl);
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// Network errors clear the image and report onError without retrying.
					setAlpha(1);
					setDefaultImageOrNull();
					if (mObserver != null)
						mObserver.onError();
				}
			});
			AppController.getInstance().addToRequestQueue(thumbRequest);
		}
	}

	/**
	 * Only clears the image; setImageBitmap(null) also resets setUrl and paints the navy
	 * background.
	 */
	private void setDefaultImageOrNull() {
		setImageBitmap(null);
		isBitmapSet = false;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Cancels only the network request; a decode or blur task already running still delivers.
	 */
	public void stopDownload() {
		if (thumbRequest != null) {
			thumbRequest.cancel();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing on detach also resets setUrl, so setting the same URL after reattaching loads
		// it again.
		setImageBitmap(null);
		isBitmapSet = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}

	/**
	 * Shows a supplied bitmap darkened and blocks all later URL loads for this view.
	 */
	public void passImageAndSet(Bitmap bm) {
		applyDarkFilter();
		wasBitmapPassedOn = true;
		setImageBitmap(bm);
	}

	private void applyDarkFilter() {
		// Darkens the displayed image with a fixed colour filter.
		setColorFilter(0x99000000, PorterDuff.Mode.DARKEN);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {

		// Null shows the navy background colour and forgets setUrl; a bitmap records the current
		// mUrl as the displayed URL.
		if (bm == null){
			isBitmapSet = false;
			setUrl = "";
			setBackgroundColor(getResources().getColor(R.color.g_COLOR_NAVY));
		} else {
			setUrl = mUrl;
			setBackground(null);
		}

		super.setImageBitmap(bm);

	}

	/**
	 * A rejected thread-pool submission is printed and ignored, leaving the current image
	 * unchanged.
	 */
	public void setImageBitmapWithBlur(Bitmap bitmap) {
		fastBlurTask = new FastBlurTaskBitmap(mInstance);
		try {
			fastBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
		} catch (RejectedExecutionException ree) {
			ree.printStackTrace();
		}
	}

	public void setImage(FyuseImage fyuseImage) {
		// A null bitmap is logged with a stack trace and the view is left as it was.
		if (fyuseImage.bitmapImage() != null) {
			setImageBitmap(fyuseImage.bitmapImage());
		} else {
			DLog.e(TAG, "reached code that should not be reached");
			new Throwable().printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// runtime exceptions while drawing are swallowed
		try {
			super.onDraw(canvas);
		} catch (RuntimeException nullPointer) {
			return;
		}
	}
}
