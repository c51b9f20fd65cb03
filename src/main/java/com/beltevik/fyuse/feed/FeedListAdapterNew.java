package com.beltevik.fyuse.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.FeedDecider;
import com.beltevik.fyuse.FeedFragment;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.GalleryItem;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.comments.CommentsFragment;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.ArrayList;

/**
 * The rows of a feed: for each fyuse its owner (round avatar and name), its thumbnail and its
 * description. The list is the feed fragment's own, which it fills and clears in place.
 */
public class FeedListAdapterNew extends BaseAdapter {

    private final TabActivity activity;
    private final ArrayList<FyuseDescriptor> fyuses;
    private FeedFragment parentFragment;
    private GalleryItem galleryItem;
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;

    public FeedListAdapterNew(TabActivity activity, ArrayList<FyuseDescriptor> fyuses) {
        this.activity = activity;
        this.fyuses = fyuses;
    }

    public void setParentFragment(FeedFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * The gallery whose feed this is.
     */
    public void setGalleryItem(GalleryItem galleryItem) {
        this.galleryItem = galleryItem;
    }

    /**
     * The visible window of the list, as the list reports it while scrolling: each cell on screen
     * hears it (a cell scrolled off pauses, a visible one asks for its fyuse first), then the
     * visible fyuses go to the agent ahead of the rest.
     */
    public void scrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        if (parentFragment == null || parentFragment.theListView == null) {
            return;
        }
        for (int i = 0; i < parentFragment.theListView.getChildCount(); i++) {
            View cell = parentFragment.theListView.getChildAt(i).findViewById(R.id.feedImageView);
            if (cell instanceof FeedImageView) {
                ((FeedImageView) cell).touchingTheListView(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
        FeedDecider.getInstance().sendExceptionList();
        FeedDecider.getInstance().displayPrioritiesTable(fyuses);
    }

    public void touching() {
    }

    public void scrollingStopped() {
    }

    @Override
    public int getCount() {
        return fyuses.size();
    }

    @Override
    public FyuseDescriptor getItem(int position) {
        return fyuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.feed_item, parent, false);
        }
        final FyuseDescriptor fyuse = fyuses.get(position);
        final FeedUserItem owner = fyuse.getOwner();
        // The owner's name and picture open the owner's profile.
        View.OnClickListener openProfile = owner == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.segueWithUser(owner);
            }
        };

        TextView name = (TextView) ViewHolder.get(v, R.id.name);
        name.setText(owner != null ? owner.getDisplayName() : "");
        name.setOnClickListener(openProfile);
        FeedProfileImageView profileImage = (FeedProfileImageView) ViewHolder.get(v, R.id.profileImage);
        profileImage.setImageUrl(owner != null ? owner.getThumb() : "");
        profileImage.setOnClickListener(openProfile);
        VolleyImageView thumb = (VolleyImageView) ViewHolder.get(v, R.id.thumb);
        thumb.setImageUrl(fyuse.image);
        // The fyuse plays over its thumbnail once downloaded; a tap opens it full screen.
        FeedImageView feedImageView = (FeedImageView) ViewHolder.get(v, R.id.feedImageView);
        feedImageView.setParentFragment(parentFragment);
        feedImageView.setPositionInFeed(position);
        feedImageView.setItem(fyuse, convertView != null);
        TextView description = (TextView) ViewHolder.get(v, R.id.description);
        description.setText(fyuse.status);
        description.setVisibility(fyuse.status == null || fyuse.status.isEmpty() ? View.GONE : View.VISIBLE);
        TextView commentButton = (TextView) ViewHolder.get(v, R.id.commentButton);
        commentButton.setText("Comments (" + fyuse.commentsNo + ")");
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComments(fyuse);
            }
        });
        return v;
    }

    /**
     * The fyuse's comments, over the whole screen.
     */
    private void openComments(FyuseDescriptor fyuse) {
        Bundle args = new Bundle();
        args.putString("id", fyuse.fyuseId);
        args.putInt("comments", fyuse.commentsNo);
        args.putBoolean("ownfyuse", fyuse.getOwnFyuse());
        args.putString("username", fyuse.userName);
        CommentsFragment comments = new CommentsFragment();
        comments.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, comments, "comments")
                .addToBackStack("comments").commit();
    }
}
