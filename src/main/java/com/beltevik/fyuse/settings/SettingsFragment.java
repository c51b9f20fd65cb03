/*
 * Builds the settings screen. onCreateView inflates the layout and the profile image.
 * onCreateAnimator then calls startPreferences when the enter transition starts without animation,
 * or when it ends with one. startPreferences loads the preference XML and wires listeners for
 * account fields, cache controls, info links and the login button. Field edits are posted to the
 * profile API by changeSetting, and a new profile picture goes through openImageIntent and
 * onActivityResult, which write a JPEG and upload it. The static fields v, image and login hold
 * views of the latest instance, so onCreateView must run before startPreferences, onResume or
 * onActivityResult use them.
 */
package com.beltevik.fyuse.settings;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.DownloadProcessAgent;
import com.beltevik.fyuse.GlobalFlags;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.RangeSeekBar;
import com.beltevik.fyuse.SeekBarPreference;
import com.beltevik.fyuse.SendProfilePicture;
import com.beltevik.fyuse.SettingsWebView;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.service.UserAccountService;
import com.beltevik.fyuse.tutorial.TutorialFragment;
import com.beltevik.fyuse.user.DeleteAccountFirstFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preference values are handled by per-preference listeners set in startPreferences; the
 * OnSharedPreferenceChangeListener callback below has an empty body.
 */
public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    private static final boolean VERBOSE = false;
    /**
     * Side length in pixels of the square thumbnail cut from a camera bitmap before it is saved as
     * the profile image.
     */
    private static final int PROFILE_IMAGE_CROP_SIZE = 250;
    /**
     * Root view from the most recent onCreateView. It is static, so a newer instance replaces it,
     * and startPreferences finds the version text, login button and scroll view through it.
     */
    private static View v;
    // Time of the last clear-cache press, used to detect a double click.
    private static long lastPressTime = System.currentTimeMillis();
    /**
     * Profile picture view; onActivityResult reloads it after writing a new picture.
     */
    private static FeedProfileImageView image;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Uri of profile.jpg in the profile directory, set again each time openImageIntent runs.
     */
    private static Uri outputFileUri;
    /**
     * Login/logout button. It is assigned in startPreferences, not onCreateView, so it stays null
     * until the first enter transition, which is why onResume checks it.
     */
    private static TextView login;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_3, container, false);
        // With no soft navigation bar, the soft_ui_menu_background view is hidden but keeps its
        // space, because it is INVISIBLE rather than GONE.
        if (!UIHelper.hasNavBar(getActivity())) {
            rootView.findViewById(R.id.soft_ui_menu_background).setVisibility(View.INVISIBLE);
        }
        image = (FeedProfileImageView) rootView.findViewById(R.id.profileFrontImage);
        // Marks the image as the user's own and loads it, so the picture shows before the
        // preferences are set up.
        image.setOwnImage(true);
        image.setImageOwnProfile();
        // Kept so startPreferences, which runs later from onCreateAnimator, can reach views of
        // this layout.
        v = rootView;
        return rootView;
    }

    /**
     * Loads the preference XML and binds every listener. It runs from onCreateAnimator on enter
     * transitions only, never on exit, and logs how long it took.
     */
    private void startPreferences() {
        long tMillis = System.currentTimeMillis();
        addPreferencesFromResource(R.xml.preferences_3);
        // show app version
        try {
            // If the package cannot be found, only a warning is logged and the version text keeps
            // its layout value.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            TextView versionText = (TextView) v.findViewById(R.id.versionText);
            versionText.setText((getResources().getString(R.string.m_SETTINGS_VERSION).toUpperCase()
                    + ": " + version));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("PreferencesFragment","Could not get app version.");
        }

        EditTextPreference usernamePref;
        EditTextPreference emailPref;
        EditTextPreference phonePref;
        EditTextPreference descPref;
        Preference privacyPref;
        Preference termsPref;
        Preference attributionPref;
        Preference tutorialPref;
        login = (TextView) v.findViewById(R.id.logoutBtn);
        Preference feedbackSupportPref;

        usernamePref = (EditTextPreference) findPreference("username");
        emailPref = (EditTextPreference) findPreference("email");
        phonePref = (EditTextPreference) findPreference("phone");
        descPref = (EditTextPreference) findPreference("desc");
        privacyPref = (Preference) findPreference("privacy");
        termsPref = (Preference) findPreference("terms");
        tutorialPref = (Preference) findPreference("tutorials");
        attributionPref = (Preference) findPreference("attribution");
        findPreference("deleteAccount").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                segueToDeleteAccount();
                return true;
            }
        });
        feedbackSupportPref = (Preference) findPreference("feedback");

        // Each editable field shows its stored value both as its edit text and as its title, so
        // the row reads the value itself instead of a label.
        usernamePref.setText(AppController.getInstance().getUsernameFromPreferences());
        usernamePref.setTitle(AppController.getInstance().getUsernameFromPreferences());
        emailPref.setText(AppController.getInstance().getEmailFromPreferences());
        emailPref.setTitle(AppController.getInstance().getEmailFromPreferences());
        phonePref.setText(AppController.getInstance().getPhoneFromPreferences());
        phonePref.setTitle(AppController.getInstance().getPhoneFromPreferences());
        descPref.setText(AppController.getMe().getDescription());
        descPref.setTitle(AppController.getMe().getDescription());

        usernamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val = newValue.toString();
                // Values shorter than 3 characters send nothing. Returning false keeps the
                // preference from storing the value itself, so title and text change only in
                // changeSetting's success callback once the reply shows a new username. Example:
                // "ab" is dropped; "alex" posts username=alex.
                if (val.length() >= 3) {
                    changeSetting("username", newValue.toString());
                }
                return false;
            }
        });
        emailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val = newValue.toString();
                // An invalid address returns false, so the old value stays and nothing is sent. A
                // valid one updates the title at once and posts to the server before any reply
                // arrives.
                boolean valid = isValidEmailAddress(val);
                if (!valid) {
                    return false;
                } else {
                    preference.setTitle(newValue.toString());
                    changeSetting("email", newValue.toString());
                }
                return true;
            }
        });
        phonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Phone and description are not checked. The title changes at once; an empty value
                // still clears the title, but changeSetting returns without sending it.
                preference.setTitle(newValue.toString());
                changeSetting("phone", newValue.toString());
                return true;
            }
        });
        descPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setTitle(newValue.toString());
                changeSetting("description", newValue.toString());
                return true;
            }
        });

        // Captured because inside the anonymous listener "this" is the listener, while
        // requestCameraPermission needs the fragment. The cast below assumes the host activity is
        // a TabActivity.
        final SettingsFragment fragment = this;
        View.OnClickListener editImageListener =  new View.OnClickListener() {
            public void onClick(View arg0) {
                ((TabActivity) getActivity()).requestCameraPermission(fragment);
            }
        };
        // The profile image and its edit label share one listener, so tapping either starts the
        // same permission request.
        image.setOnClickListener(editImageListener);
        v.findViewById(R.id.profileFrontImageEditText).setOnClickListener(editImageListener);
        
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // The token is read before logout(), so the value from before logout is what
                // logOutServer receives.
                if (AppController.getInstance().isLogged()) {
                    final String token = AppController.getInstance().getToken();
                    AppController.getInstance().logout();
                    AppController.getInstance().isLoggedElseDoLogin();
                    ((TextView) arg0).setText(getResources().getString(R.string.m_LOG_IN).toUpperCase());
                    AppController.getInstance().getUserAccountService();
                    // On success, the fragment leaves the screen by a back press if it is still
                    // attached. Errors are ignored, and the local logout has already happened
                    // either way.
                    UserAccountService.logOutServer(token,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
                } else {
                    AppController.getInstance().isLoggedElseDoLogin();
                }
            }
        });

        Preference clearcache = (Preference) findPreference("clearcache");
        clearcache
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        long pressTime = System.currentTimeMillis();
                        boolean doubleClick = false;
                        // Two presses within 500 ms count as a double click. Example: last press
                        // at 10,000 ms and this one at 10,400 ms gives 10,500 >= 10,400, so feed
                        // items and the request queue cache are also cleared. A single press only
                        // runs purgeCacheConditionally.
                        if ((SettingsFragment.lastPressTime + 500) >= pressTime) {
                            doubleClick = true;
                        }
                        // Updated on every press, so three quick presses give two double clicks
                        // (second and third).
                        SettingsFragment.lastPressTime = pressTime;
                        DownloadProcessAgent.getInstance().purgeCacheConditionally();
                        if (doubleClick) {
                            DLog.d("doubleClick", "double clicked!");
                            AppController.getInstance().clearFeedItems();
                            AppController.getInstance().getRequestQueue().getCache().clear();
                        }
                        updateCacheText();
                        return true;
                    }
                });

        tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("title", "HELP");
                args.putString("url", "https://viewer.example/tutorials");

                segueToTutorialsView(args);
                return true;
            }
        });

        // Privacy, terms and attribution each pass a title and a url in the Bundle that becomes
        // the SettingsWebView's arguments.
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("title", "Privacy Policy");
                args.putString("url", "https://viewer.example/privacy");

                segueToSettingsWebView(args);
                return true;
            }
        });

        termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("title", "Terms of Service");
                args.putString("url", "https://viewer.example/terms");

                segueToSettingsWebView(args);
                return true;
            }
        });

        attributionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("title", "Attribution");
                args.putString("url", "https://viewer.example/attribution");

                segueToSettingsWebView(args);
                return true;
            }
        });

        feedbackSupportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mailto.
                // The subject is the localized title plus " [Android]".
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@viewer.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.m_SETTINGS_SUPPORT_EMAIL_TITLE) + " [Android]");
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        "Experiencing a problem? Have a new feature request? Just want to say " +
                                "something nice? Please give your feedback below:");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                return true;
            }
        });

        SwitchPreference showFeatured = (SwitchPreference) findPreference("showFeatured");
        SwitchPreference showReported = (SwitchPreference) findPreference("showReported");

        showFeatured.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppController.getInstance().saveFeaturedInPreferences(
                                Boolean.parseBoolean(newValue.toString()));
                        return true;
                    }
                }
        );

        showReported.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppController.getInstance().saveReportedInPreferences(
                                Boolean.parseBoolean(newValue.toString()));
                        return true;
                    }
                }
        );

        // The checked state is read from AppController after the listeners are attached. Later
        // toggles are saved back there as parsed booleans.
        showFeatured.setChecked(AppController.getInstance().getShowFeaturedKey());
        showReported.setChecked(AppController.getInstance().getShowReportedKey());


        final SeekBarPreference seekBarPreference =
                (SeekBarPreference) findPreference("cacheseek");

        RangeSeekBar.OnRangeSeekBarChangeListener<Integer> seekListener =
                new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                            Integer minValue,
                                                            Integer maxValue) {

                        // Maps the slider's percent to bytes, with a floor of 50,000,000. Example:
                        // with a possible maximum of 2,000,000,000, a value of 10 gives
                        // 200,000,000; a value of 1 gives 20,000,000, which is raised to
                        // 50,000,000.
                        long cacheMaxSize = maxValue * AppController.getInstance().getMaxCachePossibleSize() / 100;

                        if (cacheMaxSize < 50000000) {
                            cacheMaxSize = 50000000; // 50 MB
                        }

                        AppController.getInstance().saveMaxCacheSizeInPreferences(cacheMaxSize);
                        updateCacheText();
                    }
                };

        seekBarPreference.setOnRangeSeekBarChangeListener(seekListener);

        // Reverse of the slider mapping: the stored maximum as a percent of the possible maximum.
        // Example: 200,000,000 of 2,000,000,000 sets the bar to 10.
        int barVal = (int) Math.floor(
                AppController.getInstance().getMaxCacheSize() * 100
                / AppController.getInstance().getMaxCachePossibleSize());

        seekBarPreference.setSeekBarMaxValue(barVal);

        updateCacheText();

        ScrollView scrollView1;
        scrollView1 = (ScrollView) v.findViewById(R.id.scrollView1);
        // Returns to the top once the list is filled.
        scrollView1.smoothScrollTo(0, 0);

        DLog.i(TAG, "Settings fragment startPreferences() took: " + (System.currentTimeMillis() - tMillis));

    }

    /**
     * Decides when startPreferences runs. With popStackWithAnimation false, the animator's
     * duration is set to 0 and preferences load at once on enter. Otherwise they load in
     * onAnimationEnd. If the animation resource cannot be found, the catch loads them directly and
     * null is returned.
     */
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {

        Animator anim = null;
        try {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);


            if (!GlobalFlags.popStackWithAnimation) {
                anim.setDuration(0);
                if (enter) {
                    startPreferences();
                }

            } else {

                Animator.AnimatorListener listener = new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The shared back button is disabled while the transition runs and enabled
                        // again when it ends.
                        TabActivity.actionBarLeftButton.setEnabled(false);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        TabActivity.actionBarLeftButton.setEnabled(true);
                        if (enter) {
                            // startPreferences is called from here once the enter animation has
                            // finished. When GlobalFlags.popStackWithAnimation is false, or there
                            // is no animation resource, it is called directly instead.
                            startPreferences();
                        }
                    }

                };
                anim.addListener(listener);
            }

        } catch (Resources.NotFoundException e) {
            if (enter) {
                startPreferences();
            }
        }

        return anim;

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

    }

    /**
     * Recursive sum of file lengths under dir; a missing directory gives 0. Example: a 100-byte
     * file plus a subfolder holding a 50-byte file gives 150.
     */
    public static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (File aFileList : fileList) {
                if (aFileList.isDirectory()) result += dirSize(aFileList);
                else result += aFileList.length();
            }
        }
        return result;
    }

    /**
     * Exponent is floor(log(bytes)/log(unit)), and the prefix is at exp-1. Example: 1,500,000 with
     * si gives exp 2, prefix M, "1.5 MB"; 2048 without si gives exp 1, "2.0 KiB"; 999 gives "999
     * B". String.format uses the default locale, so the decimal separator may differ.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Applies one of the two recursive deletes to the app cache directory. Any exception is caught
     * and dropped, so a partial delete gives no signal to the caller.
     */
    public static void trimCache(Context context, boolean fullDelete) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                if (fullDelete) {
                    deleteDir(dir);
                } else {
                    deleteDirOldFyuses(dir);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Depth-first delete. A child that is not both readable and writable, or whose absolute path
     * contains "volley" anywhere, is kept and counts as failed, so this directory and every parent
     * stay too. Returns true only if every child went and dir itself was deleted; a plain file
     * skips the loop and dir.delete() decides.
     */
    public static boolean deleteDir(File dir) {
        boolean canDeleteDir = true;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                File f = new File(dir, aChildren);
                boolean success = false;
                if (f.canRead() && f.canWrite()) {
                    final boolean volleyCheck = f.getAbsolutePath().contains("volley");
                    if (!volleyCheck) {
                        success = deleteDir(f);
                    }
                }
                if (!success) {
                    canDeleteDir = false;
                }
            }
        }
        return canDeleteDir && dir.delete();
    }

    /**
     * Same recursion as deleteDir, but it only spares paths containing "/volley", so an entry
     * named "myvolley" is removed here while deleteDir would keep it. No file age is checked;
     * every readable, writable entry outside "/volley" is removed.
     */
    public static boolean deleteDirOldFyuses(File dir) {
        boolean canDeleteDir = true;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                File f = new File(dir, aChildren);
                boolean success = false;
                if (f.canRead() && f.canWrite() && !f.getAbsolutePath().contains("/volley")) {
                    success = deleteDirOldFyuses(f);
                }

                if (!success) {
                    canDeleteDir = false;
                }
            }
        }
        return canDeleteDir && dir.delete();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Takes over TabActivity's shared static action bar: title, hidden buttons and a back
        // arrow that presses back while the fragment is attached.
        TabActivity.setActionBarTitle(getResources().getString(R.string.m_MENU_SETTINGS));
        TabActivity.setActionBarHideButtons();
        TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);
        TabActivity.actionBarLeftButton
                .setImageResource(R.drawable.m_previous);
        TabActivity.actionBarLeftButton
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
        TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);

        // The cache summary is refreshed only once a "cache" preference exists, which needs
        // startPreferences to have loaded the XML.
        if (getPreferenceManager() != null
                && getPreferenceManager().findPreference("cache") != null) {
            updateCacheText();
        }

        // The button text follows the current login state, which may have changed while another
        // screen was shown.
        if (login != null) {
            if (AppController.getInstance().isLogged()) {
                login.setText(
                        getResources().getString(R.string.m_LOG_OUT).toUpperCase()
                );
            } else {
                login.setText(
                        getResources().getString(R.string.m_LOG_IN).toUpperCase()
                );
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again when the page over it (terms, tutorials, delete account) goes back: it
        // takes back the shared action bar as on a resume.
        if (!hidden) {
            onResume();
        }
    }

    /**
     * Kept as the single entry point used by the listeners and onResume; the work is in
     * readCacheValues.
     */
    private void updateCacheText() {
        readCacheValues();
    }

    private void readCacheValues() {
        // The Handler binds to the calling thread's Looper, here the main thread, so the summary
        // is set there. The directory walk and formatting run on a new thread per call, giving
        // text like "120.5 MB / 200.0 MB". Quick repeated calls, such as dragging the slider,
        // start one thread each, and they may finish in any order.
        final Handler mHandler = new Handler();

        final Runnable mRunnableOnSeparateThread = new Runnable() {
            public void run() {

                final String size = humanReadableByteCount(dirSize(AppController.getInstance().getCacheDir()), true);
                final String max = humanReadableByteCount(AppController.getInstance().getMaxCacheSize(), true);

                mHandler.post(new Runnable() {
                    public void run() {
                        getPreferenceManager().findPreference("cache")
                                .setSummary(size + " / " + max);
                    }
                });
            }
        };

        Thread myThread = new Thread(mRunnableOnSeparateThread);
        myThread.start();

    }

    /**
     * Offers the gallery picker as the chooser's main target, with camera capture added through
     * EXTRA_INITIAL_INTENTS so both appear in one list. The profile directory is created first,
     * and the result comes back to onActivityResult under SELECT_PICTURE.
     */
    public void openImageIntent() {
        // Determine Uri of camera image to  save.
        final File root = new File(IOHelper.getProfileDirectory());
        root.mkdirs();
        final String fname = "profile.jpg";
        final File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Cancelled results and results with no Intent are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == SELECT_PICTURE) {
                boolean isCamera;
                if (data == null) {
                    isCamera = true;
                } else {
                    isCamera = false;

                    // A camera result carries the picture as a bitmap extra.
                    Bitmap bitmap = null;
                    // Camera branch: the bitmap extra is cut to a centered 250x250 thumbnail and
                    // written as JPEG at quality 100 to the profile image path. A write failure is
                    // only printed.
                    if (data.getExtras() != null) {
                        bitmap = (Bitmap) data.getExtras().get("data");
                    }
                    if (bitmap != null) {
                        isCamera = true;
                        try (FileOutputStream out = new FileOutputStream(IOHelper.getProfileImagePath())) {
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, PROFILE_IMAGE_CROP_SIZE, PROFILE_IMAGE_CROP_SIZE);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Gallery branch: the picked Uri is read into a mini thumbnail by IOHelper and
                // written as JPEG. The stream is opened before the null check, so a null bitmap
                // leaves the file with zero bytes.
                if (!isCamera) {
                    final Uri selectedImageUri;
                    if (data == null) {
                        selectedImageUri = null;
                    } else {
                        selectedImageUri = data.getData();
                    }
                    //Save the mini bitmap as a profile picture, so it's used from
                    //our internal storage.
                    final File f = new File(IOHelper.getProfileImagePath());
                    if (f != null && selectedImageUri != null) {
                        //Make file
                        try {
                            f.createNewFile();
                            final Bitmap bitmap = IOHelper.getMiniThumbnailBitmap(selectedImageUri);
                            try (FileOutputStream out = new FileOutputStream(IOHelper.getProfileImagePath())) {
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // After either branch, the view reloads the profile picture and SendProfilePicture
                // uploads to the profile endpoint with the current token. Both steps run even when
                // the earlier write failed.
                image.setImageOwnProfile();

                final SendProfilePicture picture =
                        new SendProfilePicture();
                picture.execute("https://www.viewer.example/api/1.1/user/profile?access_token=" + AppController.getInstance().getToken(), null, null);
            }
        }

    }

    /**
     * Null or empty names or values return without a request. "phone" goes to the details endpoint
     * and every other setting to the profile endpoint. The query carries temp=1, the token and
     * RestApi.keyForWeb2(null). The form body holds the setting, os=android and the device id when
     * it is not empty.
     */
    private void changeSetting(final String setting, final String value) {
        if (setting == null || value == null || setting.isEmpty() || value.isEmpty()) {
            return;
        }
        String url = "https://www.viewer.example/api/1.4/user/profile";
        if (setting.equals("phone")) {
            url = "https://www.viewer.example/api/1.4/user/details";
        }
        url = url + "?&temp=1&access_token=" + AppController.getInstance().getToken() + "&key=" + RestApi.keyForWeb2(null);
        final Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The username is taken before the reply is applied. If the reply leaves it
                // unchanged, the change counts as rejected and a toast is shown. Only username is
                // written back to its preference here, because its change listener returned false.
                String previousUsername = AppController.getMe().getUsername();
                AppController.getInstance().updateUserInfoFromJSON(response, setting);
                if (setting.equals("username")) {
                    if (!previousUsername.equals(AppController.getMe().getUsername())) {
                        EditTextPreference uNamePref = (EditTextPreference) getPreferenceManager().findPreference("username");
                        uNamePref.setTitle(AppController.getMe().getUsername());
                        uNamePref.setText(AppController.getMe().getUsername());
                    } else {
                        ComponentUtils.showToastCentered(getActivity(), "Could not change username");
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged. For email, phone and description, the title already
                // shows the new value.
                Log.d("TAG", "onErrorResponse " + error);
            }
        };

        // Volley calls getParams when it builds the POST body, which is sent form-encoded.
        StringRequest jsonReq = new StringRequest(Request.Method.POST, url, successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(setting, value);
                params.put("os", "android");
                if (AppController.getInstance().getAndroidId() != null && !AppController.getInstance().getAndroidId().isEmpty()) {
                    params.put("id", AppController.getInstance().getAndroidId());
                }

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    private static boolean isValidEmailAddress(String email) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Each segue builds a new fragment and hands it to ComponentUtils.transactionToFragment under
     * its own tag. Only this one attaches the Bundle as arguments.
     */
    private void segueToSettingsWebView(Bundle bundle) {
        Fragment newFragment = new SettingsWebView();
        newFragment.setArguments(bundle);
        String tag = "settingsweb";
        ComponentUtils.transactionToFragment(newFragment, getActivity(), tag);
    }

    private void segueToTutorialsView(Bundle bundle) {
        // Registers the help segue event before switching to the tutorial fragment.
        CountlyEvents.registerSettingsHelpSegue();
        Fragment newFragment = new TutorialFragment();
        String tag = "tutorials";
        ComponentUtils.transactionToFragment(newFragment, getActivity(), tag);
    }

    private void segueToDeleteAccount(){
        Fragment newFragment = new DeleteAccountFirstFragment();
        String tag = "deleteAccount";
        ComponentUtils.transactionToFragment(newFragment, getActivity(), tag);
    }
}
