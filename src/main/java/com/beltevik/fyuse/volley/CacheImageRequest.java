package com.beltevik.fyuse.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Fetches an image only to put it into the Volley cache ahead of use; the listener learns that it
 * is there.
 */
public class CacheImageRequest extends Request<Boolean> {

    private final Response.Listener<Boolean> listener;

    public CacheImageRequest(int method, String url, Response.Listener<Boolean> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        return Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        listener.onResponse(response);
    }
}
