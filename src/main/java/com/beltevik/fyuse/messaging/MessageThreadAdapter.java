/*
 * Binds a list of message threads to rows showing an avatar, an unread marker, the conversation or
 * sender name, and the last message followed by its relative time. The list is kept by reference,
 * so removals made here are seen by whoever passed it in. Tapping a row opens MessagingFragment
 * with the thread's id, name and notification flag, and broadcasts a local intent to pause message
 * polling. The delete button asks for confirmation and then calls the leave endpoint, removing the
 * thread from the list only when the server reports success.
 */
package com.beltevik.fyuse.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.data.MessageThread;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.helpers.CustomDateUtils;
import com.beltevik.fyuse.helpers.ViewHolder;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageThreadAdapter extends BaseAdapter {
  private Activity context;
  private LayoutInflater inflater;
  /**
   * Held by reference; leaveConversation removes threads from this same list.
   */
  private List<MessageThread> commentItems;


  public MessageThreadAdapter(Activity context, List<MessageThread> commentItems) {
    this.commentItems = commentItems;
    this.context = context;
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
    // The position is used as the id, so ids shift after a thread is removed.
    return position;
  }

  @Override
  public View getView(int position, View v, ViewGroup parent) {
    // The inflater is fetched once, on the first row, and then reused.
    if (inflater == null) {
      inflater = (LayoutInflater) context
          .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    // Recycled rows are rebound in full below, so every view state is set on each call.
    if (v == null) {
      v = inflater.inflate(R.layout.message_thread_item, null);
    }

    final MessageThread item = commentItems.get(position);

    TextView comment_name = ((TextView) ViewHolder
        .get(v, R.id.name));
    TextView comment_text = ((TextView) ViewHolder
        .get(v, R.id.comment));

    View seen = ((View) ViewHolder
        .get(v, R.id.seen));

    // The date is in seconds and is scaled to milliseconds, so 1,000 becomes 1,000,000.
    CharSequence timeAgo = CustomDateUtils.getRelativeTimeSpanString(item.getDate() * 1000L,
        System.currentTimeMillis(), 1L, 1, context);


    FeedProfileImageView profilePic = (FeedProfileImageView) ViewHolder.get(v, R.id.profilePic);
    profilePic.dontFade();
    // A missing or empty thumbnail first shows the default image; setImageUrl is still called with
    // that value.
    if (item.getUserThumbURL() == null || item.getUserThumbURL().isEmpty()) {
      profilePic.setDefaultImageOrNull();
    }

    profilePic.setImageUrl(item.getUserThumbURL());


    // Any nonzero unread count, including a negative one, shows the marker; visibility is changed
    // only when it differs.
    if (item.getUnreadCount() != 0) {
      if (seen.getVisibility() != View.VISIBLE) {
        seen.setVisibility(View.VISIBLE);
      }
    } else if (seen.getVisibility() != View.GONE) {
      seen.setVisibility(View.GONE);
    }

    String conversationName = item.getConversationName();
    // Threads without a conversation name show the display name instead.
    if (conversationName == null || conversationName.isEmpty()) {
      comment_name.setText(item.getDisplayName());
    } else {
      comment_name.setText(item.getConversationName());
    }
    comment_text.setText(item.getLastMessage());


    CharSequence tmpTime;
    // A space separates the time from the message text, as in "Hi" plus " " and the time, but is
    // left out when there is no message.
    if (TextUtils.isEmpty(comment_text.getText())) {
      tmpTime = timeAgo;
    } else {
      tmpTime = " " + timeAgo;
    }
    SpannableString stringBuilder = new SpannableString(tmpTime);
    stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.g_COLOR_LIGHT)), 0, tmpTime.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    // The time is appended after setText, so it follows the message in the light color.
    comment_text.append(stringBuilder);


    final View deleteBtn = ViewHolder.get(v, R.id.delete_btn);
    // The listener is reassigned on each bind so a recycled row acts on its current thread.
    deleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkAndLeaveConversation(item);
      }
    });


    // expanding to screen width
    RelativeLayout contents = (RelativeLayout) ViewHolder.get(v, R.id.contents);
    ViewGroup.LayoutParams params = contents.getLayoutParams();
    // Requires the adapter's activity to be a TabActivity; only the static screen size is read
    // from it.
    TabActivity context = (TabActivity) this.context;
    Point screenSize = TabActivity.getScreenSize();

    // Sets the row content's width to the screen width in pixels.
    params.width = screenSize.x;


    contents.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle args = new Bundle();
        args.putString("id", item.getId());
        args.putString("conversationName", item.getConversationName());
        args.putBoolean("receiveNotification", item.isReceiveNotification());

        Fragment newFragment = new MessagingFragment();
        newFragment.setArguments(args);
        ComponentUtils.transactionToFragment(newFragment, MessageThreadAdapter.this.context, "messaging");

        // Sent after the fragment transaction so the thread list's polling pauses while the
        // conversation is open.
        Intent i = new Intent("beltevik.android.PAUSE_POLLING_MSG");
        LocalBroadcastManager.getInstance(MessageThreadAdapter.this.context).sendBroadcast(i);

      }
    });

    return v;
  }

  private void checkAndLeaveConversation(final MessageThread item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Not cancelable, so the dialog closes only through OK or Cancel.
    builder.setMessage(context.getResources().getString(R.string.m_MSG_DELETE_BODY))
        .setTitle(context.getResources().getString(R.string.m_MSG_DELETE_TITLE))
        .setCancelable(false)
        .setPositiveButton(context.getResources().getString(R.string.m_OK), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            leaveConversation(item);
          }
        }).setNegativeButton(context.getResources().getString(R.string.m_CANCEL), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    AlertDialog alert = builder.create();
    alert.show();

  }


  private void leaveConversation(final MessageThread item) {
    AppController.getInstance();
    String _url = "https://www.photo-api.example/api/1.2/user/msg/leave";
    // The thread id goes in the query string of a GET request.
    _url += "?access_token=" + AppController.getToken() + "&uid=" + item.getId();
    cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
        _url, null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          if (response != null) {
            int success = response.getInt("success");
            if (success > 0) {
              // The thread is removed only after a positive "success", and the list is redrawn at
              // once.
              commentItems.remove(item);
              MessageThreadAdapter.this.notifyDataSetChanged();
            }
          }
        } catch (JSONException e) {

        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    });
    AppController.getInstance().addToRequestQueue(jsonReq);
  }

}
