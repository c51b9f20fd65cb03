/*
 * Turns a TextView's text into styled, clickable text. On the main thread, setLinks finds mention
 * markup of the form "@[name~display]]", rewrites each one to "@display", and attaches a
 * MyClickableSpan to every mention, web link and hashtag, so that a tap is handled by that span.
 * setUserLink instead makes the whole text a single user link and records its measured width,
 * which getUserLength returns afterwards.
 */
package com.beltevik.fyuse.helpers;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.feed.FeedUserItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Helper class for hashtags.
 */
public class HashTags {


    public static final String[] linkPatterns = {
            "([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])",
            "([Ww][Ww][Ww]\\.([a-zA-Z1-9-]+)\\.([a-zA-Z]+)[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])",
            "#[\\w]+"
    };

    /**
     * Matches "@[", text without quotes, '>' or ']', a '~', more such text, then "]]", as in
     * "@[ann~Ann B]]".
     */
    public static final String[] mentionPatterns = {
            "@\\[[^\">\\]]*\\~[^\">\\]]*\\]\\]"        // User pattern.
    };

    public static final String[] writelinkPatterns = {
            "([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])",
            "([Ww][Ww][Ww]\\.([a-zA-Z1-9-]+)\\.([a-zA-Z]+)[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])",
            "#[\\w]+",
            "[#@]",
            "@\\[[^\">\\]]*\\~[^\">\\]]*\\]\\]"         // User pattern.
    };


    // Pattern by which hashtags may be matched.
    private static Pattern hashtagMatcher = Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");



    private static String userActivityURL = "content://com.beltevik.fyuse.feed.user/";

    /**
     * Width in pixels measured by setUserLink; it stays 0 until that method runs.
     */
    private int userLength = 0;






    public void setLinks(TextView tv, int margin, int lines) {

    }

    /**
     * Grabs the text from a textview and turns user mentions, links and hashtags into clickable spans.
     *
     * @param tv textview
     */
    public void setLinks(TextView tv) {
        // Delegates to the overload below.
        setLinks(tv, true);
    }


    /**
     * Grabs the text from a textview and turns user mentions, links and hashtags into clickable spans.
     * The update is posted to the main thread.
     *
     * @param tv textview
     */
    public void setLinks(TextView tv, boolean setClickable) {
        final TextView finalTv = tv;

        // The text is read when the runnable runs, not when setLinks is called, so any text set
        // before the post executes is the text that gets processed.
        Runnable updaterRunnable = new Runnable() {
            @Override
            public void run() {
                if (finalTv != null) {
                    String tvstring = finalTv.getText().toString();
                    if (tvstring.contains("#") || tvstring.contains("]]") || tvstring.toLowerCase().contains("http") || tvstring.toLowerCase().contains("www.")) {
                        ArrayList<MyClickableSpan> spans = new ArrayList<>();

                        // Finds mentions, i.e. user tags.
                        for (String linkPattern : mentionPatterns) {
                            Pattern myPattern = Pattern.compile(linkPattern);
                            Matcher m = myPattern.matcher(tvstring);

                            while (m.find()) {
                                int x = m.start();
                                int y = m.end();
                                MyClickableSpan span = new MyClickableSpan();


                                // setType marks a span as a user only if the text is longer than 4
                                // characters and contains '~', so the list collects only
                                // well-formed mentions.
                                String text = tvstring.substring(x, y);


                                // Determines the kind of the matched text
                                span.setType(text);

                                if (span.isUser()) {
                                    spans.add(span);
                                }

                            }
                        }


                        // Replaces the raw mention markup with "@" + display name
                        if (spans.size() > 0) {
                            // String.replace rewrites every occurrence, e.g. "hi @[ann~Ann]] x"
                            // becomes "hi @Ann x".
                            for (int i = 0; i < spans.size(); i++) {
                                MyClickableSpan tempSpan = spans.get(i);
                                String replace = "@" + tempSpan.getDisplay();
                                String replacer = "@[" + tempSpan.getUrl() + "~" + tempSpan.getDisplay() + "]]";

                                tvstring = tvstring.replace(replacer, replace);
                            }
                        }

                        // The SpannableString is built after the rewrite, so all later offsets
                        // refer to the text that is shown.
                        SpannableString f = new SpannableString(tvstring);

                        if (spans.size() > 0) {
                            for (int i = 0; i < spans.size(); i++) {
                                MyClickableSpan tempSpan = spans.get(i);
                                String search = "@" + tempSpan.getDisplay();
                                // indexOf returns only the first occurrence, so a repeated
                                // "@display" gets a span only where it first appears.
                                int x = tvstring.indexOf(search);
                                if (x >= 0) {
                                    // The new span carries the username as its url, plus the
                                    // display name.
                                    MyClickableSpan span = new MyClickableSpan();
                                    span.setUser(tempSpan.getUrl(), tempSpan.getDisplay());
                                    f.setSpan(span, x, x + search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }


                        // Finds links and hashtags.
                        for (String linkPattern : linkPatterns) {
                            Pattern myPattern = Pattern.compile(linkPattern);
                            Matcher m = myPattern.matcher(tvstring);

                            while (m.find()) {
                                int x = m.start();
                                int y = m.end();
                                MyClickableSpan span = new MyClickableSpan();


                                // setType chooses the kind from the first character: '#' makes a
                                // hashtag, and any other character makes a link, because URL
                                // matches start with h or w.
                                String text = tvstring.substring(x, y);


                                // Determines the kind of the matched text
                                span.setType(text);

                                // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is
                                // inserted at its edges.
                                f.setSpan(span, x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }


                        finalTv.setLinksClickable(true);
                        finalTv.setFocusable(false);
                        finalTv.setText(f);

                        finalTv.setLinkTextColor(AppController.getInstance().getResources().getColor(R.color.g_COLOR_ORANGE));


                        // ClickableSpan.onClick is only delivered when a LinkMovementMethod is
                        // installed on the view.
                        finalTv.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
        };

        // TextView changes must run on the UI thread, so this method can be called from any thread
        // and returns before the update is applied.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(updaterRunnable);
    }


    /**
     * Runs synchronously and touches the view, so it must be called on the UI thread with a
     * non-null user; the single span covers the whole text.
     */
    public void setUserLink(TextView tv, FeedUserItem user) {

        SpannableString f = new SpannableString(tv.getText());

        MyClickableSpan span = new MyClickableSpan();
        span.setUser(user.getUserName(), user.getDisplayName());

        f.setSpan(span, 0, tv.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(f);
        tv.setLinksClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setFocusable(false);

        // Measuring with UNSPECIFIED on both axes gives the text's natural width, unconstrained by
        // the parent.
        tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        userLength = tv.getMeasuredWidth();
    }


    /**
     * Returns 0 until setUserLink has run.
     */
    public int getUserLength() {
        return userLength;
    }
}
