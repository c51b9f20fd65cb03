/*
 * Lists the members of a conversation, each row with an avatar, name, optional description, a
 * remove control and follow or unfollow buttons. Removing a user asks for confirmation in a
 * dialog, then posts the conversation id and username. On a positive success value it drops the
 * user from the list and redraws. Following and unfollowing flip the row's buttons and the item's
 * flag at once and send a request through doFollow, which restores the flag if the request fails.
 * Each row's content is sized to the hosting TabActivity's screen width.
 */
package com.beltevik.fyuse.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.LatoTextView;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {
    private Activity context;
    private LayoutInflater inflater;
    /**
     * Shared with the caller, and kickUserFromConversation removes entries from it directly.
     */
    private List<FeedUserItem> items;
    /**
     * Sent as the uid parameter when a user is kicked.
     */
    private String id;

    public UserListAdapter(Activity activity, List<FeedUserItem> items, String id) {
        this.items = items;
        this.context = activity;
        this.id = id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when a user is removed.
        return position;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {

        // Fetched on the first row drawn and reused for every later row.
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (v == null) {
            v = inflater.inflate(R.layout.userinfo_item, parent, false);
        }

        final FeedUserItem item = items.get(position);

        final View deleteLayout = ViewHolder.get(v, R.id.delete_layout);
        final View deleteBtn = ViewHolder.get(v, R.id.delete_btn);
        // A fresh listener is set on every bind, so a recycled row always acts on the item it now
        // shows.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndRemoveUser(item);
            }
        });

        // Hides the remove control only on the signed-in user's own row. When nobody is logged in,
        // every row shows it.
        boolean isOwnUser = false;
        AppController controller = AppController.getInstance();
        if (controller.isLogged()) {
            String oldUsername = controller.getInstance().getUsernameFromPreferences();
            if (oldUsername.equals(item.getUserName())) {
                isOwnUser = true;
            }
        }
        if (isOwnUser) {
            deleteLayout.setVisibility(View.GONE);
        } else {
            deleteLayout.setVisibility(View.VISIBLE);
        }

        final LatoTextView name = ViewHolder.get(v, R.id.user);
        name.setText(item.getDisplayName());
        name.setTag(item);

        final LatoTextView description = ViewHolder.get(v, R.id.description);
        // Null and empty descriptions both collapse the line with GONE, so it takes no space.
        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            description.setVisibility(View.VISIBLE);
            description.setText(item.getDescription());
        } else {
            description.setVisibility(View.GONE);
        }

        final FeedProfileImageView profilePic = ViewHolder.get(v, R.id.profilePic);
        // A missing or empty thumbnail first resets the image so that a recycled row does not keep
        // the previous user's picture. setImageUrl is still called with that value.
        if (item.getThumb() == null || item.getThumb().isEmpty()) {
            profilePic.setDefaultImageOrNull();
        }
        profilePic.setImageUrl(item.getThumb());
        profilePic.setTag(item);

        final RelativeLayout relativeLayout = ViewHolder.get(v, R.id.contents);
        final ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();

        // The cast requires the adapter to be hosted by a TabActivity. Any other activity throws
        // ClassCastException here.
        final TabActivity activity = (TabActivity) context;
        final Point screenSize = activity.getScreenSize();
        // Changes the existing layout params object in place to make the row content as wide as
        // the screen.
        params.width = screenSize.x;

        final View followersListRemove = ViewHolder.get(v, R.id.followersListRemove);
        final View followersListAdd = ViewHolder.get(v, R.id.followersListAdd);

        // There are three cases: on your own row both buttons are hidden, a followed user shows
        // remove, and anyone else shows add. This check does not test login first.
        if (item.getUserName().equals(AppController.getInstance().getUsernameFromPreferences())) {
            followersListRemove.setVisibility(View.INVISIBLE);
            followersListAdd.setVisibility(View.INVISIBLE);
        } else if (item.areYouFollowing()) {
            followersListRemove.setVisibility(View.VISIBLE);
            followersListAdd.setVisibility(View.INVISIBLE);
        } else {
            followersListRemove.setVisibility(View.INVISIBLE);
            followersListAdd.setVisibility(View.VISIBLE);
        }

        // The buttons swap and the follow flag flips right away. If the request fails, doFollow
        // restores the previous flag and the row is redrawn.
        final View.OnClickListener clickListenerAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followersListAdd.setVisibility(View.INVISIBLE);
                followersListRemove.setVisibility(View.VISIBLE);
                // doFollow runs before the flag is set so that it captures the old value. Swapping
                // these two lines would make an error restore the new value instead.
                doFollow(item);
                item.setYouFollowing(true);
            }
        };

        final View.OnClickListener clickListenerRemove = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followersListAdd.setVisibility(View.VISIBLE);
                followersListRemove.setVisibility(View.INVISIBLE);
                doFollow(item);
                item.setYouFollowing(false);
            }
        };

        followersListAdd.setOnClickListener(clickListenerAdd);
        followersListRemove.setOnClickListener(clickListenerRemove);


        return v;
    }

    private void checkAndRemoveUser(final FeedUserItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) means back does not close the dialog, so the user must pick OK or
        // Cancel.
        builder.setMessage("Are you sure you want to remove " + item.getDisplayName() + " from the conversation?").setTitle("Remove User?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.m_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                kickUserFromConversation(item);
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.m_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 1.2/user/msg/kickuser with params uid and user
    private void kickUserFromConversation(final FeedUserItem item) {
        AppController controller = AppController.getInstance();
        final String url = "https://www.app.example/api/1.2/user/msg/kickuser" + "?access_token=" + controller.getToken();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        // getInt throws JSONException when success is missing or not a number.
                        // That is caught below and leaves the list unchanged.
                        int success = jsonObject.getInt("success");
                        if (success > 0) {
                            // Removal matches by equals on FeedUserItem, and notifyDataSetChanged
                            // redraws the list without that row.
                            items.remove(item);
                            notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        // Network errors are ignored, so a failed kick leaves the user in the list with no
        // message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        StringRequest jsonReq = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", id);
                params.put("user", item.getUserName());
                return params;
            }
        };

        controller.addToRequestQueue(jsonReq);
    }

    /**
     * Posts only the username. Follow and unfollow both make this same call. The response is
     * ignored; on error the follow flag is put back to its value before the call.
     */
    private void doFollow(final FeedUserItem item) {
        AppController controller = AppController.getInstance();
        final String url = "https://www.app.example/api/1.1/user/subscriptionforeign" + "?access_token=" + controller.getToken();
        // Read before the click handler flips the flag. For example, a row showing add has false
        // here, the handler then sets true, and a failed request puts false back.
        final boolean wasFollowing = item.areYouFollowing();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                item.setYouFollowing(wasFollowing);
                // Redraws so the buttons match the restored flag again.
                notifyDataSetChanged();
            }
        };

        StringRequest jsonReq = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user", item.getUserName());
                return params;
            }
        };

        controller.addToRequestQueue(jsonReq);
    }
}
