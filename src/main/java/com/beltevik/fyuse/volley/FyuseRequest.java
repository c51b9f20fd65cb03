package com.beltevik.fyuse.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the raw bytes of a fyuse file (a slice video). A download that already has part of
 * the file asks only for the rest (Range header from getBytesDownloaded). The bytes are handed to
 * saveData on the network thread, then to the listener.
 */
public class FyuseRequest extends Request<byte[]> {

    /**
     * Told how many bytes of the file have arrived out of how many in all.
     */
    public interface ProgressListener {
        void onProgress(long bytesLoaded, long bytesTotal);
    }

    protected Response.Listener<byte[]> listener;
    private ProgressListener progressListener;
    private long bytesTotal = 0;

    public FyuseRequest(int method, String url, Response.Listener<byte[]> listener,
                        Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public boolean isPaused() {
        return false;
    }

    /**
     * A plain download cannot be resumed, so pausing it cancels it.
     */
    public void pause() {
        cancel();
    }

    /**
     * How much of the file is already stored; the request asks for the bytes after it.
     */
    public long getBytesDownloaded() {
        return 0;
    }

    /**
     * Stores the received bytes; runs on the network thread before delivery.
     */
    public void saveData(byte[] data) {
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        long from = getBytesDownloaded();
        if (from <= 0) {
            return super.getHeaders();
        }
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Range", "bytes=" + from + "-");
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        bytesTotal = getBytesDownloaded() + response.data.length;
        saveData(response.data);
        return Response.success(response.data, null);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (progressListener != null) {
            progressListener.onProgress(bytesTotal, bytesTotal);
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
