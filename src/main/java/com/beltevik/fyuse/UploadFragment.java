package com.beltevik.fyuse;

import com.beltevik.fyuse.util.LogUtils;

/**
 * The upload screen's shared helpers, as far as UploadFyuseTask calls them.
 */
public class UploadFragment {

    /**
     * Sends the session log, so an upload made with the software encoder can be looked into.
     */
    public static void sendErrorLog() {
        LogUtils.sendLog(false);
    }
}
