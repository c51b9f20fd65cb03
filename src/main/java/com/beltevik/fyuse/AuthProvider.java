/*
 * Exposes one stored login through a content provider backed by a single SQLite table, and refuses
 * any caller that fails isBeltevikCaller. onCreate opens the database, and every later call shares
 * it. Insert and update both clear rows through the same flag filter before inserting, so each
 * replaces the stored login.
 */
package com.beltevik.fyuse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.Nullable;

public class AuthProvider extends ContentProvider {

    private static final String TAG = "AuthProvider";
    private static final String PROVIDER_NAME_SDK = "com.beltevik.sdk.AuthProvider";
    private static final String PROVIDER_NAME_MINISOCIAL = "com.beltevik.fyuse.AuthProvider";
    public static final String URL_SDK = "content://" + PROVIDER_NAME_SDK + "/auth";
    public static final String URL_MINISOCIAL = "content://" + PROVIDER_NAME_MINISOCIAL + "/auth";

    private static final String LOGIN_PREFERENCES = "LOGIN_PREFERENCES";
    /**
     * These values double as the table's column names, so ContentValues given to insert must use
     * them as keys; Token's column is phoneKey and PhoneKey's is phoneNumberKey.
     */
    private static final String Email = "emailKey";
    private static final String Token = "phoneKey";
    private static final String UsernameKey = "usernameKey";
    private static final String NameKey = "NameKey";
    private static final String LocationKey = "locationKey";
    private static final String DescriptionKey = "descriptionKey";
    private static final String PhoneKey = "phoneNumberKey";
    private static final String ThumbURLKey = "thumbURLKey";
    private static final String LoginFlagKey = "LoginFlagKey";
    private static final String LogoutFlagKey = "LogoutFlagKey";

    static final String DATABASE_NAME = "login";
    static final int DATABASE_VERSION = 1;
    static final String TABLE_NAME = "login";
    /**
     * Each data column is TEXT NOT NULL, so values missing any of them make the insert fail, while
     * update supplies every one.
     */
    static final String CREATE_USER_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    Email + " TEXT NOT NULL,  " +
                    Token + " TEXT NOT NULL,  " +
                    UsernameKey + " TEXT NOT NULL,  " +
                    NameKey + " TEXT NOT NULL,  " +
                    LocationKey + " TEXT NOT NULL,  " +
                    DescriptionKey + " TEXT NOT NULL,  " +
                    PhoneKey + " TEXT NOT NULL,  " +
                    ThumbURLKey + " TEXT NOT NULL,  " +
                    LogoutFlagKey + " TEXT NOT NULL);";
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    public AuthProvider() {
    }

    public static String getOwnProviderUrl() {
        return URL_MINISOCIAL;
    }

    public static String getOtherAppProviderUrl() {
        return URL_SDK;
    }

    /**
     * Passes only for a package named com.beltevik or starting with "com.beltevik.", so
     * "com.beltevikx" fails, and only when checkSignatures against this app does not return
     * SIGNATURE_NO_MATCH.
     */
    private boolean isBeltevikCaller() {
        String callingPackage = getCallingPackage();
        return callingPackage != null
                && (callingPackage.equals("com.beltevik") || callingPackage.startsWith("com.beltevik."))
                && getContext().getPackageManager().checkSignatures(getContext().getPackageName(),
                        callingPackage) != PackageManager.SIGNATURE_NO_MATCH;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);


        /**
         * Create a writeable database which will trigger its
         * creation if it doesn't already exist.
         */

        db = dbHelper.getWritableDatabase();
        return (db == null) ? false : true;
    }

    @Nullable
    @Override
    public String getType(@Nullable Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@Nullable Uri uri, ContentValues values) {
        if (!isBeltevikCaller()) {
            return null;
        }
        //First delete all old contents
        db.delete(TABLE_NAME, "LogoutFlagKey > ?", new String[] {"-1"});
        // SQLiteDatabase.insert returns -1 when the insert fails, and row ids here start at 1, so
        // row > 0 means a row was stored; only then are observers of uri notified.
        long row = db.insert(TABLE_NAME, "", values);
        if (row > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        return null;
    }

    @Override
    public int delete(@Nullable Uri uri, String selection, String[] selectionArgs) {
        if (!isBeltevikCaller()) {
            return 0;
        }
        int count = 0;
        //Remove all entries
        count = db.delete(TABLE_NAME, "LogoutFlagKey > ?", new String[] {"-1"});
        return count;
    }

    @Override
    public int update(@Nullable Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        if (!isBeltevikCaller()) {
            return 0;
        }
        //This is the logout function. So simply reinsert empty strings into database.
        ContentValues sRownew = new ContentValues();
        sRownew.put(Email, "");
        sRownew.put(Token, "");
        sRownew.put(UsernameKey, "");
        sRownew.put(NameKey, "");
        sRownew.put(LocationKey, "");
        sRownew.put(DescriptionKey, "");
        sRownew.put(PhoneKey, "");
        sRownew.put(ThumbURLKey, "");
        sRownew.put(LogoutFlagKey, "1");
        //Delete all existing entries
        db.delete(TABLE_NAME, "LogoutFlagKey > ?", new String[] {"-1"});
        //Insert the new one
        long row = db.insert(TABLE_NAME, "", sRownew);

        // Returns 1 as the count of changed rows when the blank row went in; unlike insert, no
        // change is notified.
        if (row > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public Cursor query(@Nullable Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {
        if (!isBeltevikCaller()) {
            return null;
        }
        // The uri is ignored, and the caller's projection, selection, arguments and sort order go
        // straight to the login table; the caller owns the returned cursor.
        Cursor c = db.query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        return c;
    }

    /**
     * Helper class that actually creates and manages
     * the provider's underlying data repository.
     */

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the underlying database with the login table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_USER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs when DATABASE_VERSION rises above the stored version; dropping and recreating
            // the table discards the stored login.
            db.execSQL("DROP TABLE " + TABLE_NAME);
            onCreate(db);
        }
    }


}
