/*
 * Runs one upload as a background state machine. doInBackground asks for a session, then wakes
 * every 50 ms and calls executeStep when a network callback has flagged the next step or the
 * current step is a waiting step. The steps run in the UploadingStep order: session, wait for
 * hasMagic, upload the magic file (plus the tween file if present), wait for hasSlice, send the
 * slice files in chunks, wait for the button (FYUSE shares only), then post done. currentStep, the
 * flags and the byte counters are written from request callbacks and from outside callers, and
 * read by the polling loop. The loop can only get past its waiting steps if outside code sets
 * hasMagic, hasSlice and buttonPressed and adds slices; stopUpload ends the loop.
 */
package com.beltevik.fyuse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.MJPEGUtils.MPEGUploadEncoder;
import com.beltevik.fyuse.feed.RestApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFyuseTask extends AsyncTask<Void, Void, Boolean> {

  /**
   * Declaration order is the upload order: next() moves by ordinal, so inserting or reordering
   * constants changes the flow.
   */
  enum UploadingStep {
    FetchSession, WaitForMagic, UploadMagic, WaitForSlices, UploadSlices, WaitForButton,
    SendDone,
    DoneWasSent,
    ExitWithSuccess, ExitWithError, Exit;

    /**
     * values() returns a new array on each call, so it is read once and kept for next().
     */
    private static UploadingStep[] vals = values();

    /**
     * Worked cases: WaitForSlices.next() gives UploadSlices, DoneWasSent.next() gives
     * ExitWithSuccess, and ExitWithError.next() gives ExitWithError.
     */
    public UploadingStep next() {
      // The exit steps stay where they are, so a callback that comes after a stop or an error
      // does not start the upload again.
      return this.ordinal() >= ExitWithSuccess.ordinal() ? this : vals[this.ordinal() + 1];
    }

  }

  private static final String TAG = "UploadFyuseTask";
  private static final boolean VERBOSE = false;
  /**
   * executeStep reads this list by position with get(slice), so entry i has to describe slice file
   * i.
   */
  public ArrayList<UploadingSlice> uploadingSlices = new ArrayList<UploadingSlice>();
  /**
   * Denominator of every progress report sent to the two listeners.
   */
  public long totalBytesToBeUploaded;
  /**
   * hasMagic, hasSlice and buttonPressed are only set from outside; the waiting steps poll them on
   * every loop tick.
   */
  public boolean hasMagic = false;
  public boolean hasSlice = false;
  public boolean buttonPressed = false;
  /**
   * Running total built from the onProgress deltas of the magic, tween and slice uploads.
   */
  public long currentBytesUploaded = 0;
  public String thumbPath;
  private String galleryDir;
  private String description;
  private String fyuseId;
  private File dir;
  /**
   * Bounds both the chunk loop in executeStep and the slice-file deletions on error and on
   * success.
   */
  private int noOfSlices;
  private PutFyuseListener mPutFyuseListener;
  private PutFileListener mPutFileListener;
  /**
   * Written in the session response callback and read on the background thread when URLs are
   * built.
   */
  private volatile String sessionId;
  private String mPath = "";
  /**
   * The slice whose chunk URLs carry main=1; every other slice sends main=0.
   */
  private int mainSlice = 0;
  /**
   * A non-empty value marks a message upload: such a task is kept out of the app's upload list and
   * adds msg to the done URL.
   */
  private String messageUID = "";
  /**
   * Chosen before each chunk request and read back by that request's callback to find which slice
   * to advance.
   */
  private int currentUploadingSlice = 0;
  private int currentSliceOffset = 0;
  private UploadingStep currentStep = UploadingStep.FetchSession;
  UploadItem uploadItem = new UploadItem();
  /**
   * Set by gotoNextStep, often from callbacks on other threads, and cleared by the loop before it
   * runs a step.
   */
  private volatile boolean executeAnotherStep = false;
  /**
   * When true, a parsed done response also triggers UploadFragment.sendErrorLog.
   */
  private boolean useSwEncoder = false;
  private UploadItemSettings settings;


  /**
   * Sets up paths and state only; no request is made until the task is executed.
   */
  public UploadFyuseTask(UploadItemSettings settings,
                         String fyuseId,
                         int noOfSlices,
                         long totalBytesToBeUploaded,
                         String description, boolean useSwEncoder, String address) {

    // Raise the maximum number of threads of the shared pool so that the upload tasks
    // started on THREAD_POOL_EXECUTOR can run in parallel
    ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setMaximumPoolSize(128);
    this.messageUID = settings.getMessageUID();
    this.fyuseId = fyuseId;
    this.useSwEncoder = useSwEncoder;
    this.settings = settings;
    this.totalBytesToBeUploaded = totalBytesToBeUploaded;
    this.description = description;
    this.noOfSlices = noOfSlices;

    // dir holds the files that are sent (slices, magic, tween, thumbnails for QQ); galleryDir only
    // receives the uploaded.txt marker.
    this.dir = new File(IOHelper.getFyuseDirectory() + File.separator + "upload" + File.separator + fyuseId);
    this.galleryDir = IOHelper.getFyuseDirectory() + File.separator + fyuseId;
    this.address = address;
    Log.d("Location", "UploadFyuseTask address " + address);
    String oldDir = IOHelper.getFyuseDirectory() + File.separator + fyuseId;
    thumbPath = oldDir + File.separator + GlobalConstants.g_THUMBNAIL;
    this.uploadItem.task = this;
    // Message uploads are not added to the shared list, although onPostExecute still asks for
    // removal.
    if (!isMessage()) {
      AppController.getUploadItems().add(uploadItem);
    }

  }

  /**
   * Reads a static field, so an endpoint set by one task's session response is used by every later
   * task in the process.
   */
  private static String getHWUploadEndpoint() {
    return mEndpointForUpload;
  }

  private String address;
  private static String mEndpointForUpload = "https://api.host.example/api/1.4/";

  /**
   * An empty UID means a normal upload.
   */
  public Boolean isMessage() {
    return !messageUID.isEmpty();
  }

  public String getMessageUID() {
    return messageUID;
  }

  public void setMessageUID(String messageUID) {
    Log.d(TAG, "setMessageUID " + messageUID);
    this.messageUID = messageUID;
  }

  public String getFyuseId() {
    return this.fyuseId;
  }

  /**
   * These steps re-run on every 50 ms tick without a gotoNextStep call, which is how they poll
   * their flags.
   */
  public boolean isWaitingStep() {
    return (currentStep == UploadingStep.WaitForMagic
        || currentStep == UploadingStep.WaitForSlices
        || currentStep == UploadingStep.WaitForButton);

  }

  @Override
  protected Boolean doInBackground(Void... params) {
    boolean success = false;
    // Only queues the request; until its callback moves currentStep on from FetchSession, which is
    // not a waiting step, the loop just sleeps.
    fetchSessionId();

    while (currentStep != UploadingStep.ExitWithError
       && currentStep != UploadingStep.ExitWithSuccess
       && currentStep != UploadingStep.Exit) {

      try {
        // Each tick lasts 50 ms, so a step flagged by a callback starts at most about 50 ms later.
        Thread.sleep(50);
        if (executeAnotherStep || isWaitingStep()) {
          // Cleared before the step runs, so a gotoNextStep issued during the step is kept for the
          // next tick.
          executeAnotherStep = false;
          executeStep();
        }
      } catch (InterruptedException e) {
        // An interrupt ends the loop as Exit: no slice files are deleted and the result is false.
        currentStep = UploadingStep.Exit;
      }
    }

    // Only the error path deletes slices here; Exit from stopUpload keeps them, and success
    // deletes them in the done callback.
    if (currentStep == UploadingStep.ExitWithError) {
      // clean up files
      for (int slice = 0; slice < this.noOfSlices; slice++) {
        String path = this.dir + File.separator + "fyuse_h264_slice" + slice + ".mp4";
        File sliceFile = new File(path);

        if (sliceFile.exists()) {
          sliceFile.delete();
        }
      }
    }

    if (currentStep == UploadingStep.ExitWithSuccess) {
      success = true;
    }
    // Both Exit and ExitWithError return false.
    return success;
  }

  /**
   * Only sets a flag; the step itself runs on the loop thread at its next tick.
   */
  private void gotoNextStep() {
    executeAnotherStep = true;
  }

  /**
   * Opens a session either with a JSON POST or, for QQ shares, by sending a watermarked thumbnail
   * to the same URL; both paths end in parseSessionResponse.
   */
  private void fetchSessionId() {
    JsonObjectRequest jsonReq = new JsonObjectRequest(
        Request.Method.POST,
        getHWUploadEndpoint() +
            "uploads/session?access_token="
            + AppController.getToken() + "&key=" + RestApi.keyForWeb2(),
        null,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {

            try {
              parseSessionResponse(response);
            } catch (JSONException e) {
              e.printStackTrace();
              currentStep = UploadingStep.ExitWithError;
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            currentStep = UploadingStep.ExitWithError;
          }
        }
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("description", description);

        // Public items send privacy 1, all others 0.
        params.put("privacy", settings.isPublic() ? "1" : "0");

        return params;
      }
    };
    // QQ shares open the session by uploading a watermarked thumbnail
    if (settings.getShareService() == ShareService.QQ || settings.getShareService() == ShareService.QQ_ZONE) {
      File th = new File(this.dir + File.separator + GlobalConstants.g_THUMBNAIL);
      // Any missing thumbnail, failed decode or failed write falls back to the plain JSON request.
      if (th.exists()) {
        Bitmap bmp = BitmapFactory.decodeFile(th.getAbsolutePath());

        if (bmp != null) {
          int w = bmp.getWidth();
          int h = bmp.getHeight();

          // create a matrix for the manipulation
          Matrix matrix = new Matrix();
          // rotate the thumbnail
          matrix.postRotate(settings.getThumbRotate());

          // Scaling to the bitmap's own width and height gives a same-sized copy.
          Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, w, h, true);
          // With a 90 degree rotation a 640x480 thumbnail becomes 480x640, which is why w and h
          // are read again below.
          Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
              scaledBitmap.getHeight(), matrix, true);
          w = rotatedBitmap.getWidth();
          h = rotatedBitmap.getHeight();
          Bitmap result = Bitmap.createBitmap(w, h, rotatedBitmap.getConfig());
          Canvas canvas = new Canvas(result);
          canvas.drawBitmap(rotatedBitmap, 0, 0, null);


          Bitmap waterMark = BitmapFactory.decodeResource(AppController.getInstance().getApplicationContext().getResources(), R.drawable.icn_3d);
          int ww = waterMark.getWidth();
          int hh = waterMark.getHeight();
          // The mark sits 10 px in from the bottom-right corner: on 480x640 with a 64x64 mark it
          // is drawn at (406, 566).
          canvas.drawBitmap(waterMark, w - ww - 10, h - hh - 10, null);
          try {
            String water_filename = this.dir + File.separator + GlobalConstants.g_WATERMARKED_THUMBNAIL;
            FileOutputStream waterFOS = new FileOutputStream(water_filename);
            // Written as JPEG at quality 80 into the upload directory.
            result.compress(Bitmap.CompressFormat.JPEG, 80, waterFOS);
            waterFOS.flush();
            waterFOS.close();
            bmp.recycle();
            scaledBitmap.recycle();
            rotatedBitmap.recycle();
            result.recycle();

            // Sent from offset 0; the session comes from onResponse, while
            // finishedUploadWithResult only handles failure.
            PutFile task = new PutFile(water_filename,
                getHWUploadEndpoint() +
                    "uploads/session?access_token=" + AppController.getToken() + "&key="
                    + RestApi.keyForWeb2(), 0, new PutFileListener() {

              @Override
              public void finishedUploadWithResult(boolean success) {
                Log.d(TAG, "PutFile finishedUploadWithResult: " + success);
                if (!success) {
                  currentStep = UploadingStep.ExitWithError;
                }
              }

              @Override
              public void onResponse(String response) {
                Log.d(TAG, "PutFile onResponse: " + response);
                try {
                  parseSessionResponse(new JSONObject(response));
                } catch (JSONException e) {
                  e.printStackTrace();
                  currentStep = UploadingStep.ExitWithError;
                }
              }

              @Override
              public void onProgress(long deltaBytes, long totalBytes) {
              }

            });
            Log.d(TAG, "session PUT: " + water_filename);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } catch (IOException e) {
            AppController.getInstance().addToRequestQueue(jsonReq);
          }


        } else {
          AppController.getInstance().addToRequestQueue(jsonReq);
        }

      } else {
        AppController.getInstance().addToRequestQueue(jsonReq);
      }
    } else {
      AppController.getInstance().addToRequestQueue(jsonReq);
    }

  }

  /**
   * A positive success value carries the session id in msg. An optional end value replaces the
   * shared endpoint. A session id of UPLOADS_OFF ends the upload with an error.
   */
  private void parseSessionResponse(JSONObject json) throws JSONException {
    // A non-positive success value ends the upload with an error.
    if (json.getInt("success") > 0) {
      // A missing key throws JSONException, which both callers turn into ExitWithError.
      this.sessionId = json.getString("msg");

      if (json.has("end")) {
        String endpoint = json.getString("end");
        // Values that do not start with http are ignored and the current endpoint stays.
        if (endpoint.startsWith("http")) {
          mEndpointForUpload = endpoint;
        }
      }

      if (this.sessionId.equals("UPLOADS_OFF")) {
        this.sessionId = null;
        currentStep = UploadingStep.ExitWithError;
      } else {
        if (json.has("path")) {
          this.mPath = json.getString("path");
        } else this.mPath = "";

        // FetchSession becomes WaitForMagic; if stopUpload already set Exit, next() keeps Exit.
        currentStep = currentStep.next();
        gotoNextStep();

      }
    } else {
      currentStep = UploadingStep.ExitWithError;
    }
  }

  /**
   * Runs one step per call. Slice and magic uploads start a request and return, and only their
   * callbacks (or a rejected start) flag the next run, so at most one chunk request is in flight.
   */
  private void executeStep() {
    if (currentStep == UploadingStep.UploadSlices) {

      // Finds the first slice that is not finished, sends one chunk of it and returns; only when
      // every slice is finished does the loop end and the step move on.
      for (int slice = 0; slice < noOfSlices; slice++) {
        long templength = -1;
        // The entry for this slice has not been added yet, so the step is retried on the next
        // tick.
        if (uploadingSlices.size() == 0 || uploadingSlices.size() < (slice + 1)) {
          gotoNextStep();
          return;
        }

        UploadingSlice uploadingSlice = uploadingSlices.get(slice);

        if (uploadingSlice.finishedUploading)
          continue;

        Log.d(TAG, "Uploading " + uploadingSlice.toString());

        String fpath = this.dir + File.separator + "fyuse_h264_slice" + slice + ".mp4";
        final File sliceFile = new File(fpath);
        String url;

        // File existence and length are read under the same lock that any code synchronizing on
        // MPEGUploadEncoder.class takes.
        synchronized (MPEGUploadEncoder.class) {

          if (!sliceFile.exists()) {

            DLog.e("uploadSlices", "sliceFile " + slice + " doesn't exist: " + sliceFile.toString());

            currentStep = UploadingStep.ExitWithError;
            return;
          }

          uploadingSlice.fileLength = sliceFile.length();
          uploadingSlice.filePath = sliceFile.getAbsolutePath();
          // A chunk is at most 2,600,000 bytes: a 6,000,000 byte file at offset 5,200,000 gives
          // 800,000, and at offset 0 it gives 2,600,000.
          templength = Math.min(2600000, uploadingSlice.fileLength - uploadingSlice.offset);

          String isMainSlice = (slice == this.mainSlice) ? "1" : "0";
          url = getHWUploadEndpoint() + "uploads/data?slice=" + slice + "&key=" + RestApi.keyForWeb2() + "&offset=" + uploadingSlice.offset
              + "&access_token=" + AppController.getToken() + "&main=" + isMainSlice + "&id=" + sessionId
              + "&full=" + uploadingSlice.fileLength + "&length=" + templength;

          // clear=0 is added to the first chunk of a slice only.
          if (uploadingSlice.offset == 0)
            url = url + "&clear=0";

          url = url + "&raw=1";

          if (!uploadingSlice.encodedFully) {
            // the encoder is not yet finished, so wait for more frames

            if (templength <= 16000) {
              // no data to send, wait some more time
              try {
                Thread.sleep(40, 0);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              // While encoding goes on, 16,000 bytes or less past the offset means the step waits
              // and tries again; 20,000 would be sent, marked with wait=1.
              gotoNextStep();

              return;
            } else {
              if (!uploadingSlice.encodedFully)
                url = url + "&wait=1";
            }
          }
        }

        // Captured so the callback moves the offset by exactly the bytes this request asked for.
        final long length = templength;
        currentUploadingSlice = slice;
        PutFile task = new PutFile(uploadingSlice.filePath, url, uploadingSlice.offset, new PutFileListener() {

          @Override
          public void finishedUploadWithResult(boolean success) {
            if (success) {
              // A slice counts as finished only once it is fully encoded and its offset has
              // reached the file's current length.
              synchronized (uploadingSlices.get(currentUploadingSlice)) {
                UploadingSlice cUploadingSlice = uploadingSlices.get(currentUploadingSlice);

                cUploadingSlice.offset += length;
                // A fully encoded 3,000,000 byte slice takes chunks of 2,600,000 and 400,000,
                // ending at offset 3,000,000 and so finished.
                if (cUploadingSlice.encodedFully && (cUploadingSlice.offset >= sliceFile.length())) {
                  cUploadingSlice.finishedUploading = true;
                }
              }

            } else {

              UploadingSlice slice = uploadingSlices.get(currentUploadingSlice);

              // keep trying to upload this slice
            }
            // On failure the offset is unchanged, so the next step sends the same chunk again; no
            // attempts are counted.
            gotoNextStep();
          }

          @Override
          public void onResponse(String response) {

          }

          @Override
          public void onProgress(long deltaBytes, long totalBytes) {
            // Deltas are summed, so the listeners get totals and not per-chunk values.
            currentBytesUploaded += deltaBytes;
            if (mPutFyuseListener != null) {
              mPutFyuseListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
            }

            if (mPutFileListener != null) {
              mPutFileListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
            }
          }
        });
        try {
          // If the pool rejects the task, the same chunk is tried again on the next tick.
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
          Log.e(TAG, "chunk upload task rejected");
          Log.e(TAG, "getActiveCount" + ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount());
          Log.e(TAG, "getPoolSize" + ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getPoolSize());
          Log.e(TAG, "getMaximumPoolSize" + ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getMaximumPoolSize());
          gotoNextStep();
        }
        return;
      }
      // All slices are finished, so UploadSlices becomes WaitForButton.
      currentStep = currentStep.next();
      gotoNextStep();
      return;

    } else if (currentStep == UploadingStep.WaitForMagic) {
      if (hasMagic) {
        currentStep = currentStep.next();
        gotoNextStep();
      }
    } else if (currentStep == UploadingStep.WaitForSlices) {
      if (hasSlice) {
        currentStep = currentStep.next();
        gotoNextStep();
      }
    } else if (currentStep == UploadingStep.WaitForButton) {
      // The button is needed only for the FYUSE share service; every other service passes at once.
      if (buttonPressed || settings.getShareService() != ShareService.FYUSE) {
        currentStep = currentStep.next();
        gotoNextStep();
      }
    } else {

      // The magic file is required. The tween file is optional and is sent alongside, and its
      // success never moves the step on.
      if (currentStep == UploadingStep.UploadMagic) {
        final File magicFile = new File(this.dir + File.separator + GlobalConstants.g_FYUSE_MAGIC);
        if (!magicFile.exists()) {
          currentStep = UploadingStep.ExitWithError;
          return;
        }

        String url = getHWUploadEndpoint() + "uploads/magic" + "?access_token=" + AppController.getToken()
            + "&key=" + RestApi.keyForWeb2() + "&id=" + sessionId;
        PutFile task = new PutFile(magicFile.toString(), url, new PutFileListener() {


          @Override
          public void finishedUploadWithResult(boolean success) {
            if (success) {
              // UploadMagic becomes WaitForSlices.
              currentStep = currentStep.next();
              gotoNextStep();

            } else
              currentStep = UploadingStep.ExitWithError;
          }

          @Override
          public void onResponse(String response) {

          }

          @Override
          public void onProgress(long deltaBytes, long totalBytes) {
            currentBytesUploaded += deltaBytes;
            if (mPutFyuseListener != null) {
              mPutFyuseListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
            }

            if (mPutFileListener != null) {
              mPutFileListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
            }

          }
        });

        try {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
          // A rejected start retries the whole step, tween included, on the next tick.
          gotoNextStep();
          return;
        }

        final File tweenFile = new File(this.dir + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
        if (tweenFile.exists()) {
          String tweenUrl = getHWUploadEndpoint() + "uploads/tween" + "?access_token=" + AppController.getToken()
              + "&key=" + RestApi.keyForWeb2() + "&id=" + sessionId;
          PutFile tweenUploadTask = new PutFile(tweenFile.toString(), tweenUrl, new PutFileListener() {

            @Override
            public void finishedUploadWithResult(boolean success) {
              if (!success) {
                // This can fire after the step has moved on and still ends the whole upload with
                // an error.
                currentStep = UploadingStep.ExitWithError;
              }
            }

            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onProgress(long deltaBytes, long totalBytes) {
              currentBytesUploaded += deltaBytes;
              if (mPutFyuseListener != null) {
                mPutFyuseListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
              }

              if (mPutFileListener != null) {
                mPutFileListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
              }

            }
          });

          try {
            tweenUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } catch (RejectedExecutionException e) {
            Log.e(TAG, "tween upload task rejected");
          }

        }
      }

      if (currentStep == UploadingStep.SendDone) {
        // Set before the request so later ticks do not post done again; DoneWasSent is not a
        // waiting step, so the loop idles until the response sets an exit step.
        currentStep = UploadingStep.DoneWasSent;

        // Carries debug=1 and os=android together with the session id.
        String url =
            getHWUploadEndpoint() + "uploads/done?access_token=" + AppController.getToken()
                + "&debug=1" + "&os=android" + "&id=" + sessionId;
        if (isMessage())
          url = url + "&msg=" + messageUID;

        if (!"sdk".equals(""))
          url = url + "&platform=sdk";
        Log.d(TAG, "sending done for session " + sessionId);

        StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {

                try {
                  JSONObject json = new JSONObject(response);
                  DLog.d(TAG, "Response: " + response);
                  DLog.d("Upload", "useSwEncoder: " + useSwEncoder);
                  if (useSwEncoder) {
                    UploadFragment.sendErrorLog();
                  }


                  // Success needs a positive success value and an id in a other than no; a is the
                  // assigned id and c the path given to onFyuseIdAssigned.
                  if (json.getInt("success") > 0) {
                    if (!json.getString("a").equals("no")) {
                      // clean up files

                      for (int slice = 0; slice < noOfSlices; slice++) {
                        String path =
                            dir + File.separator + "fyuse_h264_slice" + slice + ".mp4";
                        File sliceFile = new File(path);

                        if (sliceFile.exists()) {
                          sliceFile.delete();
                        }
                      }


                      // The shared count is bumped only once the profile has been fetched.
                      Me me = AppController.getMe();
                      if (me.isProfileFetched()) {
                        me.setSharedFyuses(me.getSharedFyuses() + 1);
                      }

                      // Marker file in the gallery directory; a failure to create it is only
                      // logged.
                      File uploadFile = new File(galleryDir + File.separator + "uploaded.txt");
                      try {
                        uploadFile.createNewFile();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                      final String id = json.getString("a");
                      final String path = json.getString("c");
                      // Set before the listeners are told, so the loop ends on its next tick
                      // whatever they do.
                      currentStep = UploadingStep.ExitWithSuccess;
                      if (mPutFyuseListener != null) {
                        mPutFyuseListener.onFyuseIdAssigned(id, path);
                      }
                      // Ends the progress display with a viewer URL built from the new id.
                      AppController.getInstance().finishProgressAndSetNotificationUrl(
                          "http://viewer.host.example/v/" + id);

                      CountlyEvents.registerUploadFinishedSuccessfullyAction();
                    } else {
                      currentStep = UploadingStep.ExitWithError;
                    }
                  } else {
                    currentStep = UploadingStep.ExitWithError;
                  }


                } catch (JSONException e) {
                  e.printStackTrace();
                  currentStep = UploadingStep.ExitWithError;
                }

              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                currentStep = UploadingStep.ExitWithError;
              }
            }) {

          // extra joins app version, device name and SW or HW (from IOHelper.BAD_ENCODER_FLAG)
          // with |; a null address is sent as an empty string.
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();

            params.put("description", description);

            params.put("privacy", settings.isPublic() ? "1" : "0");

            params.put("extra", AppController.getInstance().getFyuseAppVersion() + "|" + IOHelper.getDeviceName()
                + "|" + ((IOHelper.BAD_ENCODER_FLAG) ? "SW" : "HW"));
            if (address != null) {
              Log.d("Location", "address params " + address);
              params.put("address", address);
            } else {
              params.put("address", "");
            }
            return params;
          }

        };
        AppController.getInstance().addToRequestQueueNoRetry(jsonReq);

      }
    }

  }

  /**
   * Runs after doInBackground with its result; both listeners are told, then the item is removed
   * from the shared list.
   */
  @Override
  protected void onPostExecute(Boolean result) {
    if (mPutFileListener != null) {
      mPutFileListener.finishedUploadWithResult(result);
    }

    if (mPutFyuseListener != null) {
      mPutFyuseListener.finishedUploadWithResult(result);
    }
    Log.d(TAG, "removeUploadItemFromList " + uploadItem);
    Log.d(TAG, "removeUploadItemFromList " + AppController.getUploadItems().size());
    AppController.removeUploadItemFromList(uploadItem);
  }

  /**
   * Reports the current progress at once so a listener attached mid-upload starts from the right
   * value.
   */
  public void setPutFileListener(PutFileListener mPutFileListener) {
    this.mPutFileListener = mPutFileListener;

    if (mPutFileListener != null)
      mPutFileListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
  }

  public void setPutFyuseListener(PutFyuseListener mPutFyuseListener) {
    this.mPutFyuseListener = mPutFyuseListener;

    if (mPutFyuseListener != null)
      mPutFyuseListener.onProgress(currentBytesUploaded, totalBytesToBeUploaded);
  }

  /**
   * The loop stops within one 50 ms tick; requests already in flight still finish, and their
   * next() calls keep Exit.
   */
  public void stopUpload() {
    this.currentStep = UploadingStep.Exit;
  }

  /**
   * ExitWithError does not count here, only Exit, ExitWithSuccess or a cancelled task.
   */
  public boolean isExiting() {
    return this.currentStep == UploadingStep.Exit || this.currentStep == UploadingStep.ExitWithSuccess || this
        .isCancelled();
  }

  /**
   * Read when the session and done requests build their params, so a change before then is sent.
   */
  public void setDescription(String description) {
    this.description = description;

}

  public UploadItemSettings getSettings() {
    return settings;
  }

  public void setSettings(UploadItemSettings settings) {
    this.settings = settings;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setMainSlice(int main) {
    this.mainSlice = main;
  }

  /**
   * Has to match the number of slice files, since it bounds the upload loop and the cleanup loops.
   */
  public void setNumberOfSlices(int noOfSlices) {
    this.noOfSlices = noOfSlices;
  }

  /**
   * Appended at the end, so slices must be added in index order for get(slice) to find the right
   * entry.
   */
  public void addUploadingSlice(UploadingSlice uploadingSlice) {
    this.uploadingSlices.add(uploadingSlice);
  }

  /**
   * Searches from the end for an entry with this index and updates its encodedFully; otherwise it
   * adds one with the file's current length. Either way hasSlice is set, which releases
   * WaitForSlices.
   */
  public void addMissingUploadingSlice(int missingSliceIndex, boolean fullyEncoded) {
    if (uploadingSlices == null)
      uploadingSlices = new ArrayList<>();

    int len = uploadingSlices.size();
    UploadingSlice prev_slice = null;

    while (len-- > 0) {
      prev_slice = uploadingSlices.get(len);
      if (prev_slice.index == missingSliceIndex) {
        prev_slice.encodedFully = fullyEncoded;
        hasSlice = true;
        return;
      }
    }
    // if we got here, the slice is really missing, so add it to the list
    UploadingSlice slc = new UploadingSlice(missingSliceIndex);
    slc.index = missingSliceIndex;
    this.hasSlice = true;
    slc.encodedFully = fullyEncoded;
    File sliceFile = new File(this.dir + File.separator + "fyuse_h264_slice" + missingSliceIndex + ".mp4");
    slc.fileLength = sliceFile.length();
    slc.filePath = sliceFile.getAbsolutePath();
    this.uploadingSlices.add(slc);
  }

  /**
   * Gives the step and progress, such as UploadSlices 1200000/5000000.
   */
  @Override
  public String toString() {
    return currentStep + " " + currentBytesUploaded + "/" + totalBytesToBeUploaded;
  }

}
