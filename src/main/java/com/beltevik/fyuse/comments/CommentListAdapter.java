/*
 * Binds a caller-owned list of comments to rows, showing each author, text, relative time and
 * picture. For each row it decides from login state and an owner flag whether a delete control
 * appears. Delete requests go through the app's Volley queue, and a successful reply removes the
 * comment from that same list and refreshes the adapter. Reply taps and long presses on the
 * picture or name are forwarded to an optional callback set by the host.
 */
package com.beltevik.fyuse.comments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.CommentItem;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.CustomDateUtils;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comment list adapter
 */
public class CommentListAdapter extends BaseAdapter{
    private Activity context;
    private LayoutInflater inflater;
    private List<CommentItem> commentItems;
    /**
     * When true, every row gets a delete control, whoever wrote the comment; set through
     * setOwnFyuse.
     */
    private boolean isOwnFyuse = false;
    /**
     * Captured by the anonymous response listener so it can refresh this adapter; inside that
     * listener `this` would be the listener.
     */
    private CommentListAdapter adapter = this;
    
    public CommentListAdapter(Activity context, List<CommentItem> commentItems) {
        this.commentItems = commentItems;
        this.context = context;
    }

    /**
     * May stay null; each reply handler checks it before calling.
     */
    private CommentCallback callback = null;
	
	public void setCallback(CommentCallback c) {
		callback = c;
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
        // Position doubles as id, so ids shift when a comment is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View commentView, ViewGroup parent) {

        // The inflater is created lazily on the first bound row and then kept.
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (commentView == null)  {
        	
            // Recycled rows keep earlier visibility and listeners, so each branch below resets
            // both visibility and handlers for the current comment.
            commentView = inflater.inflate(R.layout.comment_item, null);
        }
        
        final CommentItem item = commentItems.get(position);
         
        
        final View delete_comment_layout = ViewHolder.get(commentView, R.id.delete_comment_layout);
        final View delete_comment_btn = ViewHolder.get(commentView, R.id.delete_comment_btn);
        final View reply_comment_layout = ViewHolder.get(commentView, R.id.reply_comment_layout);
        final View reply_comment_btn = ViewHolder.get(commentView, R.id.reply_comment_btn);
         
    
        boolean isOwnComment = false;
        AppController.getInstance();
        // A comment counts as your own only when logged in and the stored username equals the
        // comment author's username.
        if (AppController.isLogged() 
        		&& AppController.getInstance().getUsernameFromPreferences().equals(item.getUser().getUserName()))
        {
        	isOwnComment = true;
        }

        
        // If the comment belongs to you or you are the owner of the Fyuse, show the trash can
        if (isOwnFyuse || isOwnComment)
        {
        	delete_comment_layout.setVisibility(View.VISIBLE);
        	final boolean ownComment = isOwnComment;
        	delete_comment_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String apireq = "data/comment/delete";
					// Non-authors reach this only as Fyuse owner, so they use the forced endpoint:
					// data/comment/delete becomes data/comment/deleteforced.
					if (!ownComment)
					{
						apireq += "forced";
					}
					AppController.getInstance();
						String url = "https://www.service.example/api/1.1/" + apireq + "?access_token=" + AppController.getToken();
					
					Response.Listener<String> responseListener = new Response.Listener<String>() {
			            @Override
			            public void onResponse(String response) {
			            	try {
							
			                // Only a JSON body with success above zero removes this comment
			                // object; an unparseable body is logged and the row stays.
			                if (response != null && new JSONObject(response).getInt("success")>0) {
			                    commentItems.remove(item);
			                    adapter.notifyDataSetChanged();
			                }
			                
			            	}
					   catch (JSONException e) {
			                e.printStackTrace();
			               }
		            }};
		            
		            Response.ErrorListener errorListener = new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                Toast.makeText(context, "Could not delete comment", Toast.LENGTH_SHORT).show();
		            }
		            };
					
					StringRequest delCommentReq = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
			                @Override
			                protected Map<String, String> getParams() {
			                    Map<String, String> params = new HashMap<String, String>();
			                    // the POST parameters:
			                    params.put("uid", item.getId());
			                    return params;
			                }
			            };

					
					AppController.getInstance().addToRequestQueue(delCommentReq);


				}
			});
        	
        	
        }
        else
        {
        	delete_comment_layout.setVisibility(View.GONE);
        }
       
        LinearLayout comment_contents = (LinearLayout) ViewHolder.get(commentView, R.id.comment_contents);
        ViewGroup.LayoutParams params = comment_contents.getLayoutParams();
        Point bounds = TabActivity.getScreenSize();
        // Row content is stretched to the full screen width reported by TabActivity.
        params.width = bounds.x;
      
        final TextView comment_name = (TextView) ViewHolder.get(commentView, R.id.name);
        TextView comment_text = (TextView) ViewHolder.get(commentView, R.id.comment);
        TextView timestamp = (TextView) ViewHolder.get(commentView, R.id.timestamp);

        // The stored date is in seconds; the long literal makes the millisecond product long, e.g.
        // 1400000000 becomes 1400000000000 instead of overflowing an int.
        CharSequence timeAgo = CustomDateUtils.getRelativeTimeSpanString(item.getDate() * 1000l, System.currentTimeMillis(), 1L, 1, context);
        timestamp.setText(timeAgo );
        
        final FeedProfileImageView profilePic = (FeedProfileImageView)ViewHolder.get(commentView, R.id.profilePic);

        final FeedUserItem user = item.getUser();
        comment_name.setTag(user);
        comment_name.setText(user.getDisplayName());
        comment_text.setText(item.getComment());

        // Hide reply button for own comments
        if (isOwnComment) {
        	reply_comment_layout.setVisibility(View.GONE);
        }
        else 
        {
        	reply_comment_layout.setVisibility(View.VISIBLE);
        	// This button, a long press on the picture and a long press on the name all pass this
        	// comment's author to the callback.
        	reply_comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
        		if (callback != null)
        			callback.onReplyBtnPressed(user);          		
        	}
        });}
      
        
        // The default image is set statically on every bind, before the picture URL is applied.
        FeedProfileImageView.setDefaultImageResId(R.drawable.icn_raccoon);
        // An empty thumb URL shows the local default drawable instead of loading anything.
        if(!user.getThumb().isEmpty()) {
             profilePic.setImageUrl(user.getThumb());
        } else {
            profilePic.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_raccoon));
        }

        profilePic.setTag(user);
        profilePic.setLongClickable(true);
        profilePic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	if (callback != null)
        			callback.onReplyBtnPressed(user);
                return true;
            }
        });
        
        comment_name.setLongClickable(true);
        comment_name.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (callback != null)
        			callback.onReplyBtnPressed(user);
				return true;
			}
		});
        
       // A new HashTags helper is applied to the comment text, and to the name together with its
       // author, on every bind.
       HashTags h = new HashTags();
       h.setLinks(comment_text);
       h.setUserLink(comment_name, user);
        
        return commentView;
    }

    
	
	/**
	 * Only rows bound after this call reflect the new value.
	 */
	public void setOwnFyuse(boolean b) {
		isOwnFyuse = b;
	}


}
