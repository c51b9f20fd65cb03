package com.beltevik.fyuse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind SDKContentProvider: one table of the local fyuses shared with other apps.
 * Columns, in the order the provider reads them by index: FILENAME (row id), FILE (the thumbnail's
 * content URI), METADATA, THUMBNAIL_PATHS (colon-separated gallery thumbnails).
 */
public class MyDbOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "BeltevikSDK.db";
    private static final int DATABASE_VERSION = 1;

    public MyDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ContentConstants.DATABASE_TABLE + " ("
                + ContentConstants.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ContentConstants.FILE + " TEXT UNIQUE, "
                + ContentConstants.METADATA + " TEXT, "
                + ContentConstants.THUMBNAIL_PATHS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ContentConstants.DATABASE_TABLE);
        onCreate(db);
    }
}
