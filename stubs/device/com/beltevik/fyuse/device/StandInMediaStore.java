package com.beltevik.fyuse.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the phone's media store (authority "media"), as the phones this app was made for
 * kept it: a picture is indexed with its file path (_data) among its columns. Robolectric's own
 * media store refuses that column, as Android 10 does. Rows are kept in memory; a query picks
 * them by "_data = ?" or gives them all. A picture inserted without a path gets a file of its own
 * in the phone's Pictures folder, which openFile opens for the writer; a deleted row takes its
 * file with it.
 */
public class StandInMediaStore extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = ++lastId;
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            row.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), id + ".jpg").getPath());
        }
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException("no picture " + uri);
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows.values()) {
            if (selection == null || row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
