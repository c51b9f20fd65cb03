/*
 * Shows one message conversation, or a compose screen that starts a new one, inside a single
 * fragment. The arguments pick the mode: an empty or missing id means compose mode, where
 * recipients are picked through a search box and the first send creates the conversation on the
 * server and switches this same fragment into conversation mode. In conversation mode the whole
 * thread is loaded once; after that a timer polls for entries newer than the last date seen, and a
 * shared paused flag stops polls from overlapping with sends and loads, while scrolling to the top
 * pages in older entries. A popup gallery lets the user pick a locally stored capture, process it
 * if needed and open it full screen; on return an upload is queued and shown as a message row.
 * List refreshes are held back until the enter animation ends, tracked by isAfterAnimation and
 * isPendingDisplay.
 */
package com.beltevik.fyuse.messaging;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.MJPEGUtils.MPEGUploadEncoder;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.CachedUsers;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FullScreenActivity;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.FyuseContainerHelper;
import com.beltevik.fyuse.FyuseProcessor;
import com.beltevik.fyuse.GalleryDataEntry;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.GlobalFlags;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.ImageAdapter;
import com.beltevik.fyuse.ProcessingCallback;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.UploadFyuseTask;
import com.beltevik.fyuse.UploadItemSettings;
import com.beltevik.fyuse.data.GalleryLocalItem;
import com.beltevik.fyuse.data.Message;
import com.beltevik.fyuse.feed.CustomGridView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.OnDetectScrollListener;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.log.LogIndicatorType;
import com.beltevik.fyuse.util.ParseUtils;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for displaying a conversation and for the new message page.
 */
public class MessagingFragment extends Fragment{

	private static final String TAG = "MessagingFragment";
	private static final boolean VERBOSE = false;

	private ListView messagingListView;
	private View sendLayout;
	private MessageAdapter messagesAdapter;
	private List<Message> messages;
	/**
	 * Static, so every instance of this fragment shares it. It holds the outgoing row added
	 * locally before the server confirms it; the next parseJsonMessages removes that row before
	 * appending server entries.
	 */
	private static Message lastMessageSent = null;
	private boolean isNewMessage = false;
	/**
	 * Each remote search increments this and captures the new value. A response is applied only
	 * while its captured value still matches, so a slower, earlier search cannot overwrite the
	 * results of a later one.
	 */
	private int searchSeq = 0;
	/**
	 * Base of the three message-fetch URLs; each builder appends the token, the conversation id
	 * and a paging parameter.
	 */
	final String MESSAGE_BASE_URL = "https://www.app-host.example/api/1.2/user/msg/get";
	/**
	 * Conversation id, sent as uid. It is empty in compose mode and is replaced by the server's id
	 * once creation succeeds.
	 */
	private String id = "";
	private String conversationName = "";
	private MultipleSelectionSearchAdapter searchAdapter;
	private NewMessageAutoCompleteTextView searchInput;
	private TextView usersTextView;

	private EditText postMessageContent;
	private TextView postMessageTextView;
	/**
	 * Null whenever no poll is scheduled; cancelTimer resets it so resumeWithVisibility knows to
	 * start a fresh one.
	 */
	private Timer timer;
	private boolean isLoadingLikes = false;
	private boolean reachedBottomLikes = false;
	private int likesOffset = 0;
	/**
	 * Fling threshold: a fling that starts on a row below this position can page in older
	 * messages.
	 */
	private final int messagesLimit = 32;
	/**
	 * False until the fragment's transition animator ends; adapter refreshes and top paging wait
	 * for it.
	 */
	private boolean isAfterAnimation = false;
	/**
	 * Set when data arrives before the animation has ended, so that onAnimationEnd refreshes the
	 * adapter once.
	 */
	private boolean isPendingDisplay = false;
	private boolean isIncludeListVisible = false;
	/**
	 * Date of the newest parsed entry, sent as the after parameter when polling. The timer only
	 * polls while this is non-zero.
	 */
	private long messageLastEntryDate = 0;
	/**
	 * True while a send or a fetch is in flight; the timer skips its poll while this is set.
	 */
	private boolean paused = false;
	private boolean isLoadingOldMessages = false;
	/**
	 * Set once a before-query returns no entries; further top paging then stops.
	 */
	private boolean reachedTop = false;
	private ArrayList<FeedUserItem> participants;
	private TextView titleView;
	private boolean receiveNotification;
	/**
	 * Date of the oldest displayed entry, sent as the before parameter when paging older messages.
	 */
	private long messageBeforeDate = 0;
	/**
	 * Stops the running-upload row from being appended more than once across refreshes.
	 */
	private boolean uploadMessageAdded = false;
	private View msgInclude;
	private View msgCamera;
	private View msgLocal;
	/**
	 * The include popup; it stays null until msgInclude is tapped for the first time.
	 */
	PopupWindow popupMessage;

	private CustomGridView gridView_ = null;

	/**
	 * Sorted ascending by directory name, while the grid shows it in reverse, so grid position p
	 * maps to index size - 1 - p.
	 */
	private List<GalleryDataEntry> dataEntries_;
	/**
	 * Static base directory of stored captures, filled in lazily by initGallery.
	 */
	private static File path_ = null;
	private ImageAdapter imageAdapter;
	int lastNumFiles = 0;

	AdapterView.OnItemClickListener clickListener;
	AdapterView.OnItemLongClickListener longClickListener;

	FyuseProcessor mFyuseProcessor = null;
	FyuseClass fyuseToProcess = null;
	String DEBUG_TAG = "MessagingFragment";
	/**
	 * Grid position of the last tapped gallery item; it stays -1 until a tap.
	 */
	int selectedIndex = -1;

	private View infoBtn;
	private UploadFyuseTask uploadFyuseTask = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Rebuilt on every view creation; parseJsonParticipants fills it, and the details screen
		// receives it.
		participants = new ArrayList<FeedUserItem>();
		Bundle bundle = getArguments();
		if (bundle != null){
			// An empty id selects compose mode; any other value opens that existing conversation.
			id = bundle.getString("id");
			if (id.isEmpty()){
				isNewMessage = true;
			}
			conversationName = bundle.getString("conversationName");
			receiveNotification = bundle.getBoolean("receiveNotification");
		} else {
			isNewMessage = true;
		}

		if (isNewMessage) {
			DLog.d("AppEvent", LogIndicatorType.FY_MESSAGING_NEW_CREATED.getMessage());
		} else {
			DLog.d("AppEvent", LogIndicatorType.FY_MESSAGING_OPENED.getMessage());
		}

		View messagingView = inflater.inflate(R.layout.messaging, container, false);
		sendLayout = messagingView.findViewById(R.id.sendLayout);
		// The filler behind the soft navigation bar is only needed on devices that have one.
		if (!UIHelper.hasNavBar(getActivity())){
			View navBarFiller = messagingView.findViewById(R.id.soft_ui_menu_background);
			navBarFiller.setVisibility(View.GONE);
		}
		messages = new ArrayList<Message>();
        messagingListView = (ListView) messagingView.findViewById(R.id.messagesList);

        messagesAdapter = new MessageAdapter((TabActivity) getActivity(), messages);
        messagingListView.setAdapter(messagesAdapter);

        // Of all these callbacks, only onTop and onFlingFromPosition act; the rest are left empty.
        OnDetectScrollListener onDetectScrollListener = new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onTouching() {

            }

            @Override
            public void onTop() {
	            // Pages in older entries only when no such load is running, the start of the
	            // thread has not been reached, and the enter animation has finished.
	            if (!isLoadingOldMessages && !reachedTop && isAfterAnimation) {
		            fetchOlderMessages(0);
	            }
            }

            @Override
            public void onOverScrolled(int scrollY) {

            }

            @Override
            public void onDownScrolling() {

            }

            @Override
            public void onFling() {

            }

	        @Override
	        public void onOverScrolledTop() {

	        }

	        @Override
            public void onFlingFromPosition(int position) {
	            hideKeyboard();
	            // With messagesLimit at 32, a fling that starts from row 10 loads older entries,
	            // while one from row 40 does not.
	            if(!isLoadingOldMessages && !reachedTop && (position < messagesLimit) && isAfterAnimation) {
	                fetchOlderMessages(position);
	            }
            }

            @Override
            public void onScrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStopped() {

            }

            @Override
            public void onScrollSlow() {

            }

            @Override
            public void onBottom() {

            }

            @Override
            public void onAlmostBottom() {

            }
        };

        messagingListView.setOnDetectScrollListener(onDetectScrollListener);

		postMessageTextView = (TextView) messagingView.findViewById(R.id.postButton);
		postMessageContent = (EditText) messagingView.findViewById(R.id.postMessageContent);
		postMessageContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus closes the include popup and clears its flag, so the next tap on
				// msgInclude opens a fresh popup instead of toggling.
				if (hasFocus) {
					isIncludeListVisible = false;
					if (popupMessage != null) {
						popupMessage.dismiss();
					}
					ComponentUtils.showSoftKeyboard(getActivity());
				}
			}
		});

		msgInclude = messagingView.findViewById(R.id.msgInclude);
		msgInclude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentUtils.showSoftKeyboard(getActivity());
				// Toggles the popup: when it is hidden, a new PopupWindow is built and anchored
				// below msgInclude; when it is showing, it is dismissed.
				if (isIncludeListVisible) {
					isIncludeListVisible = false;
					if (popupMessage != null) {
						popupMessage.dismiss();
					}
				} else {
					View popupView = inflater.inflate(R.layout.message_include_fyuse, null);
					popupMessage = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					popupMessage.setContentView(popupView);
					popupMessage.showAsDropDown(msgInclude, 0, 0);
					isIncludeListVisible = true;

					// The local grid stays hidden until msgLocal is tapped; each such tap rebuilds
					// the gallery through initGallery.
					gridView_ = (CustomGridView)popupView.findViewById(R.id.local_grid_view);
					gridView_.setVisibility(View.GONE);

					msgCamera = popupView.findViewById(R.id.msgCamera);
					msgCamera.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					msgLocal = popupView.findViewById(R.id.msgLocal);
					msgLocal.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gridView_.setVisibility(View.VISIBLE);
							initGallery();
						}
					});

				}
			}
		});

        usersTextView = (TextView)messagingView.findViewById(R.id.users);
		View backBtn = messagingView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the keyboard and the popup before delegating to the activity's back
				// handling.
				hideKeyboard();
				if (getActivity() != null){
					getActivity().onBackPressed();
				}
			}
		});
		infoBtn = messagingView.findViewById(R.id.infoBtn);
		titleView = (TextView) messagingView.findViewById(R.id.title);

        searchInput = (NewMessageAutoCompleteTextView) messagingView.findViewById(R.id.searchInput);
        // Adds the filter variation and no-suggestions flags to the existing input type, so the
        // recipient box gets no text suggestions.
        searchInput.setInputType(searchInput.getInputType() | 0x00080000 |
                InputType.TYPE_TEXT_VARIATION_FILTER |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        searchInput.setThreshold(0);

        searchAdapter = new MultipleSelectionSearchAdapter(getActivity(), R.layout.search_result);

        searchInput.setAdapter(searchAdapter);
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The signed-in user cannot be picked as a recipient; the typed text is cleared
                // whether or not a user was added.
                FeedUserItem userItem = searchAdapter.getUser(position);
                String userName = userItem.getUserName();
                if (!userName.equals(AppController.getInstance().getMe().getUsername())) {
                    searchAdapter.addToSelected(userItem);
                    searchAdapter.notifyDataSetChanged();
                    usersTextView.setText(getDisplayUserNames());
                    updateSendLayoutVisibility();
                }
                searchInput.setText("");
            }
        });

		View.OnClickListener openMenu = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the dropdown only when it is not already showing and the box lacks focus.
				// The same listener is shared by four views.
				if (!searchInput.isPopupShowingPublic() && !searchInput.isFocused()) {
					searchInput.showDropDown();
				}
			}
		};

		View anchor = messagingView.findViewById(R.id.anchor);
		View background = messagingView.findViewById(R.id.background);

        searchInput.setOnClickListener(openMenu);
        anchor.setOnClickListener(openMenu);
        usersTextView.setOnClickListener(openMenu);
        background.setOnClickListener(openMenu);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit reruns the search, so the suggestions follow the typed text.
                searchForString(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Replaces the openMenu listener set on searchInput above, so a tap on the box itself
        // reruns the search instead.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForString(searchInput.getText().toString());
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Key-up and other non-down events are reported as handled. Down events return
                // false, so normal editing still happens; a delete on an empty box also removes
                // the most recently chosen recipient.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL && searchInput.getText().toString().isEmpty()) {
                    searchAdapter.removeLastSelectedUser();
                    usersTextView.setText(getDisplayUserNames());
                    searchAdapter.notifyDataSetChanged();
                    updateSendLayoutVisibility();
                    setDropDownHeight();
                }
                return handled;
            }

        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done closes the dropdown and moves focus to the message box, but only when that
                // box is shown.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchInput.dismissDropDown();
                    if ((postMessageContent != null) && (postMessageContent.getVisibility() == View.VISIBLE)) {
                        postMessageContent.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        Point pointSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(pointSize);
        // The dropdown spans the full display width in pixels.
        searchInput.setDropDownWidth(pointSize.x);

        updateSendLayoutVisibility();

        setUI();

		// An existing conversation loads its full thread right away; compose mode waits until the
		// conversation has been created.
		if (!isNewMessage) {
			fetchMessages(true);
		}

		return messagingView;
	}

	private void setTitle() {
		// Falls back to the generic messages title when the server gives no name, or an empty one.
		if ((conversationName != null) && (!conversationName.isEmpty())) {
			titleView.setText(conversationName);
		} else {
			titleView.setText(getResources().getString(R.string.m_MESSAGES));
		}
	}

	/**
	 * Configure the UI based on if this is a new message. If not new, configure the conversation name etc.
	 */
	private void setUI() {
		// Runs again from startConversation after creation succeeds; each call installs new click
		// listeners, replacing the ones that decide how the post button sends.
		if (isNewMessage){
			infoBtn.setVisibility(View.INVISIBLE);
			titleView.setText(getResources().getString(R.string.m_NEW_MESSAGE).toUpperCase());
			searchInput.setVisibility(View.VISIBLE);
			postMessageTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compose mode needs more than one character: "a" shows a toast, while "ab"
					// creates the conversation.
					if (postMessageContent.getText() != null && postMessageContent.getText().length() > 1) {
						startConversation();
					} else {
						ComponentUtils.showToast(getActivity(), getResources().getString(R.string.m_COMMENTS_SHORT_COMMENT));
					}
				}
			});
		} else {
			searchInput.dismissDropDown();
			searchInput.setVisibility(View.INVISIBLE);
			infoBtn.setVisibility(View.VISIBLE);
			setTitle();
			infoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					bundle.putString("conversationName", conversationName);
					bundle.putBoolean("receiveNotification", receiveNotification);
					bundle.putSerializable("participants", participants);
					Fragment newFragment = new MessageDetailsFragment();
					newFragment.setArguments(bundle);
					ComponentUtils.transactionToFragment(newFragment, getActivity(), "message_details");
				}
			});
			postMessageTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In an existing conversation, any non-empty text is posted.
					if (!postMessageContent.getText().toString().isEmpty()) {
						postMessage();
					}
				}
			});
		}

	}

	/**
	 * Start a timer to fetch new messages periodically.
	 */
	private void startTimer() {
		// The Handler is bound to the thread that calls this, normally the UI thread. Timer tasks
		// run on a background thread, so the fetch, which touches views, is posted back through
		// it.
		final Handler handler = new Handler();
		timer = new Timer();
		paused = false;
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				if (!paused){
					// Stays quiet until a first load has recorded an entry date, or until
					// startConversation sets a placeholder date.
					if (messageLastEntryDate != 0) {
						handler.post(new Runnable() {
							public void run() {
								try {
										fetchMessages(false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		};
		// First run happens right away, then every POLLING_INTERVAL_MESSAGES milliseconds.
		timer.schedule(doAsynchronousTask, 0, GlobalConstants.POLLING_INTERVAL_MESSAGES);
	}

	/**
	 * Adds the outgoing row at once, before the server replies, and pauses polling until the
	 * request finishes.
	 */
	private void postMessage() {
		final Message message = new Message();
		message.setTextBody(postMessageContent.getText().toString());
		postMessageContent.setText("");
		message.setMessType(MessType.DIRECTION_OUTGOING);
		messages.add(message);
		lastMessageSent = message;
		messagesAdapter.notifyDataSetChanged();
		paused = true;

		// The reply endpoint takes the access token and a key from RestApi.keyForWeb in its query
		// string.
		String url = "https://www.app-host.example/api/1.3/user/msg/reply?access_token=" + AppController.getInstance().getToken()+ "&key=" + RestApi.keyForWeb(null);

		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// On success the local row stays in place until the next message parse swaps it
				// for the server entries.
				paused = false;
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				paused = false;
				// On failure the local row is removed; the text goes back into the box only if the
				// box is still empty, so anything typed since is kept.
				messages.remove(message);
				if (lastMessageSent == message) {
					lastMessageSent = null;
				}
				messagesAdapter.notifyDataSetChanged();
				if (postMessageContent.getText().toString().isEmpty()) {
					postMessageContent.setText(message.getTextBody());
				}
			}
		};
		StringRequest jsonReq = new StringRequest(
				Request.Method.POST, url,
				successListener, errorListener)
		{
			// Sent as POST form fields: uid is the conversation id and cnt is the message text.
			protected Map<String, String> getParams() {

				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", id);
				map.put("cnt", message.getTextBody());
				return map;
			}
		};
		AppController.getInstance().addToRequestQueue(jsonReq);
	}


	@Override
    public void onResume(){
        super.onResume();
        // Polling and participant refresh start only while the fragment is actually visible.
        if (isVisible()){
            resumeWithVisibility();
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		// Polling stops as soon as the fragment pauses; onStop calls this again, and the null
		// check turns that second call into a no-op.
		cancelTimer();
	}

	@Override
	public void onStop(){
		super.onStop();
		cancelTimer();
	}

	private void cancelTimer(){
		//only cancel the timer if it was not previously canceled
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

    private void resumeWithVisibility(){
	    // Registers this list as the active list view with AppController, then hides the action
	    // bar, starts polling if stopped, and refreshes participants for existing conversations.
	    AppController.getInstance().setActiveListView(messagingListView);
	    if (getActivity() != null){
		    getActivity().getActionBar().hide();

	        if (timer == null){
	            startTimer();
	        }
	        if (!isNewMessage) {
		        fetchParticipants();
	        }
        }
    }


    /**
     * Fetch messages. On refresh it replaces all displayed messages, otherwise it appends the newer ones.
     * @param isRefresh whether to reload the whole conversation
     */
	private void fetchMessages(final boolean isRefresh){
		// A refresh clears the rows first, so the response rebuilds the whole thread from the
		// oldest entry.
		if (isRefresh && (messages.size() > 0)) {
			messages.clear();
			messagesAdapter.notifyDataSetChanged();
		}

		// Blocks the timer from stacking polls; both listeners clear the flag again.
		paused = true;
		String url = isRefresh ? getMessageNowURL() : getMessageContinueUrl();

		cJsonObjectRequest jsonReq = new cJsonObjectRequest(
			Request.Method.GET,
			url,
			null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					paused = false;
					if (response != null) {
						parseJsonMessages(response, isRefresh);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					paused = false;
				}
			}
		);
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

    /**
     * Older messages are loaded as the user scrolls to the top.
     */
	private void fetchOlderMessages(final int position) {
		isLoadingOldMessages = true;
		// Requests entries older than messageBeforeDate; isLoadingOldMessages stays set until
		// either listener runs.
		String url = getMessageBeforeUrl();

		cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
				url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						isLoadingOldMessages = false;
						if (response != null) {
							parseOlderJsonMessages(response, position);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isLoadingOldMessages = false;
			}
		}
		);

		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	private String getMessageNowURL(){
		// Full load: token and conversation id only; read=1 appears on all three fetch URLs.
		return MESSAGE_BASE_URL + "?access_token=" + AppController.getInstance().getToken() +
				"&uid=" + id + "&read=1";
	}

	private String getMessageContinueUrl(){
		// Poll: after carries the newest date seen, so only later entries come back.
		return MESSAGE_BASE_URL + "?access_token=" + AppController.getInstance().getToken() +
				"&uid=" + id + "&after=" + messageLastEntryDate + "&read=1";
	}

	private String getMessageBeforeUrl(){
		// Paging: before carries the oldest displayed date.
		return MESSAGE_BASE_URL + "?access_token=" + AppController.getInstance().getToken() +
				"&uid=" + id + "&before=" + messageBeforeDate + "&read=1";
	}

    private void parseJsonMessages(JSONObject response, boolean isRefresh) {

	    // Drops the locally added outgoing row before appending entries, so the list holds server
	    // entries plus at most the upload row.
	    if (lastMessageSent != null){
		    messages.remove(lastMessageSent);
		    lastMessageSent = null;
		    messagesAdapter.notifyDataSetChanged();
	    }
        try {
            if (response.getInt("success") > 0) {

                JSONArray entriesArray;
	            // When there is no entries array, the whole response object is parsed as a single
	            // entry.
	            try {
		            entriesArray = response.getJSONArray("entries");
	            } catch(JSONException e){
		            entriesArray = new JSONArray();
		            entriesArray.put(response);
	            }
                if (entriesArray.length() > 0) {
	                // Entries are taken as oldest first: with dates 100, 200 and 300 on a refresh,
	                // messageBeforeDate becomes 100, messageLastEntryDate becomes 300, and the
	                // next poll asks for after=300.
	                for (int i = 0; i < entriesArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) entriesArray.get(i);
						Message message = ParseUtils.parseMessage(jsonObject);
		                if (isRefresh && i==0){
			                messageBeforeDate = message.getDate();
		                }
		                messageLastEntryDate = message.getDate();
	                    messages.add(message);
                    }
	                // Before the enter animation has ended, only a pending flag is set. After it,
	                // polls scroll to the newest row and refetch participants when that row
	                // reports someone being added.
	                if (isAfterAnimation) {
		                messagesAdapter.notifyDataSetChanged();
		                if (!isRefresh) {
			                messagingListView.smoothScrollToPosition(messages.size() - 1);

			                //Refresh participants, after adding someone
			                Message m = messages.get(messages.size() - 1);
			                if (m.getMessType() == MessType.INFORMATION && m.getMessageType() == MessageType.ADDED_TO_CONVERSATION) {
				                fetchParticipants();
			                }
		                }
	                } else {
		                isPendingDisplay = true;
	                }
                }
	            // A refresh clears every row, including the upload row; onActivityResult resets
	            // uploadMessageAdded, so the row is appended once more at the end while the task
	            // is still running.
	            if (uploadFyuseTask != null && uploadFyuseTask.getStatus() == AsyncTask.Status.RUNNING && !uploadMessageAdded){
		            uploadMessageAdded = true;
					Message message = new Message();
		            message.setMessType(MessType.FYUSE_UPLOAD);
		            message.setUploadFyuseTask(uploadFyuseTask);
		            message.setThumb(IOHelper.getFyuseDirectory() + File.separator + uploadFyuseTask.getFyuseId() + File.separator + GlobalConstants.g_THUMBNAIL_SMALL);
					messages.add(message);
		            messagesAdapter.notifyDataSetChanged();
	            }
            }

        } catch (JSONException e) {
        }
    }

	private void parseOlderJsonMessages(JSONObject response, int position) {

		try {
			if (response.getInt("success") > 0) {

				JSONArray entriesArray;
				try {
					entriesArray = response.getJSONArray("entries");
				} catch(JSONException e){
					entriesArray = new JSONArray();
					entriesArray.put(response);
				}
				if (entriesArray.length() > 0) {
					// Walks the entries backwards, inserting each at the front, so the final order
					// matches the response. For [50, 60, 70], 70 goes in first and 50 last, giving
					// 50, 60, 70 ahead of the existing rows; entry 0 becomes the new
					// messageBeforeDate.
					for (int i = entriesArray.length() - 1; i >= 0; i--) {
						JSONObject jsonObject = (JSONObject) entriesArray.get(i);
						Message message = ParseUtils.parseMessage(jsonObject);
						if (i == 0){
							messageBeforeDate = message.getDate();
						}
						messages.add(0, message);
					}

					messagesAdapter.notifyDataSetChanged();
				} else {
					// An empty page means there is nothing older, so top paging stops.
					reachedTop = true;
				}
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * Errors are ignored, and the current participant list and title stay as they are.
	 */
	private void fetchParticipants() {
		String url = "https://www.app-host.example/api/1.2/user/msg/participants?access_token=" +
				AppController.getInstance().getToken() + "&uid=" + id;

		cJsonObjectRequest jsonReq = new cJsonObjectRequest(
				Request.Method.GET,
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null) {
							parseJsonParticipants(response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}
		);
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	private void parseJsonParticipants(JSONObject response) {
		// getResources needs the fragment to be attached, and the response can arrive after it has
		// been detached.
		if (!isAdded()){
			return;
		}
		try {
			if (response.getInt("success") > 0) {

				// The server's conversation name, when present, replaces the one passed in the
				// arguments.
				if (response.has("n")) {
					conversationName = response.getString("n");
					setTitle();
				}

				JSONArray entriesArray;
				try {
					entriesArray = response.getJSONArray("entries");
				} catch(JSONException e){
					entriesArray = new JSONArray();
					entriesArray.put(response);
				}
				if (entriesArray.length() > 0) {
					// The list is rebuilt from scratch; each participant is also pushed to the top
					// of the cached users, which the recipient search later reads.
					participants.clear();
					StringBuilder sb = new StringBuilder(getResources().getString(R.string.m_TO));
					sb.append(" ");
					final int namesStart = sb.length();
					for (int i = 0; i < entriesArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) entriesArray.get(i);
						String name = jsonObject.getString("d");
						FeedUserItem item = new FeedUserItem();
						item.setDisplayName(name);
						item.setUserName(jsonObject.getString("u"));
						if (jsonObject.has("i")) {
							item.setThumb(jsonObject.getString("i"));
						}
						if (jsonObject.has("c")) {
							item.setDescription(jsonObject.getString("c"));
						}
                        if (jsonObject.has("fi")){
                            item.setYouFollowing(jsonObject.getInt("fi") > 0);
                        }
						participants.add(item);
                        AppController.getInstance().getCachedUsers().addToTop(item);

						// Skips the current user, matched by display name. For Ann, the user and
						// Bob, the text reads the m_TO string followed by "Ann, Bob"; comparing
						// against namesStart keeps a comma from leading the list.
						if (!AppController.getInstance().getMe().getName().equals(name)) {
							if (sb.length() > namesStart) {
								sb.append(", ");
							}
							sb.append(name);
						}
					}

					messagesAdapter.setParticipants(participants);
					if (isAfterAnimation) {
						messagesAdapter.notifyDataSetChanged();
					} else {
						isPendingDisplay = true;
					}

					usersTextView.setText(sb.toString());
				}

			}
		} catch (JSONException e) {
		}
	}

	@Override
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
		// A missing animation resource throws NotFoundException, which is caught, and null is
		// returned with no listener attached.
		Animator anim = null;
		try {
			anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
			anim.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					isAfterAnimation = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// On entry it flushes any refresh held back during the animation, and in
					// compose mode it opens recipient search.
					isAfterAnimation = true;
					messagesAdapter.setAfterAnimation(true);
					if (enter) {
						if (isPendingDisplay && messagesAdapter != null) {
							isPendingDisplay = false;
							messagesAdapter.notifyDataSetChanged();
						}

						if (isNewMessage){
							invite();
						}
					}
				}
			});
		} catch (Resources.NotFoundException e) {
		}
		return anim;
	}

	public void initGallery() {
		// Clears the global gallery-changed flag, builds a new adapter and processor, and fills
		// the grid from the capture directory.
		GlobalFlags.galleryChanged = false;
		imageAdapter = new ImageAdapter(getActivity());
		if (path_ == null) {
			path_ = new File(IOHelper.getFyuseDirectory());
		}
		if (dataEntries_ == null) {
			dataEntries_ = new ArrayList<GalleryDataEntry>();
		}

		setImageList(0);

		mFyuseProcessor = new FyuseProcessor(getActivity(), true);

		clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, int position, final long itemId) {
				// Removes the click listener so taps are ignored while processing runs;
				// onProcessingFinished or onActivityResult puts it back.
				selectedIndex = position;
				gridView_.setOnItemClickListener(null);

				//if files are already processed, just send the path to the full screen activity
				File fyuseMjpegFile = new File(IOHelper.getFyuseDirectory() + File.separator + dataEntries_.get(dataEntries_.size()-1-selectedIndex).directory + File.separator + GlobalConstants.g_FYUSE_MJPEG);
				File fyuseIndexFile = new File(IOHelper.getFyuseDirectory() + File.separator + dataEntries_.get(dataEntries_.size()-1-selectedIndex).directory + File.separator + GlobalConstants.g_FYUSE_MJPEG_INDEX);
				// An entry whose MJPEG file and index file both exist counts as processed and goes
				// straight to full screen.
				if(fyuseMjpegFile.exists() && fyuseIndexFile.exists()){
					dataEntries_.get(dataEntries_.size()-1-selectedIndex).isProcessed = true;
				}

				if(!dataEntries_.get(dataEntries_.size()-1-selectedIndex).isProcessed){

					if (fyuseToProcess == null){
						fyuseToProcess= new FyuseClass();
					}

					String loadFilePath = IOHelper.getFyuseDirectory() + File.separator + dataEntries_.get(dataEntries_.size()-1-position).directory;
					// When IOHelper.isSDK() is true, the capture's container files are unpacked
					// before they are read.
					if (IOHelper.isSDK()) {
						FyuseContainerHelper.unpackFyuseFiles(loadFilePath);
					}
					if(!fyuseToProcess.readFromFilePath(loadFilePath)){
					}

					// begin processing on fyuse
					mFyuseProcessor.processEntry(fyuseToProcess, IOHelper.getFyuseDirectory(), dataEntries_.get(dataEntries_.size()-1-position).directory,
							GlobalConstants.g_FYUSE_RAW, GlobalConstants.g_FYUSE_MJPEG, GlobalConstants.g_FYUSE_MJPEG_INDEX, new ProcessingCallback() {
								@Override
								public void onProgress(int currentProgress, int maxProgress, String fyuseId) {
								}
								@Override
								public void onProgress(int currentProgress, int maxProgress) {
								}
								@Override
								public void onProcessingFinished(String result, int error) {
									onProcessingFinished(result);
								}
								@Override
								public void onProcessingFinished(String result){
									// The processed object is released so the next tap builds a
									// new one; the grid's click handling is restored whatever the
									// result.
									if (fyuseToProcess != null){
										fyuseToProcess.delete();
										fyuseToProcess = null;
									}

									gridView_.setOnItemClickListener(clickListener);
									// Only the exact result string "Success" opens the viewer;
									// anything else asks whether to reprocess or delete.
									if(result.equals("Success")){
										// Start full screen activity for processed fyuse
										startFullscreenActivity();
									}else{
										// Present prompt dialog for user to select what to do when fyuse is corrupted
										final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which){
													case DialogInterface.BUTTON_POSITIVE:
														//Yes button clicked - reprocess fyuse
														dataEntries_.get(dataEntries_.size()-1-selectedIndex).isProcessed = false;
														onItemClick(parent, v, selectedIndex, itemId);
														break;
													case DialogInterface.BUTTON_NEGATIVE:
														//No button clicked - delete fyuse
														File deleteDir = new File(IOHelper.getFyuseDirectory() + File.separator + dataEntries_.get(dataEntries_.size()-1-selectedIndex).directory);
														if (deleteDir.isDirectory()){
															String[] children = deleteDir.list();
															for (int i = 0; i < children.length; i++){
																new File(deleteDir, children[i]).delete();
															}
															deleteDir.delete();
														}
														setImageList(0);
														break;
												}
											}
										};
										// The dialog is built on the UI thread through
										// runOnUiThread.
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setMessage("Fyuse is corrupted.").setPositiveButton("Reprocess", dialogClickListener)
														.setNegativeButton("Delete", dialogClickListener).show();
											}
										});
									}
								}
								@Override
								public void onProcessingFinished(String result, String fyuseId) {
									DLog.d("AppEvent", LogIndicatorType.FY_FYUSE_PROCESSED.getMessage()+fyuseId);
									onProcessingFinished(result);
								}

								@Override
								public void onProgress(int currentProgress, int maxProgress, String fyuseId,
                                                       Bitmap mJpegBitmap, VisualizationMeshStorage meshStorage, int poleNo) {

								}
							});
				}else{
					// Already processed entries skip straight to the viewer.
					startFullscreenActivity();
				}
			}};

		gridView_.setOnItemClickListener(clickListener);
		gridView_.setAdapter(imageAdapter);
		// Grid taps go through clickListener, which is removed while processing runs.
		gridView_.setChoiceMode(gridView_.CHOICE_MODE_MULTIPLE);
	}


	/**
	 * Refresh the image list from the fyuse directory.
	 */
	public void setImageList(int numLastFyusesRecorded) {
		// When the directory is missing, the grid still gets the adapter, but no entries are added
		// to it.
		if (path_.exists()) {
			populateGallery();
			lastNumFiles = dataEntries_.size();
			imageAdapter.resetList();
			if (dataEntries_.size() > 0) {
				// Walks backwards so newer directories come first, and so removing an entry
				// without a readable thumbnail leaves lower indices, and the position mapping,
				// valid.
				for (int i = (dataEntries_.size() - 1); i >= 0; i--) {
					Bitmap currentBitmap = null;
					try {
						currentBitmap = BitmapFactory.decodeFile(path_.getPath() + File.separator + dataEntries_.get(i).directory + File.separator + GlobalConstants.g_THUMBNAIL_SMALL);
						if (currentBitmap != null) {
							GalleryLocalItem item = new GalleryLocalItem();
							item.setBitmap(currentBitmap);
							item.setUploaded(dataEntries_.get(i).isUploaded);
							imageAdapter.addToList(item);
						} else {
							dataEntries_.remove(i);
						}
					}
					catch (Exception e) {
						DLog.e("setImageList", "Exception: "+e.toString());
					}
				}
			}
		}

		gridView_.setAdapter(imageAdapter);
	}

	/**
	 * Creates and starts new FullScreen activity on local processed Fyuse.
	 */
	void startFullscreenActivity(){
		Intent fullscreenIntent = new Intent(getActivity(), FullScreenActivity.class);
		// Uses the same reversed mapping from selectedIndex as the grid listener.
		String filepath = dataEntries_.get(dataEntries_.size()-1-selectedIndex).directory;
		fullscreenIntent.putExtra("fyuse_id", filepath);
		fullscreenIntent.putExtra("fyuse_dir", IOHelper.getFyuseDirectory());
		fullscreenIntent.putExtra("creator", "Message");

		// Request code 100 is the one onActivityResult handles.
		startActivityForResult(fullscreenIntent, 100);
	}

	/**
	 * Populates the gallery with the list of files in the fyuse directory
	 */
	private void populateGallery() {
		// Clears the entries first, so each call rebuilds them from the directory listing.
		dataEntries_.clear();
		String[] items = null;
		// list() returns null when the path cannot be listed; the gallery then stays empty.
		items = path_.list();
		if (items != null) {
			// Sorting by directory name fixes the order that the grid index mapping relies on.
			Arrays.sort(items);
			for (int i = 0; i < items.length; i++) {
				File test = new File(path_.getPath() + File.separator + items[i] + File.separator + GlobalConstants.g_THUMBNAIL_SMALL);
				if (test.exists()) {
					GalleryDataEntry dataEntry = new GalleryDataEntry();
					dataEntry.directory = items[i];
					// A marker file inside the capture directory flags it as already uploaded.
					File test2 = new File(path_.getPath() + File.separator + items[i] + File.separator + "uploaded.txt");
					if(test2.exists()) {
						dataEntry.isUploaded = true;
					}
					dataEntries_.add(dataEntry);
				}
			}
		}
	}

	/**
	 * Hide the soft keyboard
	 */
	private void hideKeyboard() {
		// Clears the popup flag so the next include tap opens a new popup.
		isIncludeListVisible = false;
		if (getActivity() != null){
			ComponentUtils.hideSoftKeyboard(getActivity());
		}
		if (popupMessage != null) {
			if(getView()!=null){
				// With a view attached, the popup is dismissed 500 ms later, and the posted task
				// checks the field again before dismissing; without a view it is dismissed at
				// once.
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (popupMessage != null){
							popupMessage.dismiss();
						}
					}
				}, 500);
			}else{
				popupMessage.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		//make sure the keyboard is dismissed.
		hideKeyboard();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		//make sure the keyboard is dismissed.
		hideKeyboard();
		super.onDestroyView();
	}

	/**
	 * implement callback which fires when full screen activity terminates
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Restores gallery taps that were turned off when an item was chosen.
		gridView_.setOnItemClickListener(clickListener);
		String directory = "";
		int numSlices;
		switch(requestCode) {
			case 100:
				if(resultCode == Activity.RESULT_OK){
					directory = data.getStringExtra("fullscreen_return_upload_fyuse_dir");
					numSlices = data.getIntExtra("fullscreen_return_upload_fyuse_slices", 1);
					// Only a result that names a non-empty directory starts an upload.
					if (directory!= null && !directory.equals("")) {
						// dismiss keyboard and popup
						hideKeyboard();
						UploadItemSettings uploadItemSettings = new UploadItemSettings();
						// The upload is tied to the current conversation id; in compose mode that
						// id is still empty until startConversation succeeds and passes the new
						// one on.
						uploadItemSettings.setMessageUID(id);
						uploadFyuseTask = new UploadFyuseTask(uploadItemSettings, directory, numSlices,
								IOHelper.calculateTotalBytesToBeUploaded(directory, numSlices), "m", IOHelper.BAD_ENCODER_FLAG, "");

						Message message = new Message();
						message.setMessType(MessType.FYUSE_UPLOAD);
						message.setUploadFyuseTask(uploadFyuseTask);
						message.setThumb(IOHelper.getFyuseDirectory() + File.separator + directory + File.separator + GlobalConstants.g_THUMBNAIL_SMALL);
						messages.add(message);
						// Marked as the last sent row, so the next parse removes it;
						// parseJsonMessages then appends the upload row again while the task runs.
						lastMessageSent = message;
						uploadMessageAdded = false;
						// sent by the viewer's share press: its files are made as it goes, and it
						// does not wait for another press
						uploadFyuseTask.buttonPressed = true;
						// The upload task runs on the shared thread pool, while MPEGUploadEncoder
						// runs on its own thread and is given the same task.
						uploadFyuseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						new Thread(new MPEGUploadEncoder(directory, uploadFyuseTask)).start();
						messagesAdapter.notifyDataSetChanged();


						if (isNewMessage) {
							// In compose mode, the conversation is created with the capture
							// instead of text.
							startConversation(true);
						}
					}
				}
				break;
		}
	}

	private void updateSendLayoutVisibility() {
		if (isNewMessage) {
			// In compose mode, the send area appears only once at least one recipient has been
			// chosen.
			sendLayout.setVisibility(searchAdapter.getSelectedUserList().size() > 0 ? View.VISIBLE : View.GONE);
		}
		else {
			sendLayout.setVisibility(View.VISIBLE);
		}
	}

	private void invite() {
		searchInput.requestFocus();
		searchInput.didTouchFocusSelect();
		ComponentUtils.showSoftKeyboard(getActivity());
		// An empty search shows the cached users, so suggestions appear before any typing.
		searchForString("");
	}

	private void setDropDownHeight() {
		Rect r = new Rect();
		View rootview = this.getActivity().getWindow().getDecorView();
		rootview.getWindowVisibleDisplayFrame(r);

		if (searchAdapter.isSelectedUserListEmpty()) {
			// Height is the visible window frame minus 96 dp, and 48 dp more once recipients are
			// shown. At density 3 with a 1800 px frame: 1800 - 288 = 1512, or 1368 with
			// recipients.
			searchInput.setDropDownHeight(r.height() - UIHelper.convertDpToPixel(96.f));
		} else {
			searchInput.setDropDownHeight(r.height()-UIHelper.convertDpToPixel(96.f) - UIHelper.convertDpToPixel(48.f));
		}
		searchInput.setDropDownVerticalOffset(-1);
	}

	private void searchForString(String searchString) {
		setDropDownHeight();
		// Under two characters, the cached users are filtered locally and no request is made.
		if (searchString.length() < 2) {
			searchAdapter.clear();
            CachedUsers cachedUsers = AppController.getInstance().getCachedUsers();
			searchAdapter.setUserList(cachedUsers.getFilteredList(searchString));
		} else {
			// fetch result from RESTfull API and cache the result first
			String query;
			try{
				// The query is URL-encoded; if UTF-8 is unsupported, the raw text is sent instead.
				query = URLEncoder.encode(searchString, "UTF-8");
			}catch (UnsupportedEncodingException e){
				query = searchString;
			}
			String url = "https://www.app-host.example/api/1.1/";
			url += "user/";
			url += "search?access_token=" + AppController.getInstance().getToken()
					+ "&offset=0&query=" + query;
			// Captured so that only the latest search's response is applied.
			final int seq = ++searchSeq;

			cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
					url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (response != null && seq == searchSeq){
								parseSearchResponse(response);
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}
			);
			AppController.getInstance().addToRequestQueue(jsonReq);
		}
	}

	private void parseSearchResponse(JSONObject response) {
		try {
            JSONArray entries, tags;
			if (response.getInt("success") > 0) {
                // A tags array fills the list with plain strings. Without one, getJSONArray
                // throws, and the user entries are read instead.
                try {
                    tags = response.getJSONArray("tags");
                    searchAdapter.clear();
                    for(int i = 0; i < tags.length(); i++) {
                        searchAdapter.add(tags.getString(i));
                    }
                    searchAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    searchAdapter.clear();
                    entries = response.getJSONArray("entries");
                    for (int i = 0; i < entries.length(); i++) {
						JSONObject jsonObject = (JSONObject) entries.get(i);
                        FeedUserItem userItem = new FeedUserItem();
                        userItem.setDisplayName(jsonObject.getString("display"));
                        userItem.setThumb(jsonObject.getString("thumb"));
                        userItem.setUserName(jsonObject.getString("username"));
                        try {
                            // Users without a v field keep the adapter item's default verified
                            // state.
                            userItem.setVerified((jsonObject.getInt("v")==1));
                        } catch (JSONException e2){

                        }

						// Every search result is also cached, so short queries later find it
						// locally.
						AppController.getInstance().getCachedUsers().add(userItem);
                        searchAdapter.add(userItem);
                    }
                    searchAdapter.notifyDataSetChanged();
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void startConversation() {
		startConversation(false);
	}

	private void startConversation(final boolean isFyuse){
		// Read before the box is cleared further down; the error listener restores it.
		final String message = postMessageContent.getText().toString();
		// A placeholder date lets polling run again once the pause is lifted; the error path sets
		// it back to zero.
		messageLastEntryDate = 1;
		paused = true;
		String url = "https://www.app-host.example/api/1.3/user/msg/make?access_token=" + AppController.getInstance().getToken()+ "&key=" + RestApi.keyForWeb(null);
		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.getInt("success") > 0) {
							String newId = jsonObject.getString("id");
							if (newId != null) {
								// The server's id turns this screen into the conversation: a
								// running upload gets the id, the UI switches mode, and the thread
								// and participants load.
								id = newId;
								if (uploadFyuseTask != null){
									uploadFyuseTask.setMessageUID(id);
								}
								isNewMessage = false;
								setUI();
								fetchMessages(true);
								fetchParticipants();


							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "startConversation onErrorResponse" + error);
				messageLastEntryDate = 0;
				paused = false;
				// Text is restored only for text sends, and only when the box is still empty.
				if (!isFyuse && postMessageContent.getText().toString().isEmpty()) {
					postMessageContent.setText(message);
				}
			}
		};
		StringRequest jsonReq = new StringRequest(
				Request.Method.POST, url,
				successListener, errorListener)
		{
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// Recipients are joined by "~"; a text send adds cnt, while a capture send adds a
				// fixed uid value instead.
				map.put("users", getUserNames());
				if (!isFyuse) {
					map.put("cnt", message);
				} else {
					map.put("uid", "1234");
				}
				return map;
			}
		};
		AppController.getInstance().addToRequestQueue(jsonReq);
		// Cleared right after queueing; the text is kept in message for the request and for error
		// recovery.
		searchInput.dismissDropDown();

		postMessageContent.setText("");
	}

	private String getUserNames(){
		StringBuilder sb = new StringBuilder();
		List<FeedUserItem> list = searchAdapter.getSelectedUserList();
		// Separator goes only between names: [ann, bob] gives "ann~bob".
		for (int i = 0; i<list.size(); i++){
			sb.append(list.get(i).getUserName());
			if (i < list.size() - 1){
				sb.append("~");
			}
		}
		return sb.toString();
	}

	private String getDisplayUserNames(){
		// The m_TO string, then each display name followed by ", ", including after the last name,
		// such as "Ann, Bob, ".
		StringBuilder sb = new StringBuilder(getResources().getString(R.string.m_TO));
		sb.append(" ");
		List<FeedUserItem> list = searchAdapter.getSelectedUserList();
		for (int i = 0; i<list.size(); i++){
			sb.append(list.get(i).getDisplayName());
			sb.append(", ");
		}
		return sb.toString();
	}
}
