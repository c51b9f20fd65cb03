/*
 * Static helpers that move captured images and their data between files, the device's MediaStore
 * image table and JPEG EXIF headers, plus generic file, stream, zip and Java-serialization
 * utilities. The main gallery path is addImageToMediaGallery, which works out dates, orientation,
 * size and location, then calls setExifInfo to rewrite the JPEG's EXIF in place. Only after that
 * does it read the file size, tag the JPEG through VislibJavaHelper, and insert a MediaStore row.
 * setExifInfo relies on the private readAllBytes, readExif and convert*ToRational helpers, and on
 * the UTC date formats built by the getExif*Format methods. No state is shared between calls apart
 * from constants, and most failures are logged or printed rather than thrown.
 */
package com.beltevik.fyuse.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.beltevik.fyuse.Camera.HWCameraUtils;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.GPS;
import com.beltevik.fyuse.GlobalConstants;
import com.huawei.camera2.utils.exif.ExifTag;
import com.huawei.camera2.utils.exif.Rational;

import beltevik.vislib.FyusePlacemark;
import beltevik.vislib.VislibJavaHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stateless utility holder: every member is static, and callers use it without making an instance.
 */
public class FileUtils {
    /**
     * Log tag passed to the DLog calls in this class.
     */
    private final static String TAG = "FileUtils";
    public final static boolean VERBOSE = false;

    // special_file_type column in media/MediaDocumentProvider.java
    public static final String COLUMN_SPECIAL_FILE_TYPE = "special_file_type";
    /**
     * Value written into the COLUMN_SPECIAL_FILE_TYPE column of each row inserted by
     * addImageToMediaGallery and addExistingImageToMediaGallery.
     */
    public static final int SPECIAL_FILE_TYPE_3D_FYUSE = 11;

    public static final String LOCATION_FILE_NAME = "location.txt";
    
    /**
     * Deserializes a single object written by writeObjectToFile. Any I/O, corruption or
     * missing-class failure is printed and turns into a null return, so callers must check for
     * null. The finally block closes the underlying file stream on both success and failure.
     */
    @SuppressWarnings("resource")
    public static Object readObjectFromFile(File file){
        try {
            
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                return objectInputStream.readObject();
            } finally {
                fileInputStream.close();
            }
            
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Inserts a minimal MediaStore image row holding only the path and the JPEG MIME type, after
     * trying to tag the JPEG with an id cut from the file name. For example, "abc123.jpg" gives
     * the id "abc123". The name must contain ".jpg", because otherwise lastIndexOf returns -1 and
     * substring throws.
     */
    public static void addImageGallery( Activity act, File file) {
        ContentValues values = new ContentValues();

        values.put(Images.Media.DATA, file.getAbsolutePath());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        String id = file.getName().substring(0,file.getName().lastIndexOf(".jpg"));
        if(VislibJavaHelper.tagJPEGIfPossible(file.getAbsolutePath(), id)){
            DLog.i("TAG", "Successfully tagged jpeg as "+id);
     
        } else{
            DLog.i("TAG", "Failed to tag jpeg as "+id);
        }
        act.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Each call builds a new formatter, so no caller shares one. It produces EXIF-style
     * "yyyy:MM:dd HH:mm:ss" text in UTC, for example 2:05:09 PM UTC formats as "....:..:..
     * 14:05:09".
     */
    private static SimpleDateFormat getExifDateTimeFormat() {
        SimpleDateFormat exifDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        exifDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return exifDateTimeFormat;
    }

    /**
     * Date-only EXIF format in UTC, used here for the GPS date stamp tag.
     */
    private static SimpleDateFormat getExifDateFormat() {
        SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd");
        exifDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return exifDateFormat;
    }
    private static SimpleDateFormat getExifDateTimeFormatSubsec() {
        // since we need six-digit precision, apparently this has to be a string
        SimpleDateFormat exifDateTimeFormatSubsec = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSSSSS");
        // Like the other EXIF formats, this one renders in UTC so the text does not depend on the
        // device time zone.
        exifDateTimeFormatSubsec.setTimeZone(TimeZone.getTimeZone("UTC"));
        return exifDateTimeFormatSubsec;
    }

    // millisecond precision, written as six digits
    private static SimpleDateFormat getExifTimeFormatSubsec() {
        // since we need six-digit precision, apparently this has to be a string
        SimpleDateFormat exifTimeFormat = new SimpleDateFormat("SSS'000'");
        // The literal '000' pads the three millisecond digits to six, so a Date 123 ms past the
        // second formats as "123000".
        exifTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return exifTimeFormat;
    }

    /**
     * Publishes a JPEG to the gallery. Dates default to now and switch to the FyuseClass creation
     * time when that is positive. When preRotatedFile is given, its MediaStore DATE_TAKEN and EXIF
     * orientation are reused. With a non-null f, the EXIF header is rewritten before the size is
     * measured, so SIZE reflects the rewritten file. When newImage is false, the existing entry
     * under the content provider URI for fyuse_id is deleted before the new row is inserted, and
     * scan and new-picture broadcasts follow.
     */
    public static void addImageToMediaGallery( Activity act, File file,
            File preRotatedFile, FyuseClass f, String fyuse_id,
            boolean newImage,
            boolean prerotated,
            boolean preserveModificationDate
            ) {

        SimpleDateFormat dateFormat = getExifDateTimeFormat();
        ContentValues values = new ContentValues();
        // dateCreated starts as a copy of the same instant as dateTimeModified, so with no usable
        // creation date both are "now".
        Date dateTimeModified = new Date();
        Date dateCreated = new Date();
        dateCreated.setTime(dateTimeModified.getTime());
        if (f != null) {
            // The creation time is in seconds and is scaled to milliseconds, for example
            // 1500000000.5 s becomes 1500000000500 ms after the long cast.
            if (f.getCreationDate().getSeconds_since_1970() > 0) {
                dateCreated.setTime((long) (f.getCreationDate()
                    .getSeconds_since_1970() * 1000));
            }
        }

        if (preserveModificationDate) {
            dateTimeModified.setTime(dateCreated.getTime());
        }

        // DATE_TAKEN stays in milliseconds, while DATE_MODIFIED below is divided by 1000 into
        // seconds, as the two MediaStore columns expect.
        long dateTaken = dateCreated.getTime();
        if (preRotatedFile != null) {
            Cursor c;
            try {
                c = act
                    .getContentResolver()
                    .query(
                        Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Video.Media.DATE_TAKEN },
                        MediaStore.Images.Media.DATA + " = ?",
                        new String[] { preRotatedFile.getAbsolutePath() }, null);

                // When no row matches the reference file's path, the cursor is empty and dateTaken
                // keeps the creation time. An IllegalArgumentException from the query is printed
                // and has the same effect.
                if (c != null && c.moveToFirst()) {
                    dateTaken = c.getLong(0);
                }
                if (c != null) {
                    c.close();
                }
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            }

        }
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.DATE_MODIFIED, dateTimeModified.getTime() / 1000);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.TITLE, file.getName());
        values.put(Media.DISPLAY_NAME, file.getName());
        values.put(Images.Media.DATA, file.getAbsolutePath());

        if (f != null) {

            int orientRotation = 0;
            if (preRotatedFile != null) {
                // take the rotation from the exif of the reference file
                orientRotation = readOrientationInDegreesFromExif(preRotatedFile);
                // readOrientationInDegreesFromExif returns Integer.MAX_VALUE when the file is
                // empty or has no orientation tag, and that case is mapped to no rotation.
                if (orientRotation == Integer.MAX_VALUE) {
                    orientRotation = 0;
                }
            }

            // Only when there is neither a prerotated image nor a reference file does the
            // orientation come from f. 90 and -90 both map to 90, 180 and 0 map to 0, and any
            // other value leaves 0.
            if (!prerotated && preRotatedFile == null) {
                switch (f.getImageOrientation()) {
                    case 90:
                    case -90:
                        orientRotation = 90;
                        break;
                    case 180:
                    case 0:
                        orientRotation = 0;
                }
            }
            values.put(Images.Media.ORIENTATION, orientRotation);

            double width = 0;
            double height = 0;

            // Processed size wins only when both sides are positive; otherwise the camera size is
            // used.
            if (f.getProcessedSize().width > 0 && f.getProcessedSize().height > 0) {
                width = f.getProcessedSize().width;
                height = f.getProcessedSize().height;
            } else {
                width = f.getCameraSize().width;
                height = f.getCameraSize().height;
            }

            // For example, a 1280x720 size becomes width 720 and height 1280 for a prerotated -90
            // image.
            if (prerotated && f.getImageOrientation() == -90) {
                // width and height were already rotated
                double tmp = width;
                width = height;
                height = tmp;
            }

            values.put(Images.Media.WIDTH, width);
            values.put(Images.Media.HEIGHT, height);

            // A placemark at exactly 0,0 is treated as no location, and no latitude or longitude
            // is stored.
            if (f.getPlacemark() != null) {
                if (f.getPlacemark().getLatitude() != 0.0f
                    || f.getPlacemark().getLongitude() != 0.0f) {
                    values.put(Images.Media.LATITUDE,
                        (float) f.getPlacemark().getLatitude());
                    values.put(Images.Media.LONGITUDE,
                        (float) f.getPlacemark().getLongitude());
                }
            }

            // width, height and orientRotation are passed so the EXIF tags match the MediaStore
            // row. Their doubles are cast to int here.
            setExifInfo(file,
                f,
                dateFormat,
                dateCreated,
                dateTimeModified,
                (int) width,
                (int) height,
                orientRotation,
                newImage);
            // The length is read after setExifInfo has replaced the file, so the stored size
            // covers the new EXIF and thumbnail.
            final File file_tp = new File(file.getAbsolutePath());
            long bytes = file_tp.length();
            values.put(Images.Media.SIZE, bytes);
        }
        // Tagging runs even when f is null, and a failure is only logged and does not stop the
        // insert.
        if(VislibJavaHelper.tagJPEGIfPossible(file.getAbsolutePath(), fyuse_id)){
            Log.d("TAG", "Successfully tagged jpeg as "+fyuse_id);
 
        } else{
            Log.d("TAG", "Failed to tag jpeg as "+fyuse_id);
        }
        
        values.put(COLUMN_SPECIAL_FILE_TYPE, SPECIAL_FILE_TYPE_3D_FYUSE);
        Log.d("VALUES", "Values: " + values.toString());
        // Re-publishing an existing capture first removes its entry through the app's content
        // provider, addressed by fyuse_id.
        if(newImage == false) {
            String CONTENT_PROVIDER_ROOT = "content://com.beltevik.fyuse.contentprovider/";
            final Uri videoUri = Uri.parse(CONTENT_PROVIDER_ROOT + fyuse_id);
            act.getContentResolver().delete(videoUri, null, null);
        }
        act.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        
        // The scan broadcast names the image collection URI, while the two new-picture broadcasts
        // carry the file URI of this image.
        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            Images.Media.EXTERNAL_CONTENT_URI));

        Uri u = Uri.fromFile(file);
        act.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", u));
        act.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", u));

    }
    
    /**
     * Copies an existing thumbnail into DCIM/Camera as IMG_<parent directory name>.jpg and
     * registers the copy in MediaStore. Title, dates, orientation, size and location come from the
     * thumbnail's EXIF, read through android.media.ExifInterface. The parent directory name also
     * serves as the id for JPEG tagging. IOException and NullPointerException are printed and end
     * the method without an insert.
     */
    public static void addExistingImageToMediaGallery(Context ctx, File thumb ){
        try {
            ExifInterface exi = new ExifInterface(thumb.getAbsolutePath());
            if(ctx == null || thumb == null || exi == null)
                return ;
 
            String fyuse_id = thumb.getParentFile().getName();
            Log.e("FileUtils", "AddExistingImageToMediaCallery called for thumb: " + thumb + "...");
            
            //Create a jpg copy in the camera folder of default Gallery on device
            String filepath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera";
            File tmp = new File(filepath);
            if(!tmp.exists()){
                tmp.mkdirs();
            }
            // For a thumb at .../abc123/thumb.jpg, the copy goes to <external
            // storage>/DCIM/Camera/IMG_abc123.jpg.
            filepath += File.separator + "IMG_" + thumb.getParentFile().getName() + ".jpg";
            copyFile(thumb.getAbsolutePath(),filepath);
            File file_ = new File(filepath);
            ContentValues values = new ContentValues();
            values.put(Images.Media.MIME_TYPE, "image/jpeg");
            values.put(Images.Media.TITLE, exi.getAttribute("Title"));
            values.put(Images.Media.DISPLAY_NAME, file_.getName());
            SimpleDateFormat dateFormat = getExifDateTimeFormat();
            // EXIF dates are parsed as UTC, matching how setExifInfo writes them.
            // DATETIME_DIGITIZED fills DATE_MODIFIED in seconds and DATETIME fills DATE_TAKEN in
            // milliseconds, and a parse failure skips any remaining date columns.
            try{
                String dateDigitized = exi.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                String dateTime = exi.getAttribute(ExifInterface.TAG_DATETIME);
                if (dateDigitized != null) {
                    values.put(Images.Media.DATE_MODIFIED,dateFormat.parse(dateDigitized).getTime() / 1000);
                }
                if (dateTime != null) {
                    values.put(Images.Media.DATE_TAKEN,dateFormat.parse(dateTime).getTime());
                }
            }
            catch(ParseException ex){ex.printStackTrace();}
            values.put(Images.Media.DATA, file_.getAbsolutePath());
            values.put(Media.SIZE, file_.length());   
            // The raw EXIF orientation code, which defaults to normal when the tag is absent, is
            // converted to degrees by the imported exif library's ExifInterface.
            values.put(Images.Media.ORIENTATION, com.huawei.camera2.utils.exif.ExifInterface
                .getRotationForOrientationValue((short) exi.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
            values.put(Images.Media.WIDTH,exi.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            values.put(Images.Media.HEIGHT,exi.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            float[] latLong = new float[2];
            // Latitude and longitude are stored only when getLatLong finds both GPS values in the
            // header.
            if (exi.getLatLong(latLong)) {
                values.put(Images.Media.LATITUDE, latLong[0]);
                values.put(Images.Media.LONGITUDE, latLong[1]);
            }
            if(VislibJavaHelper.tagJPEGIfPossible(filepath, fyuse_id)){
                Log.e("TAG", "Successfully tagged jpeg as "+fyuse_id);
            } else {
                Log.e("TAG", "Failed to tag jpeg as "+fyuse_id);
            }
            
            values.put(COLUMN_SPECIAL_FILE_TYPE, SPECIAL_FILE_TYPE_3D_FYUSE);
            ctx.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Images.Media.EXTERNAL_CONTENT_URI));
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException ex ){ex.printStackTrace();}
        
    }

    /**
     * Parses the EXIF block from JPEG bytes into the imported exif library's ExifInterface and
     * drops any embedded thumbnail, so that a new one can be set later. On a parse failure the
     * exception is logged and the still-empty object is returned, so callers always get a non-null
     * object.
     */
    private static com.huawei.camera2.utils.exif.ExifInterface
            readExif(byte[] imageData) {
        com.huawei.camera2.utils.exif.ExifInterface exi = new com.huawei.camera2.utils.exif.ExifInterface();

        try {
            exi.readExif(imageData);
            exi.removeCompressedThumbnail();
        } catch (Exception e) {
            // If the process of reading exif fails, we won't use new exif
            DLog.d(TAG, "readExif got an exception", e);
        }

        return exi;
    }

    /**
     * Re-encodes the bitmap as a JPEG at quality 90 and then runs the bytes through exi.writeExif
     * to merge in the EXIF tags. Any exception from writeExif is logged, and the bytes gathered in
     * the second stream are returned either way.
     */
    private static byte[] writeExif(
            com.huawei.camera2.utils.exif.ExifInterface exi,
            Bitmap cashedBitmap) {

        // Saves a bitmap as a jpeg
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        cashedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        byte[] imageData = os.toByteArray();

        try {
            os.close();
        } catch (Throwable t) {
        }

        // Now, take the exif object and write the exif
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        try {
            exi.writeExif(imageData, state);
        } catch (Exception e) {
            DLog.e(TAG, "writeExif got a exception" + e);
        }

        imageData = state.toByteArray();

        try {
            state.close();
        } catch (Throwable t) {
        }

        return imageData;
    }

    /**
     * Sizes the buffer from File.length(), so a missing file gives an empty array; callers such as
     * readOrientationInDegreesFromExif test for length 0. Open and read errors are printed and
     * leave the buffer zero-filled.
     */
    private static byte[] readAllBytes(String filename) {
        File f = new File(filename);
        byte[] bytes = new byte[(int) f.length()];

        try {
            BufferedInputStream is = new BufferedInputStream(
                new FileInputStream(f));

            is.read(bytes, 0, bytes.length);
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }
    
    /**
     * Splits decimal degrees into EXIF degree, minute and second rationals, with seconds in
     * thousandths. For example, 37.7749 gives 37, then 0.7749*60 = 46.49 truncated to 46, then
     * (0.7749 - 46/60)*3600000 ≈ 29640, which is 29.640 s. The sign is dropped; the hemisphere
     * goes in the separate _REF tag that setExifInfo builds from the signed value.
     */
    private static Rational[] convertDegreesToRational(double degrees) {

        final double absolute = Math.abs(degrees);

        final long degree = (long) absolute;
        final long minute = (long) ((absolute - degree) * 60.0);
        final long second = (long) ((absolute - degree - minute / 60.0) * 3600000.0);

        Log.d("EXIF", "degrees: " + String.valueOf(absolute));
        Log.d("EXIF", "rational: " + degree + ", " + minute + ", " + second);

        return new Rational[] {
                new Rational(degree, 1),
                new Rational(minute, 1),
                new Rational(second, 1000),
        };
    }
    
    /**
     * Turns the UTC time of day into three whole-number rationals for the GPS time stamp tag, for
     * example 14:05:09 gives 14/1, 5/1 and 9/1. The else branch fills all three with 0/1.
     */
    private static Rational[] convertDateToRational(Date date){
        
        SimpleDateFormat exifDateTimeFormat = new SimpleDateFormat("HH:mm:ss");
        exifDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = exifDateTimeFormat.format(date);
        String []timeArray = dateString.split(":");
        final Rational[] rationals = new Rational[3];
        if (timeArray != null && timeArray.length >= 3) {
            rationals[0] = new Rational(Integer.parseInt(timeArray[0]), 1);
            rationals[1] = new Rational(Integer.parseInt(timeArray[1]), 1);
            rationals[2] = new Rational(Integer.parseInt(timeArray[2]), 1);
        } else {
            Log.e("FileUtils", "Failed to get rationals from gps timestamp!");
            rationals[0] = new Rational(0, 1);
            rationals[1] = new Rational(0, 1);
            rationals[2] = new Rational(0, 1);
        }
        
        return rationals;
    }

    /**
     * Returns the rotation in degrees stored in a JPEG's EXIF orientation tag, or the
     * Integer.MAX_VALUE sentinel when the file reads as empty or has no orientation tag.
     */
    @SuppressWarnings("deprecation")
    private static int readOrientationInDegreesFromExif(File file) {
        int rotation = Integer.MAX_VALUE;

        byte[] imageData = readAllBytes(file.getAbsolutePath());
        if (imageData.length != 0) {
            com.huawei.camera2.utils.exif.ExifInterface exi = FileUtils
                .readExif(imageData);
            ExifTag orientTag = exi
                .getTag(com.huawei.camera2.utils.exif.ExifInterface.TAG_ORIENTATION);
            if (orientTag != null) {
                rotation = com.huawei.camera2.utils.exif.ExifInterface
                    .getRotationForOrientationValue(
                        (short) orientTag.getValueAsInt(0));
            }
        }

        return rotation;
    }

    private static void setExifInfo(File file, FyuseClass f,
            SimpleDateFormat dateFormat, Date dateCreated, Date dateTimeModified, int width,
            int height, int rotation, boolean newImage) {

        byte[] imageData = readAllBytes(file.getAbsolutePath());

        com.huawei.camera2.utils.exif.ExifInterface exi = readExif(imageData);

        // Modify label width and height
        List<ExifTag> newTags = new ArrayList<ExifTag>();

        ExifTag dateTag = exi
            .buildTag(com.huawei.camera2.utils.exif.ExifInterface.TAG_DATE_TIME,
                dateFormat.format(dateTimeModified));
        newTags.add(dateTag);

        // An existing image gets only its modification time updated, and every other tag read from
        // the file is kept as it was.
        if (newImage == true) {
            ExifTag width_tag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_IMAGE_WIDTH,
                    new Integer(width));
            newTags.add(width_tag);
            ExifTag height_tag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_IMAGE_LENGTH,
                    new Integer(height));
            newTags.add(height_tag);

            String hw_make = HWCameraUtils.getHwMakeForExif();
            ExifTag manufacturer_tag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_MAKE,
                    hw_make);
            newTags.add(manufacturer_tag);

            String hw_model = HWCameraUtils.getHwModelForExif();
            ExifTag model_tag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_MODEL,
                    hw_model);
            newTags.add(model_tag);
            getExifDateTimeFormatSubsec();
            SimpleDateFormat subsecTimeFormat = FileUtils.getExifTimeFormatSubsec();
            ExifTag descTag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_IMAGE_DESCRIPTION,
                    "#FYUSE");
            newTags.add(descTag);

            ExifTag originialDateTag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_DATE_TIME_ORIGINAL,
                    dateFormat.format(dateCreated));
            newTags.add(originialDateTag);

            ExifTag originialSubSezTimeTag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_SUB_SEC_TIME_ORIGINAL,
                    subsecTimeFormat.format(dateCreated));
            newTags.add(originialSubSezTimeTag);

            ExifTag originialDigitizedDateTag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_DATE_TIME_DIGITIZED,
                    dateFormat.format(dateCreated));
            newTags.add(originialDigitizedDateTag);

            FyusePlacemark gpsloc = f.getPlacemark();
            if (gpsloc != null) {
                if (gpsloc.getLatitude() != 0.0f
                    || gpsloc.getLongitude() != 0.0f) {
                    SimpleDateFormat exifDateFormat = getExifDateFormat();

                    ExifTag gpsLatitudeTag = exi
                        .buildTag(
                            com.huawei.camera2.utils.exif.ExifInterface.TAG_GPS_LATITUDE,
                            convertDegreesToRational(gpsloc.getLatitude()));
                    newTags.add(gpsLatitudeTag);

                    ExifTag gpsLatitudeRefTag = exi
                        .buildTag(
                            com.huawei.camera2.utils.exif.ExifInterface.TAG_GPS_LATITUDE_REF,
                            GPS.latitudeRef(gpsloc.getLatitude()));
                    newTags.add(gpsLatitudeRefTag);

                    ExifTag gpsLongitudeTag = exi
                        .buildTag(
                            com.huawei.camera2.utils.exif.ExifInterface.TAG_GPS_LONGITUDE,
                            convertDegreesToRational(gpsloc.getLongitude()));
                    newTags.add(gpsLongitudeTag);

                    ExifTag gpsLongitudeRefTag = exi
                        .buildTag(
                            com.huawei.camera2.utils.exif.ExifInterface.TAG_GPS_LONGITUDE_REF,
                            GPS.longitudeRef(gpsloc.getLongitude()));
                    newTags.add(gpsLongitudeRefTag);
                    
                    ExifTag gpstimeRefTag = exi.buildTag(
                            com.huawei.camera2.utils.exif.ExifInterface.TAG_GPS_TIME_STAMP, 
                            convertDateToRational(dateCreated));
                    newTags.add(gpstimeRefTag);
                    
                    ExifTag gpsDateRefTag = exi.buildTag(
                            com.huawei.camera2.utils.exif.ExifInterface.TAG_GPS_DATE_STAMP, 
                            exifDateFormat.format(dateCreated));
                    newTags.add(gpsDateRefTag);
                }
            }

            // The rotation in degrees is turned back into an EXIF orientation code, the inverse of
            // the lookup in readOrientationInDegreesFromExif.
            ExifTag orient_tag = exi
                .buildTag(
                    com.huawei.camera2.utils.exif.ExifInterface.TAG_ORIENTATION,
                    Integer.valueOf(com.huawei.camera2.utils.exif.ExifInterface.getOrientationValueForRotation(rotation)));
            newTags.add(orient_tag);
        }

        // Add the new tags
        exi.setTags(newTags);

        // The thumbnail is decoded from the bytes read before any tag change, and each side is
        // integer-divided by 4, for example 4000x3000 becomes 1000x750.
        Bitmap origThumb = BitmapFactory.decodeByteArray(imageData, 0,
            imageData.length);
        Bitmap compressedThumb = Bitmap.createScaledBitmap(origThumb,
            origThumb.getWidth() / 4,
            origThumb.getHeight() / 4, false);

        exi.setCompressedThumbnail(compressedThumb);

        // Store the new exif with updated width and height
        try {
            // Writing to a sibling temp file first means the original is replaced only by the
            // rename after writeExif returns. If writeExif throws, the rename is skipped and the
            // original stays unchanged.
            File tempFile = new File(file.getAbsolutePath() + ".temp");
            exi.writeExif(file.getAbsolutePath(), tempFile.getAbsolutePath());
            tempFile.renameTo(file.getAbsoluteFile());
        } catch (Exception e) {
            DLog.e(TAG, "writeExif got a exception" + e);
        }
    }

    /**
     * Serializes object with standard Java serialization, in the form readObjectFromFile reads
     * back. The object graph must be Serializable or an IOException is printed, and the stream is
     * closed only when the write succeeds.
     */
    public static void writeObjectToFile(Object object, File file) {
        try {
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.close();
            
        } catch (FileNotFoundException e) {
             e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the bytes of one file over another; both streams are closed whether or not it fails.
     */
    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // Copies in 1 KB chunks until read reports no more bytes.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Copies a file, or a directory tree recursively, from sourceLocation to targetLocation. It
     * works the same way as copyDirectoryOneLocationToAnotherLocation, which it calls for each
     * child.
     */
    public static void copyFileList(File sourceLocation , File targetLocation, ArrayList<String> fileListOriginal)
    throws IOException {

    if (sourceLocation.isDirectory()) {
        if (!targetLocation.exists()) {
            // mkdir creates only one level, so the target's parent must already exist. Deeper
            // levels are created in order as the recursion reaches them.
            targetLocation.mkdir();
        }

        String[] children = sourceLocation.list();
        for (int i=0; i<sourceLocation.listFiles().length; i++) {
            
            copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                    new File(targetLocation, children[i]));
        }
    } else {

        copy(sourceLocation, targetLocation);
    }
}


/**
 * Recursive copy: directories are recreated with mkdir and their entries copied one by one, while
 * plain files go through copy, which overwrites an existing target. An IOException from any file
 * stops the copy and reaches the caller.
 */
public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation , File targetLocation)
        throws IOException {

    if (sourceLocation.isDirectory()) {
        if (!targetLocation.exists()) {
            targetLocation.mkdir();
        }

        String[] children = sourceLocation.list();
        for (int i=0; i<sourceLocation.listFiles().length; i++) {
            
            copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                    new File(targetLocation, children[i]));
        }
    } else {

        copy(sourceLocation, targetLocation);
    }
}

/**
 * Copies file1 to file2 only if file1 exists, so a missing source silently does nothing, and copy
 * errors are printed rather than thrown.
 */
public static void copyFile(String file1,String file2){
        
        
        File fileOne = new File(file1);
        if(fileOne.exists()){
            File fileTwo =new File(file2);
            
            try {
                copy(fileOne, fileTwo);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            }
        
           
    }

    /**
     * Deletes, from the directory at path_, only the entries whose names equal one of six
     * GlobalConstants file names. A path that is not a readable directory gives a null listing,
     * and the method does nothing.
     */
    public static void deleteTempFyuseFiles(String path_) {
        File f = new File(path_);
        File[] files = f.listFiles();
        
        if (files != null) {
            // Delete the known temporary fyuse files in this directory.
            for (int i = 0; i < files.length; i++) {
                File file = new File(f, files[i].getName());
                // Entries the process cannot both read and write are left in place.
                if (file.canRead() && file.canWrite()) {
                    if (files[i]
                        .getName()
                        .equals(GlobalConstants.g_FYUSE_MOTION)
                        || files[i]
                            .getName()
                            .equals(
                                GlobalConstants.g_FYUSE_REALTIME_PROGRESS)
                        || files[i]
                            .getName()
                            .equals(GlobalConstants.g_FYUSE_OFFSETS)
                        || files[i]
                            .getName()
                            .equals(GlobalConstants.g_TWEENING_DATA_FILE)
                        || files[i]
                            .getName()
                            .equals(GlobalConstants.g_FYUSE_MAGIC)
                        || files[i]
                        .getName()
                        .equals(GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA)) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Extracts path + zipname into the directory software_name. Both pieces are joined by plain
     * string concatenation, so path and software_name must end with a separator. Entries are
     * streamed through a 1 KB buffer, and any IOException prints, stops extraction and leaves
     * files already written in place.
     */
    public static void unpackZip(String path, String zipname, String software_name)
    {
     InputStream is;
     ZipInputStream zis = null;
     try
     {
         String filename;
         is = new FileInputStream(path + zipname);
         zis = new ZipInputStream(new BufferedInputStream(is));
         ZipEntry ze;
         byte[] buffer = new byte[1024];
         int count;
         // The output root is created, and its canonical form is taken once, before the loop, for
         // the containment check below.
         File outputFile = new File(software_name);
         if(!outputFile.exists()){
             outputFile.mkdirs();
         }
         String outputRoot = outputFile.getCanonicalPath();
         while ((ze = zis.getNextEntry()) != null)
         {
             filename = ze.getName();

             // skip entries that would end up outside the output directory
             if (!new File(software_name + filename).getCanonicalPath().startsWith(outputRoot + File.separator)) {
                 continue;
             }

             // Directory entries only create folders. A file entry needs its parent to exist
             // already, from the root or an earlier directory entry, or FileOutputStream throws
             // and extraction stops.
             if (ze.isDirectory()) {
                File fmd = new File(software_name + filename);
                fmd.mkdirs();
                continue;
             }

             // The finally block closes each output file even when a read fails partway through an
             // entry.
             FileOutputStream fout = new FileOutputStream(software_name + filename);
             try {
                 while ((count = zis.read(buffer)) != -1)
                 {
                     fout.write(buffer, 0, count);
                 }
             } finally {
                 fout.close();
             }
             zis.closeEntry();
         }

         // The finally block below closes zis again; a second close of a closed stream is
         // harmless.
         zis.close();
     }
     catch(IOException e)
     {
         e.printStackTrace();
         return;
     }
     finally
     {
         if (zis != null) {
             try {
                 zis.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
     }
    }
    
    /**
     * Writes everything from in to the file at output, replacing any existing file. It also closes
     * the caller's input stream, whether or not the copy succeeds.
     */
    public static void copyStreamToFile(InputStream in, String output){
        try {
            // Create a file to read into
            FileOutputStream out = new FileOutputStream(output);
            byte[] buff = new byte[1024];
            int read = 0;
            
            try{
                while((read = in.read(buff)) > 0){
                    out.write(buff,0, read);
                }
            }
            finally{
                in.close();
                out.close();
            }
            
       } catch (FileNotFoundException fne) {
           fne.printStackTrace();
       } catch (IOException ioe) {
           ioe.printStackTrace();
       }
    }
    
    /**
     * Moves inputFile from inputPath to outputPath by copying and then deleting. Paths are joined
     * by plain concatenation, so both directory paths must end with a separator. The source is
     * deleted only after the copy and close succeed, so on a failure the original remains.
     */
    public static void moveFile(String inputPath, String inputFile, String outputPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            File dir = new File(outputPath); 
            if (!dir.exists()) {
                dir.mkdirs();
            }
       
            in = new FileInputStream(inputPath + inputFile);        
            // An existing file of the same name in outputPath is overwritten.
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            // delete the original file
            new File(inputPath + inputFile).delete();   
        } 
        catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        finally {
            // Streams may already be closed on the success path; closing them again here covers
            // the failure paths.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("tag", e.getMessage());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("tag", e.getMessage());
                }
            }
        }

    }
}
