package com.beltevik.fyuse;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends a GET off the main thread and reports whether the server answered with exactly 200. Other
 * success codes, such as 204, count as false.
 */
public class CheckWebPageStatusTask extends AsyncTask<Void, Void, Boolean> {


    private static final boolean VERBOSE = false;
    private volatile String url = "";
    private volatile CheckWebPageStatusListener listener = null;

    public CheckWebPageStatusTask(String url) {
        super();
        this.url = url;
    }

    public CheckWebPageStatusTask(String url, CheckWebPageStatusListener listener) {
        super();
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = null;
            response = httpclient.execute(new HttpGet(url));
            StatusLine statusLine = response.getStatusLine();
            return (statusLine.getStatusCode() == HttpStatus.SC_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null)
            listener.onResult(result);
        super.onPostExecute(result);
    }

    interface CheckWebPageStatusListener {
        public void onResult(Boolean result);
    }

}
