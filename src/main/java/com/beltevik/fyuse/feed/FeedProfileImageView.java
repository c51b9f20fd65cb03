/*
 * Shows a rounded profile thumbnail for a URL. The bytes come from the Volley request cache when
 * the cached data passes an end-of-image check, and from a ThumbRequest added to the app's request
 * queue otherwise. Either source is decoded by a DecodeByteArrayTask, whose result is then rounded
 * by a RoundBitmapTask, both on the shared AsyncTask thread pool. When the view is marked as the
 * user's own image, the first image obtained is written to the saved profile file, and later loads
 * show that file straight away. When upload saving is on, the image is also written to the upload
 * file, which each layout pass then shows. The placeholder resource is static, so it is shared by
 * every instance.
 */
package com.beltevik.fyuse.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseImage;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.helpers.RoundImageHelper;
import com.beltevik.fyuse.volley.ThumbRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FeedProfileImageView extends ImageView {

    private static final boolean VERBOSE = false;
    private static final int FADE_SPEED_WHEN_READ_FROM_CACHE = 100;
    private static final int FADE_SPEED_WHEN_FINISHED_DOWNLOADING = 400;
    /**
     * Told of success once a cache hit or a download has been handed to decoding, and of error
     * when handling a cache entry throws; may be null.
     */
    private ResponseObserver mObserver;
    private String mUrl;
    /**
     * Latest network request; loadImageIfNecessary compares its origin URL with mUrl to avoid a
     * duplicate request or to cancel a stale one.
     */
    private ThumbRequest thumbRequest;
    /**
     * Cleared by dontFade; while true, a view whose cache entry proved unusable has its alpha
     * reset to fully opaque before the network fallback.
     */
    private boolean canFade = true;
    /**
     * Static, so setDefaultImageResId changes the placeholder for all instances; zero means no
     * placeholder.
     */
    private static int mDefaultImageId;
    /**
     * Each of these two fields holds only the most recently started task of its kind; a later load
     * replaces the reference.
     */
    private RoundBitmapTask roundBitmapTask = null;
    private DecodeByteArrayTask decodeCachedImageTask = null;
    /**
     * Marks the image as the user's own profile picture: it is shown from the saved file when
     * present and written there when absent.
     */
    private boolean isOwnImage = false;
    private boolean isImageSet = false;
    /**
     * When true, the loaded image is also written to the upload file, and every layout pass shows
     * that file if it exists.
     */
    private boolean saveImageToBeUploaded = false;

    /**
     * Call before setImageUrl, which reads this flag to decide whether to show the saved profile
     * file first.
     */
    public void setOwnImage(boolean isOwnImage){
        this.isOwnImage = isOwnImage;
        isImageSet = false;
    }

    public void setSaveImageToBeUploaded(boolean saveImageToBeUploaded){
        this.saveImageToBeUploaded = saveImageToBeUploaded;
    }

    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    public FeedProfileImageView(Context context) {
        this(context, null);
    }

    public FeedProfileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The saved own-profile file is shown at once when available, but the cache or network load
     * still runs and can replace it.
     */
    public void setImageUrl(String url) {
        mUrl = url;
        if(isOwnImage && IOHelper.isProfileImageSaved()){
            setImageOwnProfile();
        }
        loadImageIfNecessary(false);
    }

    /**
     * Reads the whole saved profile file into memory, then decodes and rounds it on the thread
     * pool; read failures only print a stack trace.
     */
    public void setImageOwnProfile(){
        if(IOHelper.isProfileImageSaved()){
            File file = new File(IOHelper.getProfileImagePath());
            // The array is sized from file.length() cast to int, so an empty file gives a
            // zero-length array.
            byte[] bytes = new byte[(int)file.length()];
            try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                buf.read(bytes, 0, bytes.length);
                buf.close();
                // display image
                decodeCachedImageTask = new DecodeByteArrayTask(bytes, new FyuseImageListener() {
                    @Override
                    public void onResult(FyuseImage result) {
                        roundBitmapTask = new RoundBitmapTask(result, new FyuseImageListener() {
                            @Override
                            public void onResult(FyuseImage result) {
                                if (result != null) {
                                    setImageBitmap(result.bitmapImage());
                                }
                            }

                            @Override
                            public void onResult(FyuseImage result, String id) {
                                // no op
                            }
                        });
                        // Rounding starts only inside the decode callback, so decoding always
                        // finishes before rounding begins.
                        roundBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onResult(FyuseImage result, String id) {
                        // no op
                    }
                });
                decodeCachedImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the upload file synchronously on the calling thread and passes a corner radius of
     * half the bitmap height, e.g. 100 for a bitmap 200 pixels high.
     */
    public void setImageOwnProfileUpload(){
        if(IOHelper.existsUploadProfileImage()){
            BitmapFactory factory = new BitmapFactory();
            Bitmap b = factory.decodeFile(IOHelper.getProfileUploadImagePath());
            if(b != null) {
                setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(b, b.getHeight() / 2));
                isImageSet = true;
            }
        }
    }

    /**
     * Same rounding as setImageOwnProfileUpload, but from a drawable resource; if decoding fails,
     * the current image stays.
     */
    public void setImageRoundFromResource(int resource){
        Bitmap b = BitmapFactory.decodeResource(getResources(), resource);
        if(b != null) {
            setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(b, b.getHeight() / 2));
            isImageSet = true;
        }
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public static void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * onSuccess on the cache path fires right after the tasks are started, before the bitmap is on
     * screen.
     */
    public interface ResponseObserver {
        public void onError();

        public void onSuccess();
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // url is empty -> cancel potential requests and clear image and return
        if (mUrl == null || mUrl.isEmpty()) {
            // Clearing the bitmap here keeps an earlier image from showing for an empty URL.
            setImageBitmap(null);
            if (thumbRequest != null) {
                thumbRequest.cancel();
            }
            return;
        }
        // check if there is already a request running
        if (thumbRequest != null && thumbRequest.getOriginUrl() != null) {
            // if the url is the same as the current thumb request
            if (mUrl.equals(thumbRequest.getOriginUrl())) {
                // only continue if canceled or already a response is delivered,
                // otherwise the request is still being processed
                if (!thumbRequest.isCanceled() && !thumbRequest.hasHadResponseDelivered()) {
                    // The matching request is still in flight and will deliver into this view, so
                    // no second request is made.
                    return;
                }
            } else {
                // A request for a different URL would deliver an image that no longer matches, so
                // it is cancelled before the new request below.
                thumbRequest.cancel();
            }
        }
        // check cache if there is a cached entry
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        // The cache is read with mUrl as the key.
        Cache.Entry entry = cache.get(mUrl);

        // there is a cached entry
        if (entry != null) {
            try {
                // create image from cache bytes
                final byte[] data = entry.data;
                // only use the data if it ends with the JPEG end-of-image marker
                if (data.length > 0 && data[data.length - 1] == (byte) 0xD9) {
                    // Both tasks carry mUrl. The id-bearing callbacks drop any result whose id no
                    // longer equals the view's current URL, for example after setImageUrl was
                    // called again.
                    decodeCachedImageTask = new DecodeByteArrayTask(data, mUrl, new FyuseImageListener() {
                        @Override
                        public void onResult(FyuseImage image) {
                            roundBitmapTask = new RoundBitmapTask(image, mUrl, new FyuseImageListener() {
                                @Override
                                public void onResult(FyuseImage result) {
                                    setImageBitmap(result.bitmapImage());
                                }

                                @Override
                                public void onResult(FyuseImage result, String id) {
                                    if (id != null && id.equals(mUrl)) {
                                        onResult(result);
                                    }
                                }
                            });
                            roundBitmapTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onResult(FyuseImage result, String id) {
                            if (id != null && id.equals(mUrl)) {
                                onResult(result);
                            }
                        }
                    });
                    decodeCachedImageTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                    // The raw cached bytes are written unchanged. The network path instead
                    // re-encodes the decoded bitmap as JPEG at quality 100.
                    if (saveImageToBeUploaded) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(IOHelper.getProfileUploadImage());
                            out.write(entry.data);
                        } catch (Exception e) {
                            DLog.i("saveImageToBeUploaded_error",e.getMessage());
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                DLog.i("saveImageToBeUploaded_error",e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    // Written only when no saved profile file exists, so an existing saved file is
                    // never overwritten here.
                    if (isOwnImage && !IOHelper.isProfileImageSaved()) {
                        try (FileOutputStream fos = new FileOutputStream(IOHelper.getProfileImagePath())) {
                            fos.write(entry.data);
                        } catch (IOException e) {
                        }
                    }
                    if (mObserver != null) {
                        mObserver.onSuccess();
                    }
                    // A usable cache hit skips the network request entirely.
                    return;
                } else {
                    // The bad entry is evicted so it is not found again, and this call falls
                    // through to the network.
                    cache.remove(mUrl);
                }
            } catch (Exception e) {
                // A failure while handling the entry reports an error but still falls through to
                // the network request.
                e.printStackTrace();
                if (mObserver != null) {
                    mObserver.onError();
                }
            }
            // cached entry is unusable -> load from network
            if (canFade) {
                setAlpha(1f);
            }
        }
        // set default image
        setDefaultImageOrNull();

        // create request
        thumbRequest = new ThumbRequest(mUrl, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] response) {
                // Downloaded bytes go through the same decode-then-round chain as cache data, with
                // null checks at each stage.
                decodeCachedImageTask = new DecodeByteArrayTask(response, mUrl, new FyuseImageListener() {
                    @Override
                    public void onResult(FyuseImage image) {
                        if (image != null) {
                            roundBitmapTask = new RoundBitmapTask(image, mUrl, new FyuseImageListener() {
                                @Override
                                public void onResult(FyuseImage result) {
                                    if (result != null && result.bitmapImage() != null) {
                                        setImageBitmap(result.bitmapImage());
                                    }
                                }

                                @Override
                                public void onResult(FyuseImage result, String id) {
                                    if (id != null && id.equals(mUrl)) {
                                        if (result != null) {
                                            onResult(result);
                                        }
                                    }
                                }

                            });

                            roundBitmapTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);

                            // The own profile is saved by re-encoding the decoded, unrounded
                            // bitmap as JPEG at quality 100, only when no saved file exists yet.
                            if (isOwnImage && !IOHelper.isProfileImageSaved()) {
                                try (FileOutputStream out = new FileOutputStream(IOHelper.getProfileImage())) {
                                    image.bitmapImage().compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Each decoded download overwrites the upload file, since
                            // FileOutputStream truncates by default.
                            if (saveImageToBeUploaded) {
                                FileOutputStream out = null;
                                DLog.i("saveImageToBeUploaded","true");
                                try {
                                    out = new FileOutputStream(IOHelper.getProfileUploadImage());
                                    image.bitmapImage().compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DLog.i("saveImageToBeUploaded_error",e.getMessage());
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        DLog.i("saveImageToBeUploaded_error",e.getMessage());
                                        e.printStackTrace();
                                    }
                                }

                            }

                            if (mObserver != null) {
                                mObserver.onSuccess();
                            }

                        } else {
                            // When decoding yields no image, the placeholder is shown if one is
                            // set; otherwise the current image stays.
                            if (mDefaultImageId != 0) {
                                setImageResource(mDefaultImageId);
                            }
                        }
                    }

                    @Override
                    public void onResult(FyuseImage image, String id) {
                        if (id != null && id.equals(mUrl)) {
                            if (image != null) {
                                onResult(image);
                            }
                        }
                    }
                });
                decodeCachedImageTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error shows the saved own profile, the placeholder, or nothing;
                // mObserver is not told.
                setDefaultImageOrNull();
            }
        });
        // queue the request
        AppController.getInstance().addToRequestQueue(thumbRequest);
    }

    /**
     * Priority is the saved own-profile file, then the static placeholder, then an empty image.
     * The file branch is asynchronous, so the previous bitmap stays visible until decoding
     * finishes.
     */
    public void setDefaultImageOrNull() {
        if(isOwnImage && IOHelper.isProfileImageSaved()){
            setImageOwnProfile();
        }else if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (isInEditMode()) {
            return;
        }
        // With upload saving on, every layout pass decodes the upload file synchronously and
        // replaces whatever bitmap is shown.
        if(saveImageToBeUploaded){
            if(IOHelper.existsUploadProfileImage()) {
                setImageOwnProfileUpload();
                invalidate();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The bitmap is dropped on detach and is not reloaded on reattach unless setImageUrl is
        // called again.
        setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public void dontFade() {
        canFade = false;
    }

    /**
     * Swallows runtime exceptions thrown while drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // An exception from the base drawing leaves the frame partly drawn instead of
            // crashing.
            super.onDraw(canvas);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Calls from other threads are logged and ignored rather than throwing. This covers every
        // internal call that sets or clears the bitmap.
        if (isMainThread()) {
            super.setImageBitmap(bm);
        } else {
            DLog.w("FeedProfileImageView", "Called from wrong thread");
        }
    }

    private boolean isMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        } else {
            return false;
        }
    }
}
