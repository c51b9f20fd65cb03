/*
 * Fills each row of the activity list from an ActivityItem: avatar, name, action text, an optional
 * fyuse thumbnail with a type icon, an unread marker and, for follow events, a follow toggle.
 * getView reuses a recycled row when one is passed in, so each branch sets visibility and text
 * explicitly to clear the previous row's state. The item list and the HashTags helper are static,
 * so each new adapter replaces them for every instance. Tapping the thumbnail hands a Bundle to
 * the hosting TabActivity, and the follow buttons post to the server through doFollow on the app's
 * Volley queue.
 */
package com.beltevik.fyuse.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.beltevik.fyuse.GalleryItem;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.CustomDateUtils;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.ViewHolder;
import com.beltevik.fyuse.mLeadingMarginSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//list adapter to display the activity items
class ActivityListAdapter extends BaseAdapter {
    /**
     * Static, so the list from the most recent constructor call is the one that every adapter
     * instance reads.
     */
    private static List<ActivityItem> commentItems;
    private Activity context;
    private LayoutInflater inflater;
    /**
     * Also static and recreated on each construction; it adds user and text links and supplies the
     * user length used for the status indent.
     */
    private static HashTags hashTags;

    /**
     * The context must be a TabActivity, because the thumbnail click listener casts it to one in
     * order to navigate.
     */
    public ActivityListAdapter(Activity context, List<ActivityItem> tItems) {
        super();
        this.commentItems = tItems;
        this.context = context;
        this.hashTags = new HashTags();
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
        // The id is just the position, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The inflater is fetched on the first call and kept for later rows.
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A recycled row is bound again as it is; only a null view is inflated fresh.
        if (v == null) {
            v = inflater.inflate(R.layout.activity_item, null);
        }

        // If the list is empty, the row is returned without binding anything.
        if (commentItems.size() != 0) {

            final ActivityItem item = commentItems.get(position);

            TextView comment_name = (TextView) ViewHolder.get(v, R.id.name);
            TextView comment_status = (TextView) ViewHolder.get(v, R.id.status);
            TextView comment_text = (TextView) ViewHolder.get(v, R.id.comment);
            View verifiedBadge = ViewHolder.get(v, R.id.verifiedBadge);
            VolleyImageView fyuseThumbImg = (VolleyImageView) ViewHolder.get(v, R.id.fyuseThumbImg);
            View activity_status_fyuse = ViewHolder.get(v, R.id.activity_status_fyuse);
            View activity_foll_layout = ViewHolder.get(v, R.id.activity_foll_layout);
            View seen = ViewHolder.get(v, R.id.seen);

            //get formatted time ago string
            CharSequence timeAgo = CustomDateUtils.getRelativeTimeSpanString(item.date * 1000L, System.currentTimeMillis(), 1L, 1, context);

            FeedProfileImageView profilePic = (FeedProfileImageView) ViewHolder.get(v, R.id.profilePic);
            // A missing or empty URL first sets the default image; setImageUrl is still called
            // with that same value afterwards.
            if (item.userThumbURL == null || item.userThumbURL.isEmpty()) {
                profilePic.setDefaultImageOrNull();
            }
            profilePic.setImageUrl(item.userThumbURL);
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            verifiedBadge.setVisibility(item.verified ? View.VISIBLE : View.INVISIBLE);
            FeedUserItem owner = new FeedUserItem();
            owner.setUserName(item.userName);
            owner.setDisplayName(item.displayName);
            // Tagging the picture with a FeedUserItem carries the user name and display name to
            // any code that reads the view's tag.
            profilePic.setTag(owner);
            // The thumbnail block is shown only when th is non-empty; otherwise the else branch
            // hides it.
            if(item.th != null && !item.th.isEmpty()) {
                if(activity_status_fyuse.getVisibility() != View.VISIBLE) {
                    activity_status_fyuse.setVisibility(View.VISIBLE);
                }
                //prepare the fyuse thumbnail url
                fyuseThumbImg.setImageUrl(item.th + GlobalConstants.g_THUMBNAIL);
                fyuseThumbImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        // Gallery items open by uid with type "gallery" and first register a
                        // public GalleryItem with TabActivity; every other type opens a single
                        // fyuse with type "id".
                        if (item.type == ActivityType.ActivityGallery) {
                            args.putString("type", "gallery");
                            args.putString("uid", item.uid);
                            GalleryItem galleryItem = new GalleryItem();
                            galleryItem.setUid(item.uid);
                            galleryItem.setCategoryPublic(true);
                            galleryItem.setDescription(item.description);
                            TabActivity.setActiveGalleryItem(galleryItem);
                        } else {
                            args.putString("type", "id");
                            args.putString("id", item.uid);
                        }
                        ((TabActivity) context).segueWithArgs(args, item.uid);
                    }
                });
                //set correct icon
                View activity_status_comment = ViewHolder.get(v, R.id.activity_status_comment);
                View activity_status_like = ViewHolder.get(v, R.id.activity_status_like);
                View activity_status_mention = ViewHolder.get(v, R.id.activity_status_mention);
                View activity_status_echo = ViewHolder.get(v, R.id.activity_status_echo);
                // Exactly one icon is visible for liked, commented, refyused and either mention
                // type; for any other type that has a thumbnail, all four stay invisible.
                activity_status_comment.setVisibility(item.type == ActivityType.ActivityCommented ? View.VISIBLE : View.INVISIBLE);
                activity_status_like.setVisibility(item.type == ActivityType.ActivityLiked ? View.VISIBLE : View.INVISIBLE);
                activity_status_mention.setVisibility(item.type == ActivityType.ActivityMentionComment || item.type == ActivityType.ActivityMentionFyuse ? View.VISIBLE : View.INVISIBLE);
                activity_status_echo.setVisibility(item.type == ActivityType.ActivityRefyused ? View.VISIBLE : View.INVISIBLE);

            } else {
                if(activity_status_fyuse.getVisibility() != View.INVISIBLE) {
                    activity_status_fyuse.setVisibility(View.INVISIBLE);
                }
            }
            // Follow controls appear only for ActivityFollow and are hidden for every other type,
            // so a recycled follow row loses them.
            if(item.type == ActivityType.ActivityFollow) {
                activity_foll_layout.setVisibility(View.VISIBLE);
                final View followersListAdd       = ViewHolder.get(v, R.id.followersListAdd);
                final View followersListRemove    = ViewHolder.get(v, R.id.followersListRemove);
                // Any positive following value counts as followed and shows the remove button; 0
                // shows the add button.
                if (item.following > 0 ) {
                    followersListAdd.setVisibility(View.INVISIBLE);
                    followersListRemove.setVisibility(View.VISIBLE);
                } else {
                    followersListAdd.setVisibility(View.VISIBLE);
                    followersListRemove.setVisibility(View.INVISIBLE);
                }
                // Add swaps the buttons at once, sends the request, then sets following to 1 so
                // the row shows as followed when it is rebound.
                View.OnClickListener clickListenerAdd = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followersListAdd.setVisibility(View.INVISIBLE);
                        followersListRemove.setVisibility(View.VISIBLE);
                        doFollow(item);
                        item.following = 1;
                    }
                };

                // Remove mirrors add and sets following to 0; both buttons call the same doFollow,
                // so only the local flag tells the two actions apart.
                View.OnClickListener clickListenerRemove = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followersListAdd.setVisibility(View.VISIBLE);
                        followersListRemove.setVisibility(View.INVISIBLE);
                        doFollow(item);
                        item.following = 0;
                    }
                };

                followersListAdd.setOnClickListener(clickListenerAdd);
                followersListRemove.setOnClickListener(clickListenerRemove);
            }
            else{
                activity_foll_layout.setVisibility(View.INVISIBLE);;
            }
            //read status
            if (item.seen == 1) {
                if(seen.getVisibility() != View.GONE) {
                    seen.setVisibility(View.GONE);
                }
            } else {
                if(seen.getVisibility() != View.VISIBLE) {
                    seen.setVisibility(View.VISIBLE);
                }
            }

            // A second FeedUserItem with the same names tags the name view, and setUserLink makes
            // the name act as a link to that user.
            FeedUserItem userItem = new FeedUserItem();
            userItem.setDisplayName(item.displayName);
            userItem.setUserName(item.userName);
            comment_name.setText(item.displayName);
            comment_name.setTag(userItem);
            hashTags.setUserLink(comment_name, userItem);
            //define an action string based on the type of activity
            String status_text = "";
            // ActivityUpload and ActivityUpgraded fall through to default and leave the status
            // text empty.
            switch (item.type) {
                case ActivityLiked:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_LIKED_PASSIVE);

                    break;
                case ActivityCommented:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_COMMENTED);
                    break;
                case ActivityRefyused:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_REFYUSE_PASSIVE);
                    break;
                case ActivityMentionComment:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_MENTION_COMMENT);
                    break;
                case ActivityMentionFyuse:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_MENTION_FYUSE);
                    break;
                case ActivityFollow:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_FOLLOWSYOU);
                    break;
                case ActivityMessaged:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_MSG);
                    break;
                case ActivityFeatured:
                    status_text = context.getResources().getString(R.string.m_ACTIVITY_FEAT);
                    break;
                case ActivityGallery:
                    // The gallery string is a format string, and its placeholder is filled with an
                    // empty string.
                    status_text = String.format(context.getResources().getString(R.string.m_NOTIFICATION_ADDED_TO_GALLERY), "");
                    break;
                default:
                    break;
            }
            comment_status.setText(status_text);
            // The status text is wrapped in an mLeadingMarginSpan with arguments 1 and
            // getUserLength() + 10; this runs after setUserLink has handled this row's name.
            SpannableString ss = new SpannableString(comment_status.getText());
            ss.setSpan(new mLeadingMarginSpan(1, hashTags.getUserLength() + 10), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            comment_status.setText(ss);
            // A null description clears the text so a recycled row doesn't keep the previous
            // comment; otherwise setLinks adds links to the description.
            if(item.description != null) {
                comment_text.setText(item.description);
                hashTags.setLinks(comment_text);
            }
            else{
                comment_text.setText("");
            }
            if (!TextUtils.isEmpty(comment_text.getText())) {
               String sOld = " " + timeAgo;
            }
        }

        return v;
    }

    //follow user
    private static void doFollow(final ActivityItem item) {
        // Sends a POST to the subscription endpoint with the token and key in the query string;
        // both the response and error listeners ignore the result, so nothing in the row is
        // updated from the reply.
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                "https://www.service.example/api/1.3/user/subscriptionforeign?access_token=" + AppController.getToken() + "&key="
                + RestApi.keyForWeb(null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //do nothing
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, sending the item's user
                // name as the "user" form field.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user", item.userName);
                return params;
            }
        };

        // The request is added to the app-wide queue, and the method returns without waiting for
        // the reply.
        AppController.getInstance().addToRequestQueue(jsonReq);
    }
}
