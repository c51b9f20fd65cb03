/*
 * Shows the locally stored captures as a grid of thumbnails and lets the user open, reprocess or
 * delete them. populateGallery collects the sorted subdirectories of the capture directory that
 * hold a thumbnail into dataEntries_, and setImageList adds their thumbnails to the adapter in
 * reverse order, so grid position p stands for entry size-1-p throughout the class. A tap opens
 * the full-screen viewer directly when the MJPEG and index files exist; otherwise it runs
 * FyuseProcessor while a MeshFragment overlay previews each frame with its stabilization mesh,
 * then opens the viewer or offers to reprocess or delete. A long press switches the action bar to
 * a trash-and-cancel mode for deleting several checked items. Most gallery state is static and so
 * is shared by every instance, and the item click listener is detached while processing or
 * selection runs and reattached when it ends.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.Viewer.MeshFragment;
import com.beltevik.fyuse.data.GalleryLocalItem;
import com.beltevik.fyuse.events.UploadEvent;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.log.LogIndicatorType;

import beltevik.vislib.FloatVec;
import beltevik.vislib.IntVec;
import beltevik.vislib.OfflineImageStabilizer;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryViewFragment extends ProfileFragment {

  private static final String       TAG               = "GalleryViewFragment";
  /**
   * Created anew by each initGallery call and used by the item click listener to process an entry.
   */
  private static FyuseProcessor     mFyuseProcessor   = null;
  /**
   * Capture being processed, reused across taps; the finish callback deletes it and sets it back
   * to null.
   */
  private static FyuseClass         fyuseToProcess    = null;

  private static ImageAdapter       imageAdapter;
  /**
   * Entries in ascending directory-name order; the grid shows them reversed, so index
   * size-1-position maps a grid position back to its entry.
   */
  private static List<GalleryDataEntry> dataEntries_;
  /**
   * Capture root directory, resolved once on the first initGallery and kept for the life of the
   * process.
   */
  private static File               path_;
  private static AdapterView.OnItemClickListener clickListener;
  /**
   * Grid position of the most recent tap, -1 before any tap; the processing callbacks and
   * startFullscreenActivity read it after the tap handler has returned.
   */
  private static int selectedIndex                    =-1;
  private static boolean VERBOSE = false;
  /**
   * Overlay created by showMeshFragment and removed by hideMeshFragment; the processing callback
   * pushes preview frames into it.
   */
  private MeshFragment fragment;
  /**
   * Holds this fragment so the Runnables below can hide and show it in fragment transactions.
   */
  private GalleryViewFragment weakSelf = this;

  /**
   * Covers the screen with a MeshFragment and switches to immersive full screen; it must run
   * before hideMeshFragment, which removes the fragment stored here.
   */
  void showMeshFragment() {

    Activity mActivity = getActivity();

    // runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
    mActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        final FragmentManager fragmentManager = getFragmentManager();

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hides the status and navigation bars and lays content out behind them, so the preview
        // fills the whole display.
        getActivity().getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        fragment = new MeshFragment();


        // The overlay goes into the activity's root content view, not into this fragment's layout,
        // so hiding this fragment leaves it visible.
        fragmentTransaction.add(android.R.id.content, fragment, "meshFragment");
        fragmentTransaction.show(fragment);
        fragmentTransaction.hide(weakSelf);
        fragmentTransaction.commit();
        // Runs the transaction at once, so the new fragment is attached before preview frames
        // start arriving.
        fragmentManager.executePendingTransactions();

      }
    });
  }

  /**
   * Undoes showMeshFragment: removes the overlay, shows the gallery again and restores the system
   * bars.
   */
  void hideMeshFragment() {
    Activity mActivity = getActivity();
    mActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Uses the fragment stored by showMeshFragment, so it needs a prior call to that method.
        fragmentTransaction.remove(fragment);
        fragmentTransaction.show(weakSelf);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        // Setting SYSTEM_UI_FLAG_VISIBLE, which is zero, leaves all flags cleared no matter what
        // the masking line kept.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    });
  }

  @Override
  public View onCreateView(

                           LayoutInflater inflater,

                           ViewGroup container,

                           Bundle savedInstanceState) {

    // Set before init so the inherited profile setup treats this as the user's own profile.
    isOwnProfile = true;
    this.inflater = inflater;

    return init(inflater, container, savedInstanceState);
  }

  /**
   * Rebuilds the adapter and the entry list from disk and wires the tap and long-press listeners
   * onto the grid.
   */
  public void initGallery() {
    if (VERBOSE)
      DLog.i(TAG, "initGallery");
    // Clears the flag that resumeWithVisibility checks, since the list is reloaded here.
    GlobalFlags.galleryChanged = false;
    AppController.setProcessingInProgress(false);

    imageAdapter = new ImageAdapter(getActivity());

    // path_ and dataEntries_ are static and survive across instances, so they are only created
    // when still missing.
    if (path_ == null) {
      path_ = new File(IOHelper.getFyuseDirectory());
    }

    if (dataEntries_ == null) {
      dataEntries_ = new ArrayList<GalleryDataEntry>();
    }
    setImageList(0);

    this.mFyuseProcessor = new FyuseProcessor(this.getActivity(), true);
    // The listener is kept in a static field so that the finish callback, onActivityResult and
    // resetGalery can reattach it after it is detached.
    this.clickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent,
                              View v,
                              int position,
                              long id) {

        if (VERBOSE)
          DLog.d("onClickListener", "Position: " + position + " id: " + id);

        selectedIndex = position;

        // Detaches the tap handler so further taps are ignored until processing finishes or the
        // viewer returns.
        gridView_.setOnItemClickListener(null);

        // A capture counts as processed when both its MJPEG file and MJPEG index file exist; for
        // position 0 in a list of 5 entries the checked entry is index 4.
        if (new File(IOHelper.getFyuseDirectory() + File.separator +
                dataEntries_.get(dataEntries_.size() - 1 - selectedIndex)
                        .directory + File.separator + GlobalConstants.g_FYUSE_MJPEG)
                .exists()
                && new File(IOHelper.getFyuseDirectory() + File.separator +
                dataEntries_.get(dataEntries_.size() - 1 - selectedIndex)
                        .directory + File.separator + GlobalConstants.g_FYUSE_MJPEG_INDEX)
                .exists()) {
          // The flag lives only on this entry object; populateGallery builds new entries on every
          // refresh, so the check runs again on each tap.
          dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).isProcessed = true;
        } else {
          if (VERBOSE)
            DLog.d("onClick",
                    "MJPEG: " + new File(dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).directory +
                            File.separator + GlobalConstants.g_FYUSE_MJPEG).toString());
          if (VERBOSE)
            DLog.d("onClick", "MJPEG Index table: " + new File(dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).directory +
                    File.separator + GlobalConstants.g_FYUSE_MJPEG_INDEX).toString());
        }

        if (!dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).isProcessed) {

          if (VERBOSE)
            DLog.d("onClick", "Fyuse has NOT been processed!");

          // The same capture object is reused when one was left from an earlier tap.
          if (fyuseToProcess == null) {
            fyuseToProcess = new FyuseClass();
          }
          String fyuseDirectory = IOHelper.getFyuseDirectory() + File.separator
                  + dataEntries_.get(dataEntries_.size() - 1 - position).directory;

          // In SDK mode the capture is stored as a container, so its files are unpacked before
          // they are read.
          if(IOHelper.isSDK()) {
            FyuseContainerHelper.unpackFyuseFiles(fyuseDirectory);
          }
          if (!fyuseToProcess.readFromFilePath(fyuseDirectory)) {
            if (VERBOSE)
              DLog.d("onClick", "[FullScreenDataViewController::initializeFyuseViewer] Fyuse invalid: %@ "
                      + fyuseDirectory);
          }

          int cameraOrientation = fyuseToProcess.getCameraOrientation();
          if (fyuseToProcess.wasRecordedUsingFrontCamera() && cameraOrientation != 90) {
          }

          // The overlay is shown before processing starts so that progress frames have a fragment
          // to draw into.
          showMeshFragment();

          AppController.setProcessingInProgress(true);

          mFyuseProcessor.processEntry(fyuseToProcess,
                  IOHelper.getFyuseDirectory(),
                  dataEntries_.get(dataEntries_.size() - 1 - position).directory,
                  GlobalConstants.g_FYUSE_RAW, GlobalConstants.g_FYUSE_MJPEG,
                  GlobalConstants.g_FYUSE_MJPEG_INDEX, new ProcessingCallback() {
                    // Every finish variant passes only the status to the single-argument handler,
                    // so all success and failure handling is in one place.
                    @Override
                    public void onProcessingFinished(String status, int stabilization_method) {
                      onProcessingFinished(status);
                    }

                    @Override
                    public void onProcessingFinished(String status) {

                      if (VERBOSE)
                        DLog.d(TAG, "---- " + status);

                      // Releases the processed capture so the next tap starts from an empty
                      // object.
                      if (fyuseToProcess != null) {
                        fyuseToProcess.delete();
                        fyuseToProcess = null;
                      }


                      // Processing has ended, so taps on the grid work again.
                      gridView_.setOnItemClickListener(clickListener);

                      // Only the exact status string "Success" opens the viewer; any other status
                      // leads to the corrupted-capture dialog.
                      if (status.equals("Success")) {
                        startFullscreenActivity();
                      } else {
                        if (VERBOSE)
                          DLog.d(TAG, "Failed to process entry!");

                        DialogInterface.OnClickListener dialogClickListener =
                                new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:

                                        // Clears the processed flag so that the repeated tap below
                                        // goes through processing again.
                                        dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).isProcessed = false;

                                        // Reprocessing reuses the tap handler with the stored
                                        // position, so it repeats the same checks and processing
                                        // steps.
                                        onItemClick(parent,
                                                v,
                                                selectedIndex,
                                                id);

                                        break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                        // Deletes every direct child of the capture directory and
                                        // then the directory itself, then reloads the grid without
                                        // it.
                                        File dir = new File(IOHelper.getFyuseDirectory() + File.separator
                                                + dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).directory);
                                        if (dir.isDirectory()) {
                                          String[] children = dir.list();
                                          for (String child : children) {
                                            new File(dir, child).delete();
                                            if (VERBOSE)
                                              DLog.d("processEntry", "Deleting file / dir: " + child);
                                          }

                                          dir.delete();
                                        }
                                        setImageList(0);
                                        break;
                                    }
                                  }
                                };

                        // The dialog is built on the UI thread because this callback may run
                        // elsewhere.
                        getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("Fyuse is corrupted.")
                                    .setPositiveButton("Reprocess", dialogClickListener)
                                    .setNegativeButton("Delete", dialogClickListener).show();
                          }
                        });
                      }
                      // Runs on both success and failure, so the overlay is gone whether the
                      // viewer opens or the dialog appears.
                      hideMeshFragment();
                      AppController.setProcessingInProgress(false);
                    }

                    @Override
                    public void onProgress(int size, int current) {
                    }

                    @Override
                    public void onProcessingFinished(String status, String fyuse_id) {
                      // Logs a processed event with the capture id before the shared finish
                      // handling.
                      DLog.d("AppEvent", LogIndicatorType.FY_FYUSE_PROCESSED.getMessage() + fyuse_id);
                      if (VERBOSE)
                        DLog.d(TAG, "---- " + status + " for Fyuse: " + fyuse_id);

                      onProcessingFinished(status);
                    }

                    @Override
                    public void onProgress(int size, int current, String fyuse_id) {
                    }

                    // Called for each processed frame with the frame image and its index; draws
                    // the stabilization mesh onto a copy and shows it in the overlay.
                    @Override
                    public void onProgress(int size, int current, String fyuse_id, Bitmap image, VisualizationMeshStorage mesh, int frame) {

                      // counter starts at 0 on every call, so the increment makes it 1 and the
                      // block runs for each frame.
                      int counter = 0;
                      if(++counter == 1){
                        // Frames are now arriving, so the processor's own progress indicator is
                        // hidden.
                        mFyuseProcessor.hideProgressIndicator();

                        // The bitmap and byte array are sized from the frame and reused while
                        // later frames keep the same width and height.
                        if (mDisplayBmp == null || mDisplayBmp.getWidth() != image.getWidth()
                                || mDisplayBmp.getHeight() != image.getHeight()) {
                          mDisplayBmp = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                        }
                        // Four bytes per ARGB_8888 pixel: a 640x480 frame needs 640*480*4 =
                        // 1,228,800 bytes, and the array is only reallocated when that size
                        // changes.
                        if (mData == null || mData.length != image.getWidth() * image.getHeight() * 4) {
                          mData = new byte[image.getWidth() * image.getHeight() * 4];
                          mByteBuffer = ByteBuffer.wrap(mData);
                        }
                        // copyPixelsToBuffer writes from the buffer's position and advances it, so
                        // the buffer is rewound before each copy.
                        mByteBuffer.rewind();
                        image.copyPixelsToBuffer(mByteBuffer);

                        // Mesh data for all frames is read from the intermediate stabilization
                        // file in the capture directory, selected by frame index.
                        String pathToISD = fyuseDirectory + File.separator + GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA;


                        // Draws the mesh for this frame straight into the pixel bytes in mData,
                        // which the buffer wraps, so no extra copy is needed.
                        OfflineImageStabilizer.drawMeshOnBitmapUsingISD(mData,
                                mDisplayBmp.getWidth(),
                                mDisplayBmp.getHeight(),
                                mDisplayBmp.getRowBytes(),
                                pathToISD,
                                frame, false);

                        // Rewound again because the copy into mData moved the position to the end.
                        mByteBuffer.rewind();
                        mDisplayBmp.copyPixelsFromBuffer(mByteBuffer);
                        // The mesh is already drawn into the frame, so the preview gets no edges.
                        getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            fragment.setImage(mDisplayBmp, new IntVec(), new FloatVec(), false);
                          }
                        });
                      }

                    }
                  });

        } else {
          // Already processed captures skip the overlay and go straight to the viewer.
          if (VERBOSE)
            DLog.d("onClick", "Fyuse has been processed! Starting fullscreen viewer.");
          startFullscreenActivity();
        }
      }
    };

    // A long press starts multi-selection: it turns off opening, checks the pressed item and
    // switches the action bar to delete mode.
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        gridView_.setOnItemClickListener(null);
        gridView_.setItemChecked(position, true);
        changeToDeleteActionBar();
        AppController.setLocalItemsMultiSelect(true);
        // Returning true consumes the press, so no tap is delivered for it.
        return true;
      }
    };

    // The grid view is inherited and may not exist yet; in that case only the data and the adapter
    // are prepared.
    if (gridView_ != null) {
      gridView_.setOnItemLongClickListener(longClickListener);
      gridView_.setOnItemClickListener(clickListener);
      gridView_.setAdapter(this.imageAdapter);
      // Multiple-choice mode lets further items be checked, and deleteCheckedFyuses reads those
      // checked positions.
      gridView_.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
    }
  }



  /**
   * Opens the full-screen viewer for the entry at selectedIndex with request code 100, which
   * onActivityResult handles.
   */
  void startFullscreenActivity() {

    if (VERBOSE)
      DLog.d(TAG, "startFullscreenActivity called.");

    // Grid positions are reversed against the list; with 5 entries, selectedIndex 1 opens entry 3.
    String filepath = dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).directory;

    if (IOHelper.isSDK()) {
      FyuseContainerHelper.unpackFyuseFiles(IOHelper.getFyuseDirectory() + File.separator + filepath);
    }

    Intent intent = new Intent(getActivity(), com.beltevik.fyuse.FullScreenActivity.class);

    intent.putExtra("fyuse_id", filepath);
    intent.putExtra("fyuse_dir", IOHelper.getFyuseDirectory());
    intent.putExtra("creator", "Gallery");
    startActivityForResult(intent, 100);
  }

  /**
   * The viewer has closed, so the tap handler that the tap detached is attached again.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    gridView_.setOnItemClickListener(clickListener);

    switch (requestCode) {
      case 100:
        // If the result SUCCESSFUL from the FullScreenActivity
        if (resultCode == Activity.RESULT_OK) {
          // A non-empty return string means the viewer deleted captures, so the grid is reloaded
          // from disk.
          String returnStr = data.getStringExtra("fullscreen_return");

          // The user has deleted entries
          if (!returnStr.equals("")) {

            // Update GridView
            setImageList(0);
          }
        }
        break;
    }
  }

  /**
   * Rebuilds the adapter from disk: entries are reloaded, then thumbnails are added from the last
   * entry to the first.
   */
  public void setImageList(int numFyusesRecorded) {
    if (path_.exists()) {
      populateGallery();

      imageAdapter.resetList();

      if (dataEntries_.size() > 0) {
        // Walking downward lets entries without a decodable thumbnail be removed without shifting
        // the indices still to be visited, so position p keeps mapping to entry size-1-p.
        for (int i = (dataEntries_.size() - 1); i >= 0; --i) {
          try {
            Bitmap bm = BitmapFactory.decodeFile(path_.getPath() + File.separator + dataEntries_.get(i).directory + File.separator + GlobalConstants.g_THUMBNAIL);

            if (VERBOSE)
              DLog.d("setImageList", "Folder: " + dataEntries_.get(i).directory);
            if (bm != null) {
              GalleryLocalItem imageItem = new GalleryLocalItem();
              imageItem.setBitmap(bm);
              imageItem.setUploaded(dataEntries_.get(i).isUploaded);
              imageAdapter.addToList(imageItem);
            } else {
              // An entry whose thumbnail fails to decode is dropped from the list; its files stay
              // on disk.
              dataEntries_.remove(i);
            }
          } catch (Exception e) {
            DLog.e("setImageList", "Exception: " + e.toString());
          }
        }
      }
    }

    // Setting the adapter again makes the grid redraw from the rebuilt list.
    if (gridView_ != null && imageAdapter != null)
      gridView_.setAdapter(imageAdapter);
  }

  /**
   * Refills dataEntries_ with one entry for each subdirectory of path_ that holds a thumbnail,
   * marking it as uploaded when an uploaded.txt file exists there.
   */
  private void populateGallery() {
    dataEntries_.clear();
    // File.list returns null when path_ is not a readable directory, which leaves the list empty.
    String[] dirName = path_.list();
    if (dirName != null) {
      // Sorting by name fixes the order, which the reversed position mapping relies on.
      Arrays.sort(dirName);
      for (int i = 0; i < dirName.length; ++i) {
        if (new File(path_.getPath() + File.separator + dirName[i] + File.separator + GlobalConstants.g_THUMBNAIL).exists()) {
          if (VERBOSE)
            DLog.d("populateGallery", "++ Adding fyuse entry: " + dirName[i]);
          GalleryDataEntry entry = new GalleryDataEntry();
          entry.directory = dirName[i];
          if (VERBOSE)
            Log.d("UPLOADFYUSETASK", "dir galery " + path_.getPath() + File.separator + dirName[i] + File.separator + "uploaded.txt");
          if (new File(path_.getPath() + File.separator + dirName[i] + File.separator + "uploaded.txt").exists()) {
            entry.isUploaded = true;
          }
          dataEntries_.add(entry);
        }
      }
    }
  }

  /**
   * Deletes the files of every checked grid position and then leaves selection mode.
   */
  void deleteCheckedFyuses() {
    SparseBooleanArray checkedItems = gridView_.getCheckedItemPositions();
    if (checkedItems != null) {
      String id;

      for (int i = 0; i < checkedItems.size(); i++) {
        // A SparseBooleanArray can hold positions that were unchecked later with a false value, so
        // only true values are deleted.
        if (checkedItems.valueAt(i)) {

          // All checked positions are mapped while dataEntries_ is still unchanged, since it is
          // only reloaded afterwards in resetGalery.
          id = dataEntries_.get(dataEntries_.size() - 1 - checkedItems.keyAt(i)).directory;
          if (VERBOSE)
            DLog.d("deleteCheckedFyuses", "id " + id);
          deleteFyuse(id);
        }
      }
      resetGalery();
    }
  }

  /**
   * Shows the given count in the profile's local capture counter.
   */
  protected void updateCounter(int nuberOfFyuses) {
    final TextView counterView = ((TextView) feedView.findViewById(R.id.profile_local_own_no));
    counterView.setText("" + nuberOfFyuses);
  }

  /**
   * Deletes the direct children of the capture directory named by id.
   */
  private void deleteFyuse(String id) {
    File fyuseToBeDeleted = new File(IOHelper.getFyuseDirectory() + File.separator + id);
    if (fyuseToBeDeleted.isDirectory()) {
      String[] children = fyuseToBeDeleted.list();
      for (String child : children) {
        new File(fyuseToBeDeleted, child).delete();
      }
    }
  }

  /**
   * Replaces the action bar with a trash button that asks for confirmation and a cancel label that
   * leaves selection mode.
   */
  private void changeToDeleteActionBar() {
    TabActivity.setActionBarHideButtons();
    TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);
    TabActivity.actionBarLeftButton.setImageDrawable(getActivity().getResources()
            .getDrawable(R.drawable.trash_icon));
    TabActivity.actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkAndDeleteFyuses();
      }
    });

    TabActivity.actionBarRightTextView.setText(getResources().getString(R.string.m_CANCEL)
            .toLowerCase());
    TabActivity.actionBarRightTextView.setVisibility(View.VISIBLE);
    TabActivity.actionBarRightTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        resetGalery();
      }
    });
  }

  /**
   * Asks for confirmation before deleting; the dialog cannot be dismissed by tapping outside it,
   * and only the delete button removes files.
   */
  private void checkAndDeleteFyuses() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getResources().getString(R.string.m_CONFIRM_MULTI_DELETION_TEXT))
            .setTitle(getResources().getString(R.string.m_CONFIRM_DELETION_TITLE))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.m_FYUSE_DELETE), new DialogInterface
                    .OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                deleteCheckedFyuses();
              }
            })
            .setNegativeButton(getResources().getString(R.string.m_CANCEL), new DialogInterface
                    .OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
              }
            });
    final AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Leaves selection mode and puts back the settings button.
   */
  private void changeToSettingsActionBar() {
    AppController.setLocalItemsMultiSelect(false);
    TabActivity.setActionBarHideButtons();
    TabActivity.actionBarRightTextView.setVisibility(View.GONE);
    TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);
    TabActivity.actionBarLeftButton.setImageResource(R.drawable.profile_btn_settings);
    TabActivity.actionBarLeftButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        final Fragment settingsFragment = getActivity().getFragmentManager()
                .findFragmentByTag("settings");
        // Opens settings only when no fragment tagged "settings" exists yet, so repeated taps do
        // not stack copies.
        if (settingsFragment == null) {
          ComponentUtils.transactionToSettingsFragment(getActivity());
        }
      }
    });
  }

  /**
   * Ends selection mode: reloads the grid, restores the settings action bar and reattaches the tap
   * handler.
   */
  private void resetGalery() {
    setImageList(0);
    changeToSettingsActionBar();
    gridView_.setOnItemClickListener(clickListener);
  }

  @Override
  public boolean isInBackground() {
    // Background means no fragment manager, the profile tab is not the active tab, or something is
    // on the back stack while the whole stack is not being popped; && binds tighter than ||.
    return (getFragmentManager() == null ||
            TabActivity.getTabNumber(TabActivity.TabNumber.PROFILE) != TabActivity.getActiveTab() ||
            !TabActivity.isPoppingAllStack && getFragmentManager().getBackStackEntryCount() > 0);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Refreshes the action bar, the gallery and, when the profile flag is set, the profile details,
   * images and categories; otherwise only the following count is refreshed.
   */
  @Override
  public void resumeWithVisibility() {
    if (VERBOSE)
      DLog.d("GalleryViewFragment", "resumeWithVisibility");

    setActionBar();
    AppController.setLocalItemsMultiSelect(false);
    super.resumeWithVisibility();
    // In mini-social mode the local gallery is not loaded on resume.
    if (!IOHelper.isMiniSocial()) {
      initGallery();
    }
    if (GlobalFlags.profileChanged) {
      GlobalFlags.profileChanged = false;

      if (!AppController.getMe().isProfileFetched()) {
        getUserDetails();
        GlobalFlags.profileImageChanged = true;
      }

      if (AppController.isLogged()) {

        Me me = AppController.getMe();
        title = me.getName();
      }

      if (!AppController.getMe().isProfileFetched()) {
        getUserDetails();
        GlobalFlags.profileImageChanged = true;

      } else {

        // Compares list references, so the shared entries are refreshed whenever the object
        // differs, even if its contents are the same.
        if (this.sharedEntries != AppController.getMe().getSharedFyuses()) {
          this.sharedEntries = AppController.getMe().getSharedFyuses();
          updateSharedEntries();
        }

        final TextView description_view = ((TextView) feedView.findViewById(R.id.description));
        if (description_view != null)
          if (AppController.getMe() != null && description_view.getText() != AppController.getMe().getDescription() && AppController.getMe().getDescription().length() > 0)
            displayDescription(AppController.getMe().getDescription());
      }

      // The profile images are reloaded only when flagged; the flag is cleared once the front
      // image view is found.
      if (GlobalFlags.profileImageChanged && feedView != null) {

        final FeedProfileImageView profileFrontImage = ((FeedProfileImageView) feedView.findViewById(R.id.profileFrontImage));

        if (profileFrontImage != null) {
          profileFrontImage.setImageOwnProfile();

          Me me = AppController.getMe();
          if (!me.getThumbUrl().isEmpty()) {
            final VolleyImageView profileBackgroundImage = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
            if (profileBackgroundImage != null)
              profileBackgroundImage.setImageUrl(me.getThumbUrl());
          }
          GlobalFlags.profileImageChanged = false;
        }
      }

      // Reloads the gallery again and updates the empty-state view when the gallery flag is set;
      // exceptions are only printed so that resuming goes on.
      if (GlobalFlags.galleryChanged) {
        try {
          initGallery();
          setVisibilitySadface();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      fetchCategories();
    } else {
      // Without a profile change only the following count is refreshed, posted to the main thread.
      Handler h = new Handler(Looper.getMainLooper());
      Runnable r = new Runnable() {

        @Override
        public void run() {
          int follows = AppController.getMe().getFollowing();
          TextView profile_following_number = (TextView) feedView.findViewById(R.id.profile_following_number);

          profile_following_number.setText(IOHelper.humanReadableNumbers(follows));
        }
      };
      h.post(r);
    }
    TabActivity.actionBar.show();

    if (AppController.isCommentsChanged() && this.listAdapter != null)
      this.listAdapter.notifyDataSetChanged();

    changeUIBasedOnFeedType();
    feedTabSetHeightAndDelay();
  }

  /**
   * When logged in, shows the settings button and hides both right buttons; otherwise all action
   * bar buttons are hidden.
   */
  @Override
  public void setActionBar() {

    TabActivity.setActionBarTitleWhite(title);

    if (AppController.isLogged()) {
      TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);
      TabActivity.actionBarLeftButton.setImageResource(R.drawable.profile_btn_settings);
      TabActivity.actionBarLeftButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          final Fragment settingsFragment = getFragmentManager().findFragmentByTag("settings");
          if (settingsFragment == null) {
            ComponentUtils.transactionToSettingsFragment(getActivity());
          }
        }
      });

      TabActivity.actionBarRightButton.setVisibility(View.GONE);
      TabActivity.actionBarRightButtonSecond.setVisibility(View.GONE);

    } else {
      TabActivity.setActionBarHideButtons();
    }
  }

  /**
   * The sad face appears only in the Local feed when there are no entries; every other feed type
   * hides it.
   */
  @Override
  public void setVisibilitySadface() {
    if (this.feedType == FeedType.Galleries) {
      feedView.findViewById(R.id.sadFace).setVisibility(View.GONE);
    } else {

      if (feedType == FeedType.Local) {
        if (dataEntries_ != null && dataEntries_.size() > 0) {

          feedView.findViewById(R.id.sadFace).setVisibility(View.GONE);
        } else {

          feedView.findViewById(R.id.sadFace).setVisibility(View.VISIBLE);
        }
      } else {
        feedView.findViewById(R.id.sadFace).setVisibility(View.GONE);
      }

    }
  }

  /**
   * After an upload event the gallery is reloaded so uploaded markers show, and the shared entries
   * are refreshed from the current user.
   */
  @Override
  public void onEvent(UploadEvent event) {
    super.onEvent(event);
    initGallery();

    this.sharedEntries = AppController.getMe().getSharedFyuses();
    updateSharedEntries();

  }

  /**
   * Buffers reused across preview frames in onProgress; they are reallocated only when the frame
   * size changes.
   */
  private ByteBuffer mByteBuffer;
  private byte mData[];
  private Bitmap mDisplayBmp;
}
