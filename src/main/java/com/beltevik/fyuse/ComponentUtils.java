package com.beltevik.fyuse;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Page transactions, the soft keyboard and toasts, shared by the pages.
 */
public class ComponentUtils {

    /**
     * Pushes the page over the current one, on the activity's content with a back stack entry
     * named by the tag: back pops it with the same slide and shows the page beneath again.
     */
    public static void transactionToFragment(Fragment fragment, Activity activity, String tag) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
        // The page beneath is hidden while covered: back shows it again, and it takes back its
        // action bar (the pages' onHiddenChanged).
        Fragment beneath = activity.getFragmentManager().findFragmentById(android.R.id.content);
        if (beneath == null) {
            beneath = activity.getFragmentManager().findFragmentById(R.id.tabContent);
        }
        if (beneath != null) {
            ft.hide(beneath);
        }
        ft.add(android.R.id.content, fragment, tag);
        ft.show(fragment);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Pushes the settings page, tagged "settings", with the same animators: settings wires its
     * preferences when its enter animation ends.
     */
    public static void transactionToSettingsFragment(Activity activity) {
        transactionToFragment(new com.beltevik.fyuse.settings.SettingsFragment(), activity, "settings");
    }

    /**
     * Hides the keyboard when a view of the activity holds the focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard for the view that holds the focus.
     */
    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null && focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastCentered(Activity activity, String text) {
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Text and hint colours of a field: white on a dark background, navy on a light one.
     */
    public static void setTextColors(Activity activity, EditText editText, boolean onDarkBackground) {
        if (onDarkBackground) {
            editText.setTextColor(activity.getResources().getColor(R.color.white));
            editText.setHintTextColor(activity.getResources().getColor(R.color.white_transparent));
        } else {
            editText.setTextColor(activity.getResources().getColor(R.color.g_COLOR_NAVY));
            editText.setHintTextColor(activity.getResources().getColor(R.color.g_COLOR_MEDIUM));
        }
    }

    /**
     * A touch anywhere in the view tree but on a text field hides the keyboard.
     */
    public static void setupUI(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(activity, group.getChildAt(i));
            }
        }
    }
}
