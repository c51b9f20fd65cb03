package com.beltevik.fyuse.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import com.beltevik.fyuse.FyuseClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The gallery copy of a fyuse's picture, as IOHelper hands it to FileUtils, and its EXIF. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static File jpeg(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * FileUtils writes the EXIF, then indexes the file in the media store with its path (_data),
     * which the media store of Android 11 on (and Robolectric's) refuses; the EXIF is written by then.
     */
    private static void addToGallery(Activity activity, File file, File reference, FyuseClass fyuse, boolean prerotated) {
        try {
            FileUtils.addImageToMediaGallery(activity, file, reference, fyuse, file.getName(), true, prerotated, false);
        } catch (IllegalArgumentException mediaStoreRefusesThePath) {
        }
    }

    @Test
    public void orientationRoundTripsThroughTheJpegsItWrites() throws Exception {
        System.loadLibrary("vislib_jni"); // as SplashScreen does at the app's start
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FyuseClass sideways = new FyuseClass();
        sideways.setGravityX(1);
        sideways.setGravityY(0);
        assertEquals(90, sideways.getImageOrientation());

        // Not prerotated and no reference picture: the fyuse's orientation goes into the EXIF.
        File first = jpeg("IMG_first.jpg");
        addToGallery(activity, first, null, sideways, false);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(first.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));

        // With the first as reference, its orientation is read back and written again.
        File second = jpeg("IMG_second.jpg");
        addToGallery(activity, second, first, sideways, true);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(second.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
    }
}
