/*
 * Keeps one process-wide, lazily created string of test flags, read from the app controller's
 * preferences when the instance is built and saved back there on every set. A flag counts as set
 * when that string contains the flag followed by a semicolon.
 */
package com.beltevik.fyuse;

import com.beltevik.fyuse.AppController.AppController;

/**
 * Class that holds the A/B test flags and stores them in the preferences.
 *
 */
public class ABTesting {

    private static final String TAG = ABTesting.class.getSimpleName();
    private String testFlags = null;
    private volatile static ABTesting ourInstance = null;

    ABTesting() {
        testFlags = AppController.getInstance().getTestFlagsFromPreferences();
    }

    public static ABTesting getInstance() {
        if (ourInstance == null) {
            synchronized (ABTesting.class) {
                if (ourInstance == null) {
                    ourInstance  = new ABTesting();
                }
            }
        }
        return ourInstance;
    }

    public void setTestFlags(String flags) {
        // Null becomes the empty string, so afterwards no flag tests true.
        if(flags == null)
            flags = "";
        testFlags = flags;
        AppController.getInstance().saveTestFlagsInPreferences(flags);
    }

    public boolean testFlagIsSet(String flag) {
        return (testFlags!=null) ? testFlags.contains(flag+";") : false;
    }
}
