package com.beltevik.fyuse.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The JSON request of the lists (explore, activity, comments, messages): a JsonObjectRequest.
 */
public class cJsonObjectRequest extends JsonObjectRequest {

    public cJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
