package com.beltevik.fyuse;

/**
 * Static final fields set from a constant expression are inlined into the code that reads them, so
 * reading one does not initialize this class. Any other access runs the static block below first.
 */
public class GlobalConstants {

    // Native vision library, loaded before any other static state is set up
    static {
        // Runs once, on first initialization of the class. If the library is missing, loadLibrary
        // throws UnsatisfiedLinkError, the class fails to initialize, and every later access
        // throws NoClassDefFoundError.
        System.loadLibrary("vislib_jni");
    }

    /**
     * Compile-time false, so blocks guarded by if (DEBUG) are left out of compiled code. Flipping
     * it takes a rebuild of every class that reads it.
     */
    public static final boolean DEBUG = false;
    public static final boolean PROFILE = false;

    public static String VIDEO_ENCODER_API_VERSION = "1.1";

    //tags, pano and tweening parameters are not correlated.
    public static final boolean isThreeDotZero = true;
    //If true, the video can be either compressed or not.
    //If false, the video must be only compressed.
    public static final boolean isFilteringFinished = true;
    //if true, the videos will always be compressed. If false, the video may be either compressed or not.
    public static final boolean isVideoExportFinished = true;
    //if false, the native image code is only in place.
    //If true, the pop'too native image code is also in play and the image data will be delivered in native format
    public static final boolean isNativeImageCodePathFinished = true;
    //Signals if direct messaging (multi media) is finished.
    //If the server side is not ready for this, we keep the old API calls.
    public static final boolean isDirectMessagingFinished = false;

    //Hi Analytics related.
    //If true, it uploads the logs to the remote database.
    //If false, it writes the logs on the file.
    public static final boolean USE_HIANALYTICS = true;

    public static final boolean VERBOSE_DPA_PRIORITIES = false;
    public static final boolean VERBOSE_INFLATES = false;
    public static final boolean VERBOSE_ASYNC_TASKS = false;
    public static final boolean DESCRIBE_THREADING = false;
    public static final boolean DESCRIBE_RENDER_PATH = false;
    public static final boolean DEBUG_PRINTOUTS_HW = false;

    //Flavours of PoPToo
    public static final String PACKAGE_SDK = "com.beltevik.sdk";
    public static final String PACKAGE_MINISOCIAL = "com.beltevik.miniSocial";

    //Main App TAG (for debug/logging purposes)
    public static final String APPTAG = "com.beltevik.sdk";
    public static final boolean ERASE_GUIDES = false;
    public static final int g_NUM_FRAMES_TO_CROP = 3;
    /**
     * 500 ms.
     */
    public static final int g_LONGPRESS_TIME = 500;
    /**
     * Standard gravity, in metres per second squared.
     */
    public static final float g_GRAVITY_CONSTANT = 9.80665f;

    /**
     * At least 0.05 s per frame, so no more than 20 frames per second. The IPHONE value is 0.1 s,
     * or 10 per second.
     */
    public static final double MIN_FRAME_DURATION = 1.0 / 20.0; //Fast mode 20 fps
    public static final double MIN_FRAME_DURATION_IPHONE = 1.0 / 10.0; //Fast mode 10 fps
    private static final long ONE_SECOND_NS = 1000000000L;
    private static final int ONE_SECOND_MS = 1000;

    public enum Country {CHINA, USA, OTHER}

    /**
     * A method call, so this is evaluated at class load rather than inlined. The literal holds no
     * "china", so the result here is always USA.
     */
    public static final Country country = "sdk_hw_emui5".contains("china")
            ? Country.CHINA : Country.USA;

    public static final boolean DISPLAY_DPA_ITEM_IN_FEED = false;

    public static final String MAGIC_FILENAME = "magic";
    public static final String THUMBNAIL_FILENAME = "thumb.jpg";
    public static final String SHARED_THUMBNAIL_FILENAME = "thumb_play.jpg";

    public static final int USE_IMAGE_MOTION_AS_A_CUE = 1; //0|1

    //Fyuse File Types
    public static final String PREPROCESSED_RESOURCES_EXTENSION = ".zip";
    public static final String COMPRESSED_IMAGE_EXTENSION = ".jpeg";
    public static final String COMPRESSED_NATIVE_IMAGE_EXTENSION = ".nativeJpeg"; //a.k.a. bump
    public static final String NATIVE_IMAGE_EXTENSION = ".native";
    public static final String TEMPORARY_EXTENSION = ".temporary";

    public static final int MIN_FYUSES_IN_CACHE = 4;

    //Highest resolution
    public class DISPLAY_RESOLUTION {
        /**
         * Height exceeds width, so this is a portrait size, 1280 by 1920. A non-static inner class
         * may hold these only because they are constants.
         */
        final static float width = 1280f;
        final static float height = 1920f;
    }

    ;

    /**
     * 8192 = 2^13 entries.
     */
    public static final int IMAGE_QUEUE_SIZE = 8192; //TODO refactor the queueing data structure
    /**
     * Fields without final, like this one, can be reassigned by any code at runtime. Readers get
     * the current value, not an inlined copy.
     */
    public static float g_SCALE_TO_COVER_TWEENING_ARTIFACTS = 1.059f;

    public static int g_MAX_READY_FOR_MORE_MEDIA_DATA_CHECK_FAILS = 5;
    /**
     * 0.01 s, that is 10 ms.
     */
    public static float g_READY_FOR_MORE_MEDIA_DATA_SLEEP_TIME = 0.01f;

    public static int g_CAMERA_FPS_INDICATOR_FRAME_WINDOW_SIZE = 100;

    public static boolean g_ENABLE_IPHONE_VIDEO_STABILIZATION = true;

    public static float g_FRAME_PROCESSING_PERCENTAGE_WEIGHT = 1.0f;
    public static float g_COMPUTE_TRACKS_PERCENTAGE_WEIGHT = 0.1f;
    public static float g_COMPUTE_TRANFORMATIONS_PERCENTAGE_WEIGHT = 0.1f;
    public static float g_COMPUTE_STABILIZATION_PERCENTAGE_WEIGHT = 0.2f;
    public static float g_COMPUTE_GLOBAL_SCALE_PERCENTAGE_WEIGHT = 0.1f;
    public static float g_APPLY_STABILIZATION_PERCENTAGE_WEIGHT = 0.75f;
    public static float g_STORING_DATA_PERCENTAGE_WEIGHT = 0.05f;

    // Block of constants for AudioVideoProcessorPlus
    public static boolean g_APPLY_FACE_DETECTION_FOR_STABILIZATION = false;
    public static int g_POST_PROCESSING_WIDTH = 320;
    public static boolean g_SHOW_DEBUG_IN_STABILIZED_MOVIE = false;
    public static boolean g_WRITE_MJPEG_FYUSE_USING_GPU = true;
    public static String g_PROCESSING_INDICATOR_FILE = "fyuse.processing";
    public static boolean g_APPLY_FULL_OFFLINE_PROCESSING = false;
    public static boolean g_REMOVE_FRAMES_IN_POST_PROCESSING = false;

    // Block of constants for TweenEngine
    public static int g_STABILIZATION_SMOOTHING_ITERATIONS = 200;
    public static int g_STABILIZATION_SMOOTHING_RANGE = 1;
    public static int g_MAX_STABILIZATION_MOTION = 40;
    public static float g_MAX_STABILIZATION_ANGLE = 0.5f;
    public static float g_MAX_PIXEL_MOTION_LENGTH = 30f;
    public static final int NUM_IMU_READINGS_TO_WAIT_FOR_STABILIZATION = 5;
    public static boolean g_OVERRIDE_OLD_RAW_DATA = true;

    // End of block

    // Block of constants for Flow3DEngine
    public static float g_MAX_PARALLAX = 20f;
    public static boolean g_DISCARD_FIRST_AND_LAST_FRAMES_WITH_MOTION = true;
    public static float g_FYUSE_QUALITY = 0.85f;

    // End of block

    // Block of constants for CameraDriver
    public static int g_MAX_LOW_FPS_ISO_VALUE = 100;
    public static int g_MIN_HIGH_FPS_ISO_VALUE = 320;
    /**
     * 0.03 s, that is 30 ms.
     */
    public static float g_MAX_LOW_FPS_EXPOSURE_TIME = 0.03f;
    public static final int g_MOTION_DATA_HANDLING_INTERVAL_MS = 10;
    public static final float g_LIGHT_SENSOR_THRESHOLD_60FPS = 500;
    public static final float g_LIGHT_SENSOR_THRESHOLD_120FPS = -1;
    public static float g_SECONDS_BETWEEN_FRAME_RATE_MODE_CHECK = 2.0f;
    public static int g_CURRENT_VERSION_NUMBER = 34;
    // End of block

    public static final int SIZE_OF_WRITE_QUEUE_FRAMES = 16;

    public static final int g_TRIM_CONTROLLER_RETURN_CODE = 101;
    public static final int g_VIDEO_PROFILE_HIGH = 6;
    public static final int g_VIDEO_PROFILE_LOW = 5;
    public static final int g_VIDEO_PROFILE_UPLOAD = 5;

    public static int g_MJPEG_VIDEO_FPS = 10;
    public static int g_H264_RECORDING_VIDEO_FPS = 15; //to be passed to the video recorder
    public static int g_H264_UPLOAD_VIDEO_FPS = 15; //to be used by video encoder in upload mode
    /**
     * 15,000,000.
     */
    public static int g_H264_BITRATE = 15000000;
    /**
     * 3 * 1024 * 1024 = 3,145,728, about a fifth of g_H264_BITRATE.
     */
    public static int g_H264_UPLOAD_BITRATE = 3 * 1024 * 1024;
    public static float g_MJPEG_QUALITY = 0.85f;
    public static boolean g_ENABLE_STANDARD_UNSHARPEN_FILTER = false;

    // Rotation thresholds in radians
    public static final float MIN_ROTATION_TO_VOTE = 0.017453292f;
    /**
     * 0.05235988 rad is 3 degrees and the vote threshold above is 1 degree, so voting needs less
     * rotation than committing to a direction.
     */
    public static final float MIN_ROTATION_TO_COMMIT_TO_DIRECTION = 0.05235988f;
    /**
     * About 0.667 degrees, against 0.5 for concave below. Convex recording needs more rotation, as
     * it needs more pixel motion (6 against 3).
     */
    public static final float MIN_ROTATION_FOR_RECORDING_CONVEX = 0.011635528f;
    public static final float MIN_ROTATION_FOR_RECORDING_CONCAVE = 0.008726646f;
    public static final int MIN_PIXEL_MOTION_FOR_RECORDING_CONVEX = 6;
    public static final int MIN_PIXEL_MOTION_FOR_RECORDING_CONCAVE = 3;
    public static final int MIN_PIXEL_MOTION_FOR_COMPLAINING = -8;
    /**
     * Minus 5 degrees. Both complaining thresholds are negative, unlike the recording ones.
     */
    public static final float MIN_ROTATION_FOR_COMPLAINING = -0.08726646f;

    public static final boolean FAKE_FYUSE_UPLOAD_SCREEN = false;
    public static final int g_FULLSCREEN_RETURN_CODE = 100;
    public static final int g_CAMERA_ACTIVITY_RETURN_CODE = 200;
    public static final String g_FULLSCREEN_RETURN_STRING = "fullscreen_return";
    public static final String g_FULLSCREEN_RETURN_UPLOAD_DIR = "fullscreen_return_upload_fyuse_dir";
    public static final String g_FULLSCREEN_RETURN_UPLOAD_SLICES = "fullscreen_return_upload_fyuse_slices";
    public static final int g_MIN_NUMBER_FRAMES = 5;
    public static final int g_MAX_NUMBER_FRAMES = 300;
    public static final int g_MIN_NUM_FRAMES_PER_SLICE = 3;
    public static final int g_MAX_NUM_FRAMES_PER_SLICE = 75;
    /**
     * Ten slices of at most 75 frames give 750, the value of MAX_FRAMES_PER_FYUSE, while a whole
     * fyuse is capped at 300 frames above.
     */
    public static final int g_MAX_NUM_SLICES_PER_FYUSE = 10;

    public static final boolean g_USE_CHINA_SERVERS = true; //API 1.2 server or the chinese one

    // Export file name
    public static String g_EXPORT_FILENAME = "fyuse_export_";

    public static boolean g_galleryDirtyFlag = false;

    public static final boolean CAN_LOGIN_WITH_FACEBOOK = true;
    public static final boolean CAN_LOGIN_WITH_GOOGLE = true;

    //Weibo SDK details, used for logging in with weibo
    public static final boolean CAN_LOGIN_WITH_WEIBO = false;
    public static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";

    public static final String WEIBO_REDIRECT_URL = "https://staging.app.example/api/1.2/misc/weiboauthcallback";
    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    //WeChat SDK details, used for logging in with wechat
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_ID_SDK = "YOUR_WECHAT_SDK_APP_ID";

    public static final String HUAWEI_APP_ID = "YOUR_HUAWEI_APP_ID";

    //Tencent QQ app id
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static final String BASE_URL = "https://www.app.example/";

    public static final String WEB_VIEWER_BASE_URL = "http://app.example/v/";

    public static final String WEB_VIEWER_BASE_URL_HTTPS = "https://app.example/v/";

    public static final String BASE_API_URL_1_1 = "https://www.app.example/api/1.1/";
    public static final String BASE_API_URL_1_2 = "https://www.app.example/api/1.2/";
    public static final String BASE_API_URL_1_3 = "https://www.app.example/api/1.3/";
    public static final String BASE_API_URL_1_4 = "https://www.app.example/api/1.4/";

    /**
     * Points at version 1.1 although 1.2 to 1.4 are declared. Changing it moves every reader of
     * BASE_API_URL at once.
     */
    public static final String BASE_API_URL = BASE_API_URL_1_1;

    public static final String g_FYUSE_SUPPORT_EMAIL_ADDRESS = "support@app.example";

    public static final int MIN_MP4_SIZE = 3000;

    // Filesystem properties Start

    public static boolean g_BYPASS_STABILIZATION_IN_RENDERING = false;

    public static String g_GLOBAL_SETTINGS = "settings.xml";

    public static String g_TILTS_ARCHIVED_FILE_EXTENSION = ".dbArch";
    public static String g_LOGS_ARCHIVED_FILE_EXTENSION = ".logArch";

    public static String g_LAST_SESSION_LOG_FILE = "session.old";
    public static String g_SESSION_LOG_FILE = "session.log";

    public static String g_SESSION_ZIP_FILE = "session.zip";
    public static String g_SESSION_ENCRYPTED_FILE = "session.magic";

    public static String FYUSE_FILTERS_FILE = "filters.dat";

    public static String g_THUMB_JPEG_125X125_FILE = "thumb_125x125.jpg"; //New popTooHWFile

    //THUMBNAILs:
    public static String g_THUMBNAIL_SMALL = "mini.jpg"; //FullMovie preview
    public static String g_FULLSIZE_THUMBNAIL = "thumb_full.jpg"; //FullMovie preview, after discarding first/last frames if needed
    public static String g_THUMBNAIL_UNFILTERED = "thumb_unfiltered.jpg";
    //FullMovie preview, after discarding first/last frames if needed (a fade-out effect looks odd)
    public static String g_UPLOAD_THUMBNAIL = "upload_thumb.jpg"; //FullMovie preview, after discarding first/last frames if needed
    public static String g_WATERMARKED_THUMBNAIL = "watermarked_thumb.jpg"; //FullMovie preview, after discarding first/last frames if needed, watermarked for instagram

    /**
     * Takes the value of THUMBNAIL_FILENAME at class load. Reassigning this field leaves
     * THUMBNAIL_FILENAME unchanged.
     */
    public static String g_THUMBNAIL = THUMBNAIL_FILENAME; //FullMovie preview, after discarding first/last frames

    public static boolean g_SHOULD_ROTATE_LANDSCAPE_CANONICAL = true;
    public static boolean g_CANONICAL_LANDSCAPE_DIRECTION_IS_RIGHT = false;

    //SERVER FILENAMES:
    public static String g_FYUSE_MAGIC = "fyuse.magic";
    public static String g_FYUSE_PLACEMARK_XML = "fyuse_placemark.xml";
    public static String g_FYUSE_RAW = "fyuse_raw.mp4";
    public static String g_FYUSE_OFFSETS = "offsets.dat";
    public static String g_FYUSE_MOTION = "motion.dat";
    public static String g_FYUSE_REALTIME_PROGRESS = "progress.dat";
    public static String g_FYUSE_CONTAINER = "fyuse.fyu";
    public static String g_FYUSE_UNPACK_FLAG = ".unpack_flag";
    public static String g_FYUSE_PACKING_FLAG = ".packing_flag";
    public static String g_FYUSE_RESTORE_PACKAGE_FLAG = ".restoring_package";

    //Flow engine generated files:
    public static String g_OUTPUT_STABILIZATION_DATA = "os_magic.dat";
    public static String g_INTERMEDIATE_STABILIZATION_DATA = "isd_magic.dat";
    public static String g_TWEENING_DATA_FILE = "tween.magic";

    public static String g_FYUSE_MJPEG = "fyuse_mjpeg.mp4";
    public static String g_FYUSE_MJPEG_INDEX = "fyuse_mjpeg.idx";

    public static String g_FYUSE_DROPPED_FRAMES_ONLINE = "fyuse_dropped_frames.dat";
    public static String g_FYUSE_MJPEG_PREFIX = "fyuse_mjpeg";

    public static String g_FYUSE_H264 = "fyuse_h264.mp4";
    public static String g_FYUSE_H264_PREFIX = "fyuse_h264";

    /**
     * A format pattern: String.format with 3 yields "fyuse_h264_3.mp4".
     */
    public static String g_SERVER_H264_PATTERN = "fyuse_h264_%d.mp4";
    public static String g_FYUSE_SUPER_PIXELS = "superpixels.dat";

    /**
     * Same quality as g_FYUSE_QUALITY and g_MJPEG_QUALITY, but on a 0 to 100 scale instead of 0 to
     * 1.
     */
    public static final int g_JPEG_COMPRESSION_QUALITY = 85;

    public static String g_LOGIN_FYUSE = "background";

    public static String g_PROCESSING_QUEUE = "processing_queue.info";

    // Video resources

    public static CGSize g_PROCESSED_IMAGE_RESOLUTION_HIGH = new CGSize(1280.0, 720.0);

    public static CGSize g_IMAGE_RESOLUTION_FRONT_CAMERA = new CGSize(1280.0, 720.0);

    public static CGSize g_PROCESSED_IMAGE_RESOLUTION_LOW = new CGSize(1136.0, 640.0);

    public static CGSize g_RAW_IMAGE_RESOLUTION_HIGH = new CGSize(1920.0, 1088.0);

    public static CGSize g_RAW_IMAGE_RESOLUTION_LOW = new CGSize(1280.0, 720.0);

    public static String g_FRONT_CAMERA_PRESET = "AVCaptureSessionPreset1280x720";
    public static String g_FRONT_CAMERA_PRESET_IPHONE4 = "AVCaptureSessionPreset640x480";

    // Filesystem properties ENd

    /* Polling Settings */
    private static int POLLING_INTERVAL_DEFAULT = 3000;
    /**
     * 3000 ms, or 3 s.
     */
    public static int POLLING_INTERVAL_MESSAGES = 3000;

    /* Network Notification bit */
    public static final int NOTIFICATION_POLLING_INTERVAL_MS = 20000;

    /* Compression settings */
    public static final int PACKED_BYTE_HAS_TAGS_MASK = 1;
    /**
     * Each mask is a distinct single bit (1, 2, 8), so they combine with | and are tested with &
     * on one packed byte without overlapping.
     */
    public static final int PACKED_BYTE_HAS_TWEENS_MASK = 2;
    public static final int PACKED_BYTE_HAS_PANO_MASK = 8;

    /* Image experimentation */
    public final static int BLUR_PROFILE_RADIUS = 25;

    /////////////////////////////////////////////////////////
    // DPA-related parameters
    /////////////////////////////////////////////////////////

    public static final String DPA_TEST_GALLERY_HIGH_RESOLUTION = "Test-Gallery-XD0dNAc";

    // this is a parameter driving DPA CPU load.
    public static final int DPA_SLEEP_INTERVAL_MS = 1 * 1000;

    // Max concurrent numbers of DPA downloads (used for mobile and fixed network)
    public static final int DPA_MAX_CONCURRENT_DOWNLOADS = 2;

    // This is the number of spawned workers for DPA. Should be equal to the number of cores to maximize cpu utilization.
    // Increase accordingly for networks with large RTT's. Formula is:
    // NUM_DPA_WORKER_THREADS = number_of_cores * (1 + download_time/cpu_time)
    public static final int numDpaWorkerThreads = 3;
    // if there's a large RTT, not having many jobs submitted to the worker queue can really hamper cpu utilization.

    // DPA problem check interval
    public static final long DPA_PROBLEM_CHECK_INTERVAL_NS = 5 * ONE_SECOND_NS;

    // Number of followers and fyuses to load at a time
    public final static int LISTVIEW_SCROLL_THRESHOLD = 8;
    public final static int FOLLOWERS_LOADED_AT_A_TIME = 16;
    public final static int FYUSES_LOADED_AT_A_TIME = 12;
    public final static int EXPLORE_CHANNELS_LOADED_AT_A_TIME = 24;

    // Facebook Reauthorization Prompt Response Code
    public final static int FB_REAUTH_ACTIVITY_CODE = 400;

    /////////////////////////////////////////////////////////
    // DPA-related parameters END!
    /////////////////////////////////////////////////////////

    /* Runtime Permission Request IDs */
    public final static int CAMERA_REQUEST_CODE = 1;
    public final static int EXTERNAL_STORAGE_WRITE = 2;
    public final static int EXTERNAL_STORAGE_READ = 3;

    /* MediaCodec */
    public final static int MAX_MEDIACODEC_RETRIES = 500;

    /////////////////////////////////////////////////////////
    // Download-related parameters
    /////////////////////////////////////////////////////////
    public static final String HIGH_RESOLUTION_DOWNLOAD_FILENAME_PREFIX = "fyuse_h264_";
    public static final String LOW_RESOLUTION_DOWNLOAD_HIGH_FILENAME_SUFFIX = "h444";
    public static final String LOW_RESOLUTION_DOWNLOAD_BASELINE_FILENAME_SUFFIX = "base";

    public static final String DOWNLOAD_EXTENSION = ".mp4";
    public static final int MAX_DOWNLOAD_RETRIES = 5;
    /**
     * Multiplying by the long ONE_SECOND_NS keeps this in long arithmetic. 60 s is 60,000,000,000
     * ns, far past the int range.
     */
    public static final long FYUSE_DOWNLOAD_TIMEOUT_NS = 60 * ONE_SECOND_NS;
    /**
     * 240 s, or 240,000,000,000 ns, which only a long can hold.
     */
    public static final long FYUSE_PROCESS_TIMEOUT_NS = 240 * ONE_SECOND_NS;
    /**
     * 1 * 1000 = 1000 ms, one second.
     */
    public static final int MIN_CACHE_PURGE_DURATION_MS = (1 * ONE_SECOND_MS);

    /**
     * Also one second, 1000 ms.
     */
    public static final int MIN_CACHE_CLEANUP_INTERVAL_MS = (1 * ONE_SECOND_MS);

    /////////////////////////////////////////////////////////
    // Download-related parameters END!
    /////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////
    // Cache-related parameters
    /////////////////////////////////////////////////////////
    public static final float PERCENT_OF_AVAILABLE_SPACE_USED_FOR_INITIAL_CACHE = 0.40f;
    /**
     * 50,000,000 bytes. The int product fits before it is widened to long.
     */
    public static final long MIN_CACHE_SIZE_IN_BYTES = 50 * 1000 * 1000;
    public static final long MEAN_BYTES_PER_COMPRESSED_FRAME = 200000;
    public static final long MEAN_FRAMES_PER_FYUSE = 100;
    /**
     * 100 frames at 200,000 bytes each is 20,000,000 bytes.
     */
    public static final long MEAN_BYTES_PER_COMPRESSED_FYUSE = MEAN_FRAMES_PER_FYUSE * MEAN_BYTES_PER_COMPRESSED_FRAME;
    // if the camera is at least 1080p, then 1080 * 1920 * 1.5 (bytes per pixel) for NV21
    public static final long MAX_BYTES_PER_NATIVE_FRAME_1080P = (long) (1080 * 1920 * 1.5);
    public static final long MAX_FRAMES_PER_FYUSE = 750;
    /**
     * Uses the mean frame count, not MAX_FRAMES_PER_FYUSE. Per frame, 1080 * 1920 * 1.5 =
     * 3,110,400 bytes, and times 100 frames that gives 311,040,000 bytes.
     */
    public static final long MEAN_BYTES_PER_NATIVE_FYUSE = MEAN_FRAMES_PER_FYUSE * MAX_BYTES_PER_NATIVE_FRAME_1080P;

    /**
     * The double product is truncated to 2,600,000 bytes.
     */
    public static final long UPLOAD_CHUNK_SIZE = (long) (2.6 * 1000 * 1000);
    /////////////////////////////////////////////////////////
    // Cache-related parameters END!
    /////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////
    // Logs-related parameters
    /////////////////////////////////////////////////////////
    public static final String LOG_APP_EVENT = "AppEvent";
    /////////////////////////////////////////////////////////
    // Logs-related parameters END!
    /////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////
    // Arcs-related constants
    /////////////////////////////////////////////////////////
    public static final int MAX_CONSECUTIVE_BACKWARDS_FRAMES = 3;

    /////////////////////////////////////////////////////////
    // Arcs-related constants END!
    /////////////////////////////////////////////////////////

    public static final int MAX_PROCESSING_RETRIES = 5;
}
