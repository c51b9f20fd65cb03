/*
 * Builds the descriptor of one fyuse from one of three sources: plain values, a feed JSON entry,
 * or a local FyuseClass capture. The JSON constructor fills the DisplayItem base, then a Magic
 * object from the nested "fy" object, then the owner, counters and location, and finally one Slice
 * per entry of "fy.s", with bit masks marking which slices have high- and low-resolution data. The
 * local constructor derives its slices from the capture and marks all of them as high resolution.
 * A private path fetches refyusing users through Volley and stores the parsed user as refyusedBy,
 * and getFeedResolution picks the feed's resolution from whether a low-resolution slice was found.
 */
package com.beltevik.fyuse;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DpaWorkItem.Resolution;
import com.beltevik.fyuse.feed.FeedUserItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server fyuse as the feed lists it, parsed from a feed entry; the descriptor that the download
 * and processing agent, the feed cells and the viewer share.
 */
public class FyuseDescriptor extends DisplayItem {

    /**
     * Log tag that DLog uses in the Volley listeners below.
     */
    private static final String TAG = "FyuseDescriptor";
    public boolean isPrivate = false;

    /**
     * Like count from key "u"; it stays 0 when the key is absent.
     */
    public int likes = 0;

    /**
     * Echo count from key "s"; it stays 0 when the key is absent.
     */
    public int echoes = 0;

    /**
     * Comment count from key "t", which the JSON constructor requires: getInt throws JSONException
     * when it is missing.
     */
    public int commentsNo = 0;

    /**
     * Base path from key "c", also passed to setS3Path; the thumbnail path given to the base is
     * this value with thumb.jpg appended.
     */
    public String url;

    /**
     * Set by the JSON constructor when "fy" has no "a" key; getFeedResolution then returns HIGH.
     */
    public boolean doesntHaveLowResolutionSlice = false;

    /**
     * fyuseId.hashCode(): what the feed cells and FeedDecider compare, and what EventFyuseRemoved
     * carries.
     */
    public int hashCode;

    /**
     * A fyuse of this device's own gallery rather than one from the server.
     */
    public boolean isLocal = false;

    /**
     * Builds a descriptor from values already known, with files under the cache directory;
     * hashCode is derived from fyuseId, so a null fyuseId throws NullPointerException.
     */
    public FyuseDescriptor(String fyuseId, String fyuseName,
                           String userName, String description, String pathToThumbnailImage,
                           String pathToProfileThumbnailImage, String date,
                           Resolution preferredResolution, int sliceIndex, String Url ) {
        super(fyuseId, fyuseName, userName, description, pathToThumbnailImage,
                pathToProfileThumbnailImage, date, preferredResolution, sliceIndex, IOHelper.getCacheDirectory());
        this.url = Url;
        hashCode = fyuseId.hashCode();
    }

    /**
     * Parses one feed entry. Base fields fall back to the empty string when their key is missing,
     * but "fy", "z", "t", "k" and most keys inside "fy" are read with get methods, so a missing
     * one throws JSONException and no descriptor is built.
     */
    public FyuseDescriptor(final JSONObject feedObject) throws JSONException {
        // Handle JSON response - parse out the main fyuse data, as well
        //as comments
        super(
                feedObject.has("a") ? feedObject.getString("a") : "", //fyuse id
                feedObject.has("z") ? feedObject.getJSONObject("z").getString("e") : "", //display name
                feedObject.has("z") ? feedObject.getJSONObject("z").getString("f") : "", //user name
                feedObject.has("b") ? feedObject.getString("b") : "", //description
                feedObject.has("c") ? feedObject.getString("c") + "thumb.jpg" : "", // thumb
                feedObject.has("z") ? feedObject.getJSONObject("z").getString("g") : "", //profile thumb
                feedObject.has("i") ? feedObject.getString("i") : "", //timestamp
                Resolution.LOW,//preferredResolution
                0, //default slice index
                IOHelper.getCacheDirectory() );

        // isNull is true both for a missing "c" and for a JSON null, so either case leaves url
        // null.
        url = feedObject.isNull("c") ? null : feedObject.getString("c");
        hashCode = fyuseId.hashCode();

        /** Load up possible comments
         *
         */
        JSONArray comments = feedObject.isNull("_") ? null : feedObject.getJSONArray("_");

        /** Load up the magic data
         *
         */
        JSONObject fy = feedObject.getJSONObject("fy");
        Magic magic = new Magic();

        magic.setDirectionX((float)fy.getDouble("dx"));
        magic.setDirectionY((float)fy.getDouble("dy"));

        magic.setNumProcessedFrames(fy.getInt("f"));

        magic.setCurvature((float)fy.getDouble("cv"));

        magic.setThumbnailIndex(fy.getInt("t"));

        magic.setFrontCamera(fy.getInt("fr"));

        // The Android flag is set only for a positive "o"; an absent or zero value leaves the
        // Magic default.
        if (fy.has("o") && fy.getInt("o") > 0) {
            magic.setAndroid(true);
        }

        JSONArray l = fy.getJSONArray("l");
        if( l != null ) {
            // Copies "l" into an int array; optInt gives 0 for an element that is not a number.
            int[] bounds = new int[l.length()];
            for(int ii = 0; ii < l.length(); ii++) {
                bounds[ii] = l.optInt(ii);
            }
            magic.setBounds(bounds);
        }


        // Each element of "s" is a three-number array passed to addSlice in order; the length of
        // this same array later decides how many Slice objects are created.
        JSONArray slicesArray = fy.getJSONArray("s");
        if( slicesArray !=  null) {
            magic.setSlicesLength(slicesArray.length());
            for(int ii = 0; ii < slicesArray.length(); ii++)  {
                JSONArray slice = slicesArray.getJSONArray(ii);
                magic.addSlice(slice.getInt(0), slice.getInt(1), slice.getInt(2));
            }
        }

        if (fy.has("so")) {
            magic.setStabilizationDataFrameOffset(fy.getInt("so"));
        }

        // A positive "m" keeps w and h as width and height, otherwise they are swapped: for
        // example w 1920, h 1080 and m 0 give width 1080 and height 1920.
        magic.setHoriz(fy.getInt("m") > 0);
        magic.setRotation_mode( fy.getInt("r"));

        if(magic.getHoriz()) {
            magic.setWidth(fy.getInt("w"));
            magic.setHeight(fy.getInt("h"));
        } else {
            magic.setWidth(fy.getInt("h"));
            magic.setHeight(fy.getInt("w"));
        }
        if (fy.has("cw") && fy.has("ch")) {
            magic.setCameraWidth(fy.getInt("cw"));
            magic.setCameraHeight(fy.getInt("ch"));
        }

        // Flags default to 0 when "p" is absent.
        if (fy.has("p")) {
            magic.setFlags(fy.getInt("p"));
        } else {
            magic.setFlags(0);
        }

        /** Load up the low resolution slice index
         */
        if(fy.has("a")) {
            // The low-resolution slice index also becomes the Magic thumb slice; preview sizes are
            // read only when that index exists.
            lowResolutionSliceIndex = fy.getInt("a");
            magic.setThumbSlice(lowResolutionSliceIndex);
            if(fy.has("pw")) {
                previewWidth = fy.getInt("pw");
            }
            if(fy.has("ph")) {
                previewHeight = fy.getInt("ph");
            }
        } else {
            doesntHaveLowResolutionSlice = true;
        }

        this.setMagic(magic);

        /** Load up the owner
         */
        JSONObject owner = feedObject.getJSONObject("z"); // user info

        // Owner built from "z": "f" and "e" are required, while the thumb and the verified flag
        // are optional.
        FeedUserItem ownerItem = new FeedUserItem();
        ownerItem.setUserName (owner.getString("f"));
        ownerItem.setDisplayName(owner.getString("e"));
        if (owner.has("g")) {
            ownerItem.setThumb(owner.getString("g"));
        }
        if (owner.has("v")) {
            ownerItem.setVerified(owner.getInt("v") > 0);
        }
        setOwner(ownerItem);
        // Marks the fyuse as the viewer's own only when someone is logged in and the entry's user
        // name equals the stored one.
        if (AppController.isLogged() && userName.equals(AppController.getInstance().getUsernameFromPreferences())) {
            this.setOwnFyuse(true);
        }
        // number of comments
        this.commentsNo = feedObject.getInt("t");
        // comments is null when "_" is missing or JSON null.
        this.setComments(comments);

        this.setS3Path(url);

        // One high-resolution length per slice, read at the same index as "s"; a shorter "k" array
        // makes getInt throw inside the loop.
        JSONArray highResolutionSliceLengths = feedObject.getJSONArray("k"); //high-res slice lengths

        JSONArray lowResolutionSliceLengths = null;
        if(feedObject.has(","))
            lowResolutionSliceLengths = feedObject.getJSONArray(","); //low-res slice lengths

        // Bit ii of each mask stands for slice ii, so an int mask covers slices 0 to 31. With
        // three slices and low-resolution index 1, the loop ORs 7 (binary 111) into
        // highResolutionSliceMask and 2 (binary 010) into lowResolutionSliceMask.
        int sliceMask = 1; // this is the mask for the slice : 1 , 2, 4, 8 ...
        for( int ii = 0 ; ii < slicesArray.length(); ii++ ) {
            Slice slice = new Slice();
            slice.highResolutionLength = highResolutionSliceLengths.getInt(ii);
            totalHighResolutionLength += slice.highResolutionLength;

            if (lowResolutionSliceIndex == ii && lowResolutionSliceLengths != null)  {
                // Only the first element of "," is used, because there is a single low-resolution
                // slice, so its length is assigned to the total rather than added.
                slice.lowResolutionLength = lowResolutionSliceLengths.getInt(0);
                totalLowResolutionLength = slice.lowResolutionLength;
                lowResolutionSliceMask |= sliceMask;
            }
            slice.index = ii; // the index of the slice that will be updated for every frame.
            slices.add(slice);
            highResolutionSliceMask |= sliceMask;
            sliceMask <<= 1;
        }


        if( feedObject.has("u") ) {
            likes = feedObject.getInt("u");
        }
        if( feedObject.has("v") ) {
            this.setLikedByMe(feedObject.getInt("v") > 0);
        }

        if( feedObject.has("w") ) {
            this.setRefyusedByMe(feedObject.getInt("w") > 0);
        }
        if( feedObject.has("pr") ) {
            isPrivate =  (feedObject.getInt("pr")<=0);
        }
        if( feedObject.has("s") ) {
            echoes = feedObject.getInt("s");
        }

        // Key "n" marks a refyuse: the user name comes from "n" and the display name from "o",
        // both required once "n" is present.
        if( feedObject.has("n")) {
            this.setIsRefyusedBy(true);
            FeedUserItem fu = new FeedUserItem();
            fu.setUserName(feedObject.getString("n"));
            fu.setDisplayName(feedObject.getString("o"));
            this.setRefyusedBy(fu);

        }

        // hasAddress is true only when "p" exists and is not JSON null.
        if (feedObject.has("p") && !feedObject.isNull("p")) {
            this.setAddress(feedObject.getString("p"));
            this.setHasAddress(true);
        } else {
            this.setHasAddress(false);
        }


        // isNull is also true for a missing key, so an absent latitude or longitude leaves the
        // current value unchanged.
        if (!feedObject.isNull("q")) {
            this.setLatitude(feedObject.getDouble("q"));
        }

        if (!feedObject.isNull("r")) {
            this.setLongitude(feedObject.getDouble("r"));
        }

        // set featured
        if (!feedObject.isNull("l") && feedObject.getString("l").contains("1")) {
            // Featured when the "l" string contains the character 1 anywhere, for example "0,1".
            this.setFeatured(true);
        }

    }

    /**
     * The feed plays the low-resolution slice, or the high-resolution one when the fyuse has none.
     */
    public Resolution getFeedResolution() {
        return doesntHaveLowResolutionSlice ? Resolution.HIGH : Resolution.LOW;
    }

    /**
     * Builds a GET carrying the access token for the users who refyused fyuseId and queues it on
     * the AppController request queue; the result arrives later through responseListener or
     * errorListener.
     */
    private void getRefyusedByFromServer( String fyuseId) {

        AppController t = AppController.getInstance();
        String accessToken = t.getToken();

        String url = "https://www.app.example/api/1.4/data/refyuse/users/"+fyuseId+"?access_token="+
                accessToken;

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                responseListener(),
                errorListener());

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request);


    }


    /**
     * Parses the body as JSON and hands it to parseRefyusedBy; a malformed body or a missing field
     * is logged instead of reaching Volley.
     */
    private Response.Listener<String> responseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    parseRefyusedBy(object);

                } catch (JSONException e) {
                    DLog.e(TAG, "JSON error: " + e.toString());
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Logs the Volley error and prints a stack trace of this point; the descriptor is not changed.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DLog.e(TAG, "volley error from unit test: " + volleyError.toString());
                try {
                    throw new Throwable();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
    }



    /**
     * Each entry of "entries" becomes a FeedUserItem passed to setRefyusedBy in turn, so the last
     * entry is the one left set, and an empty array sets nothing. Keys "e", "f", "o", "g" and "h"
     * are required in every entry, and "k" is optional.
     */
    private void parseRefyusedBy(JSONObject object) throws JSONException {
        JSONArray entries = object.getJSONArray("entries");

        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);

            FeedUserItem item = new FeedUserItem();
            item.setUserName(entry.getString("e"));
            item.setDisplayName(entry.getString("f"));
            item.setDescription(entry.getString("o"));
            item.setThumb(entry.getString("g"));
            if (!entry.isNull("k")) {
                item.setFollowingYou(entry.getInt("k") > 0);
            }

            item.setVerified(entry.getInt("h") > 0);
            this.setRefyusedBy(item);

        }

    }

    /**
     * Whether the frames of this fyuse are stored upside down (front camera, or held at 270).
     */
    public boolean flipVertically = false;

    public void setFlipVertically(boolean flipVertically) {
        this.flipVertically = flipVertically;
    }

    /**
     * A fyuse of this device's gallery, in directory + fyuseId, described by its magic: its slices
     * become the slices to process, at high resolution.
     */
    public FyuseDescriptor(FyuseClass fyuse, String fyuseId, String directory) {
        // without the trailing separator, so that its paths match the cache's (java.io.File) ones
        super(fyuseId, "", "", "", "", "", "", Resolution.HIGH, 0,
                directory.endsWith(java.io.File.separator) ? directory.substring(0, directory.length() - 1) : directory);
        // hashCode is fyuseId.hashCode() here too, so a local descriptor and a server descriptor
        // with the same id get the same value.
        hashCode = fyuseId.hashCode();
        isLocal = true;
        magic = new Magic();
        // Recorded slices are copied with their own start and end frames, and slice i gets index
        // i.
        int count = fyuse.getNumberOfSlices();
        if (count > 0) {
            magic.setSlicesLength(count);
            for (int i = 0; i < count; i++) {
                magic.addSlice(i, fyuse.getSlice(i).getStart_frame(), fyuse.getSlice(i).getEnd_frame());
            }
        } else {
            // no slices recorded: the whole capture is one slice
            count = 1;
            magic.setSlicesLength(1);
            // Example: start frame -1, end frame -1 and 120 processed frames give one slice
            // covering frames 0 to 119.
            magic.addSlice(0, Math.max(fyuse.getStartFrame(), 0),
                    fyuse.getEndFrame() >= 0 ? fyuse.getEndFrame() : fyuse.getNumberOfProcessedFrames() - 1);
        }
        magic.setNumProcessedFrames(fyuse.getNumberOfProcessedFrames());
        magic.setThumbnailIndex(fyuse.getThumbnailIndex());
        // Only high-resolution bits are set, one per slice, so four slices give a mask of 15; no
        // lengths and no low-resolution bits are filled.
        int sliceMask = 1;
        for (int i = 0; i < count; i++) {
            Slice slice = new Slice();
            slice.index = i;
            slices.add(slice);
            highResolutionSliceMask |= sliceMask;
            sliceMask <<= 1;
        }
    }
    /**
     * The decoded thumbnail that a feed cell shows before the fyuse plays.
     */
    public Thumb thumb;

    /**
     * Holds a single bitmap, which stays null until it is assigned.
     */
    public static class Thumb {
        public android.graphics.Bitmap bitmap;
    }
}
