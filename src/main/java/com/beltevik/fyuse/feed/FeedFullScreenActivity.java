package com.beltevik.fyuse.feed;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.Viewer.FyuseImageView;
import com.beltevik.fyuse.helpers.HashTags;

/**
 * A feed entry full screen. FeedImageView starts it for result (23978) with the entry in the
 * extra SEGUE_FULL_FEED_SCREEN (and the launching feed's arguments in FULL_FEED_LAUNCHER); the
 * fyuse plays at full size, scrubbed by tilting or swiping, under its caption. A hashtag tapped in
 * the caption (MyClickableSpan) ends it with result 23981, and the tab activity opens that
 * hashtag's feed.
 */
public class FeedFullScreenActivity extends Activity {

    private FyuseImageView fyuseImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_fullscreen);
        AppController.setFullscreenActivity(true);

        FyuseDescriptor item = (FyuseDescriptor) getIntent().getSerializableExtra("SEGUE_FULL_FEED_SCREEN");
        if (item == null) {
            item = AppController.fullScreenFyuseDescriptor;
        }

        findViewById(R.id.fullscreen_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (item != null) {
            TextView caption = (TextView) findViewById(R.id.fullscreen_caption);
            caption.setText(item.status);
            new HashTags().setLinks(caption);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            fyuseImageView = new FyuseImageView(this, metrics.widthPixels, metrics.heightPixels, false, true);
            ((ViewGroup) findViewById(R.id.fyuse_container)).addView(fyuseImageView);
            fyuseImageView.initWithFyuseDescriptor(item, true);
            fyuseImageView.startMotionHandling();
            fyuseImageView.startSwipeHandling();
        }
    }

    @Override
    protected void onDestroy() {
        if (fyuseImageView != null) {
            fyuseImageView.release();
            fyuseImageView = null;
        }
        AppController.setFullscreenActivity(false);
        super.onDestroy();
    }
}
