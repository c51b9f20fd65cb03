/*
 * Exposes stored fyuse directories to whitelisted apps through a content provider backed by a
 * SQLite table named BeltevikSDK. A query opens the database and scans the fyuse root, or one
 * requested subdirectory. For each directory with a thumbnail, the scan grants the caller read
 * access to the thumbnail's FileProvider URI and inserts a row keyed by that URI if none exists,
 * and the query then returns rows from the table. update and delete maintain a colon-separated
 * list of gallery thumbnail paths per row, and delete removes the row, the fyuse directory and the
 * gallery image once no paths remain. openFile maps the last URI segment to a fyuse container,
 * grants access to it and returns a descriptor. Each entry point that touches the table calls
 * openDatabase first, and the private helpers rely on that.
 */
package com.beltevik.fyuse;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Content Provider for accessing Fyuses stored in the SDK.
 * To use this, the client app must first query the content provider for the directory listing
 * of fyuses. Once the user has either scrolled through the list or chosen one, the client can
 * then open the file for reading and retrieve the fyuse.
 */

public class SDKContentProvider extends ContentProvider {
    static final String TAG = "SDKContentProvider";
    private static final boolean VERBOSE = false;
    /**
     * Authority handed to FileProvider.getUriForFile; the URIs it produces are both granted to
     * callers and stored as the FILE key of each row.
     */
    static final String FILE_PROVIDER = "com.beltevik.fyuse.fileprovider";

    /**
     * Holds a full content URI string rather than a bare authority; BASE_URI is parsed from it and
     * insert appends new row ids to it.
     */
    static final String AUTHORITY = "content://com.beltevik.fyuse.contentprovider";

    public static final Uri BASE_URI = Uri.parse(AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "BeltevikSDK");

    private static final String[] whiteListedPrefixesDebugOnly = new String[] {
            "com.beltevik." };
    private static final String[] whiteListedBeltevikPackages = new String[] {
            "com.beltevik.sdk" };

    /**
     * Consulted only by doesPackageRequireSecurityCheck, so it decides whether openFile writes the
     * restore-package marker, not whether a caller is accepted.
     */
    private static final String[] whiteListedPackagesWhichDontRequireAnyChecks = new String[] {
            "com.huawei.android.ds",
            "com.huawei.hidisk",
            "com.beltevik.sdk" };

    /**
     * Checked first by isValidPackageCallingMe; together with whiteListedBeltevikPackages it is
     * the full set of calling packages accepted by exact name.
     */
    private static final String[] whiteListedPackages = new String[] {
            "com.huawei.android.ds",
            "com.huawei.KoBackup",
            "com.hicloud.android.clone",
            "com.huawei.hidisk" };

    /**
     * Set by openDatabase; it stays null until an entry point has called that.
     */
    private SQLiteDatabase database;
    private MyDbOpenHelper databasehelper;
    private boolean hasPopulatedDb = false;

    /**
     * Creates the helper once and reuses it, prefers a writable database, and falls back to
     * getReadableDatabase only if opening for writing throws.
     */
    public void openDatabase(Context context) throws SQLiteException {
        if (databasehelper == null)
            databasehelper = new MyDbOpenHelper(context);

        try {
            database = databasehelper.getWritableDatabase();
        } catch (SQLiteException e) {
            database = databasehelper.getReadableDatabase();
        }
    }

    /**
     * With a null id every entry of the fyuse root is scanned, otherwise only the named
     * subdirectory. Each directory that ends up with a thumbnail gets a read grant for the current
     * caller and a row if none exists for its thumbnail URI.
     */
    private void populateDatabase(Context context, String idToPopulate) throws SQLiteException {
        File mImagesDir = new File(IOHelper.getFyuseDirectory());

        File[] fyuseDirectories;
        if (idToPopulate == null) {
            fyuseDirectories = mImagesDir.listFiles();
        } else {
            File requestedDirectory = new File(IOHelper.getFyuseDirectory() + File.separator + idToPopulate);
            // A missing directory returns before anything is granted or inserted, so the query
            // that follows finds no row for that id.
            if( !(requestedDirectory).exists() ) return;

            fyuseDirectories = new File[] { requestedDirectory };
        }

        ArrayList<String> processedFyuseDirectories = new ArrayList<String>();
        ArrayList<Uri> files = new ArrayList<Uri>();

        // listFiles returns null when the root is not a readable directory; both that and an empty
        // root leave the table untouched.
        if (fyuseDirectories != null && fyuseDirectories.length > 0) {
            int directoriesSeen = 0;
            for (File currentDirectory : fyuseDirectories) {
                if (currentDirectory.isDirectory()) {
                    // The "upload" and "temp" directories are skipped.
                    if (currentDirectory.getName().equals("upload") || currentDirectory.getName().equals("temp")) continue;

                    File fyuseContainer =  new File(currentDirectory + File.separator + GlobalConstants.g_FYUSE_CONTAINER);
                    File fyuseThumb =  new File(currentDirectory + File.separator + GlobalConstants.g_THUMBNAIL);
                    // The lookup is keyed on the same thumbnail URI that is inserted below, so a
                    // directory already in the table is not inserted again, though its grant is
                    // repeated on every scan.
                    boolean thumbAlreadyExistsInDb = doesEntryExistForFyuseDirectory(context, currentDirectory.getPath());

                    // A container without a thumbnail is unpacked first so the thumbnail exists
                    // for the scan below; if unpacking fails the directory gets neither a grant
                    // nor a row.
                    if(fyuseContainer.exists() && !fyuseThumb.exists()) {
                        // Unpack the fyuse.
                        if(!FyuseContainerHelper.unpackFyuseFiles(fyuseContainer.getParent())) {
                            Log.e(TAG, "Failed to unpack fyuse container, skipping this one.");
                            continue;
                        }
                    }
                    // Only the file named g_THUMBNAIL is acted on, so a directory with neither a
                    // thumbnail nor a container to unpack is skipped without a log.
                    File[] filesInDirectory = currentDirectory.listFiles();
                    if (filesInDirectory != null && filesInDirectory.length > 0) {
                        for (File fyuseFile : filesInDirectory) {
                            if (fyuseFile.getName().equals(GlobalConstants.g_THUMBNAIL)) {
                                processedFyuseDirectories.add(fyuseFile.getParent());

                                String fyuseName = fyuseFile.getParent().substring(
                                        fyuseFile.getParent().lastIndexOf(File.separator) + 1);
                                Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER, fyuseFile);
                                // The grant goes to the package of the current query caller, on
                                // every scan and not only when the row is first inserted.
                                context.grantUriPermission(getCallingPackage(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Log.d(TAG, "Granting permission to: " + getCallingPackage() + " for file: " + fyuseFile );
                                files.add(uri);

                                // Date taken and date modified both come from the thumbnail's
                                // lastModified, and location, size and thumbnail paths start as
                                // zero or empty; insertDbEntry repeats the existence check itself.
                                if (!thumbAlreadyExistsInDb) {
                                    Date lastModDate = new Date(fyuseFile.lastModified());
                                    insertDbEntry(uri, currentDirectory.getName(), lastModDate.getTime(),
                                            lastModDate.getTime(), 0.0f, 0.0f, 0, 0, "");
                                }
                            }
                        }
                    }
                }
                directoriesSeen++;
            }
        }
    }

    /**
     * Builds the same FileProvider URI for <dir>/g_THUMBNAIL that populateDatabase stores, so the
     * lookup matches the rows it inserted.
     */
    private boolean doesEntryExistForFyuseDirectory(Context context, String fyuseDir) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER,
                new File(fyuseDir + File.separator + GlobalConstants.g_THUMBNAIL));

        return doesEntryExist(uri);
    }

    /**
     * Matches the exact string form of the URI against the FILE column and closes the cursor on
     * both paths; the second column is read only for logging.
     */
    private boolean doesEntryExist(Uri uri) {
        File file = new File(uri.getPath());
        String fyuseName = file.getParent();

        String searchQuery = "SELECT * FROM BeltevikSDK WHERE FILE = ? LIMIT 1;";

        // Fetch the relevant row from the database.
        Cursor cursor = database.rawQuery(searchQuery, new String[] { uri.toString() });

        if (cursor != null && cursor.moveToFirst()) {
            String word = cursor.getString(1);
            Log.d("DB", "Entry found: " + word);
            cursor.close();
            return true;
        }
        if (cursor != null) cursor.close();
        return false;
    }

    /**
     * Same lookup as doesEntryExist, but on a hit the cursor is returned open and positioned on
     * the row, and the caller owns it and must close it; on a miss it is closed here and null is
     * returned.
     */
    private Cursor getCursorForEntry(Uri uri) {
        File file = new File(uri.getPath());
        String fyuseName = file.getParent();

        String searchQuery = "SELECT * FROM BeltevikSDK WHERE FILE = ? LIMIT 1;";

        // Fetch the relevant row from the database.
        Cursor cursor = database.rawQuery(searchQuery, new String[] { uri.toString() });

        if (cursor != null && cursor.moveToFirst()) {
            String word = cursor.getString(1);
            Log.d("DB", "Entry found: " + word);
            return cursor;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Stores the URI string as FILE and packs the other arguments into METADATA as key=value pairs
     * joined by '&'. For example, id abc with both dates 1000 and the zero defaults gives
     * id=abc&date_taken=1000&date_modified=1000&latitude=0.0&longitude=0.0&width=0&height=0&thumbnailPaths=.
     * Nothing is written if a row with that FILE exists.
     */
    private void insertDbEntry(Uri uri, String id, long dateTaken,
    						   long lastModDate, float latitude, float longitude, int width, int height, String thumbnailPaths)
    {
    	boolean exists = doesEntryExist(uri);

        if (exists == false) {
            String entry = "id=" + id + "&date_taken=" + dateTaken + "&date_modified="
                    + lastModDate + "&latitude=" + latitude + "&longitude="
                    + longitude + "&width=" + width + "&height=" + height
                    + "&thumbnailPaths=" + thumbnailPaths;

            ContentValues values = new ContentValues();

            Log.d(TAG, "Inserting new entry: " + uri.toString());
            values.put("FILE", uri.toString());
            values.put("METADATA", entry);
            database.insert("BeltevikSDK", null, values);
        }
    }

    /**
     * Only hands the context and its private files directory to IOHelper; the database is opened
     * lazily by the entry points, and true is returned even when no context is available.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate");
        Context ctxt = getContext();
        if( ctxt != null) {
            IOHelper.setContext(ctxt);
            IOHelper.setFilesDirectory(ctxt.getFilesDir());
        }
        return true;
    }

    /**
     * Runs under the same monitor as openFile, so a scan-and-insert never overlaps another. A
     * refused caller gets null. selection is treated as a fyuse id, not as SQL: with none,
     * everything is scanned and all rows are returned with the given projection; with one, the
     * result is that id's single row or null. selectionArgs and sortOrder are not used.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        synchronized(this) {
            if (isRefusedCaller()) return null;
            Cursor dbCursor = null;
            try {
                openDatabase(getContext());

                // Both branches pass selection through unchanged; null means the whole root is
                // scanned.
                if (selection == null) {
                    populateDatabase(getContext(), null);
                } else {
                    populateDatabase(getContext(), selection);
                }

                if (selection == null) {
                    dbCursor = database.query("BeltevikSDK", projection, null, null, null, null, null);

                } else {
                    // Rebuilds the thumbnail URI the scan stored for this id, for example
                    // selection abc becomes <root>/abc/g_THUMBNAIL, so the lookup keys on the same
                    // string.
                    String fyuseFile =  IOHelper.getFyuseDirectory() + File.separator + selection + File.separator + GlobalConstants.g_THUMBNAIL;
                    Uri fileUri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER, new File(fyuseFile));
                    dbCursor = getCursorForEntry(fileUri);
                }

            } catch (SQLException e) {
                // An SQLException leaves dbCursor null, so the caller receives null rather than
                // the exception.
                e.printStackTrace();
            }

            return dbCursor;
        }
    }

    /**
     * Reports no MIME type for any URI.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        Log.d(TAG, "getType returning: " + type);
        return type;
    }

    /**
     * Inserts the caller's values as given and ignores the uri argument. The result is BASE_URI
     * with the row id appended, for example row 5 gives .../contentprovider/5; it is null when the
     * caller is refused or insert returns -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        if (isRefusedCaller()) return newUri;

        openDatabase(getContext());

        long rowId = database.insert("BeltevikSDK", null, values);

        if (rowId > -1) {
            newUri = ContentUris.withAppendedId(BASE_URI, rowId);
        } else {
            Log.e(TAG, "Failed to insert entry!");
        }

        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Adds a thumbnail path to the database entry of the selected fyuse.
        // Only THUMBNAIL_PATHS can be updated.
        Log.d(TAG, "update uri: " + uri.toString());
        // Starts at 1 and is set to 0 only once a selection has been processed, so 1 marks a
        // refused or rejected request and 0 is returned whether or not a path was added.
        int numChangedEntries = 1;
        if (isRefusedCaller()) return numChangedEntries;

        // Any other key, or an extra key next to THUMBNAIL_PATHS, rejects the whole call.
        if(values.size() == 1 && values.containsKey("THUMBNAIL_PATHS")) {

            if(selection == null) Log.e(TAG, "Tried to call update without fyuse ID");
            else {

                openDatabase(getContext());

                // As in query, selection is the fyuse id and becomes the key URI of its thumbnail.
                String fyuse = IOHelper.getFyuseDirectory() + File.separator + selection +
                        File.separator + GlobalConstants.g_THUMBNAIL;
                Uri fyuseUri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER, new File(fyuse));

                // Canonicalised so it compares equal with the stored paths, which
                // stringToPathArray canonicalises too; for example /a/./b and /a/b become one
                // entry.
                String newThumbnailPath = safeCanonicalPath( values.getAsString("THUMBNAIL_PATHS") );
                // An id without a row yields an empty list, and the update below then matches no
                // row.
                List<String> currentThumbnailPaths = getThumbnailPathsForFyuseUri(fyuseUri);

                if(currentThumbnailPaths.contains(newThumbnailPath)) {
                    Log.e(TAG, "Called update with pre-existing thumbnail path: " + newThumbnailPath + ". Nothing to do.");
                    numChangedEntries = 0;
                } else {
                    // Earlier paths are kept; the whole list is written back as one colon-joined
                    // string.
                    currentThumbnailPaths.add(newThumbnailPath);
                    setThumbnailPathsForFyuseUri(fyuseUri, currentThumbnailPaths);
                    numChangedEntries = 0;
                }
            }
        } else {
            Log.e(TAG, "Tried to call update without THUMBNAIL_PATHS");
        }

        return numChangedEntries;
    }

    /**
     * A call from another app that is not on the white list is refused; the app's own in-process
     * calls have no calling package and pass.
     */
    private boolean isRefusedCaller() {
        if (getCallingPackage() != null && !isValidPackageCallingMe()) {
            Log.e(TAG, "Invalid package: " + getCallingPackage());
            return true;
        }
        return false;
    }

    /**
     * Accepts only exact name matches, first against whiteListedPackages and then
     * whiteListedBeltevikPackages, with no prefix matching. It expects a non-null calling package,
     * since pkg.equals is called on it.
     */
    private boolean isValidPackageCallingMe() {
        String pkg = getCallingPackage();
        Log.i(TAG, "Verifying package named: " + pkg);

        // Check if package is in exact-name white list.
        for (int i = 0; i < whiteListedPackages.length; i++) {
            if (pkg.equals(whiteListedPackages[i]))
                return true;
        }

        // Check if package is a whitelisted Beltevik package
        for (int i = 0; i < whiteListedBeltevikPackages.length; i++) {
            if (pkg.equals(whiteListedBeltevikPackages[i]))
                return true;
        }

        return false;
    }

    /**
     * Returns false only for an exact match in whiteListedPackagesWhichDontRequireAnyChecks;
     * openFile then skips the restore-package marker.
     */
    private boolean doesPackageRequireSecurityCheck(String pkg){
        for(int i=0; i<whiteListedPackagesWhichDontRequireAnyChecks.length;i++){
            if(pkg.equals(whiteListedPackagesWhichDontRequireAnyChecks[i]))
                return false;
        }
        return true;
    }
        
    /**
     * Delegates to the two-argument form; the cancellation signal is not passed on.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException
    {
        return openFile(uri, mode);
    }

    /**
     * Only the final segment of the URI path is used, as the fyuse id, and it maps to
     * <root>/<id>/g_FYUSE_CONTAINER. The mode string goes through ParcelFileDescriptor.parseMode,
     * so a read-write mode such as rw takes both branches below and receives both grants.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized(this) {
            // Only whitelisted caller packages may read or write fyuses.
            if(!isValidPackageCallingMe()) {
                String err = "Invalid package: " + getCallingPackage();
                throw new FileNotFoundException(err);
            }

            if (uri == null) {
                String err = "Error: Invalid URI!";
                throw new FileNotFoundException(err);
            }

            File file = new File(uri.getPath());
            // getName keeps only the final path segment; any earlier segments of the URI path are
            // dropped.
            String fyuseName = file.getName();

            Log.d(TAG, "Opening fyuse with name " + fyuseName);

            String fyusePath = IOHelper.getFyuseDirectory() + File.separator + fyuseName + File.separator + GlobalConstants.g_FYUSE_CONTAINER;
            File fyuseFile = new File(fyusePath);

            int modeInt = ParcelFileDescriptor.parseMode(mode);
            if ((modeInt & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
                // The existence check applies only to pure read mode. With write also set, a
                // missing container is left for open to create, since parseMode adds MODE_CREATE
                // for rw.
                if (modeInt == ParcelFileDescriptor.MODE_READ_ONLY) {
                    if (!fyuseFile.exists()) {
                        String err = "File not found: " + fyuseFile;
                        throw new FileNotFoundException(err);
                    }
                }

                // Give permission to read the uri to the calling package
                int modeFlag = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                // The grant targets the container's FileProvider URI, not the URI the caller
                // passed in.
                Uri grantUri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER, fyuseFile);
                getContext().grantUriPermission(getCallingPackage(), grantUri, modeFlag);
            }

            if ((modeInt & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {

                int modeFlag = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                
                // For any write mode the fyuse directory is created if missing, so a container can
                // be written for an id that did not exist before.
                File parentDir = fyuseFile.getParentFile();
                if(!parentDir.exists()) parentDir.mkdirs();

                // Since this has write permission, save the name of the app which requested permission.
                String pkg = getCallingPackage();
                // The marker holds the calling package name and sits in the fyuse directory beside
                // the container; packages in the no-check list skip it.
                if(doesPackageRequireSecurityCheck(pkg)) {
                    IOHelper.writeToFile(pkg, new File(parentDir.getPath() + File.separator + GlobalConstants.g_FYUSE_RESTORE_PACKAGE_FLAG));
                }
                    
                Uri grantUri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER, fyuseFile);
                getContext().grantUriPermission(getCallingPackage(), grantUri, modeFlag);
            }

            // Opened with the parsed mode bits, so w, which parses with MODE_CREATE and
            // MODE_TRUNCATE, creates or empties the container.
            return ParcelFileDescriptor
                    .open(fyuseFile, modeInt);
        }
    }

    /**
     * Splits on ':' and canonicalises each piece; null gives an empty, modifiable list.
     */
    private static List<String> stringToPathArray(String paths){
        ArrayList<String> pathsArr = new ArrayList<String>();

        if(paths != null) {
            String[] arr = paths.split(":");
            for(String path : arr){
                pathsArr.add( safeCanonicalPath(path) );
            }
        }
        return pathsArr;
    }

    /**
     * Inverse of stringToPathArray: it joins with ':' and adds no trailing separator, for example
     * [/a, /b] becomes /a:/b.
     */
    private static String pathArrayToString(List<String> paths) {
        String result = "";

        for( int i=0; i<paths.size(); i++) {
            if(i > 0) result += ":";
            result += paths.get(i);
        }

        return result;
    }

    /**
     * Returns the input unchanged when canonicalisation throws, so callers always get a string
     * back but it may not be canonical.
     */
    private static String safeCanonicalPath(String path) {
        try {
            File file = new File(path);
            path = file.getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "IOException in getCanonicalPath(" + path + "):" + e.toString());
        }
        return path;
    }

    /**
     * Always returns a modifiable ArrayList that callers add to and remove from; a missing row
     * gives an empty one.
     */
    private List<String> getThumbnailPathsForFyuseUri(Uri fyuseUri) {
        File file = new File(fyuseUri.getPath());

        String searchQuery = "SELECT * FROM BeltevikSDK WHERE FILE = ? LIMIT 1;";
        String[] columns = new String[] { "FILENAME", "THUMBNAIL_PATHS" };
        List<String> thumbnailPaths;

        // Fetch the relevant row from the database.
        Cursor cursor = database.rawQuery(searchQuery, new String[] { fyuseUri.toString() });

        if(cursor != null && cursor.moveToFirst()) {
            // Index 3 ties this to THUMBNAIL_PATHS being the fourth column of the BeltevikSDK
            // table.
            String paths = cursor.getString(3);
            thumbnailPaths = stringToPathArray(paths);
        } else {
            thumbnailPaths = new ArrayList<String>();
        }
        if (cursor != null) cursor.close();
        return thumbnailPaths;
    }

    /**
     * Overwrites THUMBNAIL_PATHS of the row whose FILE equals the URI string; if no row matches,
     * nothing changes.
     */
    private void setThumbnailPathsForFyuseUri(Uri fyuseUri, List<String> paths) {
        File file = new File(fyuseUri.getPath());

        String whereClause = "FILE = ?";
        ContentValues values = new ContentValues();

        values.put("THUMBNAIL_PATHS", pathArrayToString(paths));

        database.update("BeltevikSDK", values, whereClause, new String[] { fyuseUri.toString() });
    }

    /**
     * selection is a fyuse id and selectionArgs[0], if given, is a gallery image path. A known
     * path is removed from the row and its image deleted, and once no paths remain the row and
     * fyuse directory go as well. Without selectionArgs the fyuse is always deleted along with the
     * default camera image. As with update, 1 means refused or rejected and 0 means processed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numDeletedEntries = 1;
        if (isRefusedCaller()) return numDeletedEntries;
        openDatabase(getContext());

        // isInsideFyuseDirectory rejects ids that canonicalise outside the fyuse root, such as
        // ../other.
        if(selection == null) Log.e(TAG, "Tried to call delete without fyuse ID");
        else if(!isInsideFyuseDirectory(selection)) Log.e(TAG, "Tried to call delete with invalid fyuse ID: " + selection);
        else {

            String fyuse = IOHelper.getFyuseDirectory() + File.separator + selection +
                    File.separator + GlobalConstants.g_THUMBNAIL;
            Uri fyuseUri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER, new File(fyuse));

            File thumbForDb = new File(fyuse); // Thumbnail in SDK storage
            String fyuseId = selection;

            boolean shouldDeleteFyuse = false;
            boolean shouldDeleteThumbnail = true;
            String thumbForGallery;

            if(selectionArgs != null && selectionArgs.length > 0) {
                // Canonicalised so it matches the stored paths, which are canonicalised the same
                // way.
                thumbForGallery = safeCanonicalPath(selectionArgs[0]);

                List<String> knownThumbnailPaths = getThumbnailPathsForFyuseUri(fyuseUri);
                // An unknown path deletes no image; the fyuse still goes if the row lists no paths
                // at all, which includes the case where no row exists.
                if (!knownThumbnailPaths.contains(thumbForGallery)) {
                    Log.e(TAG, "Trying to delete Fyuse with unknown thumbnail: " + thumbForGallery);
                    shouldDeleteThumbnail = false;
                    if(knownThumbnailPaths.size() == 0) shouldDeleteFyuse = true;
                } else {
                    // For example, with stored [/x/a.jpg, /x/b.jpg] and argument /x/a.jpg, the row
                    // keeps [/x/b.jpg], the fyuse stays, and only a.jpg is deleted and removed
                    // from the gallery.
                    knownThumbnailPaths.remove(thumbForGallery);

                    if (knownThumbnailPaths.size() > 0) {
                        setThumbnailPathsForFyuseUri(fyuseUri, knownThumbnailPaths);
                    } else {
                        shouldDeleteFyuse = true;
                    }
                }
            } else {
                shouldDeleteFyuse = true;
                // Default gallery image derived from the id; for example id abc gives <external
                // storage>/DCIM/Camera/IMG_abc.jpg.
                thumbForGallery = Environment.getExternalStorageDirectory().getAbsolutePath();
                thumbForGallery += "/DCIM/Camera/IMG_" + fyuseId + ".jpg";
            }
            if(shouldDeleteFyuse){
                // The row is keyed by the thumbnail URI string, like every other lookup in this
                // provider.
                database.delete("BeltevikSDK", "FILE=?", new String[] { fyuseUri.toString() });
                // Delete the actual fyuse from the storage. The directory containing each fyuse
                // contains more files than just the thumbnail.
                deleteEntry(fyuseId);
            }

            // Independent of shouldDeleteFyuse, so the gallery image can be removed while the
            // fyuse stays.
            if(shouldDeleteThumbnail) deleteThumbnail(thumbForGallery);
            numDeletedEntries = 0;
        }
        return numDeletedEntries;
    }

    /**
     * Depth-first, so children are removed before their directory, because File.delete does not
     * remove a non-empty directory.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }

    /**
     * Canonicalises both the root and the target, resolving .. segments and symbolic links, before
     * comparing. The trailing separator keeps a sibling such as <root>x from matching and rejects
     * the root itself, for example id "."; any IOException counts as outside.
     */
    private static boolean isInsideFyuseDirectory(String entry) {
        try {
            String base = new File(IOHelper.getFyuseDirectory()).getCanonicalPath();
            String target = new File(base, entry).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "IOException in getCanonicalPath(" + entry + "):" + e.toString());
            return false;
        }
    }

    /**
     * Removes <root>/<entry> and everything beneath it; delete checks the id with
     * isInsideFyuseDirectory before calling this.
     */
    private void deleteEntry(String entry) {
        File fyuseToBeDeleted = new File(IOHelper.getFyuseDirectory() + File.separator + entry);
        deleteRecursive(fyuseToBeDeleted);
    }

    /**
     * Deletes the image file, then its MediaStore row by path, so both the file and its gallery
     * entry are removed.
     */
    private void deleteThumbnail(String thumbForGallery) {

        File fileToBeDeleted = new File(thumbForGallery);

        fileToBeDeleted.delete();
        removeImageFromGallery(thumbForGallery);
    }

    /**
     * Matches the MediaStore row on its _data path column; any exception is printed and swallowed,
     * so a failed gallery update does not fail delete.
     */
    private void removeImageFromGallery(String file) {
        try {
            getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { file });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
