/*
 * Builds a user profile screen on top of the shared feed fragment: init sets up a user pager, a
 * followers list and a galleries grid, then starts the user-details and galleries network loads.
 * The details response fills the header counts, badges, follow state and the shared user cache,
 * but only once lazyInflateProfile reports the views ready; until then the JSON is parked in
 * userDetailsJSON and replayed from the pager's layout callback. The galleries response fills
 * galleryItems and settles feedType. Each tab or counter click sets feedType and calls
 * changeUIBasedOnFeedType, which chooses which of the post list, galleries grid, local grid and
 * followers list is shown. Followers and following are paged 16 at a time, with followersOffset,
 * isLoadingFollowers and reachedBottomFollowers shared between the scroll listener and the
 * response parser, while action bar dialogs send privilege, block and unblock requests.
 */
package com.beltevik.fyuse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.components.CirclePageIndicator;
import com.beltevik.fyuse.feed.CustomGridView;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.OnDetectScrollListener;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.messaging.MessagingFragment;
import com.beltevik.fyuse.user.UserAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile variant of FeedFragment. It reuses the feed's list, swipe layout and scroll view, and
 * adds a followers list, a galleries grid and a header filled from the server.
 */
public class ProfileFragment extends FeedFragment {
	private static final boolean VERBOSE = false;
	private static final String TAG = "ProfileFragment";
	/**
	 * Set from the details response (true only when key "b" is above zero) and flipped by the
	 * block and unblock dialogs. It picks which label and which request the three-dots menu offers
	 * when that menu is opened.
	 */
	private boolean isBlocked = false;

	/**
	 * Backing list shared with followersListAdapter. clearAllFollowers empties it and
	 * parseJsonFollowers appends each page to it.
	 */
	private ArrayList<FeedUserItem> followerItems;
	private ListView followersListView;
	private FollowersListAdapter followersListAdapter;

    /**
     * Backing list of galleryAdapter. On the own profile, parseJsonCategories puts an empty "add"
     * item at index 0, so real galleries start at index 1. The post count is also written into
     * index 0.
     */
    private ArrayList<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
	private CustomGridView galleries_grid_view;
	private GalleryAdapter galleryAdapter;

	/**
	 * isFollower and isPrivileged drive the lock button in setActionBar. Both are set from the
	 * details response and isPrivileged is also flipped by the grant and remove dialogs.
	 */
	private boolean isFollower = false;
	private boolean isPrivileged = false;

	/**
	 * Follow state of the viewer toward this profile. It is seeded from wer_following and toggled
	 * locally by each follow icon tap.
	 */
	private boolean amFollowing = false;

	/**
	 * True once a gallery response succeeds, or always on the own profile. It decides whether the
	 * shared bar opens galleries or posts, and whether updateSharedEntries writes into
	 * galleryItems index 0.
	 */
	private boolean hasCategories = false;

	/**
	 * Grid shown only in the Local feed type. Every other case of changeUIBasedOnFeedType hides
	 * it.
	 */
	public CustomGridView gridView_ = null;

	/**
	 * Post count from the details response. updateSharedEntries shows it and it is copied into Me
	 * on the own profile.
	 */
	public int sharedEntries = 0;

	/**
	 * isLoadingFollowers blocks overlapping page requests and reachedBottomFollowers stops paging
	 * after an empty or entry-less page. Both are reset by setFollowersFollowing.
	 */
	private boolean isLoadingFollowers = false;
	private boolean reachedBottomFollowers = false;

	/**
	 * Remembers whether the last fetchFollowers asked for followers (true) or following (false),
	 * so scroll-triggered loads keep paging the same list.
	 */
	private boolean isFollowersIfNotFollowing = false;

	/**
	 * Number of follower entries already received. It is sent as the offset of the next page and
	 * grows by the count actually returned, not by followersLimit.
	 */
	private int followersOffset = 0;

	/**
	 * Page size sent as the length parameter of each followers or following request.
	 */
	private static final int followersLimit = 16;

    /**
     * Follower count as shown on this screen. It is seeded from the response and moved up or down
     * by one on each follow tap, so the label updates without another fetch.
     */
    private int cachedFollowers = 0;
    private int cachedFollowing = 0;

    /**
     * Details response waiting for the views. It is non-null only between a parse that found the
     * views unready and the next layout callback that parses it.
     */
    private JSONObject userDetailsJSON = null;

    /**
     * Once true, lazyInflateProfile returns at once, so its click listeners and tips are set up a
     * single time per fragment instance.
     */
    private boolean lazyInflateProfileDone = false;

    /**
     * Keeps at most one galleries request in flight. It is set just before enqueueing and cleared
     * in both the success and error callbacks.
     */
    private boolean isFetchingGalleries = false;

    /**
     * Lazily loaded looping animation. The same instance is used by all three guide boxes.
     */
    private Animation guideAnimUD;

    /**
     * Android recreates fragments through a public no-argument constructor, so none of the setup
     * happens here.
     */
    public ProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.d(TAG, "onCreateView()");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public View init(LayoutInflater inflater, ViewGroup container, Bundle args) {
		isProfile = true;
		View feedView = super.init(inflater, container, args);

		gridView_ = (CustomGridView) feedView.findViewById(R.id.grid_view);

		if (isProfile) {
			prepareProfileAdapter();
			// Profiles draw their own header, so the action bar spacing of the plain feed is
			// removed.
			this.hideActionBarSpaces();
			// May parse a cached response synchronously. If the views are not ready yet, the JSON
			// is parked in userDetailsJSON.
			getUserDetails();
			fetchCategories();

			if(isOwnProfile) {
				ViewStub profile_own_tab;
				// Mini-social builds use a different own-profile tab layout. Both layouts are
				// reached through a ViewStub.
				if (!IOHelper.isMiniSocial()) {
					profile_own_tab = (ViewStub) feedView.findViewById(R.id.profile_own_tab);
				} else {
					profile_own_tab = (ViewStub) feedView.findViewById(R.id.profile_own_tab_minisocial);
				}
				// A ViewStub leaves the hierarchy once inflated, so a second lookup returns null.
				// The null check stops a second inflate when the stub is already gone.
				if (profile_own_tab != null) {
					profile_own_tab.inflate();
				}
			} else{
				ViewStub profile_shared_bar = (ViewStub) feedView.findViewById(R.id.profile_shared_bar);
				if (profile_shared_bar != null) {
					profile_shared_bar.inflate();
				}
			}
		}
		// Starts hidden. Only the Local case of changeUIBasedOnFeedType shows it again.
		gridView_.setVisibility(View.GONE);
		followersListView = (ListView) feedView.findViewById(R.id.followersList);

		galleries_grid_view = (CustomGridView) feedView.findViewById(R.id.galleries_grid_view);
		gridView_ = (CustomGridView) feedView.findViewById(R.id.grid_view);

		followerItems = new ArrayList<FeedUserItem>();
		// The adapters wrap the same list objects that the parsers later fill, so
		// notifyDataSetChanged is enough to show new data.
		followersListAdapter = new FollowersListAdapter(getActivity(), followerItems);
		followersListView.setAdapter(followersListAdapter);

		galleryAdapter = new GalleryAdapter(getActivity(), galleryItems);
		galleries_grid_view.setAdapter(galleryAdapter);

		// The gallery adapter is told which user it is showing, using the raw query string.
		galleryAdapter.setUsername(query);

		// The stubs are inflated by now, so this usually wires the tab listeners. If it still
		// returns false, parseJsonUserDetails calls it again later.
		lazyInflateProfile();

		return feedView;
	}

	@Override
	public void feedStart(View v) {
		DLog.d(TAG, "feedStart()");

		OnGalleryAction listener = new OnGalleryAction() {
            @Override
            public void onGalleryAdd(final GalleryItem g) {
                MakeGalleryListener listener = new MakeGalleryListener() {
                    @Override
                    public void onResult(GalleryItem data) {
                        galleryItems.add(data);
                        galleryAdapter.notifyDataSetChanged();
                        fetchCategories();
                    }
                };
                tabActivity.makeGallery(g, listener);
            }

			@Override
			public void onGalleryRemove(final GalleryItem g) {
				galleryItems.remove(g);
				galleryAdapter.notifyDataSetChanged();
                SimpleListener listener = new SimpleListener() {
                    @Override
                    public void onResult() {
                        fetchCategories();
                    }
                };
				TabActivity.removeGallery(g, listener);
			}

			@Override
			public void onGalleryEdit(final GalleryItem g) {
				galleryAdapter.notifyDataSetChanged();
                MakeGalleryListener listener = new MakeGalleryListener() {
                    @Override
                    public void onResult(GalleryItem galleryItem) {
                        fetchCategories();
                    }
                };
				TabActivity.editGallery(g, listener);
			}

			@Override
			public void onGalleryShowEdit(final GalleryItem g) {
				Bundle args = new Bundle();
				args.putSerializable("galleryItem",  g);
				
				GalleryChangedListener onGalleryChangedListener = new GalleryChangedListener() {
					@Override
					public void onGalleryChangedListener(GalleryItem galleryItem) {
						onGalleryEdit(g);
					}
				};
				com.beltevik.fyuse.explore.GalleryFragment newFragment = new com.beltevik.fyuse.explore.GalleryFragment();
				newFragment.setArguments(args);
				newFragment.setListener(onGalleryChangedListener);				
				ComponentUtils.transactionToFragment(newFragment, getActivity(), "gallery");
			}
			
			@Override
			public void onGalleryShowRemove(final GalleryItem g) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(R.string.m_ARE_YOU_SURE))
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.m_DELETE_GALLERY))
					.setPositiveButton(getResources().getString(R.string.m_YES), 
					new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   onGalleryRemove(g);
					   }
				   }
				).setNegativeButton(R.string.m_CANCEL,
				   new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
				   }
			   });
			   
			   AlertDialog alert = builder.create();
			   // showing the popup
			   alert.show();
			}			
		};
		
		galleryAdapter.setListener(listener);

		super.feedStart(v);
	}

	@Override
	public void resumeWithVisibility() {
		super.resumeWithVisibility();
		DownloadProcessAgent.getInstance().resumeAgent();
		DLog.d(TAG, "resumeWithVisibility()");
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			galleries_grid_view.invalidate();
		}
	}	

	/**
	 * Clears the user pager, returns it to the first page and installs a UserAdapter. The
	 * adapter's onLayout callback is the hook that replays a parked details response. The circle
	 * indicator is then bound to the same pager.
	 */
	private void prepareProfileAdapter() {
		ViewPager pager = (ViewPager) feedView.findViewById(R.id.cont_fragment_user);
		pager.removeAllViews();
	    pager.setCurrentItem(0);

	    UserAdapter adapter = new UserAdapter();
	    adapter.setInflater(inflater);
		UserAdapter.ProfileLayoutListener profileLayoutListener = new UserAdapter.ProfileLayoutListener() {
			@Override
			public void onLayout() {
				// Replays a response that parseJsonUserDetails parked because the views were not
				// ready. A successful parse clears the field, so later layout passes do not parse
				// it again.
				if (userDetailsJSON != null) {
					parseJsonUserDetails(userDetailsJSON);
				}
			}
		};

		adapter.setListener(profileLayoutListener);
	    pager.setAdapter( adapter );

	    CirclePageIndicator circles = (CirclePageIndicator) feedView.findViewById(R.id.indicator_user);
	    circles.setPageColor(getResources().getColor(R.color.white_transparent));
	    circles.setFillColor(getResources().getColor(R.color.white));
	    circles.setStrokeWidth(1);
	    circles.setViewPager(pager);
	}

	private void parseJsonUserDetails(JSONObject response) {
		// All three conditions park the response instead of parsing: the fragment is detached,
		// there is no activity, or lazyInflateProfile finds the header views missing. Each field
		// below is read only if present, so a missing key leaves its default of "" or 0. A key
		// holding a non-numeric value throws JSONException, which ends the whole update at that
		// point.
		if (!isAdded() || getActivity() == null || !lazyInflateProfile()) {
			userDetailsJSON = response;
			return;
		}
		// Cleared before any view work, so a parse that throws later is not replayed on the next
		// layout pass.
		userDetailsJSON = null;
		CachedUsers cachedUsers = AppController.getCachedUsers();
		try {
			/******************************************************************************************
			 * This JsonRequest contains user details
			 *****************************************************************************************/
			String display = "";
			if (response.has("display")) {
				display = response.getString("display");
			}

			// The title is set even when display is missing, in which case it is the empty string.
			TabActivity.setActionBarTitleWhite(display);
			
			String description = "";
			if (response.has("description")) {
				description = response.getString("description");
			}

			int followers = 0;
			if (response.has("followers")) {
				followers = response.getInt("followers");
			}
			// Seeds the counter that follow taps adjust. The label itself is set further down from
			// the parsed followers value.
			cachedFollowers = followers;

			int following = 0;
			if (response.has("following")) {
				following = response.getInt("following");
			}
			// A negative following count is shown as zero (for example -3 becomes 0). The
			// followers value is used as received.
			following = Math.max(0, following);
			cachedFollowing = following;

			int posts = 0;
			if (response.has("posts")) {
				posts = response.getInt("posts");
			}
            // Recomputed on every parse, so a response without "b" resets isBlocked to false.
            isBlocked = response.has("b") && response.getInt("b") > 0;

			this.sharedEntries = posts;
			
			// Updating the first gallery's entry count
			if (feedType == FeedType.Galleries && galleryItems.size() > 0) {
				// Only in the Galleries feed type, and only when galleryItems is non-empty, does
				// index 0 carry the fresh post count.
				galleryItems.get(0).setFyuses(posts);
				galleryAdapter.notifyDataSetChanged();
			}
			
			// Captured for the badge popup text, which is built later on click.
			String verifiedName = display;
			boolean isVerified = false;
			int verified = 0;
			if (response.has("verified")) {
				verified = response.getInt("verified");
			}
			
			final View verifiedBadge = feedView.findViewById(R.id.verifiedBadge);
			if (verified > 0) {
				isVerified = true;
				verifiedBadge.setVisibility(View.VISIBLE);
				// On the first click the popup is inflated from its stub. Later clicks find the
				// already inflated view by id. The popup stays fully visible for 3000 ms, then
				// fades over 400 ms and is set to GONE when the fade ends, so it is gone about 3.4
				// s after the tap.
				verifiedBadge.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View account_verified_popup_inflated = feedView.findViewById(R.id.account_verified_popup_inflated);
						if (account_verified_popup_inflated == null) {
							ViewStub account_verified_popupStub = (ViewStub) feedView.findViewById(R.id.account_verified_popupStub);
							if (account_verified_popupStub != null) {
								account_verified_popup_inflated = account_verified_popupStub.inflate();
							}
						}
						
						final View finalWindow = account_verified_popup_inflated;
						
						TextView verifiedText = (TextView) feedView.findViewById(R.id.verifiedText);
						
						verifiedText.setText(getResources().getString(R.string.m_PROFILE_VERIFIED_TEXT) + " " + verifiedName);
						
						Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
						animation1.setDuration(400);
						animation1.setStartOffset(3000);
						animation1.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								if (finalWindow != null) {
									finalWindow.setVisibility(View.GONE);
								}
							}
						});
						finalWindow.setVisibility(View.VISIBLE);
						finalWindow.startAnimation(animation1);
					}
				});
			} else {
				// Profiles without a positive "verified" value hide the badge.
				setVisibility(verifiedBadge, View.GONE);
			}
			int is_follower = 0;
			if (response.has("is_follower")) {
				is_follower = response.getInt("is_follower");
			}
			int theyr_privileged = 0;
			if (response.has("theyr_privileged")) {
				theyr_privileged = response.getInt("theyr_privileged");
			}
			
			// is_follower tells whether this profile follows you;
			// theyr_privileged tells whether you share with this follower
			if (is_follower > 0) {
				isFollower = true;
				TextView isFollowingYou = (TextView) feedView.findViewById(R.id.isFollowingYou);
				isFollowingYou.setVisibility(View.VISIBLE);
				if (theyr_privileged == 0) {
					isPrivileged = false;
					setActionBar();
				}
			}
			
			// setActionBar shows the lock button only if isFollower is true. A positive
			// theyr_privileged with is_follower at 0 therefore sets isPrivileged without showing
			// the button.
			if (theyr_privileged > 0) {
				isPrivileged = true;
				setActionBar();
			}
			
			// Decides which follow icon is shown on another user's profile.
			int wer_following = 0;
			if (response.has("wer_following")) {
				wer_following = response.getInt("wer_following");
			}
			
			String thumb = "";
			if (response.has("avatar")) {
				thumb = response.getString("avatar");
			}
			
			VolleyImageView profileBackgroundImage = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
			View profileBackgroundImageFilter = feedView.findViewById(R.id.profileBackgroundImageFilter);
			
			// The blur filter overlay and a blurred copy of the avatar form the header background.
			// The front avatar is drawn without a fade-in.
			profileBackgroundImageFilter.setVisibility(View.VISIBLE);
			
			profileBackgroundImage.applyBlur();
			
			FeedProfileImageView profileFrontImage = (FeedProfileImageView) feedView.findViewById(R.id.profileFrontImage);

			profileFrontImage.dontFade();

			TextView profile_followers = (TextView) feedView.findViewById(R.id.profile_followers);
			TextView profile_following = (TextView) feedView.findViewById(R.id.profile_following);
			TextView profileSharedNText = (TextView) feedView.findViewById(R.id.profile_shared_n);
			View profileSharedBar = feedView.findViewById(R.id.profileSharedBar);
			TextView profile_followers_number = (TextView) feedView.findViewById(R.id.profile_followers_number);
			final TextView profile_following_number = (TextView) feedView.findViewById(R.id.profile_following_number);
			
			// Called by the followers list adapter when a follow button in the list is used. Only
			// on the own profile does it move Me's following count and its label by one. Removing
			// clamps at zero, so 0 stays 0.
			OnFollowingListener onFollowingListener = new OnFollowingListener() {
				
				@Override
				public void onRemoveFollower() {
					if (isOwnProfile) {
						int f = Math.max(0, AppController.getMe().getFollowing() - 1);
						profile_following_number.setText(IOHelper.humanReadableNumbers(f));
						AppController.getMe().setFollowing(f);
					}
				}
				
				@Override
				public void onAddFollower() {
					if (isOwnProfile) {
						int f = AppController.getMe().getFollowing();
						f++;
						profile_following_number.setText(IOHelper.humanReadableNumbers(f));
						AppController.getMe().setFollowing(f);
					}
				}
			};
			followersListAdapter.setListener(onFollowingListener);
			// Uses the sharedEntries value assigned just above, so the post labels match this
			// response.
			updateSharedEntries();

			LinearLayout profileTabMenuOwn = (LinearLayout) feedView.findViewById(R.id.profileTabMenuOwn);
			final ImageView profile_following_user_icon = (ImageView) feedView.findViewById(R.id.followingIcon);
			final ImageView profile_add_friend_icon = (ImageView) feedView.findViewById(R.id.addFriendIcon);
			View profileFollowIcons = feedView.findViewById(R.id.profileFollowIcons);
			
			// Visibility config if it is own profile or not
			if (isOwnProfile) {
				// On the own profile the fetched counts and description are copied into the shared
				// Me object, and Me is marked as fetched.
				profileTabMenuOwn.setVisibility(View.VISIBLE);
				profileFollowIcons.setVisibility(View.GONE);
                AppController.getMe().setProfileFetched(true);
				AppController.getMe().setSharedFyuses(this.sharedEntries);
				AppController.getMe().setFollowers(followers);
				AppController.getMe().setFollowing(following);
				AppController.getMe().setDescription(description);
			} else {
				profileFollowIcons.setVisibility(View.VISIBLE);
				
				if (wer_following > 0) {
					profile_following_user_icon.setVisibility(View.VISIBLE);
					profile_add_friend_icon.setVisibility(View.GONE);
					amFollowing = true; 
				} else {
					profile_following_user_icon.setVisibility(View.GONE);
					profile_add_friend_icon.setVisibility(View.VISIBLE);
					amFollowing = false;
				}
				
				// Requires login, and isLoggedElseDoLogin starts the login flow otherwise. The
				// icon, amFollowing, Me's following count and cachedFollowers all change before
				// the request is sent. The same POST, carrying only the user, is sent for both
				// directions, and its response and error callbacks do nothing.
				profileFollowIcons.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (AppController.getInstance().isLoggedElseDoLogin()) {
							
							// Clicking on the follow/following 
							if (amFollowing == false) {
								profile_following_user_icon.setVisibility(View.VISIBLE);
								profile_add_friend_icon.setVisibility(View.GONE);
								amFollowing = true; 
								
								int currentFollowing = AppController.getMe().getFollowing();
								AppController.getMe().setFollowing(currentFollowing+1);
								// For example, with 10 followers shown, a follow makes it 11. An
								// unfollow lowers it only while it is above zero.
								cachedFollowers++;
								
							} else {
								profile_following_user_icon.setVisibility(View.GONE);
								profile_add_friend_icon.setVisibility(View.VISIBLE);
								amFollowing = false;
								
								int currentFollowing = AppController.getMe().getFollowing();
								currentFollowing = Math.max(0, currentFollowing-1);
								AppController.getMe().setFollowing(currentFollowing);
								if (cachedFollowers > 0) {
									cachedFollowers--;
								}
							}

                            // Shows the optimistically adjusted counter rather than the value from
                            // the last response.
                            if (profile_followers_number != null) {
                                profile_followers_number.setText(IOHelper.humanReadableNumbers(cachedFollowers));
                            }
							
							StringRequest jsonReq = new StringRequest(Request.Method.POST, 
									"https://www.sample-app.example/api/1.1/user/subscriptionforeign?"
											+ "access_token=" + AppController.getToken(),
									new Response.Listener<String>() 
									{
										@Override
										public void onResponse(String response) { 
											
										}
									}, new Response.ErrorListener() 
									{ 
										@Override
										public void onErrorResponse(VolleyError error) { 
										}
									}) 
							{ 
								 @Override
								 protected Map<String,String> getParams()
								 {  
									 Map<String,String> params = new HashMap<String, String>();
									 // Volley form-encodes getParams values in the request body,
									 // so the username is put here unencoded.
									 params.put("user", profileUsername);
									 return params;
								 };
							};
							
							AppController.getInstance().addToRequestQueue(jsonReq);
						}
					}
				});
			}
			// Labels show the parsed response values. cachedFollowers only takes over after a
			// follow tap.
			profile_following_number.setText(IOHelper.humanReadableNumbers(following));
			profile_followers_number.setText(IOHelper.humanReadableNumbers(followers));
			
			// Counters become clickable only when their value is above zero, and the same listener
			// goes on both the label and the number. A tap when not logged in, or in the mode
			// already open, does nothing. Otherwise the mode is switched, changeUIBasedOnFeedType
			// resets paging through setFollowersFollowing, the colors swap, and page one is
			// fetched with offset 0.
			if (followers > 0) {
				OnClickListener clickListenerFollowers = new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (AppController.isLogged()) {
							if (feedType != FeedType.Followers) {
								feedType = FeedType.Followers;
								changeUIBasedOnFeedType();
								
								setTextViewActive(feedView.findViewById(R.id.profile_followers));
								setTextViewActive(feedView.findViewById(R.id.profile_followers_number));
								setTextViewInactive(feedView.findViewById(R.id.profile_following));
								setTextViewInactive(feedView.findViewById(R.id.profile_following_number));
								
								clearAllFollowers();
								followersOffset = 0;
								fetchFollowers(true);
							}
						}
					}
				};
				
				profile_followers.setOnClickListener(clickListenerFollowers);
				if (isOwnProfile) {
					// On the own profile the followers label is replaced with the "following you"
					// text.
					profile_followers.setText(getResources().getString(R.string.m_FOLLOWING_YOU));
				}
				profile_followers_number.setOnClickListener(clickListenerFollowers);
			}

			if (following > 0) {
				OnClickListener clickListenerFollowing = new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (AppController.isLogged()) {
							if (feedType != FeedType.Following) {
								feedType = FeedType.Following;
								changeUIBasedOnFeedType();

								setTextViewInactive(feedView.findViewById(R.id.profile_followers));
								setTextViewInactive(feedView.findViewById(R.id.profile_followers_number));
								setTextViewActive(feedView.findViewById(R.id.profile_following));
								setTextViewActive(feedView.findViewById(R.id.profile_following_number));
								
								clearAllFollowers();
								followersOffset = 0;
								fetchFollowers(false);
							}
						}
					}
				};

				profile_following.setOnClickListener(clickListenerFollowing);
				profile_following_number.setOnClickListener(clickListenerFollowing);
			}

			// On another user's profile the shared bar opens galleries when a gallery response has
			// succeeded, and the post list otherwise.
			if (!isOwnProfile) {
		    	profileSharedBar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (hasCategories) {
                            feedType = FeedType.Galleries;
                            fetchCategories();
                        } else {
                            feedType = FeedType.Posts;
                            reloadPosts();
                        }
						changeUIBasedOnFeedType();
					}
				});
			}
			
			displayDescription(description);

			// The placeholder is set through the class rather than the profileFrontImage instance.
			FeedProfileImageView.setDefaultImageResId(R.drawable.icn_raccoon);

			profileFrontImage.setImageUrl(thumb);
			
			// An existing cache entry is left as it is. A new entry is built only for users not
			// cached yet, and it records the display name, avatar, verified flag and both follow
			// directions from this response.
			FeedUserItem cachedUser = cachedUsers.getUser(profileUsername);
			profileBackgroundImage.setVisibility(View.VISIBLE);
			profileBackgroundImage.applyBlur();
			profileBackgroundImage.setImageUrl(thumb);
			
			if (cachedUser == null) {
				FeedUserItem user = new FeedUserItem();
				user.setDisplayName(display);
				user.setThumb(thumb);
				user.setUserName(profileUsername);
				user.setVerified(isVerified);
				user.setFollowingYou(isFollower);
				user.setYouFollowing(amFollowing);
				cachedUsers.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void checkForTips() {

		if (isOwnProfile) {
			if (feedType != FeedType.Local && AppController.getInstance().getTapLocalGuideFromPreferences()) {
				showLocalGuide();
			} else if (feedType != FeedType.OwnPosts && AppController.getInstance().getTapSharedGuideFromPreferences()) {
				showSharedGuide();
			} else if (feedType != FeedType.Galleries && AppController.getInstance().getTapGalleriesGuideFromPreferences()) {
				showGalleriesGuide();
			}
		}
	}

	private void showLocalGuide() {
		// The local guide is never shown in mini-social builds.
		if (!IOHelper.isMiniSocial()) {
			ViewStub guideBoxStub = (ViewStub) feedView.findViewById(R.id.localGuideBoxStub);
			if (guideBoxStub != null) {
				// The first call inflates the stub. Later calls find it null and reuse the
				// inflated box by id.
				guideBoxStub.inflate();
			}
			View shareBox = feedView.findViewById(R.id.localGuideBox);
			if (shareBox != null) {
				shareBox.startAnimation(getGuideAnimation());
			}

			TextView thumbTextLayout = (TextView) feedView.findViewById(R.id.thumbText);
			// The guide text is a format string with the localized "local" word substituted in.
			thumbTextLayout.setText(String.format(getResources().getString(R.string.m_PROFILE_LOCAL_GALLERY),
					getResources().getString(R.string.m_LOCAL)));
		}
	}

	private void showSharedGuide() {
		// Same inflate-once pattern as the local guide, for the shared tab.
		ViewStub sharedBoxStub = (ViewStub) feedView.findViewById(R.id.sharedGuideBoxStub);
		if (sharedBoxStub != null) {
			sharedBoxStub.inflate();
		}
		View shareBox = feedView.findViewById(R.id.sharedGuideBox);
		if (shareBox != null) {
			shareBox.startAnimation(getGuideAnimation());
		}

		TextView sharedText = (TextView) feedView.findViewById(R.id.sharedText);
		if (sharedText != null) {
			sharedText.setText(String.format(getResources().getString(R.string.m_PROFILE_SHARED_GALLERY),
					getResources().getString(R.string.m_SHARED)));
		}
	}
	
	private void showGalleriesGuide() {
		// Same inflate-once pattern, for the galleries tab.
		ViewStub sharedBoxStub = (ViewStub) feedView.findViewById(R.id.galleriesGuideBoxStub);
		if (sharedBoxStub != null) {
			sharedBoxStub.inflate();
		}
		View shareBox = feedView.findViewById(R.id.galleriesGuideBox);
		if (shareBox != null) {
			shareBox.startAnimation(getGuideAnimation());
		}

		TextView sharedText = (TextView) feedView.findViewById(R.id.galleriesText);
		if (sharedText != null) {
			sharedText.setText(String.format(getResources().getString(R.string.m_PROFILE_SHARED_GALLERIES),
					getResources().getString(R.string.m_GALLERIES)));
		}	}

	private Animation getGuideAnimation() {
		// Loaded on first use and set to repeat without end. The cached instance is returned from
		// then on, so every guide box animates with the same object.
		Animation guideAnim;
		if (guideAnimUD != null) {
			guideAnim = guideAnimUD;
		} else {
			guideAnimUD = AnimationUtils.loadAnimation(getActivity(), R.anim.down_up);
			guideAnimUD.setRepeatCount(Animation.INFINITE);
			guideAnim = guideAnimUD;
		}
		return guideAnim;
	}

	/**
	 * The user details may be downloaded before the profile views exist.
	 * Once the views are inflated this sets them up, so that parseJsonUserDetails
	 * can fill them with the already downloaded userDetailsJSON.
	 * 
	 * @return whether the profile views are ready
	 */
	private boolean lazyInflateProfile() {
		
		
		// Later calls return true without touching the views again.
		if (lazyInflateProfileDone) {
			return true;
		}
		
		// Called from parseJsonUserDetails, which can run before init has built feedView.
		if (feedView == null) {
			return false;
		}
		
		// The presence of profileFollowIcons is the test for whether the header views exist yet.
		View profileFollowIcons = feedView.findViewById(R.id.profileFollowIcons);
		if (profileFollowIcons == null) {
			return false;
		}
		
		// Marked done before wiring, so every return after this point reports the views as ready.
		lazyInflateProfileDone = true;
		if (isOwnProfile) {
			// The own profile gets three tabs (Local, Galleries and OwnPosts). Each click sets
			// feedType, updates the UI, clears that tab's guide and re-checks tips.
			checkForTips();
			
	        profileFollowIcons.setVisibility(View.GONE);

			OnClickListener clickLocal = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					feedType = FeedType.Local;
					changeUIBasedOnFeedType();
					clearLocalGuide();
					checkForTips();
				}
			};
			
			View profileLocalBar = feedView.findViewById(R.id.profileLocalBar);
			View profileOwnSharedBar = feedView.findViewById(R.id.profileOwnSharedBar);
			View profileOwnGalleriesBar = feedView.findViewById(R.id.profileOwnGalleriesBar);

			profileLocalBar.setOnClickListener(clickLocal);
			
			OnClickListener clickGalleriesOwn = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					feedType = FeedType.Galleries;
					changeUIBasedOnFeedType();
					clearGalleriesGuide();
					checkForTips();
				}
			};
			profileOwnGalleriesBar.setOnClickListener(clickGalleriesOwn);
			
			OnClickListener clickSharedOwn = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					feedType = FeedType.OwnPosts;
                    // Posts are reloaded before the UI switch, so the list refills for the
                    // OwnPosts type.
                    reloadPosts();
					changeUIBasedOnFeedType();
					clearSharedGuide();
					checkForTips();
				}
			};
			profileOwnSharedBar.setOnClickListener(clickSharedOwn);
		} else {

			// Other profiles reuse the same bar ids but get only the Galleries and Posts tabs,
			// with no guides.
			View profileOwnSharedBar = feedView.findViewById(R.id.profileOwnSharedBar);
			View profileOwnGalleriesBar = feedView.findViewById(R.id.profileOwnGalleriesBar);

			OnClickListener clickGalleriesOwn = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					feedType = FeedType.Galleries;
					changeUIBasedOnFeedType();
				}
			};
			profileOwnGalleriesBar.setOnClickListener(clickGalleriesOwn);
			
			OnClickListener clickSharedOwn = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					feedType = FeedType.Posts;
                    reloadPosts();
					changeUIBasedOnFeedType();
				}
			};
			profileOwnSharedBar.setOnClickListener(clickSharedOwn);
		}
		
		FeedProfileImageView profileFrontImage = (FeedProfileImageView) feedView.findViewById(R.id.profileFrontImage);
		profileFrontImage.dontFade();

		VolleyImageView profileBackgroundImage = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
		profileBackgroundImage.setVisibility(View.VISIBLE);
		profileBackgroundImage.applyBlur();
				
		if (isOwnProfile) {
			// Marks the avatar as the viewer's own image and flags Me as fetched. The username
			// comparison below has no effect.
			profileFrontImage.setOwnImage(true);
			
			Me me = AppController.getMe();

            me.setProfileFetched(true);
			if (me.getUsername().equals(profileUsername)) {
			}
		}
		
		// If this user is already cached, its avatar is shown right away, before the details
		// request returns.
		CachedUsers cachedUsers = AppController.getCachedUsers();
		FeedUserItem cachedUser = cachedUsers.getUser(profileUsername);
		
		if (cachedUser != null) {
			profileBackgroundImage.setImageUrl(cachedUser.getThumb());
			profileFrontImage.setImageUrl(cachedUser.getThumb());
		}

		return true;
	}

	private void clearLocalGuide() {
		// The tap is saved to preferences only when the guide box was actually inflated. Clicking
		// a tab whose guide never appeared stores nothing.
		View shareBox = feedView.findViewById(R.id.localGuideBox);
		if (shareBox != null) {
			shareBox.clearAnimation();
			shareBox.setVisibility(View.GONE);
			AppController.getInstance().saveTapLocalGuideInPreferences();
		}
	}

	private void clearSharedGuide() {
		// Same behavior as clearLocalGuide, for the shared guide.
		View shareBox = feedView.findViewById(R.id.sharedGuideBox);
		if (shareBox != null) {
			shareBox.clearAnimation();
			shareBox.setVisibility(View.GONE);
			AppController.getInstance().saveTapSharedGuideInPreferences();
		}
	}
	
	private void clearGalleriesGuide() {
		// Same behavior as clearLocalGuide, for the galleries guide.
		View shareBox = feedView.findViewById(R.id.galleriesGuideBox);
		if (shareBox != null) {
			shareBox.clearAnimation();
			shareBox.setVisibility(View.GONE);
			AppController.getInstance().saveTapGalleriesGuideInPreferences();
		}
	}
	
	private String getURL_DETAILS() {
				
		String temp = "https://www.sample-app.example/api/1.4/user/profile?user=";

		try {
            if (query != null) {
			    temp += URLEncoder.encode(query, "UTF-8");
            } else {
                DLog.e(TAG, "attempt to query with a null query");
            }
		} catch (UnsupportedEncodingException e) {
			temp += query;
		} 

		if (AppController.isLogged()) {
			Me me = AppController.getMe();
			temp += "&access_token=" + me.getToken();
		}
		
		return temp;
	}

	public void getUserDetails() {
		// The same URL, with "&pretty=1" added, is both the request URL and the Volley cache key.
		// A cached copy is parsed first so the header fills at once. The network request is still
		// sent every time and its response is parsed again over it.
		String _url = getURL_DETAILS() + "&pretty=1";

		// First attempt to fetch from cache
		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		Cache.Entry entry = cache.get(_url);
		if (entry != null) {
			try {
				String data;
				data = new String(entry.data, "UTF-8");
				try {
					JSONObject jsonObject = new JSONObject(data);
					parseJsonUserDetails(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				} // end try
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		} 
		
		JsonObjectRequest jsonReq = new JsonObjectRequest(
			Method.GET, _url, null,
			new Response.Listener<JSONObject>() 
			{
				@Override
				public void onResponse(JSONObject response) { 
					if (response != null && isAdded()) {
						parseJsonUserDetails(response);
					}
				}
			}, new Response.ErrorListener() 
			{ 
				@Override
				public void onErrorResponse(VolleyError error) { 
					// Retry after a delay
					feedView.postDelayed(getUserDetails, 3000L);
				}
			});
		
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	/**
	 * Runnable used for the delayed retry. It catches every exception so that a failing retry does
	 * not throw out of the message loop that runs it.
	 */
	private Runnable getUserDetails = new Runnable() {
		
		@Override
		public void run() {
			try {
				getUserDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Delayed retry for the galleries fetch, guarded the same way as the details retry.
	 */
	private Runnable fetchCategories = new Runnable() {
		@Override
		public void run() {
			try {
				fetchCategories();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
	
	/**
	 * Fetches the Galleries of the user and stores these in <galleryItems>
	 * Also updates the galleryAdapter
	 */
	public void fetchCategories() {
		// Public entry point used after gallery edits and tab clicks. It delegates with checkCache
		// false.
		fetchCategories(false);
	}
	
	private void fetchCategories(boolean checkCache) {
		// Returns while a galleries request is still pending, so taps during a load do not queue
		// duplicates.
		if (isFetchingGalleries) {
			return;
		}
		// Asks for up to 100 galleries. When query is null no request is built, and
		// isFetchingGalleries stays false.
		String _url = "https://www.sample-app.example/api/1.4/data/profile?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null) + "&length=100" + "&user=" ;
		if (query != null) {
			try {
				_url += URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				_url += query;
			}

			JsonObjectRequest jsonReq = new JsonObjectRequest(
					Method.GET, _url, null,
					new Response.Listener<JSONObject>()
					{
						@Override
						public void onResponse(JSONObject response) {
							isFetchingGalleries = false;
							if (response != null && isAdded()) {
								parseJSONGalleries(response);
							}
						}
					}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error) {
					isFetchingGalleries = false;

					// Retry after a delay
					feedView.postDelayed(fetchCategories, 3000L);
				}
			});
			// Set after the request object is built and just before enqueueing. The callbacks
			// clear it again.
			isFetchingGalleries = true;
			AppController.getInstance().addToRequestQueue(jsonReq);
		}
	}

	private void parseJSONGalleries(JSONObject response) {
		parseJSONGalleries(response, false);
	}
	
	/**
	 * Three outcomes. After a successful parse an Undecided feed type becomes Galleries, and any
	 * other type is kept. If parsing fails or there are no galleries, the own profile refreshes
	 * the grid if it is showing, while another profile falls back to Posts and reloads them. The
	 * UI is redrawn for the final type in every case, unless the fragment is detached.
	 */
	private void parseJSONGalleries(JSONObject response, boolean isCached) {
		if (!isAdded()) {
			return;
		}
		
		try {
			parseJsonCategories(response);
			if (feedType == FeedType.Undecided) {
				feedType = FeedType.Galleries;
			} 
		} catch (JSONException e) {
			if (isOwnProfile) {
				if (feedType == FeedType.Galleries && galleryAdapter != null) {
					galleryAdapter.notifyDataSetChanged();
				}
			} else {
				feedType = FeedType.Posts;
                reloadPosts();
			}
		} catch (CategoriesNotFound e) {
			if (isOwnProfile) {
				if (feedType == FeedType.Galleries && galleryAdapter != null) {
					galleryAdapter.notifyDataSetChanged();
				}
			} else {
				feedType = FeedType.Posts;
                reloadPosts();
			}
		}
		changeUIBasedOnFeedType();
	}
	
	private void parseJsonCategories(JSONObject response) throws JSONException, CategoriesNotFound  {
		// Returns quietly when detached or before the adapter exists, and the caller then treats
		// that as success.
		if (!isAdded()) {
			return;
		}

		if (galleryAdapter == null) {
			return;
		}
		
		// A missing "success" key throws JSONException straight to the caller.
		int success = response.getInt("success");
		
		try {
			int categories = response.getInt("categories");
			// categories==0 is only accepted on the own profile
			if (categories < 1 && !isOwnProfile) {
				// It will jump into the catch block
				throw new JSONException("not found, not own profile");
			}
		} catch (JSONException e) {
			// On another profile, a missing "categories" key or a count below 1 becomes
			// CategoriesNotFound. On the own profile both cases are ignored and parsing goes on.
			if (!isOwnProfile) {
				throw new CategoriesNotFound();
			}
		}
		
		// A trace: another profile with success 0 and categories 2 passes the checks, changes
		// nothing here and returns normally. The caller then still turns Undecided into Galleries.
		if (success > 0) {
			hasCategories = true;
			// Read before the list is cleared, so a response without "entries" throws and keeps
			// the current galleries.
			JSONArray entries = response.getJSONArray("entries");
			clearAllCategories();
            	
            // The own profile's list starts with the add item. Three returned entries therefore
            // make four items.
            if (isOwnProfile) {
				galleryAdapter.setOwn(true);
				GalleryItem addItem = new GalleryItem();
				addItem.setOwnGalleries(true);
				galleryItems.add(addItem);
			} else {
				galleryAdapter.setOwn(false);
			}
            
            for(int i = 0; i < entries.length(); i++) {
                GalleryItem item = new GalleryItem((JSONObject) entries.get(i));
                if(isOwnProfile){
                    item.setOwnGalleries(true);
                }
                galleryItems.add(item);
            }
            galleryAdapter.notifyDataSetChanged();
		} else if (isOwnProfile) {
			hasCategories = true;
			galleryAdapter.setOwn(true);
			clearAllCategories();
			GalleryItem addItem = new GalleryItem();
			addItem.setOwnGalleries(true);
			galleryItems.add(addItem);
			galleryAdapter.notifyDataSetChanged();
		}
	}
	
	private void startConversation() {
		// Posts the target user as "users" with an empty "cnt". On success above zero it opens a
		// MessagingFragment with the returned id and receiveNotification set. A response without
		// "id" throws inside getString and is caught.
		StringRequest jsonReq = new StringRequest(Method.POST, "https://www.sample-app.example/api/1.4/user/msg/make?access_token="
				+ AppController.getToken() + "&key=" + RestApi.keyForWeb2(null),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, "startConversation " + response);
						if (response != null && isAdded()) {
							try {
								JSONObject jSONObject = new JSONObject(response);
								int success = jSONObject.getInt("success");
								if (success > 0) {
									String id = jSONObject.getString("id");
									if (id != null) {
										Bundle args = new Bundle();
										args.putString("id", id);
										args.putBoolean("receiveNotification", true);
										Fragment newMessagingFragment = new MessagingFragment();
										newMessagingFragment.setArguments(args);
										ComponentUtils.transactionToFragment(newMessagingFragment, getActivity(), "messaging");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("users", query);
				params.put("cnt", "");
				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(jsonReq);
	}	
	
	private void fetchFollowers(boolean isFollowers) {
		// Records the mode and marks loading before the request goes out, so the scroll listener
		// will not start a second one. The page size is followersLimit and the offset is
		// followersOffset. The user parameter is added only for someone else's profile.
		this.isFollowersIfNotFollowing = isFollowers;
		isLoadingFollowers = true;
		String _url = "https://www.sample-app.example/api/1.1/user/subscription?access_token=" + AppController.getToken();
		_url += isFollowers ? "&followers=1" : "&following=1";
		_url += "&length=" + followersLimit + "&offset=" + followersOffset;
		if (isOwnProfile == false) {
			try {
				_url += "&user=" + URLEncoder.encode(query,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				_url += "&user=" + query;
			}
		}
		
		JsonObjectRequest jsonReq = new JsonObjectRequest(
				Method.GET, _url, null,
				new Response.Listener<JSONObject>() 
				{

					@Override
					public void onResponse(JSONObject response) {
						isLoadingFollowers = false;
						if (response != null && isAdded()) {
							// A response for offset 0 empties the list first. A restarted list
							// therefore never keeps rows from a previous mode.
							if (followersOffset == 0) {
								clearAllFollowers();								
							}
							parseJsonFollowers(response);
						}
					}
				}, new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						isLoadingFollowers = false;
					}
				});
				
		AppController.getInstance().addToRequestQueue(jsonReq);
	}
	
	private void parseJsonFollowers(JSONObject response) {
		// The request offset grows by the number of entries actually returned. A trace with 20
		// followers: the first page returns 16 (offset 16), the next returns 4 (offset 20), and
		// the next is empty, which sets reachedBottomFollowers. A short page alone does not end
		// paging.
		if (!isAdded()) {
			return;
		}
		try {
			int success = response.getInt("success");
			if (success > 0) {
				JSONArray entriesArray = null;
				try {
					entriesArray = response.getJSONArray("entries");
				} catch (JSONException e) {
					// No entries array: the response itself is the only item
					entriesArray = new JSONArray();
					entriesArray.put(response);
					this.reachedBottomFollowers = true;
				}
				
				if(entriesArray.length() > 0) {
					int entries_length = entriesArray.length();
					if (entries_length > 0) {
						followersOffset += entries_length;
					}
					
					for (int i = 0; i < entriesArray.length(); i++) {
						
						// Each entry must have username, thumb, display, description and "v". A
						// missing key throws and ends the loop. Rows added before it stay in the
						// list without a notify, and followersOffset has already grown by the full
						// page count.
						JSONObject entry = (JSONObject) entriesArray.get(i);
						
						FeedUserItem item = new FeedUserItem();
						item.setUserName(entry.getString("username"));
						item.setThumb(entry.getString("thumb"));
						item.setDisplayName(entry.getString("display"));
						item.setDescription(entry.getString("description"));
						item.setVerified(entry.getInt("v") > 0);
						
						// The "fwing" and "fwer" flags are optional, and an item keeps its default
						// follow flags when they are absent.
						if (entry.has("fwing")) { //	Boolean  flag if the user is following the profile
							item.setYouFollowing(entry.getInt("fwing") > 0);
						}
						if (entry.has("fwer")) { //	Boolean  flag if the user is followed by the profile
							item.setFollowingYou(entry.getInt("fwer") > 0);
						}

						followerItems.add(item);
					}
					if (followersListAdapter != null) {
						followersListAdapter.notifyDataSetChanged();
					}
				} else {
					this.reachedBottomFollowers = true;
				}
			}
		} catch (JSONException e) {
		}
	}
	
	private void unsetFollowersFollowing() {
		// Leaves follower mode: empties and hides the followers list and makes theListView the
		// active list again. All four counter texts go back to the active color.
		if (isProfile) {
			
			clearAllFollowers();
        	setVisibility(followersListView, View.GONE);
			AppController.setActiveListView(theListView);
			
			try {
				setTextViewActive(feedView.findViewById(R.id.profile_followers));
				setTextViewActive(feedView.findViewById(R.id.profile_following));
				setTextViewActive(feedView.findViewById(R.id.profile_followers_number));
				setTextViewActive(feedView.findViewById(R.id.profile_following_number));
			} catch (NullPointerException e) {
			}
		}
	}
	
	private void setTextViewActive(View v) {
		setTextViewActiveInactive(v, true);
	}

	private void setTextViewInactive(View v) {
		setTextViewActiveInactive(v, false);
	}	
	
	private void setTextViewActiveInactive(View v, boolean isActive) {
		// The cast assumes every counter view is that text view type. As an ARGB int, -1 is
		// 0xFFFFFFFF, which is opaque white.
		LatoTextView textView = (LatoTextView) v;
		if (isActive) {
			textView.setTextColor(-1);
		} else {
			textView.setTextColor(tabActivity.getResources().getColor(R.color.FOLLOWERS_FOLLOWING_BUTTONS));
		}
	}
	
	private void clearAllCategories() {
		// Empties the gallery list without notifying the adapter. Callers notify after refilling
		// it.
		if (galleryItems != null) {
			galleryItems.clear();
		}
	}
	
	private void clearAllFollowers() {
		// Does nothing until the followers list view exists. After clearing it notifies the
		// adapter so the rows disappear at once.
		if (followersListView != null) {
			followersListView.invalidateViews();

			if (followerItems != null) {
				followerItems.clear();
			}
			
			if (followersListAdapter != null) {
				followersListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void setActionBar() {
		super.setActionBar();
		ImageButton rightButton = TabActivity.actionBarRightButton;
		
		if (isProfile && isFollower) {
			rightButton.setVisibility(View.VISIBLE);
			if (isPrivileged) {
				rightButton.setImageResource(R.drawable.p_unlocked_white);
				rightButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getResources().getString(R.string.m_REMOVE_ACCESS_MSG))
							.setCancelable(true)
							.setTitle(getResources().getString(R.string.m_REMOVE_ACCESS))
							.setPositiveButton(Html.fromHtml("<b>" + getResources().getString(R.string.m_REMOVE) + "<b>"), 
							new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {

								   	isPrivileged = false;
									setActionBar();										   	
								   	fetchUpgradeFollowerPrivileges();
								}
							}
							).setNegativeButton(getResources().getString(R.string.m_CANCEL),
							 new DialogInterface.OnClickListener() {
							 	public void onClick(DialogInterface dialog, int id) {
							    dialog.cancel();
							 }
						}); 

						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				rightButton.setImageResource(R.drawable.p_locked_white);
				rightButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getResources().getString(R.string.m_GRANT_ACCESS_MSG))
							.setTitle(getResources().getString(R.string.m_GRANT_ACCESS))
							.setCancelable(true)
							.setPositiveButton(Html.fromHtml("<b>" + getResources().getString(R.string.m_GRANT) + "<b>"), 
							new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   	isPrivileged = true;
								   	setActionBar();
								   	fetchUpgradeFollowerPrivileges();
							   }
						   
						   }
						).setNegativeButton(R.string.m_CANCEL,
						   new DialogInterface.OnClickListener() { 
						   	public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						   }
					   });
					   
					   AlertDialog alert = builder.create();
					   // showing the popup
					   alert.show();
					}
				});
			}
		}
		
		// triple dots options
		if (isProfile && !isOwnProfile) {
			// The three-dots menu appears only on other users' profiles. Its block entry is chosen
			// from isBlocked when the menu is opened, not when setActionBar runs.
			ImageButton rightSecondButton = TabActivity.actionBarRightButtonSecond;
			rightSecondButton.setVisibility(View.VISIBLE);
			rightSecondButton.setImageResource(R.drawable.m_vertical_more_white);
			rightSecondButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					final Dialog threeDotsDialog = new Dialog(getActivity());
					threeDotsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					threeDotsDialog.setContentView(R.layout.user_threedots_options);
					threeDotsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					
					threeDotsDialog.setCancelable(true);
					
					View closeBtn = threeDotsDialog.findViewById(R.id.closeBtn);
					
					View shareProfileLink = threeDotsDialog.findViewById(R.id.copyDirectLink);
					
					TextView profileBlock = (TextView) threeDotsDialog.findViewById(R.id.profileBlock);
					
					shareProfileLink.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							 Intent sendIntent = new Intent();
							 sendIntent.setAction(Intent.ACTION_SEND);
							 // Shares a plain-text profile link built by appending the raw query
							 // to the site's profile path.
							 sendIntent.putExtra(Intent.EXTRA_TEXT, "http://sample-app.example/u/" + query);
							 sendIntent.setType("text/plain");
							 startActivity(Intent.createChooser(sendIntent, "send"));      
							 threeDotsDialog.dismiss();
						}
					});
					
					if (isBlocked) {
						profileBlock.setText(getResources().getString(R.string.m_PROFILE_UNBLOCK));
						profileBlock.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// The menu closes first, then a confirmation dialog that cannot be
								// cancelled outside opens. Confirming flips isBlocked, shows a
								// toast and POSTs with block "0". The request's response and error
								// callbacks do nothing.
								threeDotsDialog.dismiss();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getResources().getString(R.string.m_PROFILE_UNBLOCK_CONFIRM_BODY))
									.setCancelable(false)
									.setTitle(getResources().getString(R.string.m_PROFILE_UNBLOCK))
									.setPositiveButton(getResources().getString(R.string.m_YES), 
									new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   dialog.dismiss();
										   
										   isBlocked = false;

										   
											String alertText = threeDotsDialog.getContext().getResources().getString(R.string.m_PROFILE_UNBLOCKED_BODY);
									            Toast toast = Toast.makeText(
									                    AppController.getInstance().getApplicationContext(),
									                    alertText, Toast.LENGTH_SHORT);
									            toast.show();
											String user;
											try {
												// The user name is URL-encoded here before it goes
												// into params.
												user = URLEncoder.encode(query,"UTF-8");
											} catch (UnsupportedEncodingException e) {
												user = query;
											}
											final String finalUser = user;
									            
									            
												StringRequest jsonReq = new StringRequest(Request.Method.POST, 
														"https://www.sample-app.example/api/1.1/user/block?"
																+ "access_token=" + AppController.getToken(),
														new Response.Listener<String>() 
														{
															@Override
															public void onResponse(String response) { 
																
															}
														}, new Response.ErrorListener() 
														{ 
															@Override
															public void onErrorResponse(VolleyError error) { 
															}
														}) 
												{ 
													 @Override
													 protected Map<String,String> getParams(){  
														 Map<String,String> params = new HashMap<String, String>();
														 params.put("user", finalUser);
														 params.put("block", "0");
														 return params;
													 };
												};
												
												AppController.getInstance().addToRequestQueue(jsonReq);
									   }
								   }
								).setNegativeButton(R.string.m_CANCEL,
								   new DialogInterface.OnClickListener() {
								   	public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								   }
							   });
							   
							   AlertDialog alert = builder.create();
							   alert.show();

							}
						});
					} else {
						profileBlock.setText(getResources().getString(R.string.m_PROFILE_BLOCK));
						profileBlock.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {

								// Mirror of the unblock path: it sets isBlocked to true and sends
								// block "1".
								threeDotsDialog.dismiss();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getResources().getString(R.string.m_PROFILE_BLOCK_CONFIRM_BODY))
									.setCancelable(false)
									.setTitle(getResources().getString(R.string.m_PROFILE_BLOCK))
									.setPositiveButton(getResources().getString(R.string.m_YES), 
									new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   dialog.dismiss();
										   
										   isBlocked = true;
										   
											String alertText = threeDotsDialog.getContext().getResources().getString(R.string.m_PROFILE_BLOCKED_BODY);
									            Toast toast = Toast.makeText(
									                    AppController.getInstance().getApplicationContext(),
									                    alertText, Toast.LENGTH_SHORT);
									            toast.show();
									            
												String user;
												try {
													user = URLEncoder.encode(query,"UTF-8");
												} catch (UnsupportedEncodingException e) {
													user = query;
												}
												final String finalUser = user;
									            
									            
										            
												StringRequest jsonReq = new StringRequest(Request.Method.POST, 
														"https://www.sample-app.example/api/1.1/user/block?"
																+ "access_token=" + AppController.getToken(),
														new Response.Listener<String>() 
														{
															@Override
															public void onResponse(String response) { 
																
															}
														}, new Response.ErrorListener() 
														{ 
															@Override
															public void onErrorResponse(VolleyError error) { 
															}
														}) 
												{ 
													 @Override
													 protected Map<String,String> getParams(){  
														 Map<String,String> params = new HashMap<String, String>();
														 params.put("user", finalUser);
														 params.put("block", "1");
														 return params;
													 };
												};
												
												AppController.getInstance().addToRequestQueue(jsonReq);
									   }
								   }
								).setNegativeButton(R.string.m_CANCEL,
								   new DialogInterface.OnClickListener() {
								   	public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								   }
							   });
							   
							   AlertDialog alert = builder.create();
							   alert.show();

							}
						});
					}
					
					 closeBtn.setOnClickListener(new OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {
					 threeDotsDialog.cancel();
					 }
					 });
					 
					 // The window is adjusted after show(). It is anchored to the bottom, spans
					 // the full width and wraps its content height.
					 threeDotsDialog.show();
					 
					 WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					 Window window = threeDotsDialog.getWindow();
					 window.setGravity(Gravity.BOTTOM);
					 lp.copyFrom(window.getAttributes());
					// This makes the dialog take up the full width
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					 window.setAttributes(lp);
				}
			});
		}

		// Only on the own, logged-in profile at back stack position 0 does the left settings
		// button appear. It also hides both right buttons, overriding any lock button set above.
		if (isProfile && isOwnProfile && AppController.isLogged() && backStackEntryPosition==0) {
			ImageButton leftButton = TabActivity.actionBarLeftButton;
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setImageResource(R.drawable.profile_btn_settings);
			leftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Fragment fragment = getFragmentManager().findFragmentByTag("settings");
					// Opens settings only when no fragment tagged "settings" exists, so repeated
					// taps do not stack copies.
					if (fragment == null) {
						ComponentUtils.transactionToSettingsFragment(getActivity());
					}
		        }
			});
			rightButton.setVisibility(View.GONE);
			
			ImageButton rightSecondButton = TabActivity.actionBarRightButtonSecond;
			rightSecondButton.setVisibility(View.GONE);
		}
	}
	
	public void profileScrollToTop() {
		// The scroll is posted to run after pending layout, so fullScroll sees the final content
		// height.
		if (scrollView != null) {
			scrollView.post(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 scrollView.fullScroll(ScrollView.FOCUS_UP);
			     } 
			});
		}
	}
	
	public void profileScrollToBottom() {
		// Same posting as profileScrollToTop, scrolling to the end instead.
		if (scrollView != null) {
			scrollView.post(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			     } 
			});
		}
	}

	/**
	 * Called inside on click listener of everything related 
	 * to follower privileges
	 */
	private void fetchUpgradeFollowerPrivileges() { 
		// Used for both granting and removing access. The GET carries only the encoded profile
		// user, and its response and error callbacks do nothing.
		String user;
		try {
			user = URLEncoder.encode(profileUsername, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			user = profileUsername;
		}
		StringRequest jsonReq = new StringRequest(Request.Method.GET, 
			"https://www.sample-app.example/api/1.1/user/upgrade?"
					+ "access_token=" + AppController.getToken()
					+ "&user=" + user,
			new Response.Listener<String>() 
			{
				@Override
				public void onResponse(String response) { 
				}
			}, new Response.ErrorListener() 
			{ 
				@Override
				public void onErrorResponse(VolleyError error) { 
				}
			});
		
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	@Override
	public void onResume() {
		// The visible-resume work runs only when the fragment is visible and the app is not in the
		// background.
		super.onResume();

		if(isVisible() && !isInBackground()) {
			resumeWithVisibility();
		}
	}

	@Override
	public void changeUIBasedOnFeedType() {
		
		final HardwareAbstractionLayer hal = HardwareAbstractionLayer.getInstance();
		hal.setOverrideUseRGBAProcessingPath(false);
		switch(feedType) {
			// The plain feed types only switch between list and grid layout.
			case Feed:
				switchFeedListOrGridUI();
				break;
			case Hash:
				switchFeedListOrGridUI();
				break;
			case Gallery:
				switchFeedListOrGridUI();
			break;
			case Posts:
				unsetFollowersFollowing();
				
				setTabAsActive(feedView.findViewById(R.id.profile_posts));
				setTabAsInactive(feedView.findViewById(R.id.profile_likes));
				
				switchFeedListOrGridUI();
				
				hideGallery();
				galleries_grid_view.setVisibility(View.GONE);
				gridView_.setVisibility(View.GONE);

				// Other profiles color the posts tab black and show its selector, and the
				// galleries tab goes back to the medium color.
				if (!isOwnProfile) {
					((TextView) feedView.findViewById(R.id.profile_user_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.black));
					((TextView) feedView.findViewById(R.id.profile_user_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					feedView.findViewById(R.id.selector_user_posts).setVisibility(View.VISIBLE);
					setVisibility(feedView.findViewById(R.id.selector_user_galleries), View.INVISIBLE);
					
					setVisibility(theListView, View.VISIBLE);
					setVisibility(swipeLayout, View.VISIBLE);
				}
				break;
			case OwnPosts:
				unsetFollowersFollowing();

				hideGallery();
				setVisibility(theListView, View.VISIBLE);
				setVisibility(swipeLayout, View.VISIBLE);
				
				setVisibility(galleries_grid_view, View.GONE);
				setVisibility(gridView_, View.GONE);
				
				// OwnPosts makes theListView the active list and moves the selector to the right
				// tab.
				AppController.setActiveListView(theListView);
				switchFeedListOrGridUI();
				
				((TextView) feedView.findViewById(R.id.profile_local_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
				((TextView) feedView.findViewById(R.id.profile_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.black));
				((TextView) feedView.findViewById(R.id.profile_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
				
				setVisibility(feedView.findViewById(R.id.selector_left), View.INVISIBLE);
				setVisibility(feedView.findViewById(R.id.selector_right), View.VISIBLE);
				setVisibility(feedView.findViewById(R.id.selector_galleries), View.INVISIBLE);

			break;
			case Echoes:
				unsetFollowersFollowing();
				setTabAsInactive(feedView.findViewById(R.id.profile_posts));
				setTabAsActive(feedView.findViewById(R.id.profile_likes));
				
				hideGallery();
				theListView.setVisibility(View.VISIBLE);
				galleries_grid_view.setVisibility(View.GONE);
				gridView_.setVisibility(View.GONE);
				if (!isOwnProfile) {
					((TextView) feedView.findViewById(R.id.profile_shared)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_ORANGE));
					((TextView) feedView.findViewById(R.id.profile_shared_n)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_ORANGE));
				}
			break;
			case Followers:
				// setFollowersFollowing resets paging and shows the followers list. The code after
				// it only clears every tab highlight and selector.
				setFollowersFollowing();
				if (isOwnProfile) {
					((TextView) feedView.findViewById(R.id.profile_local_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					
					feedView.findViewById(R.id.selector_left).setVisibility(View.INVISIBLE);
					feedView.findViewById(R.id.selector_right).setVisibility(View.INVISIBLE);
					setVisibility(feedView.findViewById(R.id.selector_galleries), View.INVISIBLE);
				} else {
					((TextView) feedView.findViewById(R.id.profile_user_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_user_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					
					feedView.findViewById(R.id.selector_user_posts).setVisibility(View.INVISIBLE);
					feedView.findViewById(R.id.selector_user_galleries).setVisibility(View.INVISIBLE);
				}
			break;
			case Following:
				setFollowersFollowing();
				if (isOwnProfile) {
					((TextView) feedView.findViewById(R.id.profile_local_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					
					feedView.findViewById(R.id.selector_left).setVisibility(View.INVISIBLE);
					feedView.findViewById(R.id.selector_right).setVisibility(View.INVISIBLE);
					setVisibility(feedView.findViewById(R.id.selector_galleries), View.INVISIBLE);
				} else {
					((TextView) feedView.findViewById(R.id.profile_user_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_user_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					
					feedView.findViewById(R.id.selector_user_posts).setVisibility(View.INVISIBLE);
					feedView.findViewById(R.id.selector_user_galleries).setVisibility(View.INVISIBLE);
				}
			break;
			case Galleries:
				unsetFollowersFollowing();

				setTabAsActive(feedView.findViewById(R.id.profile_posts));
				setTabAsInactive(feedView.findViewById(R.id.profile_likes));
				
				hideGallery();
				// Galleries hides the post list and swipe layout, shows the galleries grid and
				// makes it the active list.
				setVisibility(theListView, View.GONE);
				navigateAway();
				setVisibility(swipeLayout, View.GONE);
				setVisibility(galleries_grid_view, View.VISIBLE);
				setVisibility(gridView_, View.GONE);
				
				AppController.setActiveListView(galleries_grid_view);
				if (isOwnProfile) {
					((TextView) feedView.findViewById(R.id.profile_local_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.black));
					
					feedView.findViewById(R.id.selector_left).setVisibility(View.INVISIBLE);
					feedView.findViewById(R.id.selector_right).setVisibility(View.INVISIBLE);
					setVisibility(feedView.findViewById(R.id.selector_galleries), View.VISIBLE);
				} else {
					((TextView) feedView.findViewById(R.id.profile_user_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_user_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.black));
					
					feedView.findViewById(R.id.selector_user_posts).setVisibility(View.INVISIBLE);
					setVisibility(feedView.findViewById(R.id.selector_user_galleries), View.VISIBLE);
				}
			break;
			case Local:
				// Local is the only type that enables the RGBA processing path. It shows the local
				// grid in place of the list.
				hal.setOverrideUseRGBAProcessingPath(true);
				unsetFollowersFollowing();
				
				if (isOwnProfile) {
					((TextView) feedView.findViewById(R.id.profile_local_own)).setTextColor(tabActivity.getResources().getColor(R.color.black));
					((TextView) feedView.findViewById(R.id.profile_posts_own)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					((TextView) feedView.findViewById(R.id.profile_galleries_btn)).setTextColor(tabActivity.getResources().getColor(R.color.g_COLOR_MEDIUM));
					
					feedView.findViewById(R.id.selector_left).setVisibility(View.VISIBLE);
					feedView.findViewById(R.id.selector_right).setVisibility(View.INVISIBLE);
					feedView.findViewById(R.id.selector_galleries).setVisibility(View.INVISIBLE);
				}
				
				setVisibility(gridView_, View.VISIBLE);
				setVisibility(theListView, View.GONE);
				navigateAway();

				setVisibility(galleries_grid_view, View.GONE);

				showGallery();

				AppController.setActiveListView(gridView_);
				
				hideNuts();

			break;
			case Undecided:
				// Before the gallery response arrives the profile shows the posts tab as active,
				// with both grids hidden.
				unsetFollowersFollowing();
				
				setTabAsActive(feedView.findViewById(R.id.profile_posts));
				setTabAsInactive(feedView.findViewById(R.id.profile_likes));
				hideGallery();
				setVisibility(galleries_grid_view, View.GONE);
				setVisibility(gridView_, View.GONE);
				
				switchFeedListOrGridUI();
				
			break;
			default:
			break;
		}
	}	

	public void displayDescription(String description) {
		// HashTags.setLinks runs after setText, so links are built over the new text. Nothing
		// happens if the description view is not in this layout.
		TextView description_view = (TextView) feedView.findViewById(R.id.description);
		if (description_view != null) {
			HashTags hashTagHelper = new HashTags();
			
	        description_view.setText(description);
	        hashTagHelper.setLinks(description_view);
		}
	}

	public void updateSharedEntries() {
		// Writes sharedEntries into whichever post counters exist. It updates galleryItems index 0
		// only after a gallery response has succeeded and the list is non-empty.
		TextView profile_posts_own_no = (TextView) feedView.findViewById(R.id.profile_posts_own_no);
		TextView profile_shared_n = (TextView) feedView.findViewById(R.id.profile_shared_n);
		if (profile_posts_own_no != null) {
			profile_posts_own_no.setText(IOHelper.humanReadableNumbers(sharedEntries));
		}
		if (profile_shared_n != null) {
			profile_shared_n.setText(IOHelper.humanReadableNumbers(sharedEntries));
		}
		
		if (hasCategories && galleryItems != null && galleryItems.size() > 0 ) {
			galleryItems.get(0).setFyuses(sharedEntries);
			galleryAdapter.notifyDataSetChanged();
		}
	}
	
	private void setFollowersFollowing() {
		// Entering follower mode resets paging and loading flags, hides the list and both grids,
		// and shows the followers list as the active list. Its scroll listener keeps loading pages
		// while neither isLoadingFollowers nor reachedBottomFollowers is set.
		if (isProfile) {
			AppController.setFeedScrollingFast(false);
			this.reachedBottomFollowers = false;
			this.followersOffset = 0;
			this.isLoadingFollowers = false;
			
			// INVISIBLE, unlike GONE, still keeps the grid's space in the layout.
			gridView_.setVisibility(View.INVISIBLE);
			theListView.setVisibility(View.GONE);
			navigateAway();

			
			galleries_grid_view.setVisibility(View.GONE);

			setVisibilitySadface();

			followersListView.setVisibility(View.VISIBLE);
			if (!isOwnProfile) {
				setTabAsInactive(feedView.findViewById(R.id.profile_likes));
				setTabAsInactive(feedView.findViewById(R.id.profile_posts));
			}

			
			AppController.setActiveListView(followersListView);
			followersListView.setOnDetectScrollListener(new OnDetectScrollListener() {
				
				@Override
				public void onUpScrolling() {
				}
				
				@Override
				public void onTouching() {
				}
				
				@Override
				public void onTop() {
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
				public void onOverScrolledTop() {
				}
				
				@Override
				public void onOverScrolled(int scrollY) {
				}
				
				@Override
				public void onFling() {
				}
				
				@Override
				public void onFlingFromPosition(int position) {
					// A fling fetches when the list holds no more than 24 items past the fling
					// position. For example, 16 items at position 0 gives 16 ≤ 24 and fetches,
					// while 48 items at position 10 gives 48 ≤ 34, which is false, so nothing is
					// fetched.
					if (!isLoadingFollowers && !reachedBottomFollowers) {
						if (followerItems.size() <= (position + 24)) {
							fetchFollowers(isFollowersIfNotFollowing);
						}
					}
				}
				
				@Override
				public void onDownScrolling() {
				}
				
				@Override
				public void onBottom() {
					if (!isLoadingFollowers && !reachedBottomFollowers) {
						fetchFollowers(isFollowersIfNotFollowing);
					}
				}
				
				@Override
				public void onAlmostBottom() {
					if (!isLoadingFollowers && !reachedBottomFollowers) {
						fetchFollowers(isFollowersIfNotFollowing);
					}
				}
			});
		}
	}
	

	private void setTabAsActive(View v) {
		setTabUI(v, true);
	}

	
	private void setTabAsInactive(View v) {
		setTabUI(v, false);
	}

	private void setTabUI(View v, boolean selected) {
		// A null view is ignored. Selected tabs turn orange and the rest the medium color.
		if (v != null) {
			TextView tv = (TextView) v;
			int color = selected ? getResources().getColor(R.color.g_COLOR_ORANGE) : getResources().getColor(R.color.g_COLOR_MEDIUM);
			tv.setTextColor(color);
		}
	}
}
