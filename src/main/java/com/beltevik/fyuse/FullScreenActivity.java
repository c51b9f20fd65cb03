package com.beltevik.fyuse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.MJPEGUtils.MPEGUploadEncoder;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.location.NearbyLocationsFragment;
import com.beltevik.fyuse.location.OnLocationSelectedListener;

import com.beltevik.fyuse.Viewer.FyuseImageView;
import com.beltevik.fyuse.filtering.FilterActionListener;
import com.beltevik.fyuse.filtering.FilterComponent;
import com.beltevik.fyuse.filtering.FilterItem;
import com.beltevik.fyuse.filtering.FilterPreviewGenerator;
import com.beltevik.fyuse.filtering.FilterType;
import com.beltevik.fyuse.visualization.OffscreenOpenGLThread;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Future;

import fi.foyt.foursquare.api.entities.CompactVenue;

/**
 * The viewer of a fyuse on this device (extras fyuse_id, the directory name, and fyuse_dir, the
 * folder holding it; creator names who opened it). FullscreenPreviewFragment shows it in the
 * layout of the actionType: VIEW to look, EDIT with the filter editor, SHARE when opened to share
 * (show_sharescreen) or from a conversation (creator Message). On leaving and before an upload,
 * the editor's chosen look and adjustments are saved into the fyuse's magic file, and the
 * thumbnail is rewritten with the look applied (FilterComponent.saveFiltersAndUpdateThumbnail).
 * Share (fullscreen_share) hands a conversation the fyuse to upload, or else uploads it
 * (UploadFyuseTask, its files made by MPEGUploadEncoder); once the server has given it an id,
 * EditFragment sets its description, visibility and location there, then ShareFragment offers it
 * to the share services.
 */
public class FullScreenActivity extends FragmentActivity implements OnLocationSelectedListener {
    private static final String TAG = "FullScreenActivity";

    public enum ActionType {
        VIEW,
        EDIT,
        SHARE
    }

    public ActionType actionType = ActionType.VIEW;
    /** Opened from a conversation's fyuse picker (creator "Message"): share sends it there. */
    private boolean forMessage = false;
    public View filterHeader = null;

    private String fyuseId = null;
    private String fyuseDirectory = null;
    private FyuseClass fyuse = null;
    private FyuseImageView fyuseImageView = null;
    private FilterComponent filterComponent = null;
    private FilterPreviewGenerator filterPreviewGenerator = null;
    private Bitmap thumbnail = null;
    private boolean initialized = false;
    private UploadFyuseTask uploadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        fyuseId = intent.getStringExtra("fyuse_id");
        String folder = intent.getStringExtra("fyuse_dir");
        if (folder == null) {
            folder = IOHelper.getFyuseDirectory();
        }
        fyuseDirectory = folder + File.separator + fyuseId;
        if (intent.getBooleanExtra("show_sharescreen", false)) {
            actionType = ActionType.SHARE;
        } else if ("Gallery".equals(intent.getStringExtra("creator"))) {
            actionType = ActionType.EDIT;
        } else if ("Message".equals(intent.getStringExtra("creator"))) {
            actionType = ActionType.SHARE;
            forMessage = true;
        }

        fyuse = new FyuseClass();
        fyuse.readFromFilePath(fyuseDirectory);
        thumbnail = BitmapFactory.decodeFile(fyuseDirectory + File.separator + GlobalConstants.g_THUMBNAIL);

        android.widget.FrameLayout content = new android.widget.FrameLayout(this);
        content.setId(android.R.id.custom);
        setContentView(content);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.custom, new FullscreenPreviewFragment()).commit();
        }
    }

    /**
     * Called by FullscreenPreviewFragment once its view is there: puts the fyuse in it and, when
     * editing, sets the filter editor up.
     */
    public void initActivity(View view) {
        if (initialized) {
            return;
        }
        initialized = true;
        filterHeader = view.findViewById(R.id.filter_header);
        view.findViewById(R.id.fullscreen_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterComponent != null) {
                    filterComponent.saveFiltersAndUpdateThumbnail();
                }
                Intent result = new Intent();
                result.putExtra("fullscreen_return", "");
                setResult(RESULT_OK, result);
                finish();
            }
        });

        View share = view.findViewById(R.id.fullscreen_share);
        if (share != null) {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (forMessage) {
                        // the conversation uploads it: it gets the fyuse's folder and slices
                        Intent result = new Intent();
                        result.putExtra(GlobalConstants.g_FULLSCREEN_RETURN_UPLOAD_DIR, fyuseId);
                        result.putExtra(GlobalConstants.g_FULLSCREEN_RETURN_UPLOAD_SLICES, MPEGUploadEncoder.countSlices(fyuseId));
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        startUpload();
                    }
                }
            });
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        fyuseImageView = new FyuseImageView(this, metrics.widthPixels, metrics.heightPixels, false, true);
        ((ViewGroup) view.findViewById(R.id.fyuse_container)).addView(fyuseImageView);
        fyuseImageView.initWithFyuseDescriptor(new FyuseDescriptor(fyuse, fyuseId, fyuseDirectory), true);
        fyuseImageView.startMotionHandling();
        fyuseImageView.startSwipeHandling();

        filterComponent = (FilterComponent) view.findViewById(R.id.filter_component);
        if (filterComponent != null) {
            int size = thumbnail != null ? thumbnail.getWidth() : 256;
            int height = thumbnail != null ? thumbnail.getHeight() : 256;
            filterPreviewGenerator = new FilterPreviewGenerator(size, height, new OffscreenOpenGLThread());
            filterComponent.setActivity(this);
            filterComponent.setParentView(view, actionType);
            filterComponent.setFyuse(fyuse);
            filterComponent.setFyuseId(fyuseId);
            filterComponent.setProcessedSize(fyuse.getProcessedSize());
            filterComponent.setThumbnail(thumbnail);
            filterComponent.setFilterPreviewGenerator(filterPreviewGenerator);
            filterComponent.setFilterActionListener(filterActionListener);
            filterComponent.setFilters();
            filterComponent.showSelectionMenu();
        }
    }

    private final FilterActionListener filterActionListener = new FilterActionListener() {
        @Override
        public void onFilterSelectedPreview(FilterType filter_type, int value) {
        }

        @Override
        public void onFilterApply(FilterType filter_type, int value) {
        }

        @Override
        public void onFilterCancel(FilterType filter_type) {
        }

        @Override
        public void onFilterUnselect(FilterType filter_type) {
        }

        @Override
        public Bitmap getCurrentImage() {
            return filteredThumbnail();
        }
    };

    /**
     * The thumbnail with the applied look at its strength, or the thumbnail itself when none is
     * applied or there is no editor.
     */
    private Bitmap filteredThumbnail() {
        if (thumbnail == null || filterComponent == null || filterPreviewGenerator == null) {
            return thumbnail;
        }
        for (FilterItem item : FilterComponent.getAppliedFilterItems()) {
            if (item.getType().getType() == 1 && item.getType() != FilterType.DEFAULT) {
                try {
                    Future<Bitmap> filtered = filterPreviewGenerator.applyFilter(thumbnail,
                            filterComponent.getToneCurve(item.getType()));
                    return filtered.get();
                } catch (Exception e) {
                    DLog.e(TAG, "filtering the thumbnail failed: " + e);
                }
            }
        }
        return thumbnail;
    }

    /**
     * Rewrites the fyuse's thumbnail with the applied look; the unfiltered one is kept once.
     */
    public void saveFilteredJpegFromBitmap() {
        Bitmap filtered = filteredThumbnail();
        if (filtered == null) {
            return;
        }
        File unfiltered = new File(fyuseDirectory, GlobalConstants.g_THUMBNAIL_UNFILTERED);
        File thumb = new File(fyuseDirectory, GlobalConstants.g_THUMBNAIL);
        if (!unfiltered.exists() && thumb.exists()) {
            thumb.renameTo(unfiltered);
        }
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            filtered.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            DLog.e(TAG, "writing the thumbnail failed: " + e);
        }
    }

    /**
     * The share button was pressed: the upload files are made while the task opens its session,
     * and the task goes on to the end without waiting for another press.
     */
    private void startUpload() {
        if (uploadTask != null) {
            return;
        }
        if (filterComponent != null) {
            filterComponent.saveFiltersAndUpdateThumbnail();
        }
        uploadTask = new UploadFyuseTask(new UploadItemSettings(), fyuseId, MPEGUploadEncoder.countSlices(fyuseId), 0,
                "", IOHelper.BAD_ENCODER_FLAG, null);
        uploadTask.buttonPressed = true;
        uploadTask.setPutFyuseListener(uploadListener);
        final UploadFyuseTask task = uploadTask;
        new Thread(new Runnable() {
            @Override
            public void run() {
                new MPEGUploadEncoder(fyuseId, task).run();
                task.totalBytesToBeUploaded = IOHelper.calculateTotalBytesToBeUploaded(fyuseId,
                        MPEGUploadEncoder.countSlices(fyuseId));
            }
        }).start();
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final PutFyuseListener uploadListener = new PutFyuseListener() {
        @Override
        public void finishedUploadWithResult(boolean success) {
            if (!success) {
                Toast.makeText(FullScreenActivity.this, R.string.m_UPLOAD_FAILED, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResponse(String response) {
        }

        @Override
        public void onProgress(long progress, long total) {
        }

        @Override
        public void onFyuseIdAssigned(String id, String path) {
            Me me = AppController.getMe();
            AppController.getInstance().addFeedItem(new FeedItem(id, me != null ? me.getName() : "",
                    path + "thumb.jpg", "", me != null ? me.getThumbUrl() : "", ""));
            FyuseDescriptor descriptor = new FyuseDescriptor(fyuse, id, fyuseDirectory);
            descriptor.thumb = new FyuseDescriptor.Thumb();
            descriptor.thumb.bitmap = thumbnail;
            Bundle args = new Bundle();
            args.putSerializable("FyuseDescriptor", descriptor);
            args.putString("id", id);
            EditFragment edit = new UploadedEditFragment();
            edit.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.custom, edit, "edit")
                    .addToBackStack("edit").commitAllowingStateLoss();
        }
    };

    /**
     * The edit screen of the fyuse just uploaded: once saved, the share screen follows.
     */
    public static class UploadedEditFragment extends EditFragment {
        @Override
        protected void afterUpdating(FyuseDescriptor desc) {
            FeedItem item = AppController.getFeedItemById(desc.fyuseId);
            item.setStatus(desc.status);
            Bundle args = new Bundle();
            args.putString("id", desc.fyuseId);
            ShareFragment share = new ShareFragment();
            share.setArguments(args);
            ComponentUtils.transactionToFragment(share, getActivity(), "share");
        }
    }

    /**
     * A venue picked in NearbyLocationsFragment goes to the edit screen.
     */
    @Override
    public void onLocationSelected(CompactVenue venue) {
        EditFragment edit = (EditFragment) getSupportFragmentManager().findFragmentByTag("edit");
        if (edit != null) {
            edit.onLocationSelected(venue);
        }
    }

    @Override
    public void backFromLocations(NearbyLocationsFragment locationsFragment) {
        getFragmentManager().popBackStack();
    }

    @Override
    protected void onDestroy() {
        if (fyuseImageView != null) {
            fyuseImageView.release();
        }
        super.onDestroy();
    }
}
