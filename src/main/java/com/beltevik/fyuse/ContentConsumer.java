package com.beltevik.fyuse;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Queries the fyuse-sdk content provider and logs every stored file entry.
 */
public class ContentConsumer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ContentResolver resolver = getContentResolver();
        String[] projection = {ContentConstants.KEY_ID,  ContentConstants.FILE};
        Cursor cursor = resolver.query(Uri.parse(ContentConstants.CONTENT_URI), projection, null, null,
                null);

        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                // Index 1 is FILE, because the projection lists KEY_ID first. An empty result logs
                // nothing.
                String word = cursor.getString(1);
                Log.e("DB", "Entry: "+i+" | value: "+word);
                ++i;
            } while (cursor.moveToNext());
        }
    }
}
