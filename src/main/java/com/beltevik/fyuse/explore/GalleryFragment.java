/*
 * Edits a gallery's title, description, public flag and cover photo for the GalleryItem passed in
 * the 'galleryItem' argument. The edited object goes to a GalleryChangedListener, and then the
 * screen pops back. A cover can come from the camera or the image picker. Each path first asks
 * TabActivity for permission; takePicture and executePermissionGranted then start the camera or
 * the picker. onActivityResult turns the result into coverBitmap, stores a copy in MediaStore and
 * keeps that copy's file path in filePath. The action button later copies filePath onto the
 * gallery.
 */
package com.beltevik.fyuse.explore;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.GalleryChangedListener;
import com.beltevik.fyuse.GalleryItem;
import com.beltevik.fyuse.LatoEditText;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.VolleyImageView;

import java.io.ByteArrayOutputStream;

public class GalleryFragment extends Fragment {

    private final static String TAG = "GalleryFragment";
    /**
     * Request codes tell onActivityResult whether a result came from the camera or the picker.
     */
    private static final int CAPTURE_IMAGE = 1, PICK_IMAGE = 2;
    /**
     * Only changes the header and button labels. It has to be set before onCreateView runs to take
     * effect.
     */
    private boolean isNewGallery;
    private TextView photoTextView;

    private ImageView capturePicture;
    private ImageView pickPicture;
    private VolleyImageView cover;
    /**
     * Path of the MediaStore copy of the chosen cover. It stays null until a photo has been
     * chosen, and only a non-null value replaces the gallery's path.
     */
    private String filePath;
    /**
     * Non-null once a cover photo has been taken or picked. Until then photoTextClicked does
     * nothing.
     */
    private Bitmap coverBitmap;
    private View view;
    private GalleryChangedListener galleryChangedListener;
    private GalleryItem gallery;
    /**
     * Records which request asked for read/write permission, e.g. PICK_IMAGE.
     */
    private int currentRequestCode = -1;

    public GalleryFragment() {
        isNewGallery = false;
    }

    public static GalleryFragment newInstance() {
        GalleryFragment f = new GalleryFragment();
        return f;
    }

    public static GalleryFragment newInstance(int title, String message) {
        GalleryFragment f = new GalleryFragment();
        return f;
    }

    public static GalleryFragment newInstance(int title) {
        GalleryFragment f = new GalleryFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // gallery is read below without a null check, so the fragment must be created with a
        // 'galleryItem' argument.
        if (args != null) {
            gallery = (GalleryItem) args.getSerializable("galleryItem");
            Log.d(TAG, "onCreateView gallery= " + gallery);
        }
        view = inflater.inflate(R.layout.gallery_view, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        View closeBtn = view.findViewById(R.id.closeBtn);
        final LatoEditText gname = (LatoEditText) view.findViewById(R.id.name);
        final LatoEditText description = (LatoEditText) view.findViewById(R.id.description);
        final TextView actionBtn = (TextView) view.findViewById(R.id.action);
        final Switch publicSwitch = (Switch) view.findViewById(R.id.publicSwitch);
        photoTextView = (TextView) view.findViewById(R.id.photo_action);
        capturePicture = (ImageView) view.findViewById(R.id.take_picture);
        pickPicture = (ImageView) view.findViewById(R.id.gallery_picture);
        cover = (VolleyImageView) view.findViewById(R.id.cover);

        if (isNewGallery) {
            title.setText(getString(R.string.m_CREATE_GALLERY));
            // The create label is shown in lower case to match the button style.
            actionBtn.setText(getString(R.string.m_CREATE).toLowerCase());
        }

        gname.setText(gallery.getTitle());
        description.setText(gallery.getDescription());

        // Single-line mode makes the Enter key show the Done action instead of inserting a
        // newline. Turning horizontal scrolling back off and setting ten lines still lets long
        // text wrap.
        description.setSingleLine(true);
        description.setLines(10);
        description.setHorizontallyScrolling(false);
        description.setImeActionLabel(getString(R.string.m_DONE), EditorInfo.IME_ACTION_UNSPECIFIED);

        publicSwitch.setChecked(gallery.isCategoryPublic());

        cover.setImageUrl(gallery.getThumb());

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the action bar hidden by onResume is restored before
                // leaving. Otherwise both would linger on the previous screen.
                ComponentUtils.hideSoftKeyboard(getActivity());
                getActivity().getActionBar().show();
                getActivity().onBackPressed();
            }
        });

        actionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String proposedTitle = gname.getText().toString();

                if (proposedTitle != null) {
                    // Titles shorter than two characters are refused with a toast and the screen
                    // stays open; e.g. 'A' fails and 'Al' passes.
                    if (proposedTitle.length() < 2) {
                        Toast.makeText(getActivity(), R.string.m_GALLERY_NAME_SMALL,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The edits are written into the same GalleryItem taken from the
                        // arguments, so the listener receives that object updated.
                        gallery.setCategoryPublic(publicSwitch.isChecked());
                        gallery.setTitle(proposedTitle);
                        gallery.setDescription(description.getText().toString());
                        // With no new photo the gallery keeps its existing file path.
                        if (filePath != null) {
                            gallery.setFilePath(filePath);
                        }
                        // The listener must be set through setListener beforehand, because
                        // onActionBtnClicked calls it without a null check. It runs before the
                        // screen is popped.
                        onActionBtnClicked(gallery);

                        getActivity().onBackPressed();
                    }
                }
            }
        });

        capturePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImageIntent();
            }
        });

        pickPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageIntent();
            }
        });

        photoTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                photoTextClicked();
            }
        });

        return view;
    }


    /**
     * Without EXTRA_OUTPUT the camera returns only a small bitmap in the 'data' extra. That bitmap
     * is what onActivityResult reads for CAPTURE_IMAGE.
     */
    public void takePicture() {

        Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(captureIntent, CAPTURE_IMAGE);

    }

    private void captureImageIntent(){
        TabActivity activity = (TabActivity) getActivity();
        activity.requestCameraPermission(this);
    }

    private void pickImageIntent(){
        getReadWritePermissions(PICK_IMAGE);
    }

    /**
     * Once a cover exists, this toggles the camera and picker buttons. Hidden buttons are shown
     * with a Cancel label, and visible ones are hidden with the update-cover label.
     */
    private void photoTextClicked(){
        if (coverBitmap != null) {
            if (View.GONE == capturePicture.getVisibility()) {
                photoTextView.setText(R.string.m_CANCEL);
                setButtonsVisibility(true);
            } else {
                photoTextView.setText(R.string.m_UPDATE_COVER_PHOTO);
                setButtonsVisibility(false);
            }
        }
    }

    private void setButtonsVisibility(boolean visible){
        capturePicture.setVisibility(visible ? View.VISIBLE : View.GONE);
        pickPicture.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared action bar is hidden while this screen is visible; the close button shows it
        // again.
        TabActivity.actionBar.hide();
    }

    protected void onActionBtnClicked(GalleryItem galleryItem) {
        galleryChangedListener.onGalleryChangedListener(galleryItem);
    }

    public void setIsNewGallery(boolean isNewGallery) {
        this.isNewGallery = isNewGallery;
    }

    public boolean isNewGallery() {
        return isNewGallery;
    }

    /**
     * The code is stored before the activity is asked for permission.
     */
    private void getReadWritePermissions(int pickImage){
        currentRequestCode = pickImage;
        TabActivity activity = (TabActivity) getActivity();
        activity.requestRwPermission(this);
    }

    /**
     * Opens the system image picker restricted to images; its result arrives under PICK_IMAGE.
     */
    public void executePermissionGranted(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera's bitmap is saved to MediaStore so a real file path exists for the gallery.
        // If saving yields no URI, the method returns without updating the cover.
        if (requestCode == CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            coverBitmap = (Bitmap) data.getExtras().get("data");
            Uri tempUri = getImageUri(getActivity(), coverBitmap);
            if(tempUri == null)return;
            filePath = getRealPathFromURI(tempUri);
        } else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();

            // The DATA column of the picked image's row holds its file path.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // A failed query, an empty result or a missing column ends the method with filePath
            // and the cover unchanged.
            if (cursor == null) return;
            try {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (!cursor.moveToFirst() || columnIndex < 0) return;
                filePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            // The picked file is decoded and inserted into MediaStore again, so filePath ends up
            // pointing at that new copy, not the original.
            // Read at the power-of-two fraction of its size that still spans the screen's width,
            // the widest the cover shows, so that a full-size photo fits in memory.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = 1;
            // For example a 4000-pixel-wide photo on a 1080-pixel screen gives 4000/2 = 2000,
            // which is at least 1080, so inSampleSize becomes 2. Then 4000/4 = 1000 stops the
            // loop, and the photo decodes at 2000 wide. If the bounds could not be read, outWidth
            // is negative and the loop does not run.
            while (options.outWidth / (options.inSampleSize * 2) >= getResources().getDisplayMetrics().widthPixels) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // A file that cannot be decoded gives a null bitmap, so getImageUri returns null and
            // the method returns early.
            coverBitmap = BitmapFactory.decodeFile(filePath, options);
            Uri tempUri = getImageUri(getActivity(), coverBitmap);
            if(tempUri == null)return;
            filePath = getRealPathFromURI(tempUri);
        }
        // This also runs for cancelled results; it only redraws when a cover bitmap exists.
        updateCoverLayout();
    }

    private void updateCoverLayout(){
        // After a new cover is shown, the buttons are hidden and the label switches to updating
        // the cover.
        if (coverBitmap != null) {
            cover.setImageBitmap(coverBitmap);
            photoTextView.setText(R.string.m_UPDATE_COVER_PHOTO);
            setButtonsVisibility(false);
        }
    }

    /**
     * Inserts the bitmap into MediaStore images with an empty title and returns the URI string
     * that insertImage gives back. It returns null when no bitmap is given.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        Uri uri = null;
        if(inImage != null){
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", null);
            uri =  Uri.parse(path);
        }
        return uri;
    }

    /**
     * Queries the row behind a MediaStore URI and reads its DATA column. It expects the row to
     * exist.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Must be called before the user taps the action button.
     */
    public void setListener(GalleryChangedListener galleryChangedListener) {
        this.galleryChangedListener = galleryChangedListener;
    }
}
