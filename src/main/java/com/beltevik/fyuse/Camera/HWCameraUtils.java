package com.beltevik.fyuse.Camera;

import android.os.Build;

/**
 * The camera's maker and model as written into the EXIF data of the app's pictures.
 */
public class HWCameraUtils {

    public static String getHwMakeForExif() {
        return Build.MANUFACTURER;
    }

    public static String getHwModelForExif() {
        return Build.MODEL;
    }
}
