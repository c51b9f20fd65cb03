package com.beltevik.fyuse.FyuseCountly;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's analytics client. Each recorded event (key, count, segmentation, time) is sent to the
 * analytics server's write path "/i" as a JSON array in the form field "events", with the app key
 * and this installation's id. Events that fail to go out stay queued and go with the next one.
 * Sending happens on the caller's thread (CountlyEvents calls from its own background thread).
 */
public class FyuseCountly {
    private static final String TAG = "FyuseCountly";

    /**
     * The analytics server.
     */
    public static final String SERVER_URL = "https://analytics.example";

    /**
     * Nothing in the code gives the app key; a placeholder like those in GlobalConstants.
     */
    public static final String APP_KEY = "YOUR_COUNTLY_APP_KEY";

    private static final FyuseCountly ourInstance = new FyuseCountly();

    private final List<JSONObject> queue = new ArrayList<JSONObject>();

    public static FyuseCountly sharedInstance() {
        return ourInstance;
    }

    /**
     * @param segmentation may be null
     */
    public synchronized void recordEvent(String key, Map<String, String> segmentation, int count) {
        JSONObject event = new JSONObject();
        try {
            event.put("key", key);
            event.put("count", count);
            event.put("timestamp", System.currentTimeMillis());
            if (segmentation != null) {
                event.put("segmentation", new JSONObject(segmentation));
            }
        } catch (JSONException e) {
            DLog.e(TAG, "recordEvent: " + e.getMessage());
            return;
        }
        queue.add(event);
        sendQueue();
    }

    private void sendQueue() {
        JSONArray events = new JSONArray(queue);
        HttpURLConnection connection = null;
        try {
            String body = "app_key=" + URLEncoder.encode(APP_KEY, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(AppController.getInstance().getUid(), "UTF-8")
                    + "&events=" + URLEncoder.encode(events.toString(), "UTF-8");
            byte[] bytes = body.getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(SERVER_URL + "/i").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (reader.readLine() != null) {
                }
                reader.close();
                queue.clear();
            } else {
                DLog.d(TAG, "events kept, server answered " + status);
            }
        } catch (IOException e) {
            DLog.d(TAG, "events kept: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
