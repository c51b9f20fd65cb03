/*
 * Loads one image URL through a CacheImageRequest on the app-wide Volley request queue and reports
 * only success or failure to an optional ResponseObserver. The Boolean body of the response is
 * never read. The listeners read mObserver when the response arrives, so an observer set just
 * after setImageUrl is still notified.
 */
package com.beltevik.fyuse.feed;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.volley.CacheImageRequest;

/**
 * Class that takes the request and manages the response to load an image from the
 * internet.
 */
public class CacheImageView {

    private String mUrl;

    private ResponseObserver mObserver;

    public CacheImageView() {

    }


    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    /**
     * Each call queues a new request, so two calls for the same view produce two requests, and
     * both report to the same observer.
     */
    public void setImageUrl(String url) {
        mUrl = url;
        loadImage();
    }


    private void loadImage() {
        CacheImageRequest myReq = new CacheImageRequest(Request.Method.GET,
                mUrl,
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // The request runs even with no observer set; its outcome is then dropped.
                        if (mObserver != null) {
                            mObserver.onSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mObserver != null) {
                            mObserver.onError();
                        }
                    }
                });
        AppController.getInstance().addToRequestQueue(myReq);

    }

    public interface ResponseObserver {

        public void onError();

        public void onSuccess();
    }

}
