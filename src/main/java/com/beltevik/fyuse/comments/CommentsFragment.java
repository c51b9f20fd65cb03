/*
 * Shows the comments for one item, loads them in pages from the comment endpoint, and posts new
 * comments typed into an autocomplete field. Typing "@" starts a user search whose results fill
 * the dropdown adapter. A complete "@[username~display]]" token is recorded in two parallel lists
 * and shown in the field as a coloured "@display"; postComment turns these back into tokens before
 * sending. All requests go through the shared Volley queue. A successful post resets offset,
 * clears the list and reloads every page. Height changes of the root screen are read as the soft
 * keyboard opening or closing, which toggles a tag bar.
 */
package com.beltevik.fyuse.comments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.feed.CommentItem;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.OnDetectScrollListener;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.MyClickableSpan;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends Fragment {
    static final String TAG = "CommentsActivity";
    /**
     * getURL appends "get/<id>" plus paging parameters, and postURL appends "post/<id>".
     */
    static final String BASE_URL
            = "https://www.media-app.example/api/1.1/data/comment/";
    /**
     * Page size sent with each GET; parseJson requests another page only when a page comes back
     * exactly this long. Example: 40 comments arrive as 16, 16 and then 8, and the short page
     * stops the chain.
     */
    static final int length = 16;

    private final boolean VERBOSE = false;

    /**
     * Backing list shared with listAdapter; parseJson inserts at the front, so it must be cleared
     * before a full reload or comments would be duplicated.
     */
    private ArrayList<CommentItem> commentItems;
    private ListView theListView;
    private CommentListAdapter listAdapter;
    private RelativeLayout nocomments;

    private ProgressBar loadingView;
    /**
     * parseJson notifies the adapter only while this is true.
     */
    private boolean canDisplayFeed = true;

    AutoCompleteTextView postCommentContent;
    private cArrayAdapter searchAdapter;
    /**
     * True from a typed "@" until a space, a deletion past the "@", an emptied field or an
     * accepted mention; mentioningString holds the query typed after the "@".
     */
    private boolean isMentioning = false;
    private String mentioningString = "";
    private int currentEditTextPosition = 0;
    /**
     * Parallel lists that are appended together in addNewMention, so index i in one always pairs
     * with index i in the other: display name here, full "@[username~display]]" token in
     * mentionsReplaceList.
     */
    private List<String> mentionsDisplaynameList = new ArrayList<String>();
    private List<String> mentionsReplaceList = new ArrayList<String>();

    /**
     * Height of comments_screen at its first layout, saved once and used as the baseline for
     * keyboard detection.
     */
    private int fullHeight = 0;
    private boolean fullHeightSaved = false;
    /**
     * Debounce for recolouring: each keystroke removes pending callbacks before posting runnable
     * pollTime ms later. Example: keys 200 ms apart cancel each other's posts, so recolouring runs
     * once, 500 ms after the last key.
     */
    private Handler handler = new Handler();
    private static final int pollTime = 500;
    /**
     * Snapshot of the field taken in beforeTextChanged; addNewMention rebuilds the text from it.
     */
    private String beforeComment = "";
    private View v;

    public boolean isMentioning() {
        return isMentioning;
    }

    public String getMentioningString() {
        return mentioningString;
    }

    /**
     * Deferred recolouring; the cursor is moved to the end afterwards because setTextColors may
     * replace the whole text.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            // setTextColors reads colour resources through getActivity(), so the run is skipped
            // once the fragment is detached.
            if (getActivity() == null) return;
            setTextColors(postCommentContent, false);
            postCommentContent.setSelection(postCommentContent.getText().length());
        }
    };

    /**
     * Number of comments fetched so far; sent as the paging offset and advanced by each page in
     * parseJson.
     */
    int offset = 0;
    boolean reachedBottom = false;
    private boolean isLoading = false;
    private String id = "";
    private String username = "";
    /**
     * Comment count passed in the arguments; it decides the initial empty view and whether
     * getComments shows the spinner.
     */
    private int comments = 0;
    private boolean isOwnFyuse = false;
    private int paddingDueToSoftUIMenu = 0;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so state
     * arrives through getArguments instead.
     */
    public CommentsFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments, id and username stay empty strings and comments stays zero.
        if(args != null){
            id = args.getString("id");
            comments = args.getInt("comments");
            isOwnFyuse = args.getBoolean("ownfyuse");
            username = args.getString("username");
        }
        v = inflater.inflate(R.layout.comments, container, false);
        theListView = (ListView) v.findViewById(R.id.commentsList);
        loadingView = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView postView = (TextView) v.findViewById(R.id.postButton);
        nocomments = (RelativeLayout) v.findViewById(R.id.nocomments);

        View backBtn = v.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        // Uses the count from the arguments rather than waiting for the fetch; with zero comments
        // the empty view is shown and the spinner hidden right away.
        if(comments > 0){
            nocomments.setVisibility(View.GONE);
        } else {
            nocomments.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        postCommentContent = (AutoCompleteTextView) v.findViewById(R.id.postCommentContent);
        final View comments_screen = (View) v.findViewById(R.id.comments_screen);
        View soft_ui_menu_background = v.findViewById(R.id.soft_ui_menu_background);
        final View bottomInputLayout = v.findViewById(R.id.bottomInputLayout);

        // With an on-screen navigation bar, both the input row and the list get bottom padding of
        // actionbarSizePx so neither is drawn under the bar.
        if(!UIHelper.hasNavBar(getActivity())) {
            soft_ui_menu_background.setVisibility(View.INVISIBLE);
        } else {
            soft_ui_menu_background.setVisibility(View.VISIBLE);
            paddingDueToSoftUIMenu = UIHelper.actionbarSizePx;
        }
        bottomInputLayout.setPadding(0,0,0,paddingDueToSoftUIMenu);
        theListView.setPadding(0, 0, 0, paddingDueToSoftUIMenu);

        postCommentContent.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            public void onDismiss() {
            }
        });

        // Dropdown source for mention suggestions; parseResponse clears and refills it.
        searchAdapter = new cArrayAdapter(getActivity(), R.layout.search_result);

        postCommentContent.setAdapter(searchAdapter);

        postCommentContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // No insertion happens here; addNewMention runs from the TextWatcher when a whole
                // "@...]]" token arrives in one change.
                Log.d("onItemClick", position + " " + searchAdapter.getItem(position));
            }
        });

        postCommentContent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("AutocompleteContacts", "onItemSelected() position " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        theListView.setOnDetectScrollListener(new OnDetectScrollListener() {

            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onTop() {
            }

            @Override
            public void onOverScrolledTop() {
            }

            @Override
            public void onScrolling(int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount) {
            }

            @Override
            public void onOverScrolled(int i) {
            }

            @Override
            public void onDownScrolling() {
            }

            @Override
            public void onAlmostBottom() {
            }

            @Override
            public void onBottom() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onTouching() {
            }

            @Override
            public void onScrollSlow() {
            }

            @Override
            public void onFling() {
            }

            @Override
            public void onFlingFromPosition(int currentY) {
            }
        });

        commentItems = new ArrayList<CommentItem>();
        listAdapter = new CommentListAdapter(getActivity(), commentItems);
        // Replacing the text with a token such as "@[user1~Ann]]" makes the TextWatcher see a
        // multi-character change that starts with "@" and ends with "]]", so its first branch
        // calls addNewMention.
        listAdapter.setCallback(new CommentCallback() {
            @Override
            public void onReplyBtnPressed(FeedUserItem user) {
                String mention = "@["+ user.getUserName() + "~" + user.getDisplayName() + "]]";
                postCommentContent.setText(mention);
            }
        });
        listAdapter.setOwnFyuse(isOwnFyuse);

        theListView.setAdapter(listAdapter);
        // After every adapter change, the list size is copied into the cached FeedItem and
        // AppController is flagged, but only when the two counts differ.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                FeedItem item = AppController.getFeedItemById(id);
                if(item != null) {
                    if(!(commentItems.size() == item.getNoComments())) {
                        item.setNoComments(commentItems.size());
                        AppController.setCommentsChanged(true);
                    }
                }
            }
        });

        View.OnClickListener postCommentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        };
        postView.setOnClickListener(postCommentListener);

        postCommentContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                Boolean handled = false;
                // Posts on the custom action set by setImeActionLabel or on IME_NULL, which is
                // reported for a hardware Enter key; returning true consumes the event.
                if ((id == R.id.postKeyboard) || (id == EditorInfo.IME_NULL)) {
                    postComment();
                    handled = true;
                }
                return handled;
            }
        });

        // Branches by change shape: a whole mention token pasted in, one character added, one
        // character removed, or any other edit at position 0.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: the text "@[user1~Ann]]" set in one change has count 13, starts with
                // "@" and ends with "]]", so it is taken as a finished mention.
                if(s.length() > 2 && ((count > 1 && s.charAt(0) == '@') && (s.charAt(s.length() - 2) == ']') && (s.charAt(s.length() - 1) == ']'))){

                    addNewMention(s.toString(), true);
                } else if(count == before + 1) {
                    currentEditTextPosition = start;
                    // Uses the last character of the whole text, not the character at start, so
                    // mention tracking assumes typing at the end of the field.
                    Character lastChar = s.charAt(s.length() - 1);
                    // Cancels any pending recolour so it cannot rewrite the text while this
                    // keystroke is being handled.
                    handler.removeCallbacksAndMessages(null);

                    // A new "@" starts a search with an empty query; searchForString("") is what
                    // turns mention mode on.
                    if(lastChar == '@') {
                        searchForString("");
                    } else if(lastChar == ' ') {
                        // no mentioning anymore
                        isMentioning = false;
                        searchAdapter.setMentioning(isMentioning);
                        // Leaving a mention only schedules recolouring; the typed name stays plain
                        // text until it matches a pattern.
                        handler.postDelayed(runnable,pollTime);
                    } else {
                        if(isMentioning) {
                            // Extends the query by the typed character, e.g. "an" plus "n"
                            // searches "ann".
                            searchForString(mentioningString + lastChar);
                        } else {
                            handler.postDelayed(runnable,pollTime);
                        }
                    }
                } else if(before == count + 1) {
                    // Deleted a character
                    currentEditTextPosition = start;
                    // An emptied field can no longer hold an "@", so mention mode ends.
                    if(s.length() == 0){
                        isMentioning = false;
                        searchAdapter.setMentioning(isMentioning);
                        return;
                    }

                    Character lastChar = s.charAt(s.length() - 1);

                    if(isMentioning && mentioningString.length() > 0) {
                        // Shortens the query and searches again. Example: with "@a", one backspace
                        // leaves query "" and mention mode on; the next removes the "@" and ends
                        // it.
                        mentioningString = mentioningString.substring(0, mentioningString.length() - 1);
                        searchForString(mentioningString);

                    } else if( isMentioning && mentioningString.length() == 0){
                        //remove the whole @
                        isMentioning = false;
                        searchAdapter.setMentioning(isMentioning);
                    }
                } else if( start == 0 ) {
                    // Other edits at the start of the field end mention mode.
                    isMentioning = false;
                }

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeComment = s.toString();

            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        postCommentContent.addTextChangedListener(tw);
        // Labels the keyboard action with the post string; the action id postKeyboard is what the
        // editor listener checks for.
        postCommentContent.setImeActionLabel(getString(R.string.m_POST), R.id.postKeyboard);

        // First page request; the callbacks only touch views and the adapter, which are all set up
        // above.
        getComments();

        // Attaches a hide-keyboard touch listener to every view in the tree except EditText
        // fields.
        setupUI(v);

        final View tagsView = v.findViewById(R.id.tagsView);
        tagsView.setVisibility(View.GONE);
        comments_screen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                int heightView = comments_screen.getHeight();

                // Assumes the keyboard is closed at the first layout, since that height becomes
                // the full-height baseline.
                if(!fullHeightSaved){
                    fullHeight = heightView;
                    fullHeightSaved = true;
                }

                // a shrunken screen means the soft keyboard is shown
                if(heightView < fullHeight) {

                    // Acts only when the bar's visibility actually changes, so repeated layout
                    // passes don't reset padding and invalidate each time; the extra 36 dp of list
                    // padding and 84 dp input height make room for the tag bar.
                    if(tagsView.getVisibility() != View.VISIBLE) {
                        tagsView.setVisibility(View.VISIBLE);
                        theListView.setPadding(0, 0, 0, paddingDueToSoftUIMenu + UIHelper.convertDpToPixel(36));

                        bottomInputLayout.setMinimumHeight(UIHelper.convertDpToPixel(84));
                        bottomInputLayout.invalidate();
                    }
                } else {
                    if(tagsView.getVisibility() != View.GONE) {
                        tagsView.setVisibility(View.GONE);
                        theListView.setPadding(0, 0, 0, paddingDueToSoftUIMenu);

                        // Restores the 48 dp input height and the base list padding when the
                        // keyboard is gone.
                        bottomInputLayout.setMinimumHeight(UIHelper.convertDpToPixel(48));
                        bottomInputLayout.invalidate();
                    }
                }
            }
        });
        final View insertUserTag = v.findViewById(R.id.insertUserTag);
        // Removes the hide-keyboard listener that setupUI attached, so tapping this button keeps
        // the keyboard open.
        insertUserTag.setOnTouchListener(null);
        insertUserTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear event handler queue
                handler.removeCallbacksAndMessages(null);
                // Appending "@" reaches the TextWatcher as a one-character insert ending in "@",
                // which starts a new empty search.
                postCommentContent.append("@");
            }
        });

        final View insertHashtag = v.findViewById(R.id.insertHashtag);
        // Cleared for the same reason as the user-tag button: tapping it must not close the
        // keyboard.
        insertHashtag.setOnTouchListener(null);
        insertHashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postCommentContent.append("#");
                // Recolours right away instead of waiting for the debounced runnable.
                setTextColors(postCommentContent, false);
                postCommentContent.setSelection(postCommentContent.getText().length());
            }
        });
        return v;
    }

    private void addNewMention(String s, boolean isFromDropDown) {
        currentEditTextPosition  = 0;
        handler.removeCallbacksAndMessages(null);

        if(isFromDropDown) {
            if(isMentioning) {
                // Drops the "@" and the partial query from the snapshot. Example: "hi @an" with
                // query "an" keeps 6 - 1 - 2 = 3 characters, "hi ", before the token; Math.max
                // stops a negative length.
                beforeComment = beforeComment.substring(0, Math.max(0,beforeComment.length() - 1 - mentioningString.length()));
            }

            // This setText re-enters the TextWatcher; the trailing space makes that pass a normal
            // edit instead of another token.
            postCommentContent.setText(beforeComment + s + " ");
        }
        isMentioning = false;
        searchAdapter.setMentioning(isMentioning);
        mentioningString = "";

        mentionsReplaceList.add(s.toString());
        // Strips "@[" and "]]" and splits on "~", so "@[user1~Ann]]" gives ["user1", "Ann"]; a
        // token with no "~" would throw an ArrayIndexOutOfBoundsException on the next line.
        String[] tmpStrings = s.toString().substring(2, s.toString().length() - 2).split("~", -1);
        mentionsDisplaynameList.add(tmpStrings[1]);

        setTextColors(postCommentContent, false);
        postCommentContent.setSelection(postCommentContent.getText().length());
    }

    @Override
    public void onDestroy() {
        // Same URL that searchForString builds for an empty query; expiring its Volley cache entry
        // makes the next screen fetch fresh initial suggestions.
        String url = "https://www.media-app.example/api/1.1/user/search?" + "access_token=" + AppController.getToken() + "&commentedon=" + id + "&offset=0&query=";
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);
        if(entry != null){
            // remove cached searches for mentions
            AppController.getInstance().getRequestQueue().getCache().invalidate(url, true);
        }
        super.onDestroy();
    }

    private String replaceAllMentions(String unprocessedString) {
        if(mentionsReplaceList.size() > 0) {
            for(int i = 0; i < mentionsReplaceList.size(); i++) {
                String searchforuser = mentionsDisplaynameList.get(i);

                if (unprocessedString.contains("@" + searchforuser)) {

                    String replaced = unprocessedString.replace("@" + searchforuser, mentionsReplaceList.get(i));

                    return replaceAllMentions(replaced);
                }
            }
        }
        return unprocessedString;
    }

    private void postComment() {
        final String content = replaceAllMentions(postCommentContent.getText().toString());
        // An empty field sends nothing and leaves the text and keyboard as they are.
        if (content.length() > 0) {
            // The displayed form, kept so it can be put back if the request fails; the tokens can
            // be rebuilt because the mention lists are not cleared.
            final String typed = postCommentContent.getText().toString();
            hideKeyboard();
            postCommentContent.setText("");

            StringRequest postCommentReq = new StringRequest(Request.Method.POST, postURL(id),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                if (response != null) {
                                    final JSONObject obj = new JSONObject(response);
                                    final int result = obj.getInt("success");
                                    if (result > 0) {
                                        // A full reload from offset zero rebuilds the list with
                                        // the new comment; passing true skips the spinner.
                                        offset = 0;

                                        commentItems.clear();

                                        getComments(true);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Puts back what the user typed so nothing is lost, with the cursor at
                            // the end.
                            postCommentContent.setText(typed);
                            postCommentContent.setSelection(postCommentContent.getText().length());
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting the comment text as a form parameter
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // Volley form-encodes parameter values again when building the body, so
                        // after form decoding the server receives URL-encoded text.
                        params.put("content", URLEncoder.encode(content, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(postCommentReq);
        }
    }

    /**
     * Example: with offset 16 this gives ".../get/<id>?offset=16&length=16", plus the access token
     * when logged in.
     */
    private String getURL(String id) {
        String temp = BASE_URL + "get/" + id;

        temp += "?offset=" + offset + "&length=" + String.valueOf(length);
        if(AppController.isLogged()) temp += "&" + "access_token=" + AppController.getToken();
        return temp;
    }

    private String postURL(String id) {
        String temp = BASE_URL + "post/" + id;
        // The token is the only query parameter here, so it starts with "?".
        if(AppController.isLogged()) temp += "?" + "access_token=" + AppController.getToken();
        return temp;
    }

    private void getComments() {
        getComments(false);
    }
    /**
     * The spinner is shown only for a normal load of an item known to have comments; a post-reload
     * or an empty item only sets isLoading.
     */
    private void getComments(Boolean update) {

        if(!update && comments > 0 ){
            startLoading();
        } else {
            isLoading = true;
        }

        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
                getURL(id), null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    stopLoading();
                    parseJson(response);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner is hidden and the list keeps what it already had.
                stopLoading();
            }
        });
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    private void parseJson(JSONObject response) {
        try {
            JSONArray feedArray = response.getJSONArray("entries");

            if( feedArray.length() > 0) {
                // Advances by the number of entries received, so the next GET continues after
                // them.
                offset += feedArray.length();
                // a full page means there may be more comments to fetch
                if(feedArray.length() == length) {
                    // Chains the next page with update false, so the spinner shows again while it
                    // loads when comments is above zero.
                    getComments();
                }
            }
            if( feedArray.length() == 0) {
                reachedBottom = true;
            }

            // offset above zero keeps the empty view hidden when a final empty page follows
            // earlier comments.
            if (feedArray.length() > 0 || offset > 0) nocomments.setVisibility(View.GONE);
            else nocomments.setVisibility(View.VISIBLE);

            if( feedArray.length() > 0) {
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject commentObj = (JSONObject) feedArray.get(i);

                    CommentItem item = new CommentItem();
                    item.setComment(commentObj.getString("content"));
                    item.setDate(commentObj.getInt("date"));
                    item.setId(commentObj.getString("id"));

                    FeedUserItem user = new FeedUserItem();
                    user.setUserName(commentObj.getString("username"));
                    user.setDisplayName(commentObj.getString("display"));
                    user.setThumb(commentObj.getString("thumb"));

                    item.setUser(user);

                    // Inserting at index 0 reverses arrival order across all pages. Example: page
                    // one [a, b] and page two [c] end up as [c, b, a].
                    commentItems.add(0, item);
                }
            }
            // One notify per page, after all items are added; a missing field throws first,
            // leaving earlier items added but not yet shown.
            if (canDisplayFeed) {
                listAdapter.notifyDataSetChanged();
                theListView.invalidate();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void scrollToBottom() {
        theListView.post(new Runnable() {
            public void run() {
                theListView.setSelection(theListView.getCount() - 1);
            }
        });
    }

    private void startLoading() {
        isLoading = true;
        // Shown only through getComments; parseJson's callbacks hide it again.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        isLoading = false;
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void hideKeyboard() {
        // Uses whichever view holds focus in the activity, so it works no matter which field
        // opened the keyboard.
        View view = getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if(v != null) {
            // Clears the root padding when the keyboard is hidden.
            v.setPadding(0, 0, 0, 0);
        }
    }

    private void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returns false so the touch still reaches the view's own handling after the
                    // keyboard is hidden.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if(view instanceof ViewGroup) {

            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    // text colors
    public boolean setTextColors(EditText tv, Boolean secondTime)
    {
        // Scans the text with each pattern in HashTags.writelinkPatterns and colours each match
        // orange. The first match that MyClickableSpan reads as a user token is rewritten in the
        // field as "@display", and a second pass runs on the new text. Returns whether any pattern
        // matched.
        boolean foundSomething = false;

        Boolean lengthChanged = false;

        // One span object is reused; setType parses each matched text before isUser and getDisplay
        // are read.
        MyClickableSpan span = new MyClickableSpan();

        SpannableString f = new SpannableString(tv.getText());

        for(String str: HashTags.writelinkPatterns)
        {
            Pattern pattern = Pattern.compile(str);
            Matcher matcher = pattern.matcher(tv.getText());
            while(matcher.find())
            {
                foundSomething = true;
                int x = matcher.start();
                int y = matcher.end();


                // Once the text has been rewritten, match positions from the old text no longer
                // line up, so further matches in this pass are ignored and the recursive pass
                // handles them.
                if(!lengthChanged){
                    try {
                        String text = f.toString().substring(x, y);
                        span.setType(text);
                        if(span.isUser()){

                            String p = tv.getText().toString();
                            tv.setText(p.substring(0,x) + "@" + span.getDisplay() + p.substring(y));
                            f = new SpannableString(tv.getText());

                            // End of the rewritten "@display". Example: x = 3 and display "Ann"
                            // give y = 3 + 3 + 1 = 7.
                            y = span.getDisplay().length() + x + 1;

                            lengthChanged = true;
                        }
                        // A match whose range falls outside the current text throws
                        // StringIndexOutOfBoundsException and is skipped without colouring.
                        f.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.g_COLOR_ORANGE)), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    } catch(final java.lang.StringIndexOutOfBoundsException e){

                    }
                }
            }

        }
        if(foundSomething)
        {
            // also color mentions
            if(mentionsDisplaynameList.size() > 0) {
                for(int i = 0; i < mentionsDisplaynameList.size(); i++) {
                    // Colours only the first occurrence of each recorded "@display", found with
                    // indexOf.
                    if (f.toString().contains("@"+mentionsDisplaynameList.get(i))) {

                        int x = f.toString().indexOf("@"+mentionsDisplaynameList.get(i));

                        int y = mentionsDisplaynameList.get(i).length() + x + 1;

                        f.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.g_COLOR_ORANGE)), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    }
                }
            }

            // Replacing the text can move the cursor, which is why callers set the selection to
            // the end afterwards.
            tv.setText(f);

        }


        if(lengthChanged)
        {
            // The second pass colours the rewritten text and can convert one more user token,
            // repeating while a pass still rewrites one.
            setTextColors(tv, true);
        }
        return foundSomething;
    }

    private void searchForString(final String s) {
        // not too fast
        handler.removeCallbacksAndMessages(null);

        // Only the empty query turns mention mode on; non-empty queries come from keystrokes made
        // while it is already on.
        if(s.equals("")) isMentioning = true;
        searchAdapter.setMentioning(isMentioning);

        mentioningString = s;

        String query;
        try {
            query = URLEncoder.encode(s,"UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // Falls back to the raw query if UTF-8 encoding is reported as unsupported.
            query = s;
        }
        String url = "https://www.media-app.example/api/1.1/user/search?"
                + "access_token=" + AppController.getToken() + "&commentedon=" + id + "&offset=0&query=" + query;

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);
        // A cached response is parsed directly with no network request; if it can't be decoded or
        // parsed, execution falls through to a fresh request.
        if(entry != null){
            try {
                String data = new String(entry.data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    parseResponse(jsonObject);
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Drops stale results. Example: "a" then "ab" typed quickly; a late reply for "a"
                // no longer matches mentioningString "ab" and is ignored.
                if (response != null && s.equals(mentioningString)) {
                    parseResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(jsonReq);

    }

    private void parseResponse(JSONObject response) {
        try {
            int result = response.getInt("success");
            if (result > 0) {
                searchAdapter.clear();

                // The item's owner, taken from the cached users, goes first, but only for the
                // empty query typed straight after "@".
                FeedUserItem owner = AppController.getCachedUsers().getUser(username);
                if(owner != null && mentioningString.equals("")){
                    searchAdapter.add(owner);
                }

                JSONArray entries = response.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {

                    JSONObject item = (JSONObject) entries.get(i);

                    FeedUserItem user = new FeedUserItem();
                    user.setDisplayName(item.getString("display"));
                    user.setThumb(item.getString("thumb"));
                    user.setUserName(item.getString("username"));
                    searchAdapter.add(user);
                }
                // One notify after all entries, so the dropdown redraws once per response.
                searchAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any parse failure is only logged; entries already added to the adapter stay there.
            Log.e(TAG,"parseResponse exception: " + e);
            e.printStackTrace();
        }
    }
}
