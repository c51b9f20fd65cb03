package com.beltevik.fyuse.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GETs an image (a thumbnail or an avatar) as bytes. The reply goes into the Volley cache under
 * the URL, where the image views look first.
 */
public class ThumbRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;

    public ThumbRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
