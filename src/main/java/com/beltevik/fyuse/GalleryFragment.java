/*
 * Shows the feed of a single gallery and adds gallery-specific UI on top of the inherited feed: a
 * paged header, a blurred background, a subscribe toggle and an options menu behind the action
 * bar's second right button. init builds the view through the superclass and, when feedType is
 * Gallery, adds the header pieces based on the active gallery read from TabActivity. The first
 * setActionBar call for a gallery feed fetches category info with Volley. The response fills the
 * display, thumb, background and description fields, draws the header through setGalleryHeader,
 * then stores the title and calls setActionBar again, which skips the fetch because
 * categoryInfoLoaded is already set. Subscription toggles flip the inherited isSubscribed flag and
 * post through callSubscribeToChannel.
 */
package com.beltevik.fyuse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.components.CirclePageIndicator;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.RoundImageHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the view for the gallery pages. Extends the FeedFragment
 * class and inherits some of its methods.
 * 
 */
public class GalleryFragment extends FeedFragment
{
    private static final String                    TAG          = "GalleryFragment";
    private static final boolean                   VERBOSE      = false;

    /**
     * Header data parsed from the category info response; all stay null until that response
     * arrives, and setGalleryHeader relies on them being set first.
     */
    private String                                 display, thumb, background, description;
    /**
     * Set before the category info request is queued, so each fragment instance issues that
     * request once, even if it fails or setActionBar runs again.
     */
    private boolean                                categoryInfoLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the feed view through the superclass, then decorates it for gallery feeds; other feed
     * types get the superclass view unchanged apart from hideActionBarSpaces.
     */
    @Override
    public View init(final LayoutInflater inflater, final ViewGroup container, final Bundle arguments)
    {
        View feedView = super.init(inflater, container, arguments);
        hideActionBarSpaces();
        if (feedType == FeedType.Gallery)
        {
            GalleryItem galleryItem = TabActivity.getActiveGalleryItem();
            // The paged header is added only for galleries that are not the user's own and that
            // can be subscribed to; a null active gallery skips it.
            if (galleryItem != null && !galleryItem.isOwnGalleries() && galleryItem.isSubscribeable())
            {
                // The stub is used only as a presence check for the gallery layout; the header
                // itself is inflated separately and never replaces the stub.
                ViewStub profile_shared_bar = (ViewStub) feedView.findViewById(R.id.galleryTopStub);
                if (profile_shared_bar != null)
                {
                    // Inflated with theListView as parent only for layout params (attach is
                    // false); it is attached below as a parallaxed header instead.
                    View profile_shared_bar_view = inflater.inflate(R.layout.explore_gallery, theListView, false);
                    if (profile_shared_bar_view != null && theListView != null)
                    {
                        theListView.addParallaxedHeaderView(profile_shared_bar_view);
                        ViewPager pager = (ViewPager) profile_shared_bar_view.findViewById(R.id.cont_fragment);
                        CirclePageIndicator circles = null;
                        // The pager is emptied and reset to page 0 before the new adapter from the
                        // explore package is set.
                        pager.removeAllViews();
                        pager.setCurrentItem(0);
                        com.beltevik.fyuse.explore.GalleryAdapter adapter = new com.beltevik.fyuse.explore.GalleryAdapter();
                        adapter.setInflater(inflater);
                        pager.setAdapter(adapter);
                        // The indicator is styled with semi-transparent unselected dots and solid
                        // white filled dots, then bound to the pager so it follows page changes.
                        circles = (CirclePageIndicator) profile_shared_bar_view.findViewById(R.id.indicator);
                        circles.setPageColor(getResources().getColor(R.color.white_transparent));
                        circles.setFillColor(getResources().getColor(R.color.white));
                        circles.setStrokeWidth(1);
                        circles.setViewPager(pager);
                    }
                }
            }
        }
        
        
        // Separate from the header block above: any gallery with a cached thumbnail bitmap, own
        // galleries included, gets a blurred copy as background right away, before the category
        // info response brings the background URL.
        if (feedType == FeedType.Gallery)
        {
            GalleryItem galleryItem = TabActivity.getActiveGalleryItem();
            if (galleryItem != null && galleryItem.getThumbnail() != null)
            {
            	// Inflated first so that profileBackgroundImage exists in feedView when it is
            	// looked up on the next line.
            	inflateProfileBackgroundImage ();
                VolleyImageView backgroundImage = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
                if (backgroundImage != null)
                    backgroundImage.passImageAndSet(RoundImageHelper.fastblur(galleryItem.getThumbnail(), 25));
            }
        }
        return feedView;
    }

    /**
     * Fills the gallery header with the owner name, the thumbnail, the background,
     * the subscribe button and the description loaded from the category info.
     */
    private void setGalleryHeader()
    {
        // Called only from the category info response after display, thumb and background have
        // been assigned, so display is non-null here; description may still be null if the
        // response had no "c" key.
        GalleryItem galleryItem = TabActivity.getActiveGalleryItem();
        if (galleryItem != null && !galleryItem.isOwnGalleries() && galleryItem.isSubscribeable())
        {
            if (!display.isEmpty())
            {
                TextView textView = (TextView) feedView.findViewById(R.id.displayUser);
                textView.setText(display);
            }
            // Inflating the background before the lookup makes profileBackgroundImage available;
            // the blur is turned on before any image is set so both the local bitmap and the URL
            // image get it.
            inflateProfileBackgroundImage();
            FeedProfileImageView profileFrontImage = (FeedProfileImageView) feedView.findViewById(R.id.profileFrontImage);
            VolleyImageView backgroundImage = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
            backgroundImage.applyBlur();

            // The cached bitmap is reused only when the gallery's stored thumb URL equals the
            // freshly loaded one. In that case it shows at once in both views while the background
            // URL loads. Otherwise both views load from their URLs.
            if (galleryItem.getThumbnail() != null && galleryItem.getThumb().equals(thumb))
            {
                profileFrontImage.setImageBitmap(galleryItem.getThumbnail());
                backgroundImage.setImageBitmap(galleryItem.getThumbnail());
                backgroundImage.setImageUrl(background);
            }
            else
            {
                profileFrontImage.setImageUrl(thumb);
                backgroundImage.setImageUrl(background);
            }
            final TextView subscribe = (TextView) feedView.findViewById(R.id.subscribe);

            try
            {
                if (galleryItem.isSubscribeable())
                {
                    // The label and colours are drawn from the current isSubscribed before the
                    // button is shown.
                    configureSubscribeTextView(subscribe);
                    subscribe.setVisibility(View.VISIBLE);
                    subscribe.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Flips local state and redraws the button before the request is sent,
                            // so the button changes immediately; the inherited query is sent as
                            // the gallery uid.
                            isSubscribed = !isSubscribed;
                            configureSubscribeTextView(subscribe);
                            if (isSubscribed)
                            {

                            }
                            callSubscribeToChannel(query);
                        }
                    });

                }
            }
            catch (IllegalStateException e)
            {

            }
            // HashTags.setLinks gets the TextView only after its text is set to the description.
            TextView galleryDescriptionTextView = (TextView) feedView.findViewById(R.id.description);
            if (description != null && galleryDescriptionTextView != null)
            {
                HashTags h = new HashTags();
                galleryDescriptionTextView.setText(description);
                h.setLinks(galleryDescriptionTextView);
            }
        }
    }

    /**
     * Helper function to configure the gallery subscribe Text View
     * @param subscribe
     */
    private void configureSubscribeTextView(TextView subscribe)
    {
        // The label names the action a tap will take: when already subscribed it reads unsubscribe
        // on the rectangle drawable with white text, otherwise subscribe on a white background
        // with black text.
        if (isSubscribed)
        {
            subscribe.setText(getResources().getString(R.string.m_UNSUBSCRIBE));
            subscribe.setBackgroundResource(R.drawable.rectangle_background);
            subscribe.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            subscribe.setText(getResources().getString(R.string.m_SUBSCRIBE));
            subscribe.setBackgroundColor(getResources().getColor(R.color.white));
            subscribe.setTextColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void setActionBar()
    {
        // The superclass sets up the bar first; the gallery fetch and the second right button are
        // applied on top.
        super.setActionBar();

    	// The flag is flipped before queuing so the nested setActionBar call in the response does
    	// not issue a second fetch.
    	if (feedType == FeedType.Gallery && categoryInfoLoaded == false) {
        	categoryInfoLoaded = true;
    
        // Load the category information
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, "https://www.gallery-host.example/api/1.4/data/category/info?access_token=" + AppController.getToken() + "&id=" + query + "&q=2", (JSONObject) null,
                new Response.Listener<JSONObject>()  {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // The response can arrive after the fragment is detached; isAdded stops
                        // header updates that would call getResources on a detached fragment.
                        if (response != null && isAdded())
                        {
                            try
                            {
                                // getJSONObject and getString throw JSONException for a missing
                                // key, so a response without entry, o, f, g or the top-level g
                                // skips setGalleryHeader and is only logged.
                                JSONObject jsonObject = response.getJSONObject("entry");
                                JSONObject userObj = jsonObject.getJSONObject("o");
                                display = userObj.getString("f");
                                thumb = userObj.getString("g");
                                background = jsonObject.getString("g");
                                // The description is optional; without "c" the field keeps its
                                // earlier value, which is null on first load.
                                if (jsonObject.has("c"))
                                {
                                    description = jsonObject.getString("c");
                                }
                                setGalleryHeader();

                                // now that the header has been set we see if we can use the gallery name
                                title = jsonObject.getString("t");
                                if (title != null && !title.isEmpty()) {
                                    setActionBar();
                                }
                                
                            }
                            catch (JSONException e)
                            {
                                Log.d(TAG, "JSONException " + e);
                            }
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "onErrorResponse " + error);
                    }
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);
    	}
        

        // A button shared through a static field on TabActivity; its visibility and click handler
        // are replaced each time this runs for a gallery feed.
        final ImageButton rs = TabActivity.actionBarRightButtonSecond;
        if (feedType == FeedType.Gallery)
        {
            final GalleryItem galleryItem = TabActivity.getActiveGalleryItem();
            if (galleryItem == null || !galleryItem.isSubscribeable())
            {
                // INVISIBLE rather than GONE keeps the button's space in the action bar layout.
                rs.setVisibility(View.INVISIBLE);
            }
            else
            {
                rs.setVisibility(View.VISIBLE);
                rs.setImageResource(R.drawable.fs_btn_more);
                rs.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Show the gallery options dialog
                        if (galleryItem != null)
                        {
                            // Galleries that are not the user's own get a short dialog with only
                            // close and copy-link actions.
                            if (!galleryItem.isOwnGalleries())
                            {
                                final Dialog d = new Dialog(getActivity());
                                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                d.setContentView(R.layout.foreign_gallery_options);

                                // A colour of 0 is fully transparent, so only the layout's own
                                // background is drawn.
                                d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                d.setCancelable(true);
                                final View closeBtn = d.findViewById(R.id.closeBtn);
                                final View copyLink = d.findViewById(R.id.copyDirectLink);
                                closeBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        d.cancel();
                                    }
                                });
                                copyLink.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        // Copies the link, then closes the dialog in the same tap.
                                        copyGalleryLinkToClipboard(galleryItem);
                                        d.cancel();
                                    }
                                });
                                // The dialog is shown first; its window is then pinned to the
                                // bottom at full width and wrapped height by copying its current
                                // attributes, changing size and reapplying them.
                                d.show();

                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window window = d.getWindow();
                                window.setGravity(Gravity.BOTTOM);
                                lp.copyFrom(window.getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                window.setAttributes(lp);
                            }
                            else
                            {

                                // Own galleries get the full options dialog; every row view is
                                // looked up up front so visibility and handlers can be set per
                                // case.
                                final Dialog d = new Dialog(getActivity());
                                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                d.setContentView(R.layout.gallery_options);

                                d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                d.setCancelable(true);
                                final View closeBtn = d.findViewById(R.id.closeBtn);
                                final View galleryEdit = d.findViewById(R.id.galleryEdit);
                                final View galleryRemove = d.findViewById(R.id.galleryRemove);
                                final View galleryCopy = d.findViewById(R.id.galleryCopy);
                                final View subscribeToChannel = d.findViewById(R.id.subscribeToChannel);
                                final View unsubscribeFromChannel = d.findViewById(R.id.unsubscribeFromChannel);

                                closeBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        d.cancel();
                                    }
                                });
                                if (!galleryItem.isOwnGalleries())
                                {
                                    galleryEdit.setVisibility(View.GONE);
                                    galleryRemove.setVisibility(View.GONE);

                                    View.OnClickListener subListener = new View.OnClickListener()
                                    {

                                        public void onClick(View v)
                                        {
                                            // One listener serves both the subscribe and
                                            // unsubscribe rows: it flips the state, closes the
                                            // dialog, swaps the button icon to a check or plus,
                                            // and posts the toggle.
                                            isSubscribed = !isSubscribed;
                                            d.dismiss();
                                            if (isSubscribed)
                                            {
                                                rs.setImageResource(R.drawable.m_check_white);
                                            }
                                            else
                                            {
                                                rs.setImageResource(R.drawable.m_add_white);
                                            }
                                            callSubscribeToChannel(query);
                                        }
                                    };
                                    subscribeToChannel.setOnClickListener(subListener);
                                    unsubscribeFromChannel.setOnClickListener(subListener);
                                    // Only the row for the opposite action is left visible, so a
                                    // subscribed user sees just unsubscribe.
                                    if (isSubscribed)
                                    {
                                        subscribeToChannel.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        unsubscribeFromChannel.setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    // For own galleries both subscription rows are hidden, while
                                    // edit and remove get handlers.
                                    subscribeToChannel.setVisibility(View.GONE);
                                    unsubscribeFromChannel.setVisibility(View.GONE);
                                    galleryEdit.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            // The dialog closes first; the edit screen gets the
                                            // active gallery as a serializable argument under the
                                            // key "galleryItem".
                                            d.dismiss();
                                            // Go to edit channel page
                                            final GalleryItem gallery = TabActivity.getActiveGalleryItem();
                                            Bundle args = new Bundle();
                                            args.putSerializable("galleryItem", gallery);

                                            GalleryChangedListener onGalleryChangedListener = new GalleryChangedListener()
                                            {

                                                // Runs when the edit screen reports a change: public
                                                // flag, title and description are copied onto the
                                                // active gallery before TabActivity.editGallery is
                                                // called. The inherited title is then updated and
                                                // setActionBar refreshes the bar without a new
                                                // fetch.
                                                public void onGalleryChangedListener(GalleryItem galleryItem)
                                                {
                                                    MakeGalleryListener listener = new MakeGalleryListener()
                                                    {
                                                        @Override
                                                        public void onResult(GalleryItem item)
                                                        {

                                                        }
                                                    };
                                                    gallery.setCategoryPublic(galleryItem.isCategoryPublic());
                                                    gallery.setTitle(galleryItem.getTitle());
                                                    gallery.setDescription(galleryItem.getDescription());
                                                    TabActivity.editGallery(gallery, listener);
                                                    title = gallery.getTitle();

                                                    // now that the gallery has been changed we make sure to update the actionbar title
                                                    setActionBar();
                                                    getActivity().getActionBar().show();
                                                }
                                            };

                                            // The edit screen is the explore package's
                                            // GalleryFragment, a different class from this one
                                            // despite the shared name.
                                            com.beltevik.fyuse.explore.GalleryFragment newFragment = new com.beltevik.fyuse.explore.GalleryFragment();
                                            newFragment.setArguments(args);
                                            newFragment.setListener(onGalleryChangedListener);

                                            // The fragment transaction is tagged "gallery".
                                            ComponentUtils.transactionToFragment(newFragment, getActivity(), "gallery");
                                        }
                                    });
                                    galleryRemove.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            // The confirmation cannot be dismissed with back
                                            // because setCancelable is false; the options dialog
                                            // is dismissed right after the alert is shown.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setMessage(getResources().getString(R.string.m_ARE_YOU_SURE)).setCancelable(false).setTitle(getResources().getString(R.string.m_DELETE_GALLERY))
                                                    .setPositiveButton(R.string.m_YES, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {

                                                            // The active gallery is read again when Yes is
                                                            // tapped, rather than using the captured item, and
                                                            // removal is skipped if none is active.
                                                            if (TabActivity.getActiveGalleryItem() != null)
                                                            {
                                                                SimpleListener listener = new SimpleListener()
                                                                {
                                                                    @Override
                                                                    public void onResult()
                                                                    {

                                                                    }
                                                                };
                                                                // After removal is started, a back press leaves this
                                                                // page; getActivity is checked because the fragment
                                                                // may already be detached.
                                                                TabActivity.removeGallery(TabActivity.getActiveGalleryItem(), listener);
                                                                if (getActivity() != null)
                                                                    getActivity().onBackPressed();
                                                            }
                                                        }
                                                    }).setNegativeButton(R.string.m_CANCEL, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            d.dismiss();
                                        }
                                    });
                                }
                                galleryCopy.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        // Private galleries only show a toast and keep the options
                                        // dialog open; public ones show a toast, open a share
                                        // chooser with the gallery link, and close the dialog.
                                        if (!galleryItem.isCategoryPublic())
                                        {
                                            String alertText = getResources().getString(R.string.m_CANNOT_SHARE_PRIV);
                                            Context context = AppController.getInstance().getApplicationContext();
                                            int duration = Toast.LENGTH_SHORT;
                                            Toast toast = Toast.makeText(context, alertText, duration);
                                            toast.show();

                                        }
                                        else
                                        {

                                            String alertText = getResources().getString(R.string.m_SHARED);

                                            Context context = AppController.getInstance().getApplicationContext();
                                            int duration = Toast.LENGTH_SHORT;
                                            Toast toast = Toast.makeText(context, alertText, duration);
                                            toast.show();
                                            String fyuseUrlBase = "http://gallery-host.example/c/";
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            // The shared text is the base link followed directly
                                            // by the gallery uid.
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, fyuseUrlBase + galleryItem.getUid());
                                            sendIntent.setType("text/plain");
                                            // The chooser is started from the tapped view's
                                            // context.
                                            v.getContext().startActivity(Intent.createChooser(sendIntent, "send"));
                                            d.dismiss();
                                        }
                                    }
                                });
                                d.show();

                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window window = d.getWindow();
                                window.setGravity(Gravity.BOTTOM);
                                lp.copyFrom(window.getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(lp);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Helper function to copy the gallery link into the clipboard
     * @param galleryItem
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void copyGalleryLinkToClipboard(GalleryItem galleryItem)
    {
        // The link is the fixed base followed directly by the uid, so an empty uid yields the bare
        // base link.
        tabActivity.toast(getResources().getString(R.string.m_SHARE_COPY_GALLERY_LINK_CLIPBOARD));
        String fyuseUrlToTrack = "http://gallery-host.example/c/" + galleryItem.getUid();

        // Below API level 11 only the legacy text ClipboardManager exists. From 11 on, the
        // ClipData-based manager is used, which is why the method suppresses the NewApi and
        // deprecation warnings.
        if (Build.VERSION.SDK_INT < 11)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) tabActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(fyuseUrlToTrack);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) tabActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Fyuse link", fyuseUrlToTrack);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Helper function to toggle the subscription to a gallery channel
     * @param uid
     */
    private void callSubscribeToChannel(final String uid)
    {
        AppController.getInstance();
        // The token and a key from RestApi.keyForWeb2 go in the query string, while the gallery
        // data goes in the POST form body from getParams.
        String s = "https://www.gallery-host.example/api/1.4/channels/set?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null);
        // The response body is not used, and errors are only logged, so the locally flipped
        // isSubscribed and the button stay as set even if the server call fails.
        StringRequest jsonReq = new StringRequest(Request.Method.POST, s, new Response.Listener<String>()  {
            @Override
            public void onResponse(String response)
            {
                if (response != null && isAdded())
                {
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, "callSubscribeToChannel error"+error);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley sends these as form fields of the POST. Only the uid and gal=1 are sent,
                // not the wanted state, so subscribe and unsubscribe send the same request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("gal", "1");
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);
    }
}
