package com.beltevik.fyuse.AppController;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.beltevik.fyuse.Me;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * The application: the Volley request queue, the event bus, and the signed-in user and settings
 * kept in the preferences.
 */
public class AppController extends Application {

    private static final String PREFERENCES = "AppController";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NAME = "name";
    private static final String KEY_THUMB = "thumb";
    private static final String KEY_SHOW_FEATURED = "showFeatured";
    private static final String KEY_SHOW_REPORTED = "showReported";

    private static AppController mInstance;

    /**
     * The first feed page, fetched by the splash screen and read once by the feed.
     */
    public static JSONObject firstFeedResponse;

    public static final EventBus eventBus = EventBus.getDefault();

    private static Me me;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * A user is signed in while a token is stored.
     */
    public static boolean isLogged() {
        return getToken() != null;
    }

    public static String getToken() {
        return mInstance.getPreferences().getString(KEY_TOKEN, null);
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public static Me getMe() {
        if (!isLogged()) {
            me = null;
        } else if (me == null || !getToken().equals(me.getToken())) {
            SharedPreferences prefs = mInstance.getPreferences();
            me = new Me(prefs.getString(KEY_TOKEN, null), prefs.getString(KEY_USERNAME, null),
                    prefs.getString(KEY_NAME, null), prefs.getString(KEY_THUMB, null));
        }
        return me;
    }

    public boolean getShowFeaturedKey() {
        return getPreferences().getBoolean(KEY_SHOW_FEATURED, true);
    }

    public boolean getShowReportedKey() {
        return getPreferences().getBoolean(KEY_SHOW_REPORTED, false);
    }
}
