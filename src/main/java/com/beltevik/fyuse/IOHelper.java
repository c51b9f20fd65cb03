/*
 * Static helpers for the app's local storage, thumbnails and device queries. The directory getters
 * build paths under the files directory, which comes from setFilesDirectory or lazily from the
 * AppController instance. They cache each path in a static field and create the folder on demand,
 * so the state file, profile images and scan folders all depend on getFilesDirectory resolving
 * first. The thumbnail path takes a captured bitmap through scaling, upright correction and a
 * 212-pixel square crop. It then writes JPEGs into the fyuse folder and, while isSDK holds, into
 * the public camera folder and the app's content provider. getCacheDirectory blocks until some
 * other caller has run setCacheDirectory; the remaining members format sizes, read storage
 * statistics, read and write small text files, show timed dialogs and report fixed build flags and
 * stored user consent.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IOHelper {

    private static final String TAG = IOHelper.class.getSimpleName();

   private static final boolean VERBOSE = false;

   /**
    * Shared reader used only while recordAppState reads the previous state; after a successful
    * read it is closed and reset to null.
    */
   private static BufferedReader in = null;

    public static boolean hasGooglePlayServices = false;

    public static CamcorderProfile videoProfile;

    public static CGSize processedSize = new CGSize(0.0, 0.0);

    /** Set when a bad encoder was encountered. **/
    public static boolean BAD_ENCODER_FLAG = false;

    static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    // GCM sender id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String EXTRA_MESSAGE = "message";

    public static final String SERVER_URL="203.0.113.151";

    /**
     * Filled lazily by getContext from the AppController application context, or set directly with
     * setContext, which replaces any earlier value.
     */
    private static Context context;

	
	// static strings with folder/file names
    private static final String FYUSES = "Fyuses";
    /**
     * Paths are rebuilt from these names on each run rather than stored, so renaming one makes the
     * getters look in a new, empty folder.
     */
    private static final String LOGS = "Logs";
    private static final String TEMP = "temp";
    private static final String PROFILE = "Profile";
    private static final String PROFILE_IMAGE_NAME = "profile.jpg";
    private static final String PROFILE_UPLOAD_IMAGE_NAME = "profile_upload.jpg";
   
    // Where we store most of our files
    private static File filesDirectory = null;
    //Where fyuses are stored
    private static String fyuse_directory = null;
    //Where temporary files are stored
    private static String temp_directory = null;
    //Where logs are stored
    private static String log_directory = null;
    //Where the user profile files are stored
    private static String profile_directory = null;
    //Path of the profile image to upload
    private static String profile_upload_image_path = null;
    
    /**
     * Volatile so that a value written by setCacheDirectory on one thread is seen by the polling
     * loop in getCacheDirectory on another.
     */
    private static volatile String cache_directory = null;

    /***
     * Records a state of the app ex: feed, scan, grant-permissions , preview upload Config etc
     */
    public static void recordAppState(String state) {
        // Only the first line of this file is ever read back, so a state that contains a line
        // break is cut short when getLastAppState reads it.
        String stateFile = getLogDirectory() + "/appState.txt";
        // Log the previous state.
        if ((new File(stateFile)).exists() == true) {
            try {
                File fileDir = new File(stateFile);

                in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF8"));
                // readLine gives null for an empty file, which is then logged as the text "null".
                String lastState = in.readLine();
                DLog.d("appState", "Previous state " + lastState);
                in.close();
                in = null;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Write the current state to a file.
        try {
            File fileDir = new File(stateFile);

            // FileOutputStream without the append flag truncates, so the file holds only the
            // newest state; this write runs even when the read above failed.
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileDir),
                    "UTF8"));
            out.append(state);

            out.flush();
            out.close();

            DLog.d("appState", "New state " + state);
        }
        catch(Exception e) {
            e.printStackTrace();
            DLog.e("appState", e.getMessage().toString());
        }
    }

    /**
     * Returns the last recorded state of the app ex: feed , preview upload , scan  etc.
     */
    public static String getLastAppState() {
        // The result is never null: a missing, empty or unreadable file gives the empty string.
        String appState = "";

        String stateFile = getLogDirectory() + "/appState.txt";
        if ((new File(stateFile)).exists() == true) {
            try {
                File fileDir = new File(stateFile);
                // This local reader shadows the static field, so reading here does not disturb the
                // reader that recordAppState uses.
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF8"));
                appState = in.readLine();
                if(appState == null) {
                    appState = "";
                }
                DLog.d("appState", "Last recorded state " + appState);
                in.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }


        return appState;
    }
    
    /***
     * Undoes the tweening scale of the thumbnail and rotates it upright.
     */
    public static Bitmap getUprightThumbnailFromThumbnail(Bitmap fullThumbnail, FyuseClass fyuse) {
    	 // discover if we need to unscale our thumbnail if it was scaled for
        // decreasing extent / weirdness during tweening
        boolean needCorrectionBecauseOfTweeningArtifactCoverMeasure = fyuse.isConvex()
                && (fyuse.wasRecordedUsingFrontCamera() == false);
        Matrix rotateMatrix = new Matrix();
        boolean isIdentity = true;
    	Bitmap smallThumb=fullThumbnail;
    	  if (needCorrectionBecauseOfTweeningArtifactCoverMeasure) {
            // now we need to correct the scaling with which we perturbed the bitmap so
            // as to cover up the artifacts.
            int centeredSourceWidth = (int) Math.floor(1.0 / GlobalConstants.g_SCALE_TO_COVER_TWEENING_ARTIFACTS * fullThumbnail.getWidth());
            // Example with a factor of 1.25 and a 1000x800 bitmap: the crop is 800x640 starting at
            // (100, 80), then scaled back to 1000x800, which undoes the enlargement applied for
            // tweening.
            int centeredSourceHeight = (int) Math.floor(1.0 / GlobalConstants.g_SCALE_TO_COVER_TWEENING_ARTIFACTS * fullThumbnail.getHeight());
            // crop the unperturbed data from the image.
            smallThumb = Bitmap.createBitmap(fullThumbnail, (fullThumbnail.getWidth()-centeredSourceWidth)/2, (fullThumbnail.getHeight() - centeredSourceHeight)/2, centeredSourceWidth, centeredSourceHeight);
            // scale the unperturbed data back up.
            smallThumb = Bitmap.createScaledBitmap(smallThumb,fullThumbnail.getWidth(),fullThumbnail.getHeight(), true);
        }
        
        
    	// Both checks can apply; postRotate composes them, so a full-screen orientation of 180
    	// plus an image orientation of -90 gives 270 degrees in total.
    	if(fyuse.getFullScreenOrientation() == 180) {
    	//we need a rotation of 180 degrees to show the correct upright thumbnail
    		rotateMatrix.postRotate(180);
    		isIdentity = false;
    	}

    	
    	if (fyuse.getImageOrientation() == -90) {
    		//we need a rotation of 90 degrees to show the correct upright thumbnail
    		rotateMatrix.postRotate(90);
    		isIdentity = false;
		}

    	// The matrix pass runs only when a rotation was added; with a total of 90 or 270 degrees,
    	// the output's width and height are swapped.
    	if (!isIdentity) {
    		smallThumb = Bitmap.createBitmap(smallThumb, 0, 0, smallThumb.getWidth(), smallThumb.getHeight(), rotateMatrix, true);
    	}
    	return smallThumb;
    }

    /**
     * ThumbnailUtils.extractThumbnail centre-crops to the target aspect ratio and then scales, so
     * a 1000x800 input keeps its central 800x800 region and shrinks it to 212x212.
     */
    public static Bitmap getSmallThumbnailFromFullThumbnail(Bitmap fullThumbnailUpright, FyuseClass fyuse) {
        final int TILE_Y=212;
        final int TILE_X=212;

        Bitmap smallThumb = ThumbnailUtils.extractThumbnail(fullThumbnailUpright, TILE_X, TILE_Y);
        return smallThumb;
    }

    /***
     * Grabs thumbnails from the argument, writes them and returns the small thumbnail.
     */
	public static Bitmap grabThumbnailImagesAndReturnSmallThumb(Bitmap thumbOutOrig,
																FyuseClass fyuse,
																String fyuseDirFull,
																String fyuseId,
																Activity activity, boolean isNewFyuse) {
		// Stays null, and nothing is written, when thumbOutOrig is null.
		Bitmap thumbOutSmall = null;

		if (thumbOutOrig != null) {
			// now begin the computation of the filenames for those thumbnails.
			Bitmap thumbOutScaled = thumbOutOrig;
			// scale the image.
			if (fyuse.getProcessedSize().width > 0 && thumbOutOrig.getWidth() != (int) fyuse.getProcessedSize().width) {
				// Resizes only when a processed size is known and the widths differ; the height is
				// then forced to the processed height even if that changes the aspect ratio.
				thumbOutScaled =
						Bitmap.createScaledBitmap(thumbOutOrig,(int) fyuse.getProcessedSize().width, (int) fyuse.getProcessedSize().height, true);
			}

			// now cause it to be upright
			Bitmap thumbOut =
					IOHelper.getUprightThumbnailFromThumbnail(thumbOutScaled, fyuse);
			thumbOutSmall = IOHelper.getSmallThumbnailFromFullThumbnail(thumbOut, fyuse);

			FileOutputStream out = null;
			String fyuse_125_125_filename =
					fyuseDirFull + File.separator + GlobalConstants.g_THUMB_JPEG_125X125_FILE;

			String g_THUMBNAIL_SMALL =
			fyuseDirFull + File.separator + GlobalConstants.g_THUMBNAIL_SMALL;

			// The 212-pixel square, not the full upright image, is what gets written to
			// g_THUMBNAIL first.
			String outputFilename = fyuseDirFull + File.separator + GlobalConstants.g_THUMBNAIL;

			try {
				// Written as JPEG at quality 100; a failure is only logged and the flow goes on,
				// so the later copies may read a partial or missing file.
				out = new FileOutputStream(outputFilename);
				thumbOutSmall.compress(Bitmap.CompressFormat.JPEG, 100, out);


			} catch (Exception e) {
				DLog.v("Error", e.toString());
			}

			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Throwable ignore) {
			}

			// isSDK compares two equal literals and returns true, so this block runs: the full
			// upright image goes to DCIM/Camera as IMG_ followed by fyuseId and ".jpg".
			if (IOHelper.isSDK()) {
				out = null;
				String GalleryPath= Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera";
				File f = new File(GalleryPath);
				// mkdirs creates every missing level of the camera folder; its result is not
				// checked, so a failure shows up only as the stream error below.
				if (!f.exists()) {
					f.mkdirs();
				}
				GalleryPath = GalleryPath + File.separator + "IMG_" + fyuseId + ".jpg";

				try {
					out = new FileOutputStream(GalleryPath);
					thumbOut.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (Exception e) {
					DLog.v("Error", e.toString());
				}

				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (Throwable ignore) {
				}

				// Registers the gallery file, then copies it over g_THUMBNAIL, which replaces the
				// 212-pixel square written above with the full upright image.
				FileUtils.addImageToMediaGallery(activity, new File(GalleryPath), null, fyuse, new File(fyuseId).getName(), true, true, true);
				String copy_slider_path = fyuseDirFull + File.separator + GlobalConstants.g_THUMBNAIL;
				FileUtils.copyFile(GalleryPath, copy_slider_path);

				// Only new fyuses get a provider row, so rerunning this for an existing fyuse
				// rewrites the files without inserting a second row.
				if (isNewFyuse) {
					updateDBWithNewFyuseAndGalleryThumbnail(fyuseId, GalleryPath, copy_slider_path, activity);
				}
			}

			// Copy on internal storage path also
			String src= outputFilename;
			// These copies run after the gallery block, so in that branch the small and 125x125
			// files receive the gallery image rather than the square; reordering these steps
			// changes which image each file holds.
			FileUtils.copyFile(src, g_THUMBNAIL_SMALL);
			FileUtils.copyFile(src, fyuse_125_125_filename);

			// Raised after every run with a non-null input, even when some of the writes failed.
			GlobalFlags.galleryChanged = true;
		}

		return thumbOutSmall;
	}

    /**
     * Called above with fyuseId as the first argument and the fyuse folder's g_THUMBNAIL path as
     * the third.
     */
    public static void updateDBWithNewFyuseAndGalleryThumbnail(String galleryNamePathForDB, String galleryPath, String fyuseNamePathForDB, Activity activity) {
        String entry = "id=" + galleryNamePathForDB;
        String ADD_URI_STRING = "content://com.beltevik.fyuse.contentprovider";
        Uri FyuseUri = Uri.parse(ADD_URI_STRING);
        ContentValues modelValues = new ContentValues();
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths configured for this authority, and that exception is not caught here.
        String providerUri = FileProvider.getUriForFile(activity, "com.beltevik.fyuse.fileprovider", new File(fyuseNamePathForDB)).toString();
        modelValues.put("FILE", providerUri);
        modelValues.put("METADATA", entry);
        modelValues.put("THUMBNAIL_PATHS", galleryPath);
        activity.getContentResolver().insert(FyuseUri, modelValues);
    }
    
    public static void printDatabaseDebug(Activity activity)
    {
    	// FILENAME is requested as column 0 but only columns 1 and 2 are logged; the error level
    	// keeps the output visible under strict log filters.
    	String[] values={"FILENAME", "FILE", "THUMBNAIL_PATHS"};
    	Uri fyuseUri = Uri.parse("content://com.beltevik.fyuse.contentprovider");
		Cursor justDateCursor = activity.getContentResolver().query(fyuseUri, values, null, null, null);
			
		
		int entry=0;
		String tableval;
		String thumbnail_paths;
		
		if (justDateCursor.moveToFirst()) {
			do {
				tableval = justDateCursor.getString(1); //file
				thumbnail_paths = justDateCursor.getString(2);
				Log.e("DB", "Entry: " + entry + " | value: " +tableval+ " | thumbnail_paths: " + thumbnail_paths);
				entry++;
			} while (justDateCursor.moveToNext());
		}
		justDateCursor.close();
    }

    
    public static String getCacheDirectory() {
        // Blocks the calling thread until setCacheDirectory supplies a value, so it must not be
        // called before that setter can run on another thread.
        if (cache_directory == null) {
            for (int numLoops = 0; cache_directory == null; ++numLoops) {
                try {
                    if ((numLoops % 10) == 0) {
                        DLog.i("IOHelper","waiting for IOHelper.cache_directory to have a value");
                    }
                    // Polls every 100 ms and logs on every tenth loop, about once a second; an
                    // interrupt is swallowed and waiting resumes, with no time limit.
                    Thread.sleep(100, 0);
                } catch (InterruptedException ignore) {
                }
            }
        }
        // Adds a trailing slash once and stores it back, so callers can append file names
        // directly; for example "/data/cache" becomes "/data/cache/".
        if (cache_directory.endsWith("/") == false) {
            cache_directory = cache_directory + "/";
        }
        return cache_directory;
    }
    
    /**
     * Setting null makes any later getCacheDirectory caller wait again.
     */
    public static void setCacheDirectory(String path) {
        cache_directory = path;
    }
    public static String getProfileImagePath() {
        if (profile_directory == null) {
            profile_directory = getProfileDirectory();
        }
        String file_path;
        // A logged-in user gets a file named after their username plus ".jpg"; otherwise
        // profile.jpg is used, so the result changes with the login state.
        if(AppController.getInstance().isLogged()) {
            file_path = profile_directory + File.separator + AppController.getInstance().getMe().getUsername() + ".jpg";
        } else {
            file_path = profile_directory + File.separator + PROFILE_IMAGE_NAME;
        }
        return file_path;
    }
    public static String getProfileDirectory() {
        // mkdir creates only the last level and its result is ignored; the path is returned
        // whether or not the folder now exists.
        String dirName = getFilesDirectory()  + File.separator + PROFILE;
        File dir = new File(dirName);
        dir.mkdir();
        return dirName;
    }
    
    public static String getVideoDirectory() { 
        // Targets a Fyuse subfolder of the public Movies folder on external storage.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + File.separator + "Fyuse" + File.separator).getAbsolutePath());
        // exists is checked first, so an existing folder counts as success; mkdir creates only the
        // last level, so Movies must already exist.
        boolean objAsBool = (dir.exists() || dir.mkdir());

        if (objAsBool) {
            return dir.toString();
        } else {
            if (dir.exists()) {
               return dir.toString();
            } else {
                // Falls back to the Movies folder itself when the subfolder could not be made.
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                if (dir.exists()) {
                    return dir.toString();
                }
            }
        }

        // Null means neither folder exists, and callers must handle that.
        return null;
    }


    public static String getTempDirectory() {
        if (temp_directory == null) {
            // The path is computed once and cached, but the folder is checked and created on every
            // call, so a deleted folder is recreated on the next call.
            temp_directory = getFilesDirectory() + File.separator + TEMP;
        }
        File dir = new File(temp_directory);
        boolean objAsBool = (dir.exists() || dir.mkdir());

        if (objAsBool) {
            return temp_directory;
        } else {
            // Null when mkdir fails, for example because the files directory is missing, since
            // mkdir does not create parents.
            return null;
        }
    }

    public static void setFilesDirectory(File filesDir) {
		filesDirectory = filesDir;
    }
    
    public static File getFilesDirectory() {
    	// Stays null when neither setFilesDirectory nor an AppController instance has supplied a
    	// folder.
    	if(filesDirectory == null) {
    		if(AppController.getInstance() != null) {
    			filesDirectory = AppController.getInstance().getFilesDir();
    		}
    	}
    	return filesDirectory;
	}

    public static String getFyuseDirectory() {
        if (fyuse_directory == null) {
            fyuse_directory = getFilesDirectory()  + File.separator + FYUSES;
        }
        File dir = new File(fyuse_directory);
        // Same cache-then-create pattern as getTempDirectory; every scan folder made by
        // createScanDirectoryBasedOnTime lives under this one.
        boolean objAsBool = (dir.exists() || dir.mkdir());

        if (objAsBool) {
            return fyuse_directory;
        } else {
            return null;
        }
    }
    
    public static String getLogDirectory() {
        if (log_directory == null) {
            log_directory = getFilesDirectory()  + File.separator + LOGS;
        }
        File dir = new File(log_directory);
        // recordAppState and getLastAppState keep their state file here.
        boolean objAsBool = (dir.exists() || dir.mkdir());

        if (objAsBool) {
            return log_directory;
        } else {
            return null;
        }
    }

    public static File getProfileImage() {
        if (profile_directory == null) {
            profile_directory = getProfileDirectory();
        }
        // Returns a File object whether or not the image exists; its name follows the login state
        // at call time.
        return new File(getProfileImagePath());
    }

    public static String getProfileUploadImagePath() {
        if (profile_directory == null) {
            profile_directory = getProfileDirectory();
        }

        if (profile_upload_image_path == null) {
            // Unlike the profile image, this name does not depend on the login state, so caching
            // it once is enough.
            profile_upload_image_path = profile_directory + File.separator + PROFILE_UPLOAD_IMAGE_NAME;
        }

        return profile_upload_image_path;
    }

    public static File getProfileUploadImage() {
        if (profile_directory == null) {
            profile_directory = getProfileDirectory();
        }

        if (profile_upload_image_path == null) {
            profile_upload_image_path = profile_directory + File.separator + PROFILE_UPLOAD_IMAGE_NAME;
        }

        return new File(profile_upload_image_path);
    }

    public static void deleteUploadProfileImage() {
        if(existsUploadProfileImage()) {
            getProfileUploadImage().delete();
        }
    }

    public static boolean existsUploadProfileImage() {
        // Checks the file on disk at call time.
        return getProfileUploadImage() != null && getProfileUploadImage().exists() ? true : false;
    }

    public static void deleteProfileImage() {
        if(isProfileImageSaved()) {
            // Targets the image for the current login state, so a file saved under the other state
            // is left alone.
            getProfileImage().delete();
        }
    }

    public static boolean isProfileImageSaved() {
        return getProfileImage() != null && getProfileImage().exists() ? true : false;
    }

    

    public static String createTimestampString() {
        // Pattern yyyyMMdd_HHmmss in the US locale gives a 15-character, second-resolution name
        // that sorts in time order.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        DLog.d(TAG, "Timestamp is: " + timeStamp);
        return timeStamp;
    }
    
    // this will make a directory inside the fyuse directory
    // with the name format defined by the time at which
    // this method is called
    public static String createScanDirectoryBasedOnCurrentTime() {
        // Returns only the new folder's name, not its full path.
        return createScanDirectoryBasedOnTime(new Date());
    }
    
    /**
     * Returns the timestamp name, or null when any of the needed folders could not be created.
     */
    public static String createScanDirectoryBasedOnTime(Date date) {
        final String TEMP_NAME = "temp";
        // create a directory based on the timestamp
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
        DLog.d(TAG, "Timestamp is: " + timeStamp);
        File mediaStorageDir = new File(getFyuseDirectory());
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdir()) {
                DLog.d("createScanDir", "failed to create directory: " + timeStamp);
                timeStamp = null;
            }
        }
        if (timeStamp != null) {

            // Second resolution means two calls within the same second map to the same folder,
            // which then already exists and counts as success.
            File mediaStorageDir2 = new File(getFyuseDirectory() + File.separator + timeStamp);
            if (!mediaStorageDir2.exists()) {
                if (!mediaStorageDir2.mkdir()) {
                    DLog.d("createScanDir", "failed to create directory: " + timeStamp);
                    timeStamp = null;
                }
            }

            if (timeStamp != null) {
                // Also ensures a shared temp folder next to the scan folders; if that fails the
                // result is null even though the timestamp folder was made.
                mediaStorageDir2 = new File(getFyuseDirectory() + File.separator + TEMP_NAME);
                if (!mediaStorageDir2.exists()) {
                    if (!mediaStorageDir2.mkdir()) {
                        DLog.d("createScanDir", "failed to create directory: " + mediaStorageDir2);
                        timeStamp = null;
                    }
                }
            }
        }
        return timeStamp;
    }
    
    /** Returns the consumer friendly device name. **/
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith check is case-sensitive: manufacturer "acme" with model "acme Phone"
        // gives "Acme Phone", while model "Phone 2" gives "Acme.Phone 2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "." + model;
        }
    }

    public static String getDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return capitalize(manufacturer);
    }

    public static void setContext(Context ctxt) {
    	context = ctxt;
    }
    
    public static Context getContext()
    {
    	// Filled lazily from the AppController application context, which outlives any single
    	// activity.
    	if(context == null) {
    		if(AppController.getInstance() != null) {
    			context = AppController.getInstance().getApplicationContext();
    		}
    	}
    	return context;
    }
    
    
    public static String getVersionNumber() {
    	String versionName = null;
    	try {
    		// Also stores the resolved context in the static field, as getContext would do anyway.
    		context = getContext();
    		if(context != null) {
    			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    			// Stays null when no context is available or the package lookup fails.
    			versionName = pInfo.versionName;

    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return versionName;
    }

    public static int getVersionCode() {
    	int versionCode = 0;
    	try {
    		context = getContext();
    		if(context != null) {
    			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    			// Stays 0 when no context is available or the package lookup fails.
    			versionCode = pInfo.versionCode;
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return versionCode;
    }
    
    public static String capitalize(String s) {
        // Null and empty input both give the empty string.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes: "acme" gives "Acme", and "Acme" is returned as it is.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    public static void toast(final Context c,final String text)
    {
    	// Shown for two seconds, as long as a short toast.
    	toast(c, text, 2000);
    }
    
    public static void toast(final Context c,final String text,final int dismissAfterTimeInMillis)
    {
    	 	// An AlertDialog is used, so the display time is set by the delay below rather than by
    	 	// fixed toast durations.
    	 	final AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        	dialog.setTitle("");
            dialog.setMessage(text);
            final AlertDialog alertDialog=dialog.create();

            // Show it
            alertDialog.show();
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread, where the dismissal is then posted.
            final Handler handler=new Handler();
            handler.postDelayed(new Runnable() 
            {
            	@Override
            	public void run() 
            	{
            		if(this!=null && alertDialog!=null)
            		alertDialog.dismiss();
            	}
            }, dismissAfterTimeInMillis);
    }
    
    public static long dirSize(File dir) 
    {
    	long result = 0;
    	// A path that does not exist gives 0.
    	if(dir.exists() )
    	{
    		File[] fileList = dir.listFiles();
    		// Sizes are summed in bytes through every level of subfolders; for example, a 100-byte
    		// file plus a subfolder holding 50 bytes gives 150, and folder entries themselves add
    		// nothing.
    		for(int i = 0; i < fileList.length; i++) 
            {
                 // Recursive call if it's a directory
                 if(fileList[i].isDirectory())                 
                     result += dirSize (fileList [i]);                 
                 else                 
                     // Sum the file size in bytes
                     result += fileList[i].length(); 
            }
    	}
         
       return result; // return the file size
    }
    
    public static void writeToFile(String data,File file) {
        try {
            // FileWriter replaces any existing content and uses the platform default charset;
            // failures are only logged.
            FileWriter outputStreamWriter = new FileWriter(file);    
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("writeToFile", "File write failed: " + e.toString());
        } 
    }

    /**
     * Lines are joined without their line breaks, so a file holding "a" and "b" on two lines reads
     * back as "ab"; a missing or unreadable file gives the empty string.
     */
    public static String readFromFile(File file) {
        String ret = "";

        try {
            FileReader fileReader = new FileReader(file);

            if ( fileReader != null ) {
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                fileReader.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("readFromFile", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("readFromFile", "Can not read file: " + e.toString());
        }

        return ret;
    }

    // Skips slice, magic and volley files; the directory is only deleted when all children were deleted
    public static boolean deleteDirPriority(File dir) {
        // Recursion reaches plain files too: a file skips the loop and is deleted directly,
        // because canDeleteDir stays true.
        boolean canDeleteDir = true;
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                boolean success = false;
                // Entries whose name contains slice or magic, paths containing volley, and
                // anything unreadable or unwritable are kept, and each kept entry also keeps every
                // folder above it.
                if (f.canRead() && f.canWrite()
                        && !f.getName().contains("slice")
                        && !f.getName().contains("magic")
                        && !f.getAbsolutePath().contains("volley")) {
                    success = deleteDirPriority(f);
                }
                if (!success) {
                    canDeleteDir = false;
                }
            }
        }
        // Delete the directory only if all of its children were deleted
        return canDeleteDir ? dir.delete() : false;
    }

    /**
     * Same walk as deleteDirPriority but without the name filters, so only unreadable or
     * unwritable entries survive, together with their ancestor folders.
     */
    public boolean deleteDir(File dir) {
        boolean canDeleteDir = true;
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                boolean success = false;
                if (f.canRead() && f.canWrite()) {
                    success = deleteDir(f);
                }
                if (!success) {
                    canDeleteDir = false;
                }
            }
        }
        // Delete the directory only if all of its children were deleted
        return canDeleteDir ? dir.delete() : false;
    }
    
    public static long calculateTotalBytesToBeUploaded(String fyuseId, int noOfSlices) {
        long totalBytesToBeUploaded = 0;
        File fyuseDir = new File(IOHelper.getFyuseDirectory() + File.separator + "upload" + File.separator + fyuseId);
        for (int i = 0; i < noOfSlices; i++) {
            // Slices are numbered from 0, so noOfSlices of 3 counts fyuse_h264_slice0.mp4 through
            // fyuse_h264_slice2.mp4 in the upload subfolder for this fyuse.
            File sliceFile = new File(fyuseDir + File.separator + "fyuse_h264_slice" +  i + ".mp4");
            totalBytesToBeUploaded += sliceFile.length();
        }
        //bytes of magic file
        File magicFile = new File(fyuseDir + File.separator + GlobalConstants.g_FYUSE_MAGIC);
        // File.length gives 0 for a missing file, so an absent slice, magic file or thumbnail adds
        // nothing instead of failing.
        totalBytesToBeUploaded += magicFile.length();
        //bytes of tweening text file
        File tweenFile = new File(fyuseDir + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
        if(tweenFile.exists()) {
            totalBytesToBeUploaded += tweenFile.length();
        }
        //bytes of jpeg
        File thumbFile = new File(fyuseDir + File.separator + GlobalConstants.g_THUMBNAIL);
        totalBytesToBeUploaded += thumbFile.length();

        return totalBytesToBeUploaded;
    }

    /**
     * Get a square, rotated thumbnail Bitmap for the image at the given uri.
     * Uses the in-image thumbnail metadata when present, else the media store.
     */
    public static Bitmap getMiniThumbnailBitmap(Uri uri) {
        Bitmap resultBitmap = null;
        ContentResolver cr = AppController.getInstance().getContentResolver();
        String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
        // The first row's DATA path drives the EXIF attempt; a null cursor or one without rows
        // gives null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int rotationDegree = 0;
            String filePath = cursor.getString(0);
            if(filePath != null) {
                try {
                    ExifInterface exif = new ExifInterface(filePath);
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    // Other EXIF orientations, such as mirrored ones, leave the rotation at 0.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            rotationDegree = 0;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationDegree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationDegree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotationDegree = 270;
                            break;
                    }
                    // The embedded EXIF thumbnail is used only when present and decodable;
                    // otherwise control falls through to the media-store route below.
                    if (exif.hasThumbnail() && exif.getThumbnail() != null) {
                        resultBitmap = BitmapFactory.decodeByteArray(exif.getThumbnail(),0, exif.getThumbnail().length);
                        if(resultBitmap != null) {
                            // Centre-crops to a square whose side is the shorter edge; for
                            // example, 160x120 becomes 120x120.
                            resultBitmap = ThumbnailUtils.extractThumbnail(resultBitmap, Math. min(resultBitmap.getWidth(), resultBitmap.getHeight()), Math. min(resultBitmap.getWidth(), resultBitmap.getHeight()));
                            if(rotationDegree != 0) {
                                Matrix mat = new Matrix();
                                mat.setRotate(rotationDegree);
                                // The cursor is closed before each early return, because the
                                // shared close further down is not reached on these paths.
                                cursor.close();
                                return Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), mat, true);
                            }
                        }
                        cursor.close();
                        return resultBitmap;
                    } 
                } catch (IOException e) {
                    // fall back to the orientation column below
                }
            }
            // Reached when there is no file path, no usable embedded thumbnail, or an EXIF read
            // error; the rotation now comes from the media store's orientation column and replaces
            // the EXIF value.
            rotationDegree = cursor.getInt(1);
            
    	    if(rotationDegree != 0) {
    	    	// Values other than 90, 180 and 270 degrees map to 0.
    	    	switch (rotationDegree) {
                    // ExifInterface.ORIENTATION_NORMAL equals 1, so a column value of 1 also maps
                    // to 0.
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotationDegree = 0;
                        break;
                    case 90:
                        rotationDegree = 90;
                        break;
                    case 180:
                        rotationDegree = 180;
                        break;
                    case 270:
                        rotationDegree = 270;
                        break;
                    default:
                        rotationDegree = 0;
    	    	}
            } else {
            	try {
                    // A zero column value falls back to Exif.getOrientation on the content stream;
                    // only FileNotFoundException is caught.
                    rotationDegree = Exif.getOrientation(AppController.getInstance().getContentResolver().openInputStream(uri));
                } catch (FileNotFoundException e) {
                    // keep the rotation found so far
                }
            }
            cursor.close();
			long id = 0;
			try {
				// parseId needs a numeric last path segment; for any other URI the whole image is
				// decoded, cropped and rotated instead of asking for a media-store thumbnail.
				id = ContentUris.parseId(uri);
			} catch (NumberFormatException e) {
				try {
					resultBitmap = MediaStore.Images.Media.getBitmap(AppController.getInstance().getContentResolver(), uri);
				} catch(IOException ioexc) {
					// An image that cannot be read gives null.
					return null;
				}
				if(resultBitmap != null) {
	    			resultBitmap = ThumbnailUtils.extractThumbnail(resultBitmap, Math. min(resultBitmap.getWidth(), resultBitmap.getHeight()), Math. min(resultBitmap.getWidth(), resultBitmap.getHeight()));
	    			if(rotationDegree != 0) {
				        Matrix mat = new Matrix();
				        mat.setRotate(rotationDegree);			        
				        return Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), mat, true);
				    } else {
					    return resultBitmap;
					}
	    		}
			}
			// MINI_KIND asks the media store for its small thumbnail of this row id; a null result
			// is returned as it is.
			resultBitmap = MediaStore.Images.Thumbnails.getThumbnail(AppController.getInstance().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if(resultBitmap != null) {
    			resultBitmap = ThumbnailUtils.extractThumbnail(resultBitmap, Math. min(resultBitmap.getWidth(), resultBitmap.getHeight()), Math. min(resultBitmap.getWidth(), resultBitmap.getHeight()));
    			if(rotationDegree != 0) {
			        Matrix mat = new Matrix();
			        mat.setRotate(rotationDegree);			        
			        resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), mat, true);
			    }
    		}
        } else if (cursor != null) {
            cursor.close();
        }
        return resultBitmap;
    }

    public static String humanReadableNumbers(long bytes) {
        int unit = 1000;
        // Decimal units: values below 1000 come back as plain digits with no suffix.
        if (bytes < unit) {
            return bytes + "";
        }
        // The exponent is the floor of the base-1000 logarithm; for example, 1,500,000 gives 2,
        // then 1.5 with prefix M, so "1.5M".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Prefix letters run from k at exponent 1 to E at exponent 6, which is enough for any long
        // value.
        String pre = (""+"kMGTPE".charAt(exp-1));
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f%s", bytes / Math.pow(unit, exp), pre);
    }

    public static long totalMemory(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Block count times block size of the external storage volume; the Long variants of these
        // calls need API level 18.
        long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
        return total;
    }

    public static long freeMemory(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Available blocks are the ones usable by apps, which can be fewer than the free blocks.
        long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return free;
    }

    public static long busyMemory(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
        long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        // Busy space is total minus app-available space, so blocks reserved by the system count as
        // busy.
        long busy = total - free;
        return busy;
    }

    public static String floatForm (double d)
    {
        // At most two decimals, with trailing zeros dropped: 1.5 gives "1.5" and 2.0 gives "2";
        // the format follows the default locale.
        return new DecimalFormat("#.##").format(d);
    }

    public static String bytesToHuman (long size)
    {
        // Binary units: each step multiplies by 1024.
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size <  Kb)                 return floatForm(        size     ) + " byte";
        // For example, 1536 gives "1.5 Kb", while 1023 stays in the row above as "1023 byte".
        if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " Kb";
        if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " Mb";
        if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " Gb";
        if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " Tb";
        if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " Pb";
        if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb";

        return "???";
    }

    public static boolean isSDK() {
        return "sdk".equals("sdk");
    }

    /**
     * Both checks use fixed literals; the second one holds, so this returns true.
     */
    public static boolean isMiniSocial() {
        return "sdk_hw_emui5".contains("miniSocial") || "sdk_hw_emui5".contains("sdk_hw");
    }

    public static boolean isMiniSocialHw() {
        return "sdk_hw_emui5".equals("miniSocial_hw") || "sdk_hw_emui5".contains("sdk_hw");
    }

    /**
     * Preference key under which the acceptance is stored.
     */
    private static String USER_AGREEMENT_ACCEPTED = "USER_AGREEMENT_ACCEPTED";
    /**
     * Once true, this short-circuits both methods below, so preferences are no longer read or
     * written.
     */
    private static boolean userAgreeementAccepted = false;


    /** Records that the user accepted the user agreement **/
    public static void setUserAgreeementAccepted(Context context) {
        // Writes only on the first acceptance in a process; apply saves asynchronously, while the
        // flag in memory is set at once.
        if (!userAgreeementAccepted) {
            userAgreeementAccepted = true;
            // The preference file is named after TabActivity's simple name; both methods must use
            // the same name to share the flag.
            SharedPreferences prefs = context.getSharedPreferences(TabActivity.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(USER_AGREEMENT_ACCEPTED, true);
            editor.apply();
        }
    }

    // HiAnalytics is allowed once the user has accepted the user agreement
    public static boolean isHiAnalyticsAllowed(Context context) {

        // Preferences are read only while the flag is false, so a stored acceptance is picked up
        // on the first call after a restart.
        if (!userAgreeementAccepted) {
            SharedPreferences prefs = context.getSharedPreferences(TabActivity.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            userAgreeementAccepted = prefs.getBoolean(USER_AGREEMENT_ACCEPTED, false);
        }

        return userAgreeementAccepted;
    }

    public static boolean isSDKhw() {
        return "sdk_hw_emui5".contains("sdk_hw");
    }


    public static boolean isEMUI5() { return "sdk_hw_emui5".equals("sdk_hw_emui5"); }

    public static boolean isSDKhwEmui5() {
        return "sdk_hw_emui5".equals("sdk_hw_emui5");
    }

    public static int getEMUIVersion() {
        // The literals are equal, so this returns 5.
        return (("sdk_hw_emui5".equals("sdk_hw_emui5")) ? 5 : 4);
    }

    /**
     * Method checks if the phone's region is China or not
     *
     * @return true or false
     */
    public static boolean isChinesePhone() {
        boolean isChina = false;
        try {
            // Runs getprop as a separate process to read the product's locale region property.
            Process process = Runtime.getRuntime().exec("getprop ro.product.locale.region");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read; a property that prints nothing gives null, which
            // compares as false.
            String result = reader.readLine();
            process.destroy();
            isChina = "CN".equals(result);
        } catch (IOException e) {
            isChina = false;

        }
        return isChina;
    }

    /**
     * Method checks if the default language is Chinese or not
     *
     * @return true or false
     */
    public static boolean isChineseLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Using contains rather than equals matches any language code that contains zh;
        // Locale.getLanguage returns lowercase codes such as zh.
        if (language != null && language.contains("zh")) {
            return true;
        } else {
            return false;
        }
    }

   
}
