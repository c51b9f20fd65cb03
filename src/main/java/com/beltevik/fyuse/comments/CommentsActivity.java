/*
 * Screen that loads the comments of one item, whose id arrives in the launching intent, page by
 * page from the comment API and shows them through CommentListAdapter. getComments requests the
 * page at the current offset; parseJson appends its entries to the list shared with the adapter
 * and advances the offset. Posting a comment sends the text and, on success, resets the offset,
 * clears the list and reloads from the first page. The progress bar and the no-comments panel are
 * toggled around these requests.
 */
package com.beltevik.fyuse.comments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.LatoTextView;
import com.beltevik.fyuse.Me;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.feed.CommentItem;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.OnDetectScrollListener;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends Activity

{
	final String BASE_URL = "https://www.service.example/api/1.1/data/comment/";
	/**
	 * Page size sent as length with every fetch.
	 */
	final int length = 16;
	/**
	 * Number of entries loaded so far; it becomes the next page's offset and is reset to zero
	 * before the reload after posting.
	 */
	int offset = 0;
	final String TAG = "CommentsActivity";
	/**
	 * Set once a fetched page comes back empty.
	 */
	Boolean reachedBottom = false;
	/**
	 * Set by startLoading and cleared by stopLoading.
	 */
	private Boolean isLoading = false;
	private String id = "";

	private ProgressBar loadingView;
    private RelativeLayout nocomments;

	private ArrayList<CommentItem> commentItems;
	private CommentListAdapter listAdapter;
	private ListView theListView;
	
	public CommentsActivity() {}

	public String getId() {
		return id;
	}

	/* A simple url builder */
	private String getURL(String id) {
		// Example: id abc at offset 16 gives BASE_URL + get/abc?offset=16&length=16, plus
		// &access_token=… when logged in; anonymous users get no token.
		String temp = BASE_URL + "get/" + id;
		temp += "?offset=" + offset + "&length=" + length;
		AppController.getInstance();
		if (AppController.isLogged()) {
			AppController.getInstance();
			Me me = AppController.getMe();
			temp += "&access_token=" + me.getToken();
		}

		return temp;
	}

	/**
	 * Unlike getURL, the token is the first query parameter, so it starts with ?; when logged out
	 * the URL has no query at all.
	 */
	private String postURL(String id) {
		String temp = BASE_URL + "post/" + id;
		AppController.getInstance();
		if (AppController.isLogged()) {
			AppController.getInstance();
			Me me = AppController.getMe();
			temp += "?access_token=" + me.getToken();
		}

		return temp;
	}
            
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		getIntent();
		// The launching intent must carry extras holding the item id; the comments count read next
		// only picks the initial empty state.
		id = getIntent().getExtras().getString("id");
		int comments = getIntent().getExtras().getInt("comments");
		
		setContentView(R.layout.comments);
		LayoutInflater inflator = (LayoutInflater) this
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (inflator != null) {

			View v = inflator.inflate(R.layout.actionbar, null);

			// A missing action bar or title view raises NullPointerException, which is swallowed
			// so the screen still opens without the custom bar.
			try {
				getActionBar().setDisplayOptions(
						android.app.ActionBar.DISPLAY_SHOW_CUSTOM); // show
																	// custom
																	// action
																	// bar
				getActionBar().setCustomView(v);
				ImageButton button = (ImageButton) findViewById(R.id.rightButton);
				ImageButton button1 = (ImageButton) findViewById(R.id.leftButton);
				ImageView actionBarLogoImage = (ImageView) findViewById(R.id.logoImage);
				LatoTextView actionBarTitleView = (LatoTextView) findViewById(R.id.titleText);
				actionBarLogoImage.setVisibility(View.GONE);
				actionBarTitleView.setVisibility(View.VISIBLE);
				actionBarTitleView.setText("COMMENTS");

			} catch (NullPointerException e) {

			}

		}
		theListView = (ListView) findViewById(R.id.commentsList);
		loadingView = (ProgressBar) findViewById(R.id.progressBar);
        TextView postView = (TextView) findViewById(R.id.postButton);
        this.nocomments = (RelativeLayout) findViewById(R.id.nocomments);

        // The count passed in decides whether the no-comments panel starts shown.
        if(comments>0) {
            nocomments.setVisibility(View.GONE);
        }
        else {
            nocomments.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        final EditText postCommentContent = (EditText) findViewById(R.id.postCommentContent);
		// Every scroll event is ignored, so scrolling never triggers loading another page.
		theListView.setOnDetectScrollListener(new OnDetectScrollListener() {
			
			@Override
			public void onUpScrolling() {
				
			}
			
			@Override
			public void onDownScrolling() {
				
			}
			
			@Override
			public void onScrolling(int firstVisibleIdx, int partialVisibleExtent, int totalItemCount) {
				
			}
			
			@Override
			public void onScrollStopped() {
				
			}
			
			@Override
			public void onOverScrolledTop() {
				
			}
			
			@Override
			public void onOverScrolled(int offset) {
				
			}
			
			@Override
			public void onFlingFromPosition(int isIdle) {
				
			}
			
			@Override
			public void onFling() {
				
			}
			
			@Override
			public void onBottom() {
				
			}

            @Override
            public void onAlmostBottom() {

            }

           @Override
            public void onTop() {

            }
			
			@Override
			public void onTouching() {
				
			}
			
			@Override
			public void onScrollSlow() {
				
			}
		});

    	// This list object is shared with the adapter, so appends in parseJson and deletions in
    	// the adapter act on the same data.
    	commentItems = new ArrayList<CommentItem>();
        listAdapter = new CommentListAdapter(this, commentItems);
        theListView.setAdapter(listAdapter);
        View.OnClickListener postCommentListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String content = postCommentContent.getText().toString();
				// Empty text is ignored; whitespace-only text is still posted.
				if (content.length() > 0)
				{
					hideKeyboard();
					// The field is cleared at once, before the server answers.
					postCommentContent.setText("");
					StringRequest postCommentReq = new StringRequest(Request.Method.POST, postURL(id), new Response.Listener<String>() {
			            @Override
			            public void onResponse(String response) {
			            	try {
							
			                if (response != null && new JSONObject(response).getInt("success")>0) {
			                    // reload all comments
			                    offset = 0;
			                    // Clearing before getComments keeps the reloaded first page from
			                    // being appended after stale entries.
			                    commentItems.clear();
			                    getComments();
			                 
			                }
			                
			                
			            	}
					   catch (JSONException e) {
			                e.printStackTrace();
			               }
		            }
					},
		            new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	// The comment was not posted: it goes back into the field.
		            	postCommentContent.setText(content);
		            	// Puts the cursor at the end of the restored text.
		            	postCommentContent.setSelection(content.length());
		            }
		            }
					){
			                @Override
			                protected Map<String, String> getParams() {
			                    Map<String, String> params = new HashMap<String, String>();
			                    // the POST parameters:
			                    try {
									// The text is URL-encoded as UTF-8 before being placed in the
									// form parameters; Java platforms must support UTF-8, so the
									// catch is not expected to run.
									params.put("content", URLEncoder.encode(content,"UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
			                    return params;
			                }
			            };

					
					AppController.getInstance().addToRequestQueue(postCommentReq);
				}
			}
        	
        };
        postView.setOnClickListener(postCommentListener);
        // Loads the first page once the views and adapter are in place.
        getComments();
		
		

	}

	private void hideTheKeyboard() {
		// Sets the window's soft input mode to keep the keyboard hidden, rather than dismissing it
		// for the focused view as hideKeyboard does.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void hideKeyboard() {
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

	    // check if no view has focus:
	    View view = this.getCurrentFocus();
	    // With no focused view there is no window token, so nothing is hidden.
	    if (view != null) {
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}

	private void getComments() {
		getComments(false);
	}

	/* Fetches the next page of comments */
	private void getComments(Boolean update) {
		// The spinner shows before the request; the listeners below hide it on error or on a
		// non-null response.
		startLoading();
		cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
				getURL(id), null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						VolleyLog.d(TAG, "Response: " + response.toString());
						// Hiding the spinner and parsing happen only for a non-null response.
						if (response != null) {
							stopLoading();
							parseJson(response);
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d(TAG, "Error: " + error.getMessage());
						// hide the progress bar
						stopLoading();
					}
				});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	/* Parse the JSON response and populate the comment listview */
	private void parseJson(JSONObject response) {
		try {

			// A body without entries throws JSONException, logged below, so the list is not
			// refreshed and the offset stays.
			JSONArray feedArray = response.getJSONArray("entries");
			if (feedArray.length() > 0) {
				// The offset advances by the number of entries received, e.g. 16 entries at offset
				// 0 gives 16, so the next fetch asks for offset=16.
				offset += feedArray.length();
			}

			if (feedArray.length() == 0)
				reachedBottom = true;

            // The empty panel follows only the page just received.
            if(feedArray.length()>0)
                nocomments.setVisibility(View.GONE);
            else
                nocomments.setVisibility(View.VISIBLE);
			if (feedArray.length() > 0) {
				// Entries are read last to first, so a page [a, b, c] is appended as c, b, a after
				// earlier pages.
				for (int i = feedArray.length() - 1; i >= 0; i--) {
					JSONObject commentObj = (JSONObject) feedArray.get(i);
					CommentItem item = new CommentItem();
					item.setComment(commentObj.getString("content"));
					// The date is kept as received; the adapter multiplies it by 1000 to get
					// milliseconds.
					item.setDate(commentObj.getInt("date"));
					FeedUserItem user = new FeedUserItem();
					user.setUserName(commentObj.getString("username")); 
					user.setDisplayName(commentObj.getString("display")); 
					user.setThumb(commentObj.getString("thumb")); 
					
					// Set the user which posted the comment
					item.setUser(user);

					// add the comment to the item list
					commentItems.add(item); 
					
				}
			}
			// The adapter reads the same list, so this refresh is enough to show the new rows.
			listAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	private void scrollToBottom() {
		// Posting defers the selection to a later pass on the UI thread, so the item count it
		// reads is current then.
		theListView.post(new Runnable() {
		    @Override
		    public void run() {
		    	theListView.setSelection(theListView.getCount() - 1);
		    }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}

	private void startLoading() {
		isLoading = true;
		loadingView.setVisibility(View.VISIBLE);
	}

	private void stopLoading() {
		isLoading = false;
		loadingView.setVisibility(View.GONE);
	}
		
}
