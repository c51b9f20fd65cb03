package com.beltevik.fyuse.Camera;

import android.os.Build;

/**
 * The camera facts written into a saved image's EXIF: the device's maker and model.
 */
public class HWCameraUtils {

    public static String getHwMakeForExif() {
        return Build.MANUFACTURER;
    }

    public static String getHwModelForExif() {
        return Build.MODEL;
    }
}
