/*
 * A mutable holder for one feed entry: display strings, counters, a raw JSON comment list,
 * location, yes/no flags and slice-loading progress, all set and read through plain accessors.
 * Text counters arrive as strings and are parsed into ints on the way in. Comment fields are not
 * copied out; each lookup reads the stored JSONArray by position and falls back to an empty
 * string. Slice progress is spread over a total (setSlices), a counter that only rises
 * (incrementSlicesProcessed) and an append-only list of lengths read back by index. Nothing here
 * synchronizes access or checks the fields against one another.
 */
package com.beltevik.fyuse.feed;

import com.beltevik.fyuse.Magic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem {
    private String id;
    private String name;
    private String username;
    private String image;
    private String status;
    private String profilePic;
    private String timeStamp;
    private int likes;
    private int cmnts;
    private int rfs;
    private JSONArray comments;
    private String address;
    /**
     * The Boolean wrapper flags start at false, so their getters return null only if a caller
     * passes null to the matching setter.
     */
    private Boolean featured = false;
    private Boolean isRefyusedBy = false;
    private Boolean hasAddress = false;
    private FeedUserItem refyusedBy = null;
    //owner
    private FeedUserItem owner = null;
    private Boolean firstSliceLoaded = false;
    private Boolean magicLoaded = false;
    private Boolean tweenLoaded = false;
    private Boolean liked = false;
    private Boolean refyused = false;
    private String s3path;
    private String sliceUrl;
    private String magicUrl;
    private Magic magic;
    private int slices;
    /**
     * Starts at 0 and is only ever incremented, never reset or checked against slices.
     */
    private int slicesProcessed = 0;
    /**
     * Lengths are appended in call order, so index i holds the i-th value passed to
     * addSliceLength.
     */
    private ArrayList<Integer> slicesLength = new ArrayList<Integer>();
    private Double lng;
    private Double lat;
    private boolean mPrivate = false;
    private boolean ownFyuse = false;
    private boolean forcedToStopProcessing = false;
    private boolean processing = false;
    private String description;

    public FeedItem() {
        super();
    }

    /**
     * Counters stay 0 and comments stays null here, so setComments must run before
     * getCommentsCount or any getComment* call.
     */
    public FeedItem(String id, String name, String image, String status, String profilePic, String timeStamp) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.status = status;
        this.profilePic = profilePic;
        this.timeStamp = timeStamp;
    }

    public String toString() {
        // Joins the six constructor fields with single spaces; Java string concatenation prints an
        // unset field as "null".
        String toPrint = id + " " + name + " " + image + " " + status + " " + profilePic + " " + timeStamp;
        return toPrint;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public Boolean isLiked() {
        return liked;
    }

    public void setRefyused(Boolean refyused) {
        this.refyused = refyused;
    }

    public Boolean isRefyused() {
        return refyused;
    }

    public void setSlices(int slices) {
        this.slices = slices;
    }

    public int getSlices() {
        return slices;
    }

    /**
     * No upper bound: calling this more often than setSlices allows leaves slicesProcessed above
     * slices.
     */
    public void incrementSlicesProcessed() {
        this.slicesProcessed++;
    }

    public int getSlicesProcessed() {
        return slicesProcessed;
    }

    public void addSliceLength(int sliceLength) {
        this.slicesLength.add(sliceLength);
    }

    /**
     * Unboxes the stored Integer; a position at or beyond the number of added lengths throws
     * IndexOutOfBoundsException.
     */
    public int getSliceLength(int position) {
        return this.slicesLength.get(position);
    }

    public void setFirstSliceLoaded(Boolean firstSliceLoaded) {
        this.firstSliceLoaded = firstSliceLoaded;
    }

    public Boolean getFirstSliceLoaded() {
        return this.firstSliceLoaded;
    }

    public void setMagicLoaded(Boolean magicLoaded) {
        this.magicLoaded = magicLoaded;
    }

    public Boolean getMagicLoaded() {
        return this.magicLoaded;
    }

    public void setTweenLoaded(Boolean tweenLoaded) {
        this.tweenLoaded = tweenLoaded;
    }

    public Boolean getTweenLoaded() {
        return this.tweenLoaded;
    }

    public void setS3path(String s3path) {
        this.s3path = s3path;
    }

    public String getS3path() {
        return this.s3path;
    }

    public void setMagicUrl(String magicUrl) {
        this.magicUrl = magicUrl;
    }

    public String getMagicUrl() {
        return this.magicUrl;
    }

    public void setSliceUrl(String sliceUrl) {
        this.sliceUrl = sliceUrl;
    }

    public String getSliceUrl() {
        return this.sliceUrl;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProfilePic() {
        return this.profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setNoLikes(String likes) {
        // Integer.parseInt turns "12" into 12, but throws NumberFormatException on "" or "12.0",
        // and that exception reaches the caller.
        this.likes = Integer.parseInt(likes);
    }

    public int getNoLikes() {
        return this.likes;
    }

    public void setNoComments(String cmnts) {
        this.cmnts = Integer.parseInt(cmnts);
    }

    /**
     * Only the comment counter has an int overload; likes and refyuses can be set only from
     * strings.
     */
    public void setNoComments(int cmnts) {
        this.cmnts = cmnts;
    }

    public int getNoComments() {
        return this.cmnts;
    }

    public void setNoRefyuses(String rfs) {
        this.rfs = Integer.parseInt(rfs);
    }

    public int getNoRefyuses() {
        return this.rfs;
    }

    public void setComments(JSONArray comments) {
        this.comments = comments;
    }

    /**
     * Reports the size of the stored JSON list, which is set apart from cmnts, so the two counts
     * need not match.
     */
    public int getCommentsCount() {
        return comments.length();
    }

    public String getCommentName(int position) {
        String commenterName = "";
        try {
            // In org.json, get throws JSONException for an out-of-range position and getString
            // throws it for a missing "display" key, so both cases end in "". An element that is
            // not a JSONObject fails the cast with a ClassCastException, which is not caught.
            commenterName = ((JSONObject) comments.get(position)).getString("display");
        } catch (JSONException e) {
        }
        return commenterName;
    }

    public String getCommentUsername(int position) {
        String commenterUsername = "";
        try {
            // Same lookup as getCommentName but reads the "username" key; errors again yield "".
            commenterUsername = ((JSONObject) comments.get(position)).getString("username");
        } catch (JSONException e) {
        }
        return commenterUsername;
    }

    public String getCommentText(int position) {
        String commentText = "";
        try {
            // Reads the "content" key of the comment at this position, or "" when the position or
            // key is missing.
            commentText = ((JSONObject) comments.get(position)).getString("content");
        } catch (JSONException e) {
        }
        return commentText;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public Boolean isFeatured() {
        return featured;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    //fns for RefyusedBy Related Items
    public void setRefyusedBy(FeedUserItem refyusedBy) {
        // Stored separately from isRefyusedBy; setting one does not update the other.
        this.refyusedBy = refyusedBy;
    }

    public FeedUserItem getRefyusedBy() {
        return this.refyusedBy;
    }

    //fns for owner
    public void setOwner(FeedUserItem owner) {
        this.owner = owner;
    }

    public FeedUserItem getOwner() {
        return this.owner;
    }

    public void setIsRefyusedBy(Boolean isRefyusedBy) {
        this.isRefyusedBy = isRefyusedBy;
    }

    public Boolean isRefyusedBy() {
        return this.isRefyusedBy;
    }

    /**
     * The hasAddress flag and the address string are independent, so callers must keep them
     * consistent themselves.
     */
    public void setHasAddress(Boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public Boolean hasAddress() {
        return this.hasAddress;
    }

    public void setMagic(Magic magic) {
        this.magic = magic;
    }

    public Magic getMagic() {
        return this.magic;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    /**
     * Backed by the primitive mPrivate, which defaults to false and cannot hold null, unlike the
     * Boolean flags above.
     */
    public void setPrivate(boolean aPrivate) {
        mPrivate = aPrivate;
    }

    public boolean isOwnFyuse() {
        return ownFyuse;
    }

    public void setOwnFyuse(boolean ownFyuse) {
        this.ownFyuse = ownFyuse;
    }

    public boolean isForcedToStopProcessing() {
        return forcedToStopProcessing;
    }

    public void setForcedToStopProcessing(boolean forcedToStopProcessing) {
        // Only stored here; nothing in this class clears processing when this flag is set.
        this.forcedToStopProcessing = forcedToStopProcessing;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * Boxed Double values that stay null until set, so unboxing them before setLng or setLat
     * throws NullPointerException.
     */
    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
