package com.beltevik.fyuse;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The uploads in progress, one row each, shown above a tab's list. It reads the shared list
 * itself, so notifyDataSetChanged shows what was added or removed since.
 */
public class UploadListAdapter extends ArrayAdapter<UploadItem> {

    public UploadListAdapter(Context context, ArrayList<UploadItem> uploadItems) {
        super(context, android.R.layout.simple_list_item_1, uploadItems);
    }
}
