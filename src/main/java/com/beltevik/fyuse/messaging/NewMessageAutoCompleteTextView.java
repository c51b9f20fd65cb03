/*
 * Turns the standard autocomplete field into one that shows its suggestion dropdown whenever it
 * can: with empty text, on gaining focus, after each filter pass and on window focus changes.
 * Picking a suggestion leaves the typed text untouched, so whatever handles the choice decides
 * what happens next.
 */
package com.beltevik.fyuse.messaging;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;

public class NewMessageAutoCompleteTextView extends AutoCompleteTextView {

    public NewMessageAutoCompleteTextView(Context context) {
        super(context);
    }

    public NewMessageAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NewMessageAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Left empty so that choosing an entry never writes the item's text into the field.
     */
    @Override protected void replaceText(CharSequence text) {
    }

    @Override public boolean enoughToFilter() {
        return true; // Always filter
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            performFiltering(getText(), 0); // Show list because field got focus
        }
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        if (!isPopupShowing() && isShown() && getContext() != null) {
            try {
                // Showing the popup can throw BadTokenException when the window cannot host it.
                // That case is ignored and the list simply stays hidden.
                showDropDown();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    public boolean isPopupShowingPublic() {
        return isPopupShowing();
    }

    /**
     * Runs on both gaining and losing window focus, since hasWindowFocus is not checked.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!isPopupShowing() && isShown() && getContext() != null) {
            try {
                showDropDown();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

}
