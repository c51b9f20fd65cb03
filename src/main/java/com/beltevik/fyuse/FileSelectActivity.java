/*
 * Answers another app's intent without showing any UI: for version 2 requests it reads a command
 * map and either lists the saved fyuse directories or deletes one of them, then finishes at once.
 * The listing path fills a result intent with directory paths and content URIs for each small
 * thumbnail, and grants the caller read access to those URIs. The calling identity is cleared for
 * the whole call and restored after finish, and any exception turns the result into
 * RESULT_CANCELED.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSelectActivity extends Activity {

    private static final String TAG = "FileSelectActivity";
    private File mPrivateRootDir;
    private File mImagesDir;
    File[] mImageFiles;
    String[] mImageFilenames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the caller's binder identity so the work runs under this app's own identity; the
        // finally block restores it with the returned token.
        long origId = Binder.clearCallingIdentity();
        Intent mResultIntent = new Intent("com.beltevik.fyuse.ACTION_SEND_MULTIPLE");
        Intent receivedIntent;
        int apiVersion;
        try {
            receivedIntent = getIntent();
            // A request with no version extra counts as version 1, which falls to default and sets
            // no result, so the caller gets the activity's default RESULT_CANCELED.
            apiVersion = receivedIntent.getIntExtra("version", 1);
            switch (apiVersion) {
                case 2:
                    HashMap<String, String> map = (HashMap) receivedIntent.getSerializableExtra("command");
                    if (receivedIntent != null) {
                        // Only the first matching key is acted on, so a map holding both
                        // listDirectory and deleteFile only lists; the delete path never calls
                        // setResult.
                        if(map.containsKey("listDirectory"))
                            getFileListing(mResultIntent);
                        else if(map.containsKey("deleteFile"))
                            deleteFyuse(map.get("deleteFile"));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED, mResultIntent);
        } finally {
            // finish runs on every path, success or exception, so the activity never stays on
            // screen.
            finish();
            Binder.restoreCallingIdentity(origId);
        }
    }

    private void deleteFyuse(String itemToDelete){
        DLog.i(TAG, "Requesting delete for fyuse: "+itemToDelete);
        // Only plain entries of the fyuse directory may be deleted
        if (itemToDelete == null || itemToDelete.contains(File.separator) || itemToDelete.equals(".."))
            return;
        // The name is joined to the fyuse directory path; an entry with that name that is a plain
        // file is left alone, because only directories are handled.
        File fyuseToBeDeleted = new File(IOHelper.getFyuseDirectory()+File.separator+itemToDelete);
        if(fyuseToBeDeleted.isDirectory()) {
            String[] children = fyuseToBeDeleted.list();
            // Children are deleted one level deep and their results are ignored; File.delete fails
            // on a non-empty directory, so a nested subdirectory would make the final delete
            // return false.
            for (int i = 0; i < children.length; i++) {
                new File(fyuseToBeDeleted, children[i]).delete();
            }
            boolean result = fyuseToBeDeleted.delete();
            DLog.i(TAG, "Result of deleting fyuseId: "+itemToDelete+" result: "+result);
        }
    }

    private void getFileListing(Intent mResultIntent){
        DLog.i(TAG, "Requesting getFileListing");
        mPrivateRootDir = getFilesDir();
        mImagesDir = new File(IOHelper.getFyuseDirectory());
        // listFiles returns null if the directory is missing or unreadable, which leads to an OK
        // result with an empty stream list and no directoryListing extra.
        mImageFiles = mImagesDir.listFiles();
        ArrayList<String> processedFyuseDirectories = new ArrayList<>();
        ArrayList<Uri> files = new ArrayList<>();
        if(mImageFiles != null && mImageFiles.length > 0){
            String[] imageFilenames = new String [mImageFiles.length];
            int i = 0;
            for (File file : mImageFiles){
                imageFilenames[i] = file.getAbsolutePath();
                if(file.isDirectory()){
                    // Subdirectories named upload or temp are never listed.
                    if(file.getName().equals("upload") || file.getName().equals("temp"))
                        continue;
                    File[] filesInDirectory = file.listFiles();
                    for(File fyuseFile : filesInDirectory){
                        // A directory counts only if it holds the small thumbnail file; for
                        // example, with subdirectories a (holding the thumbnail), b (without it)
                        // and temp, the result has one path ending in a and one URI.
                        if(fyuseFile.getName().equals(GlobalConstants.g_THUMBNAIL_SMALL)) {
                            processedFyuseDirectories.add(fyuseFile.getParent());
                            String filename = fyuseFile.getParent().substring(fyuseFile.getParent().lastIndexOf(File.separator) + 1);
                            // The URI is built through the app's FileProvider authority, and read
                            // permission is granted to the calling package so it can open the
                            // thumbnail.
                            Uri uri = FileProvider.getUriForFile(this, "com.beltevik.fyuse.fileprovider", fyuseFile);
                            grantUriPermission(getCallingPackage(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            files.add(uri);
                        }
                    }
                }
                i++;
            }
            mImageFilenames = new String[processedFyuseDirectories.size()];
            for (int k = 0; k < processedFyuseDirectories.size(); k++)
                mImageFilenames[k] = processedFyuseDirectories.get(k);

            // Set only when the fyuse directory had entries; its paths line up index for index
            // with the URIs in EXTRA_STREAM, because both are added in the same step.
            mResultIntent.putExtra("directoryListing", mImageFilenames);
        }
        mResultIntent.setType("image/*");
        mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mResultIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        setResult(Activity.RESULT_OK, mResultIntent);
    }
}
