/*
 * Builds an intent for SimplePlayerActivity with the parsed path as its data and the autoplay flag
 * as an extra, then launches it from the parent activity.
 */
package com.beltevik.fyuse.VideoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class VideoPlayer {

    Activity parent;
    Intent intent;

    public VideoPlayer(Activity parent, String path, boolean autoplay){
        this.parent = parent;
        this.intent = new Intent(parent, SimplePlayerActivity.class).setData(Uri.parse(path)).putExtra("player_autoplay", autoplay);
    }
    public void startPlayer() {
        this.parent.startActivity(intent);

    }

}
