/*
 * Shows one conversation's details and lets the user rename it, toggle its notifications and
 * invite users. onCreateView reads the conversation id, name, notification flag and participant
 * list from the arguments. It then wires each widget to a method that builds a Volley request and
 * queues it through AppController. Search text shorter than two characters filters the cached
 * users, and longer text queries the server. Picking a result posts an add-user request, and on
 * success fetchParticipants rebuilds the participants list in place. The participant adapter is
 * refreshed only after the enter animation ends, and a reload that arrives earlier is deferred
 * through isPendingDisplay.
 */
package com.beltevik.fyuse.messaging;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.CachedUsers;
import com.beltevik.fyuse.ClearableAutoCompleteTextView;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.LatoEditText;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailsFragment extends Fragment {

  /**
   * Built over participants; parseJsonParticipants edits that list and then calls
   * notifyDataSetChanged on this adapter.
   */
  private UserListAdapter participantsAdapter;
  /**
   * Only seeds the switch's initial state; changeNotificationTo uses its own parameter, so this
   * field keeps the value from the arguments.
   */
  private boolean receiveNotification;
  private String conversationName;

  private ClearableAutoCompleteTextView searchInput;
  private LatoEditText description;
  private View inviteLayout;

  private ListView userListView;
  /**
   * Sent as "uid" in every request; starts empty and is replaced by the "id" argument when
   * arguments exist.
   */
  private String id = "";
  private List<FeedUserItem> participants;

  private SearchAdapter searchAdapter;

  /**
   * Set false when an animation starts and true when it ends; parseJsonParticipants checks it to
   * decide whether to refresh the list now or later.
   */
  private boolean isAfterAnimation = false;
  /**
   * Marks a participant refresh that arrived during the animation; onAnimationEnd performs it and
   * clears the flag.
   */
  private boolean isPendingDisplay = false;

  // view creation
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Without arguments every field keeps its default and participants stays null.
    Bundle args = getArguments();
    if (args != null) {
      id = args.getString("id");
      conversationName = args.getString("conversationName");
      receiveNotification = args.getBoolean("receiveNotification");
      // This same list is later cleared and appended to by parseJsonParticipants.
      participants = (List<FeedUserItem>) args.getSerializable("participants");
    }

    View view = inflater.inflate(R.layout.message_details, container, false);

    userListView = (ListView) view.findViewById(R.id.userList);
    description = (LatoEditText) view.findViewById(R.id.description);

    description.setText(conversationName);
    description.setImeActionLabel(getString(R.string.m_SAVE_CHANGES), EditorInfo.IME_ACTION_GO);

    description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Rename fires for the custom postKeyboard action, the GO action or IME_NULL, which is
        // what a hardware Enter key reports.
        if (actionId == R.id.postKeyboard || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
          // A hardware key reports both down and up; only ACTION_DOWN renames, so one press sends
          // one request, while returning true consumes both halves.
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            renameConversation();
          }
          result = true;
        }
        return result;
      }
    });

    Switch notificationSwitch = (Switch) view.findViewById(R.id.notificationSwitch);
    // Setting the state before attaching the listener keeps the initial value from posting a
    // notification request.
    notificationSwitch.setChecked(receiveNotification);
    notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        changeNotificationTo(isChecked);
      }
    });

    View backBtn = view.findViewById(R.id.backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
      }
    });

    View inviteLayout = view.findViewById(R.id.inviteLayout);
    inviteLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        invite();
      }
    });

    // The host activity must be a TabActivity or this cast fails.
    participantsAdapter = new UserListAdapter((TabActivity) getActivity(), participants, id);
    userListView.setAdapter(participantsAdapter);

    searchInput = (ClearableAutoCompleteTextView) view.findViewById(R.id.searchInput);
    // Threshold 0 lets the dropdown open with empty text, which invite relies on to list cached
    // users.
    searchInput.setThreshold(0);

    searchAdapter = new SearchAdapter(getActivity(),
        R.layout.search_result);
    searchInput.setAdapter(searchAdapter);

    searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hides the box and keyboard first, then posts the add request with the chosen result's
        // user name.
        searchInput.setVisibility(View.GONE);
        ComponentUtils.hideSoftKeyboard(getActivity());
        addUserToConversation(searchAdapter.getUser(position).getUserName());
      }
    });


    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke, so each change of two or more characters sends a new server
        // search.
        searchForString(s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    searchInput.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
      @Override
      public void onClear() {
        // The clear button closes the invite box as well as emptying it.
        searchInput.setVisibility(View.GONE);
        searchInput.clear();
      }
    });

    searchInput.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the box re-runs the search for its current text to refill the dropdown.
        searchForString(searchInput.getText().toString());
      }
    });


    return view;
  }


  @Override
  public void onResume() {
    super.onResume();
    // isVisible is false when the fragment is hidden or its view is not attached, so the action
    // bar is left untouched then.
    if (isVisible()) {
      resumeWithVisibility();
    }
  }


  private void resumeWithVisibility() {
    if (getActivity() != null) {
      final TabActivity activity = (TabActivity) getActivity();

      // The action bar title and buttons are static members of TabActivity, shared by every
      // fragment that sets them.
      TabActivity.setActionBarTitle(getFragmentTitle());

      TabActivity.setActionBarHideButtons();

      // Assign listener to the left circle button.
      TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);
      TabActivity.actionBarLeftButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.m_previous));

      TabActivity.actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Handle back button press just like pressing an actual back button.

          activity.onBackPressed();
        }
      });
      // This screen has no right action bar button.
      TabActivity.actionBarRightButton.setVisibility(View.GONE);

    }
  }

  protected String getFragmentTitle() {

    return getResources().getString(R.string.m_MESSAGE_DETAILS);
  }


  private void renameConversation() {
    AppController.getInstance();
    // Unlike the other requests here, the rename URL also carries a key from RestApi.keyForWeb.
    String url = "https://www.photo-api.example/api/1.3/user/msg/rename?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb(null);
    Response.Listener<String> responseListener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        if (response != null) {
          try {
            new JSONObject(response).getInt("success");
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    };

    StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
        responseListener, errorListener) {
      // Volley calls this when it builds the POST body, so the name is read from the field at send
      // time and form-encoded with the conversation id.
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", description.getText().toString());
        params.put("uid", id);
        return params;
      }
    };

    AppController.getInstance().addToRequestQueue(jsonReq);

    // The keyboard is hidden as soon as the request is queued, without waiting for a reply.
    ComponentUtils.hideSoftKeyboard(getActivity());
  }

  private void changeNotificationTo(final boolean receiveNotification) {
    AppController.getInstance();
    String url = "https://www.photo-api.example/api/1.2/user/msg/notif?access_token=" + AppController.getToken();
    Response.Listener<String> responseListener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        if (response != null) {
          try {
            new JSONObject(response).getInt("success");
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    };

    StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
        responseListener, errorListener) {
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", id);
        // The switch state is sent as "1" for on and "0" for off.
        params.put("notif", receiveNotification ? "1" : "0");
        return params;
      }
    };

    AppController.getInstance().addToRequestQueue(jsonReq);
  }


  /**
   * The GET response replaces the contents of participants once it is parsed as a success.
   */
  private void fetchParticipants() {
    AppController.getInstance();
    String _url = "https://www.photo-api.example/api/1.2/user/msg/participants";
    // Identifies the conversation by appending id to the query string.
    _url += "?access_token=" + AppController.getToken() + "&uid=" + id;
    cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
        _url, null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (response != null) {
          // Null responses and network errors leave the list unchanged.
          parseJsonParticipants(response);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    });
    AppController.getInstance().addToRequestQueue(jsonReq);
  }

  private void parseJsonParticipants(JSONObject response) {
    try {
      // A missing or non-integer "success" throws into the outer catch, so nothing changes.
      int success = response.getInt("success");
      if (success > 0) {
        Log.d("parseJsonParticipants2", response.toString());
        JSONArray entries;
        try {
          // Without an "entries" array the whole response is treated as one entry, so
          // {"success":1,"d":"Ann","u":"ann"} yields a single participant.
          entries = response.getJSONArray("entries");
        } catch (JSONException e) {
          entries = new JSONArray();
          entries.put(response);
        }
        // An empty entries array leaves the current list untouched instead of clearing it.
        if (entries.length() > 0) {

          // Cleared before parsing; if an entry lacks "d" or "u", the exception stops the loop
          // with the list only partly rebuilt and the adapter not notified.
          participants.clear();
          for (int i = 0; i < entries.length(); i++) {

            JSONObject entry = (JSONObject) entries.get(i);

            FeedUserItem new_user = new FeedUserItem();

            new_user.setDisplayName(entry.getString("d"));
            new_user.setUserName(entry.getString("u"));


            // "i", "c" and "fi" are optional; "fi" above zero marks the user as followed.
            if (entry.has("i")) {
              String thumb = entry.getString("i");
              new_user.setThumb(thumb);
            }
            if (entry.has("c")) {
              new_user.setDescription(entry.getString("c"));
            }
            if (entry.has("fi")) {
              new_user.setYouFollowing(entry.getInt("fi") > 0);
            }

            AppController.getInstance();
            CachedUsers cachedUsers = AppController.getCachedUsers();

            // Caching each participant lets the short-text search, which only filters the cache,
            // find them later.
            cachedUsers.add(new_user);

            participants.add(new_user);

          }
          // While the enter animation is running the refresh is postponed, and onAnimationEnd
          // performs it.
          if (isAfterAnimation) {
            participantsAdapter.notifyDataSetChanged();

          } else {
            isPendingDisplay = true;
          }
        }
      }
    } catch (JSONException e) {

    }
  }


  private void addUserToConversation(final String userName) {
    AppController.getInstance();
    String url = "https://www.photo-api.example/api/1.2/user/msg/adduser?access_token=" + AppController.getToken();
    Response.Listener<String> responseListener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          if (response != null) {
            int success = new JSONObject(response).getInt("success");
            if (success > 0) {
              // On success the local list is rebuilt from the server, so the new member appears in
              // server order without duplicates.
              fetchParticipants();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    };

    StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
        responseListener, errorListener) {
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", id);
        // The user name of the chosen search result.
        params.put("user", userName);

        return params;
      }

    };

    AppController.getInstance().addToRequestQueue(jsonReq);
  }


  private void invite() {
    // Shows and focuses the box with its clear button, opens the keyboard, then fills the dropdown
    // from the cache via an empty search.
    searchInput.setVisibility(View.VISIBLE);
    searchInput.requestFocus();
    searchInput.didTouchFocusSelect();
    searchInput.showClearButton();

    ComponentUtils.showSoftKeyboard(getActivity());
    searchForString("");
  }


  private void setDropDownHeight() {
    Rect r = new Rect();

    // r will be populated with the coordinates of your view that area still visible.
    View rootview = getActivity().getWindow().getDecorView(); // this is the top-level window
    // Fills r with the window area left visible around system decorations, measured in pixels.
    rootview.getWindowVisibleDisplayFrame(r);
    // Dropdown height is the visible window height minus what convertDpToPixel returns for 96; if
    // that is 288, an 1800-pixel frame gives 1512 pixels.
    searchInput.setDropDownHeight(r.height() - UIHelper.convertDpToPixel(96.0F)); // height of searchbox, padding etc
    searchInput.setDropDownVerticalOffset(1);
  }


  private void searchForString(String s) {

    // Recomputed on every search because the visible area can change while the keyboard opens or
    // closes.
    setDropDownHeight();

    // Text such as "" or "a" only filters the cached users and sends no request.
    if (s.length() < 2) {
      searchAdapter.clear();
      AppController.getInstance();
      CachedUsers cachedUsers = AppController.getCachedUsers();
      searchAdapter.setUserList(cachedUsers.getFilteredList(s));
    } else {
      String query = s;
      try {
        // UTF-8 is always available in Java, so in practice the query is always encoded; otherwise
        // the raw text would be sent.
        query = URLEncoder.encode(query, "UTF-8");
      } catch (UnsupportedEncodingException e1) {

      }

      String url = "https://www.photo-api.example/api/1.1/";

      url += "user/";

      AppController.getInstance();
      url += "search?access_token=" + AppController.getToken();
      // Offset 0 requests only the first page of results.
      url += "&offset=0&query=" + query;


      cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
          url, null, new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

          if (response != null) {
            parseSearchResponse(response);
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


  // Fills the search adapter with the tags or, failing that, the users of a search response.
  private void parseSearchResponse(JSONObject response) {
    Log.d("parseSearchResponse", response.toString());
    try {
      int success = response.getInt("success");
      if (success > 0) {


        try {
          // If "tags" is missing, getJSONArray throws and the catch below parses users instead.
          JSONArray tags = response.getJSONArray("tags");

          searchAdapter.clear();

          for (int i = 0; i < tags.length(); i++) {
            searchAdapter.add(tags.getString(i));

          }
          searchAdapter.notifyDataSetChanged();

        } catch (JSONException e) {


          // The adapter is cleared before "entries" is read, so a reply with neither array leaves
          // the dropdown empty and falls to the outer catch.
          searchAdapter.clear();
          JSONArray entries = response.getJSONArray("entries");
          for (int i = 0; i < entries.length(); i++) {

            JSONObject item = (JSONObject) entries.get(i);
            FeedUserItem user = new FeedUserItem();

            // "display", "thumb" and "username" are required, and a missing one ends the loop
            // after the users already added.
            user.setDisplayName(item.getString("display"));

            user.setThumb(item.getString("thumb"));
            user.setUserName(item.getString("username"));

            AppController.getInstance();
            CachedUsers cachedUsers = AppController.getCachedUsers();

            cachedUsers.add(user);


            try {
              // Only "v" equal to 1 marks the user verified; a missing "v" leaves the default.
              user.setVerified(item.getInt("v") == 1);
            } catch (JSONException e2) {

            }

            searchAdapter.add(user);

          }
          searchAdapter.notifyDataSetChanged();


        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  @Override
  public android.animation.Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
    Animator anim = null;
    try {
      // When nextAnim names no animator resource, loadAnimator throws and null is returned, so the
      // transition runs without an animator.
      anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
      anim.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          isAfterAnimation = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          isAfterAnimation = true;
          // Only an enter animation performs the deferred refresh; the adapter check covers an
          // animation ending before onCreateView has built it.
          if (enter && isPendingDisplay && participantsAdapter != null) {
            isPendingDisplay = false;
            participantsAdapter.notifyDataSetChanged();

          }
        }
      });
    } catch (Resources.NotFoundException e) {
      anim = null;
    }
    return anim;
  }
}
