package com.beltevik.fyuse;

/**
 * These names must match the provider's URI, table and columns, or queries find nothing.
 */
public class ContentConstants {

    public static final String CONTENT_URI =
            "content://com.beltevik.fyuse.contentprovider";
    public static final String DATABASE_TABLE = "BeltevikSDK";

    public static final String KEY_ID = "FILENAME";
    public static final String FILE = "FILE";
    public static final String METADATA = "METADATA";
    public static final String THUMBNAIL_PATHS = "THUMBNAIL_PATHS";

}
