/*
 * Settings screen that shows one picture: the small thumbnail stored under the "baseline" folder
 * inside the fyuse directory. The directory is resolved once per instance and kept in path_. The
 * bitmap is decoded synchronously on the UI thread each time the view is created.
 */
package com.beltevik.fyuse;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class SettingsFragment extends Fragment {
    View view_ = null;
    GridView gridView_ = null;

    int lastNumFiles = 0;
    List<GalleryDataEntry> dataEntries_;
    FyuseProcessor mFyuseProcessor = null;
    String DEBUG_TAG = "galleryViewActivity";
    String title = "Gallery";
    ImageAdapter imageAdapter;
    File path_;


    FyuseViewer.GestureState gestureState;

    ImageView imageView;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

        view_ = inflater.inflate(R.layout.settings, container, false);

        imageView=(ImageView)view_.findViewById(R.id.settingsImageView);

        if (path_ == null) {
            path_ = new File(IOHelper.getFyuseDirectory());
        }


        String fyuse_guid="baseline";

        // decodeFile returns null when the file is missing or can't be decoded, and
        // setImageBitmap(null) then leaves the view empty.
        Bitmap bitmap= BitmapFactory.decodeFile(
                path_.getPath()+File.separator+fyuse_guid+File.separator+ GlobalConstants.g_THUMBNAIL_SMALL);
        imageView.setImageBitmap(bitmap);



        return view_;
    }







}
