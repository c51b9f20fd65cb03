/*
 * Mutable record for one channel grid cell, filled from the channel list JSON.
 */
package com.beltevik.fyuse;

class ChannelItem {

    String uid = "";
    String title = "";
    String thumbURL = "";
    int fyuses = 0;
    boolean gallery = false;

}
