/*
 * Groups permission name strings as compile-time constants inside a nested permission class, so
 * code can refer to them by name instead of repeating literals.
 */
package com.beltevik.fyuse;

/**
 * Container for permission name constants.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.beltevik.sdk.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
        public static final String SYNC_USER = "com.beltevik.SYNC_USER";
    }
}
