/*
 * Share screen for one feed item, found through AppController by the "id" argument; when no item
 * is found, it backs out at once. The item's thumbnail and status are shown, with the status
 * read-only and styled by setTextColors, which turns matched user and tag patterns into orange
 * clickable spans. Two flags, canShareOnFacebook and canShareOnTwitter, decide what the share
 * button does. The Facebook switch sets the first flag only when
 * isFacebookSessionOpenAndHasPermissions() agrees, and onResume and onActivityResult turn the
 * switch on when it does. ifHasFacebookPermissions() returns false, so a switch turned on is
 * turned back off.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.HashTags;
import com.beltevik.fyuse.helpers.MyClickableSpan;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareFragment extends Fragment{
	
	private View view, shareBtn;
	private FeedItem feedItem;
	Activity activity;
	private EditText descriptionView;
    Switch facebookSwitch;
    Fragment thisFragment;
    private final boolean VERBOSE = false;

    /**
     * Static, so it is shared by every instance and holds whichever progress bar was found last;
     * the show and hide helpers skip it while it is null.
     */
    private static View loadingView;
    private boolean canShareOnFacebook = false, canShareOnTwitter = false;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private boolean pendingPublishReauthorization=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	thisFragment = this;
    	// Stored before setTextColors runs below, because that method reads the activity's
    	// resources for the link color.
    	activity = getActivity();
    	view = inflater.inflate(R.layout.share_view, container, false);

        Bundle bundle = this.getArguments();
        if (bundle!=null) {
            String id = bundle.getString("id");
            feedItem = AppController.getInstance().getFeedItemById(id);
        }
        // With no arguments or an unknown id, feedItem stays null; the else branch leaves the
        // screen but still returns the inflated view.
        if(feedItem!=null) {
            // init UI
            View backBtn = view.findViewById(R.id.backBtn);
            shareBtn = view.findViewById(R.id.shareBtn);
            VolleyImageView thumb = (VolleyImageView) view.findViewById(R.id.thumbImg);
            thumb.setImageUrl(feedItem.getImage());
            descriptionView = (EditText) view.findViewById(R.id.description);
            descriptionView.setText(feedItem.getStatus());
            setTextColors(descriptionView,false);
            // Disabled so the styled status can't be edited.
            descriptionView.setEnabled(false);
            descriptionView.setSingleLine(true);
            descriptionView.setLines(10);

            descriptionView.setHorizontallyScrolling(false);

            descriptionView.setImeActionLabel(getString(R.string.m_DONE), EditorInfo.IME_NULL);

            loadingView = view.findViewById(R.id.progressBar);

            // setup listeners
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    ShareFragment.this.getActivity().onBackPressed();
                }
            });

            // Initializing facebook switch
            TextView share_on_fb = (TextView) view.findViewById(R.id.share_on_fb);
            share_on_fb.setText(getResources().getString(R.string.m_UPLOAD_SHARE_ON) + " Facebook");

            facebookSwitch = (Switch) view.findViewById(R.id.facebookSwitch);
            facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes made while the switch isn't attached to a window leave the flags
                    // alone.
                    if (buttonView.isAttachedToWindow()) {
                        if (isChecked) {
                            if (isFacebookSessionOpenAndHasPermissions()) {
                                canShareOnFacebook = true;
                                //If everything went fine, and we got the permissions
                            } else {
                                // Unchecking re-enters this listener with isChecked false, which
                                // clears canShareOnFacebook.
                                buttonView.setChecked(false);
                                checkForFacebookSession();
                            }
                        } else {
                            canShareOnFacebook = false;
                        }
                    }
                }
            });


            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no service enabled, the tap only shows a toast.
                    if (!canShareOnFacebook && !canShareOnTwitter) {
                        Toast.makeText(getActivity(), R.string.m_SHARE_NO_SERVICE, Toast.LENGTH_LONG).show();
                    } else {
                        if (canShareOnFacebook) {
                            // Disabling the button makes later taps do nothing.
                            v.setEnabled(false);

                        }
                    }
                }
            });
        }
        else {
            activity.onBackPressed();
        }
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().hide();

        // Runs on each return to the screen, so the switch is re-checked once the permission check
        // passes; setting it checked also goes through the listener above.
        if (isFacebookSessionOpenAndHasPermissions()){
            facebookSwitch.setChecked(true);
        }
    }

    /**
     * Walks the view tree depth first. Every view except EditTexts gets a touch listener that
     * hides the keyboard and returns false, so the touch still reaches the view's own handling.
     */
    private void setupUI(View view) {
        if ((view instanceof EditText) == false) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }
        //If a linear or a relative layout then iterate thru all the child views
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden using the focused view's window token; when nothing is focused,
        // there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (isFacebookSessionOpenAndHasPermissions()) {
            facebookSwitch.setChecked(true);
        }

    }


    private boolean isFacebookSessionOpenAndHasPermissions() {
        return ifHasFacebookPermissions();
    }
    private boolean ifHasFacebookPermissions() {
        return false;
    }


    private boolean checkForFacebookSession() {
        return false;
    }



    /**
     * Returns true when every element of subset is in superset. An empty subset gives true, and
     * duplicates in subset don't matter.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }




    /**
     * a routine parsing the text and making sure that the proper text color
     * is applied to both users and tags.
     * @param tv the text view that needs to be styled.
     * @return true if styling has been applied and false otherwise.
     */
    private boolean setTextColors(EditText tv, Boolean secondTime) {
        // Becomes true on any match, even one skipped by the lengthChanged guard, so the text is
        // set back and restyled.
        boolean foundSomething = false;
        //Used to prevent this logic to run twice, if we already added text, once
        Boolean lengthChanged=false;

        // Spans go on this copy, which is set on the view only after all patterns have run.
        SpannableString f = new SpannableString(tv.getText());
        for (String str : HashTags.writelinkPatterns )
        {
            Pattern pattern = Pattern.compile(str);
            Matcher matcher = pattern.matcher(tv.getText());
            while (matcher.find()) {
                foundSomething = true;

                int x = matcher.start();
                int y = matcher.end();
                MyClickableSpan span = new MyClickableSpan();

                // After one user match rewrites the text, later matches in this pass are skipped
                // because their offsets refer to the old text; the recursive call below styles
                // them.
                if(!lengthChanged) {
                    // A match whose offsets don't fit the current text throws
                    // StringIndexOutOfBoundsException and is left unstyled.
                    try {
                        String text = f.toString().substring(x,y);
                        span.setType(text);
                        if (span.isUser()) {
                            String p = tv.getText().toString();
                            // Replaces the matched text with @ plus the display name, which
                            // changes the text length.
                            tv.setText(p.substring(0, x) + "@" + span.getDisplay() + p.substring(y));
                            f = new SpannableString(tv.getText());
                            //span ends after the @ sign and the display name
                            y = span.getDisplay().length() + x + 1;
                            lengthChanged=true;
                        }
                        f.setSpan(span, x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (StringIndexOutOfBoundsException ex) {

                    }
                }
            }
        }
        if(foundSomething) {
            tv.setText(f);
            tv.setLinkTextColor(activity.getResources().getColor(R.color.g_COLOR_ORANGE));
                if(lengthChanged) {
                    // Reruns on the rewritten text so that matches skipped after the rewrite get
                    // spans at their new offsets.
                    setTextColors(tv,true);
        }
        }

        return foundSomething;
    }


    private void showProgressBar() {
        if (loadingView!=null)
            loadingView.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (loadingView!=null)
            loadingView.setVisibility(View.GONE);
    }


}
