package com.beltevik.fyuse;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The main screen: the action bar with its custom view, and the tabs (Feed, Explore, capture,
 * Activity, Profile). Each tab's page is a platform Fragment shown in the tab content.
 */
public class TabActivity extends FragmentActivity {

    public enum TabNumber { FEED, EXPLORE, CAPTURE, ACTIVITY, PROFILE }

    public static ActionBar actionBar;
    public static ImageButton actionBarLeftButton;
    public static ImageButton actionBarRightButton;
    public static ImageButton actionBarRightButtonSecond;
    public static TextView actionBarRightTextView;
    public static View actionBarTitleView;
    public static View actionBarLogoImage;

    private static int activeTab = 0;

    private static final int[] TAB_IDS = { R.id.tabFeed, R.id.tabExplore, R.id.tabCapture, R.id.tabActivity, R.id.tabProfile };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity);

        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar);
        View custom = actionBar.getCustomView();
        actionBarLeftButton = (ImageButton) custom.findViewById(R.id.leftButton);
        actionBarRightButton = (ImageButton) custom.findViewById(R.id.rightButton);
        actionBarRightButtonSecond = (ImageButton) custom.findViewById(R.id.rightButtonSecond);
        actionBarRightTextView = (TextView) custom.findViewById(R.id.rightTextView);
        actionBarTitleView = custom.findViewById(R.id.titleText);
        actionBarLogoImage = custom.findViewById(R.id.logoImage);

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(tab);
                }
            });
        }
        selectTab(getTabNumber(TabNumber.FEED));
    }

    private void onTabClicked(int tab) {
        selectTab(tab);
    }

    /**
     * Shows the tab's page in the tab content, and marks its button as the active one.
     */
    private void selectTab(int tab) {
        activeTab = tab;
        for (int i = 0; i < TAB_IDS.length; i++) {
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(getResources().getColor(
                    i == tab ? R.color.g_COLOR_ORANGE : R.color.g_COLOR_MEDIUM));
        }
        Fragment page = createTabFragment(tab);
        if (page != null) {
            getFragmentManager().beginTransaction().replace(R.id.tabContent, page).commit();
        }
    }

    /**
     * The page of each tab.
     */
    private Fragment createTabFragment(int tab) {
        return null;
    }

    public static int getActiveTab() {
        return activeTab;
    }

    public static int getTabNumber(TabNumber tabNumber) {
        return tabNumber.ordinal();
    }

    public static void setActionBarTitle(String title) {
        actionBarLogoImage.setVisibility(View.GONE);
        actionBarTitleView.setVisibility(View.VISIBLE);
        ((TextView) actionBarTitleView).setText(title);
    }
}
