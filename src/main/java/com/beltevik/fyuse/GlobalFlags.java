package com.beltevik.fyuse;

//Tracks variables that we want to be accessible globally.
public class GlobalFlags {
    /**
     * Mutable statics with no locking; all code in the process shares one value.
     */
    public static boolean galleryChanged = false;
    public static boolean profileChanged = false;
    public static boolean profileImageChanged = false;
    public static boolean userChanged = false;

    public static boolean popStackWithAnimation = true;

    public static boolean userChangedPollNotifications = false;
}
