/*
 * Hook through which comment rows report the author to reply to.
 */
package com.beltevik.fyuse.comments;

import com.beltevik.fyuse.feed.FeedUserItem;

public interface  CommentCallback {
    public void onReplyBtnPressed(FeedUserItem user);

    }
