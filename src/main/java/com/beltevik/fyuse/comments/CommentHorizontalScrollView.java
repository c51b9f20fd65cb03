/*
 * Horizontal scroll view that, after being scrolled rightward, smoothly returns to its left edge
 * once scrolling has paused for a second.
 */
package com.beltevik.fyuse.comments;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CommentHorizontalScrollView extends HorizontalScrollView{

    public CommentHorizontalScrollView(Context context) {
        super(context);
    }

    public CommentHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Handler handler = new Handler();
    
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        
            // Only rightward movement schedules the return; leftward or purely vertical changes
            // get just the default handling.
            if(l>oldl) {
            	
                // Scroll back to the start one second after the last rightward scroll
                final Runnable r = new Runnable() {
                	
                    @Override
                    public void run() {
                     scrollTo0();
                     handler.removeCallbacks(this);
                     
                    }
                };
                // Clearing every pending callback first means repeated scroll events keep pushing
                // the return back, so only the last scheduled one fires.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(r, 1000);
            }

        
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    private void scrollTo0() {
        smoothScrollTo(0,0);
    }

}
