package com.beltevik.fyuse;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Every line goes under the one Android tag "com.beltevik.sdk". The caller's tag appears in
 * brackets after a timestamp, for example "... [Feed]: loaded".
 */
public class DLog {

    /*
     * Assign flags.
     */
    private static final boolean LOGGING = true;
    private static final boolean ERROR_LOGGING = true;
    private static final boolean WARN_LOGGING = true;
    private static final boolean INFO_LOGGING = true;
    private static final boolean DEBUG_LOGGING = true;
    
    
    /**
     * Millisecond precision and a numeric zone offset such as +0000. Locale.US keeps the digits
     * ASCII whatever the device locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * A null message is dropped without output rather than logged as "null".
     */
    public static synchronized void v(String tag, String message) {
        if (message != null)
            Log.v("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message);
    }

    public static synchronized void v(String tag, String message, Throwable t) {
        if (message != null) {
            Log.v("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message, t);

        }
    }

    public static synchronized void d(String tag, String message) {
        if (message != null) {
            Log.d("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message);
        }
    }

    public static synchronized void d(String tag, String message, Throwable t) {
        if (message != null) {
            Log.d("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message, t);

        }
    }


    public static synchronized void i(String tag, String message) {
        if (message != null)
            Log.i("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message);
    }

    public static synchronized void i(String tag, String message, Throwable t) {
        if (message != null)
            Log.i("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message, t);
    }

    public static synchronized void w(String tag, String message) {
        if (message != null)
            Log.w("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message);
    }

    public static synchronized void w(String tag, String message, Throwable throwable) {
        if (message != null)
            Log.w("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message, throwable);
    }

    public static synchronized void e(String tag, String message) {
        if (message != null)
            Log.e("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message);
    }

    public static synchronized void e(String tag, String message, Throwable t) {
        if (message != null)
            Log.e("com.beltevik.sdk", dateFormat.format(new java.util.Date()) + " [" + tag + "]: " + message, t);
    }

}
