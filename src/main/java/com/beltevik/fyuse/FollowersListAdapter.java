/*
 * Binds a list of users to rows that show a name, description, avatar, verified badge and a follow
 * or unfollow button. Tapping a button updates the row and the item at once, then doFollow posts
 * the user name to the subscription endpoint; if that request fails, the item's previous flag is
 * restored and the list is redrawn. An optional OnFollowingListener is told of each add or remove.
 * The adapter reads the caller's list directly, so changes to it show after notifyDataSetChanged.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FollowersListAdapter extends BaseAdapter {

    private Activity context;

    private LayoutInflater inflater;

    private List<FeedUserItem> commentItems;
    /**
     * Static, so each new adapter replaces the single HashTags instance that all adapters share.
     */
    private static HashTags hashTags;

    private OnFollowingListener listener;

    public FollowersListAdapter(Activity context, List<FeedUserItem> commentItems) {

        this.commentItems = commentItems;
        this.context = context;

        hashTags = new HashTags();
    }

    public void setListener(OnFollowingListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return commentItems.size();
    }

    @Override
    public Object getItem(int location) {
        return commentItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the list changes.
        return position;
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The inflater is fetched on the first row and then kept.
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Recycled rows keep their previous contents, so every field below is set on each call,
        // not only after a fresh inflation.
        if (v == null) {
            v = inflater.inflate(R.layout.followers_item, null);

        }

        final FeedUserItem item = commentItems.get(position);

        TextView comment_name = ViewHolder.get(v, R.id.name);
        TextView comment_text = ViewHolder.get(v, R.id.comment);

        final View followersListRemove = ViewHolder.get(v, R.id.followersListRemove);
        final View followersListAdd = ViewHolder.get(v, R.id.followersListAdd);

        final View verifiedSmall = ViewHolder.get(v, R.id.verifiedSmall);

        // Exactly one of the two buttons shows: remove when the current user already follows this
        // person, add otherwise.
        if (item.areYouFollowing()) {
            followersListRemove.setVisibility(View.VISIBLE);
            followersListAdd.setVisibility(View.INVISIBLE);
        } else {
            followersListRemove.setVisibility(View.INVISIBLE);
            followersListAdd.setVisibility(View.VISIBLE);
        }

        // The signed-in user's own row hides both buttons, overriding the choice above.
        if (item.getUserName().equals(AppController.getInstance().getUsernameFromPreferences())) {
            followersListRemove.setVisibility(View.INVISIBLE);
            followersListAdd.setVisibility(View.INVISIBLE);
        }

        View.OnClickListener clickListenerAdd = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followersListAdd.setVisibility(View.INVISIBLE);
                followersListRemove.setVisibility(View.VISIBLE);
                // doFollow runs before the flag changes, so it captures the old value (false here)
                // to restore if the request fails.
                doFollow(item);
                item.setYouFollowing(true);
                if (listener != null) {
                    listener.onAddFollower();
                }
            }

        };


        View.OnClickListener clickListenerRemove = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followersListAdd.setVisibility(View.VISIBLE);
                followersListRemove.setVisibility(View.INVISIBLE);
                // Unfollow sends the same request as follow; doFollow captures true as the value
                // to restore on error.
                doFollow(item);
                item.setYouFollowing(false);
                if (listener != null) {
                    listener.onRemoveFollower();
                }
            }

        };

        followersListAdd.setOnClickListener(clickListenerAdd);

        followersListRemove.setOnClickListener(clickListenerRemove);

        if (item.isVerified()) {
            verifiedSmall.setVisibility(View.VISIBLE);
        } else {
            // Visibility is written only when it is not already INVISIBLE.
            if (verifiedSmall.getVisibility() != View.INVISIBLE) verifiedSmall.setVisibility(View.INVISIBLE);
        }

        final FeedProfileImageView profilePic = ViewHolder.get(v, R.id.profilePic);
        // A missing thumbnail first gets the default image; setImageUrl is still called below with
        // the same null or empty value.
        if (item.getThumb() == null || item.getThumb().isEmpty()) {
            // just set it to default
            profilePic.setDefaultImageOrNull();
        }
        profilePic.setImageUrl(item.getThumb());
        FeedUserItem owner = new FeedUserItem();
        owner.setUserName(item.getUserName());
        owner.setDisplayName(item.getDisplayName());
        // The avatar and the name each carry their own minimal FeedUserItem as their tag, holding
        // only the user name and display name.
        profilePic.setTag(owner);

        FeedUserItem commenter = new FeedUserItem();
        commenter.setDisplayName(item.getDisplayName());
        commenter.setUserName(item.getUserName());

        comment_name.setText(item.getDisplayName());

        comment_name.setTag(commenter);

        if (item.getDescription() != null) {
            comment_text.setText(item.getDescription());
            hashTags.setLinks(comment_text);
        } else {
            // Clears text left over from a recycled row when this user has no description.
            comment_text.setText("");
        }

        return v;
    }

    private void doFollow( final FeedUserItem item) {
        // Read before the caller flips the flag, so it holds the state to return to on failure.
        final boolean wasFollowing = item.areYouFollowing();
        // The access token travels in the query string, while the user name goes in the POST form
        // body built by getParams.
        String url = "https://www.app.example/api/1.1/user/subscriptionforeign?access_token="+AppController.getToken();

        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    // Success needs no work because the row and item were already updated before
                    // the request was sent.
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Rolls back the early change and redraws so the buttons match the
                        // restored flag; the OnFollowingListener is not called back.
                        item.setYouFollowing(wasFollowing);
                        notifyDataSetChanged();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user", item.getUserName());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonReq);

    }
}
