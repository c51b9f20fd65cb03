package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private TabActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Fragment openWebPage(String url, String title) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        activity.segueToSettingsWebView(args);
        settle();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String loadedUrl(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webview_container)).getLastLoadedUrl();
    }

    @Test
    public void termsPageIsPushedAndBackReturnsToTheTab() throws Exception {
        Fragment page = openWebPage("fyuse://settings/terms", "Terms");
        assertTrue(page instanceof SettingsWebView);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("file:///android_asset/settingshtml/terms.html", loadedUrl(page));
        try (InputStream in = activity.getAssets().open("settingshtml/terms.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Terms of use</h1>"));
        }
        assertEquals("Terms", ((TextView) TabActivity.actionBarTitleView).getText().toString());
        // Asset pages get no globe button; the back button pops the page.
        assertEquals(View.GONE, TabActivity.actionBarRightButton.getVisibility());
        TabActivity.actionBarLeftButton.performClick();
        settle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void remotePageLoadsItselfAndTheGlobeAsksBeforeTheBrowser() {
        Fragment page = openWebPage("https://viewer.example/privacy", "Privacy");
        assertEquals("https://viewer.example/privacy", loadedUrl(page));
        TabActivity.actionBarRightButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://viewer.example/privacy", browser.getDataString());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aTabPopsEveryPushedPage() {
        openWebPage("fyuse://terms", "Terms");
        openWebPage("fyuse://privacy", "Privacy");
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
        activity.findViewById(R.id.tabExplore).performClick();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(TabActivity.isPoppingAllStack);
    }

    @Test
    public void actionBarTitleTakesItsFontFromFontTypeface() {
        TabActivity.setActionBarTitle("Explore");
        TextView title = (TextView) TabActivity.actionBarTitleView;
        assertTrue(title instanceof LatoTextView);
        View bar = TabActivity.actionBar.getCustomView();
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 480, 56);
        bar.draw(new Canvas(Bitmap.createBitmap(480, 56, Bitmap.Config.ARGB_8888)));
        assertEquals(FontCache.get("fonts/Lato-Bold.ttf", activity), title.getTypeface());
    }
}
