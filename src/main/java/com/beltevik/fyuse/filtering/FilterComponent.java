/*
 * Builds and drives a photo filter and adjustment menu: one tab lists FilterType entries whose
 * getType() is 1 as thumbnails, and the other lists entries whose getType() is 2 as labelled
 * icons. Every tap or seek bar move updates a shared FilterItem and reports it to the
 * FilterActionListener as a preview, apply or cancel call. The check button snapshots the current
 * items, and the close button reverts to the last snapshot. saveFiltersAndUpdateThumbnail turns
 * the applied items into strings on the fyuse object and writes it to disk. Callers must set the
 * preview generator and thumbnail before setFilters. They must also set the parent view and
 * activity before the tab, check or close buttons are used.
 */
package com.beltevik.fyuse.filtering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FullScreenActivity;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.HandlerThreadExecutor;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.util.ImageUtils;

import beltevik.vislib.FyuseSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterComponent extends LinearLayout {

    private static final String TAG = "Filters";
    /**
     * True while the adjustments tab is open. It decides which item the shared seek bar listener
     * edits, which analytics event apply records, and whether cancel drops the active filter.
     */
    private boolean inAdjustments = false;
    /**
     * Static, so every instance and the static getAppliedFilterItems read the same list.
     * setFilters fills it with the type 1 items (all but HORENSTEIN) first, then
     * setFiltersSecondType appends the type 2 items, each group in FilterType.values() order.
     */
    private static ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
    /**
     * Holds makeCopy results taken by snapshotFilterItems, index-aligned with filterItems.
     * revertFilterItems pairs entries by position, so it only works while both lists have the same
     * size.
     */
    private static ArrayList<FilterItem> snapshottedFilterItems = new ArrayList<FilterItem>();
    private boolean currentlyEditing = false;
    /**
     * 0 selects the filters tab and 1 the adjustments tab; selectTab reads it.
     */
    private int selectedTab = 0;
    private View leftBorder, rightBorder, filtersListView, settingsListView, settingsSelected, settingsUnselected,
            filtersSelected, filtersUnselected;
    private FilterActionListener filterActionListener;
    private TextView secondFilterTitle, menuTitle, title, selectedItem;
    private View filterFooterBar;
    private View gradientView;
    private View parentView = null;
    View menuView = null;
    /**
     * Starts as a standalone item. Once setActiveFilter finds a match, it references the same
     * object held in filterItems, so seek bar changes write straight into the list.
     */
    private FilterItem activeFilter = new FilterItem();
    /**
     * Set to the adjustment item last tapped and cleared to null by deselectAllAdjustments.
     * Whenever selectedItem is non-null, this is non-null too, because both are set together and
     * cleared together.
     */
    private FilterItem currentlyActiveAdjustment = new FilterItem();
    /**
     * Width and height are appended to the saved parameters of VIGNETTE and SHARPEN, so it must be
     * set before saving while either is applied.
     */
    FyuseSize processedSize = null;
    private View filterAdjustMenu, controls,controls2, adjustmentSeekbarBackground, center, footer;
    private ImageButton close, check, snapshot;
    private View compare;
    private SeekBar seekBar, adjustBar, adjustmentSeekBar;
    private Bitmap thumbnail;
    /**
     * Runs work on the main looper; preview results produced on the background thread are posted
     * through it before touching views.
     */
    private static HandlerThreadExecutor ui_executor = new HandlerThreadExecutor(new Handler(Looper.getMainLooper()));
    /**
     * A single worker thread, so queued preview runnables execute one at a time in submission
     * order.
     */
    private static ExecutorService background_executor = Executors.newSingleThreadExecutor();
    private FilterPreviewGenerator filter_preview_generator_;
    Activity activity = null;
    private Context context;

    /**
     * Static copy of the active filter's type, strength and applied flag taken at snapshot time.
     * It is a separate object, so later edits to activeFilter do not change it.
     */
    private static FilterItem snapshottedActiveFilter = new FilterItem();

    private String fyuseId = "";
    private FyuseClass fyuse = null;

    private ImageView selector;
    private ImageView selectorBkg;

    /**
     * Inflates menu_filter into this layout, caches its child views, hides both lists and the
     * control rows, and wires the tab, compare, check, close, snapshot and seek bar listeners.
     */
    public FilterComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Replaces the static list, so a newly built component starts empty and its setFilters
        // call passes the non-empty guard and rebuilds the items.
        filterItems = new ArrayList<>();

        this.context = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = (View) li.inflate(R.layout.menu_filter, this, true);
        leftBorder = findViewById(R.id.leftBorder);
        rightBorder = findViewById(R.id.rightBorder);
        filtersListView = findViewById(R.id.filtersListView);
        settingsListView = findViewById(R.id.settingsListView);
        settingsSelected = findViewById(R.id.settings_selected);
        settingsUnselected = findViewById(R.id.settings_unselected);
        filtersSelected = findViewById(R.id.filters_selected);
        filtersUnselected = findViewById(R.id.filters_unselected);
        secondFilterTitle = (TextView) findViewById(R.id.secondFilterTitle);
        menuTitle = (TextView) findViewById(R.id.menu_title);
        title = (TextView) findViewById(R.id.title);
        selector = (ImageView) findViewById(R.id.selector);
        selectorBkg = (ImageView) findViewById(R.id.selector_bkg);
        filterAdjustMenu = findViewById(R.id.filterAdjustMenu);
        adjustmentSeekbarBackground = findViewById(R.id.adjustmentSeekbarBackground);
        controls = findViewById(R.id.controls);
        controls2 = findViewById(R.id.controls2);
        center = findViewById(R.id.center_view);
        footer = findViewById(R.id.footer);
        close = (ImageButton) findViewById(R.id.close);
        check = (ImageButton) findViewById(R.id.check);
        snapshot = (ImageButton) findViewById(R.id.snapshot);
        compare = findViewById(R.id.compareBtn);
        seekBar = (SeekBar) findViewById(R.id.seek);
        adjustmentSeekBar = (SeekBar) findViewById(R.id.adjustmentSeek);
        adjustBar = (SeekBar) findViewById(R.id.adjustmentBar);

        filtersListView.setVisibility(View.GONE);
        settingsListView.setVisibility(View.GONE);
        controls.setVisibility(GONE);
        controls2.setVisibility(GONE);
        setCenterVisibility(GONE);

        // Adjust tab tap. inAdjustments is set before configSeekBarForAdjustments and selectTab so
        // that both see the adjustment state. The cast requires setActivity to have supplied a
        // FullScreenActivity.
        settingsUnselected.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FullScreenActivity)activity).filterHeader.setVisibility(GONE);
                controls.setVisibility(VISIBLE);
                controls2.setVisibility(VISIBLE);
                controls2.setBackgroundResource(R.color.black_alpha_9);
                setCenterVisibility(VISIBLE);
                footer.setVisibility(VISIBLE);
                setFilterFooterBarVisibility(VISIBLE);
                menuTitle.setText(getResources().getString(R.string.m_ADJUST));
                inAdjustments = true;
                configSeekBarForAdjustments();
                findViewById(R.id.filter_spacing).setVisibility(GONE);
                selectedTab = 1;
                selectTab();
            }

        });

        // Filters tab tap. updateUIToSelectActiveFilter looks up the view tagged with the active
        // filter type, so setFilters must already have created the list.
        filtersUnselected.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FullScreenActivity)activity).filterHeader.setVisibility(GONE);
                controls.setVisibility(VISIBLE);
                controls2.setVisibility(VISIBLE);
                controls2.setBackgroundResource(R.color.black_alpha_9);
                setCenterVisibility(VISIBLE);
                footer.setVisibility(VISIBLE);
                setFilterFooterBarVisibility(VISIBLE);

                inAdjustments = false;
                configSeekBarForFilters();
                findViewById(R.id.filter_spacing).setVisibility(GONE);
                updateUIToSelectActiveFilter();
                menuTitle.setText(getResources().getString(R.string.m_FILTER));
                selectedTab = 0;
                selectTab();
            }
        });

        // Press and hold compares against the unfiltered image. ACTION_DOWN cancels every applied
        // item plus the active filter, and ACTION_UP previews them again with their stored
        // strengths. Returning true keeps the gesture coming to this listener; with no listener,
        // false is returned and nothing changes.
        compare.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DLog.d(TAG, "COMPARE");

                    if (filterActionListener == null)
                        return false;

                    // temporarily disable any filter that's active
                    for (FilterItem filterItem : getAppliedFilterItems()) {
                        filterActionListener.onFilterCancel(filterItem.getType());
                    }

                    // The active filter is handled on its own because it may only have been
                    // previewed and not yet marked applied, so the loop above would miss it.
                    if (activeFilter != null && activeFilter.getType() != FilterType.DEFAULT)
                        filterActionListener.onFilterCancel(activeFilter.getType());

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    DLog.d(TAG, "DISABLE COMPARE");

                    if (filterActionListener == null)
                        return false;

                    for (FilterItem filterItem : getAppliedFilterItems()) {
                        filterActionListener.onFilterSelectedPreview(filterItem.getType(), filterItem.getStrength());
                    }

                    // re-enable active filter
                    if (activeFilter != null && activeFilter.getType() != FilterType.DEFAULT)
                        filterActionListener.onFilterSelectedPreview(activeFilter.getType(),
                                activeFilter.getStrength());
                }
                return true;
            }
        });

        check.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                applyFiltersAdjustments();
            }
        });

        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
               cancelButtonClicked();
            }
        });

        // Saves the listener's current rendered image to the device gallery and shows it in a
        // toast.
        snapshot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                takeShapShot(context);
            }
        });

        // Shared by both visible seek bars. Each change first previews the item at the new
        // strength, then updateProgressOfFilter stores it and applies or cancels it. fromUser is
        // not checked, so programmatic setProgress calls that change the value take the same path.
        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {

            int progress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                progress = p;
                FilterItem item = null;
                if (inAdjustments) {
                    item = currentlyActiveAdjustment;
                } else {
                    item = activeFilter;
                }
                if (null != filterActionListener) {
                    filterActionListener.onFilterSelectedPreview(item.getType(), p);
                }

                updateProgressOfFilter(item, progress);
            }
        };

        seekBar.setOnSeekBarChangeListener(change);
        adjustmentSeekBar.setOnSeekBarChangeListener(change);
    }

    /**
     * Must be called before setFilters, which throws a RuntimeException without a generator.
     */
    public void setFilterPreviewGenerator(FilterPreviewGenerator fpg)  {
        filter_preview_generator_ = fpg;
    }

    /**
     * Resolves the gradient and footer bar from the enclosing layout. Apply, cancel and selectTab
     * use gradientView without a null check, so this must run first. When isSDKhwEmui5 is true,
     * the footer bar is shown here once, because setFilterFooterBarVisibility never touches it in
     * that mode. The side borders are also hidden for VIEW and SHARE.
     */
    public void setParentView(View pv, FullScreenActivity.ActionType viewType)  {
        parentView = pv;
        gradientView = parentView.findViewById(R.id.fullscreen_gradient);
        filterFooterBar = parentView.findViewById(R.id.filter_footer_bar);

        if (IOHelper.isSDKhwEmui5())  {
            if (filterFooterBar != null)
                filterFooterBar.setVisibility(VISIBLE);
            if (viewType == FullScreenActivity.ActionType.VIEW || viewType == FullScreenActivity.ActionType.SHARE)  {
                rightBorder.setVisibility(View.INVISIBLE);
                leftBorder.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Check button handler. It records an analytics event, restores the header and hides the
     * editing controls. On the filters tab it keeps a single applied filter. It then snapshots the
     * result, so a later cancel returns to this state.
     */
    public void applyFiltersAdjustments() {
        if (inAdjustments)
            CountlyEvents.registerAdjustAppliedHW();
        else
            CountlyEvents.registerFilterAppliedHW();
        ((FullScreenActivity)activity).filterHeader.setVisibility(VISIBLE);
        controls.setVisibility(GONE);
        controls2.setVisibility(GONE);
        setCenterVisibility(GONE);
        footer.setVisibility(GONE);
        setFilterFooterBarVisibility(GONE);
        filterAdjustMenu.setVisibility(VISIBLE);
        gradientView.setVisibility(VISIBLE);
        clearUI();
        // make sure there is only 1 applied filter
        if (!inAdjustments && activeFilter.getType().getType() == 1)  {
            for (FilterItem filterItemSearch: getAppliedFilterItems())  {
                if (filterItemSearch.getType().getType() == 1)
                    filterItemSearch.setApplied(false);
            }
            activeFilter.setApplied(true);
        }
        snapshotFilterItems();
    }

    /**
     * DEFAULT means no filter, so the seek bar, title, selector and control background are hidden.
     * Otherwise they are shown. The bar's left margin is 66dp, and its right margin is 60dp when
     * isSDKhwEmui5 is true and 28dp otherwise.
     */
    private void configSeekBarForFilters() {
        if (activeFilter.getType() == FilterType.DEFAULT) {
            seekBar.setVisibility(View.GONE);
            resetControlColor();
            title.setVisibility(View.GONE);
            hideSelector();
        } else {
            seekBar.setVisibility(View.VISIBLE);
            setControlColor();
            title.setVisibility(View.VISIBLE);
            showSelectorExpanded();
        }
        RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (IOHelper.isSDKhwEmui5())  {
            layoutParams.setMargins(UIHelper.convertDpToPixel(66), 0, UIHelper.convertDpToPixel(60), 0);
        } else {
            layoutParams.setMargins(UIHelper.convertDpToPixel(66), 0, UIHelper.convertDpToPixel(28), 0);
        }
        seekBar.setLayoutParams(layoutParams);
    }

    /**
     * With no adjustment chosen, the seek bar is hidden. Otherwise it is synced to the chosen
     * item, and that sync runs the shared listener if the value changes.
     */
    private void configSeekBarForAdjustments() {
        title.setVisibility(View.GONE);
        hideSelector();
        if (selectedItem == null) {
            adjustmentSeekBar.setVisibility(View.GONE);
        } else {
            adjustmentSeekBar.setProgress(currentlyActiveAdjustment.getStrength());
        }
    }

    /**
     * Stores the strength, then decides between cancel and apply. Cancel happens only when
     * progress equals the type's default strength and the item was not already applied. Example:
     * an item already applied that is dragged back to its default stays applied and gets
     * onFilterApply at that default value.
     */
    public void updateProgressOfFilter(FilterItem filterItem, int progress) {
        filterItem.setStrength(progress);
        if ((progress == filterItem.getType().getDefaultStrength()) && filterItem.isApplied() == false) {
            filterItem.setApplied(false);
            if (filterActionListener != null)
                filterActionListener.onFilterCancel(filterItem.getType());
        } else {
            filterItem.setApplied(true);
            
            if (filterActionListener != null)
                filterActionListener.onFilterApply(filterItem.getType(), progress);
        }
    }

    public boolean isCurrentlyEditing() {
        return currentlyEditing;
    }

    /**
     * Close button handler. On the filters tab it first drops the active filter's preview.
     * revertFilterItems then restores flags and strengths from the last snapshot and re-previews
     * them. The same view teardown as apply follows, but without a new snapshot.
     */
    public void cancelButtonClicked() {
        // disable active effect in preview
        if (!inAdjustments) {
            activeFilter.setApplied(false);
            if (filterActionListener != null)
                filterActionListener.onFilterCancel(activeFilter.getType());
        }
        // reverts changes we've made to filters
        revertFilterItems();
        if (!inAdjustments)
            updateUIToSelectActiveFilter();
        ((FullScreenActivity)activity).filterHeader.setVisibility(VISIBLE);
        controls.setVisibility(GONE);
        controls2.setVisibility(GONE);
        setCenterVisibility(GONE);
        footer.setVisibility(GONE);
        filterAdjustMenu.setVisibility(VISIBLE);
        gradientView.setVisibility(VISIBLE);
        setFilterFooterBarVisibility(GONE);
        clearUI();
    }

    /**
     * Needs setFyuse and setFyuseId first. It stores the applied type 1 filter as the selected
     * filter ID and parameter, and the applied adjustments as two comma-joined strings, then
     * writes the fyuse file. If several type 1 items are applied, the last one in list order wins,
     * because each overwrites the ID.
     */
    public void saveFiltersAndUpdateThumbnail()  {
        if (activity != null)
            ((FullScreenActivity)activity).saveFilteredJpegFromBitmap();
        HashMap<String, ArrayList<String>> selectedFilterAdjustments = new HashMap<String, ArrayList<String>>();

        for (int i = 0; i < getAppliedFilterItems().size(); i++) {
            FilterItem item = getAppliedFilterItems().get(i);
            if (item.isApplied()) {
                switch (item.getType()) {
                case BAUDELAIRE:
                case GINGER:
                case BUKOWSKI:
                case EASTMAN:
                case DOLORES:
                case EMMA:
                case SUZANNE:
                case HORENSTEIN:
                    // this is a "real" filter

                    fyuse.setSelectedFilterID(item.getType().getName());
                    // The integer strength is written as a float string, for example 50 becomes
                    // "50.0".
                    fyuse.setSelectedFilterParameter(Float.toString(item.getStrength()));

                    break;
                // An applied DEFAULT item clears any filter ID stored before it in the loop.
                case DEFAULT:
                    // no filter selected, clear any previously stored filter
                    fyuse.setSelectedFilterID("");
                    fyuse.setSelectedFilterParameter("");
                    break;
                case VIGNETTE:
                case SHARPEN:
                    // this is a sub single argument but needs height and width
                    {
                        ArrayList<String> paramList = new ArrayList<String>();
                        paramList.add(Float.toString(item.getStrength()));
                        // processedSize must be non-null here, which requires setProcessedSize to
                        // have been called.
                        paramList.add(Float.toString(processedSize.width));
                        paramList.add(Float.toString(processedSize.height));
                        // adjustment filter
                        selectedFilterAdjustments.put(item.getType().getName(), paramList);
                        break;
                    }
                case BRIGHTNESS:
                case CONTRAST:
                case HIGHLIGHTS:
                case SHADOWS:
                case SATURATION:
                case EXPOSURE:
                    {
                        ArrayList<String> paramList = new ArrayList<String>();
                        paramList.add(Float.toString(item.getStrength()));
                        selectedFilterAdjustments.put(item.getType().getName(), paramList);
                        break;
                    }
                }
            }
        }

        // Keys and parameter lists are joined in one pass over the map, so both strings share the
        // same order even though HashMap order is unspecified. Example: entries A→[60.0] and
        // B→[30.0, 1080.0, 1920.0] give "A,B" and "[60.0],[30.0, 1080.0, 1920.0]". Each value is
        // an ArrayList rendered by its toString, brackets included.
        String adjustmentsList = "";
        String adjustmentsParameterList = "";
        int numOfAdjustmentFilterApplied = 0;
        Iterator<Map.Entry<String, ArrayList<String>>> entries = selectedFilterAdjustments.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, ArrayList<String>> pair = (Map.Entry<String, ArrayList<String>>) entries.next();
            // construct command
            adjustmentsList += (numOfAdjustmentFilterApplied > 0 ? "," : "")  + pair.getKey();

            adjustmentsParameterList += (numOfAdjustmentFilterApplied > 0 ? "," : "") + pair.getValue();
            numOfAdjustmentFilterApplied += 1;
        }
        fyuse.setListOfAdjustmentFilters(adjustmentsList);
        fyuse.setListOfAdjustmentFilterParameters(adjustmentsParameterList);
        DLog.d(TAG, "Saving to: " + IOHelper.getFyuseDirectory() + File.separator + fyuseId + File.separator + GlobalConstants.g_FYUSE_MAGIC);

        // The file is written inside a folder named by fyuseId under the fyuse directory, with
        // g_FYUSE_MAGIC as its name argument.
        fyuse.writeToFile(IOHelper.getFyuseDirectory() + File.separator + fyuseId, GlobalConstants.g_FYUSE_MAGIC);
    }

    /**
     * Marks editing as started and shows the list for selectedTab. The adjustments branch hides
     * the filter seek bar and clears any adjustment selection, so no adjustment is highlighted and
     * its seek bar stays hidden until one is tapped. Both branches hide the menu and gradient and
     * raise the compare button above its siblings.
     */
    private void selectTab() {
        currentlyEditing = true;
        if (selectedTab == 0) {
            CountlyEvents.registerTapFilterHW();
            filtersListView.setVisibility(View.VISIBLE);
            settingsListView.setVisibility(View.GONE);
            adjustmentSeekbarBackground.setVisibility(View.GONE);
            // Resets the toggle state, so the next re-tap of the active filter hides its seek bar.
            filterSeekBarIsVisible = true;
        } else {
            CountlyEvents.registerTapAdjustHW();

            filtersListView.setVisibility(View.GONE);
            settingsListView.setVisibility(View.VISIBLE);
            adjustmentSeekbarBackground.setBackgroundResource(R.color.black_alpha_9);
            adjustmentSeekbarBackground.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
            resetControlColor();
            adjustmentSeekBarIsVisible = true;
            deselectAllAdjustments();

        }
        secondFilterTitle.setVisibility(View.GONE);
        filterAdjustMenu.setVisibility(View.GONE);
        gradientView.setVisibility(View.GONE);
        compare.bringToFront();
        compare.setVisibility(View.VISIBLE);
    }

    /**
     * Common teardown for apply and cancel: hides both lists and the compare button, shows the
     * menu again and ends the editing state.
     */
    private void clearUI() {
        filtersListView.setVisibility(View.GONE);
        settingsListView.setVisibility(View.GONE);
        secondFilterTitle.setVisibility(View.GONE);
        filterAdjustMenu.setVisibility(View.VISIBLE);
        gradientView.setVisibility(View.VISIBLE);
        adjustmentSeekbarBackground.setVisibility(View.GONE);
        compare.setVisibility(View.GONE);
        currentlyEditing = false;
    }

    /**
     * Any exception, including one from the listener or the media insert, is caught and printed,
     * so a failed snapshot never reaches the click handler. The image is inserted with an empty
     * title and description.
     */
    private void takeShapShot(Context context) {
        Bitmap pic;
        try {
            pic = filterActionListener.getCurrentImage();
            if (pic != null) {
                ImageUtils.insertImage(context.getContentResolver(), pic, "", "");
                showSnapShotToast(context, pic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a long, vertically centred toast whose custom layout shows the saved bitmap.
     */
    private void showSnapShotToast(Context context, Bitmap pic) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.filter_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageBitmap(pic);

        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Must be set before setFilters: it is the initial image of every filter tile and the source
     * of the preview thumbnail.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public static ArrayList<FilterItem> getFilterItems() {
        return filterItems;
    }

    /**
     * Builds a new list on each call, in filterItems order, but the items are the shared objects.
     * Calling setApplied on the results therefore changes the master list, which
     * applyFiltersAdjustments relies on.
     */
    public static ArrayList<FilterItem> getAppliedFilterItems() {
        ArrayList<FilterItem> appliedFilterItems = new ArrayList<FilterItem>();
        for (FilterItem filterItem : filterItems) {
            Log.d("getAppliedFilterItems", "1:" + filterItem);

            if (filterItem.isApplied()) {
                appliedFilterItems.add(filterItem);
            }
        }
        return appliedFilterItems;
    }

    public FilterItem getActiveFilter() {
        return activeFilter;
    }

    /**
     * With a populated list, it points activeFilter at the list item of that type and leaves it
     * unchanged if none matches. Before setFilters, with an empty list, it only changes the type
     * of the current standalone item, which setFilters then uses to mark the initial tile.
     */
    public void setActiveFilter(FilterType filter) {
        if (filterItems.size() != 0) {
            for (FilterItem filterItemSearch : filterItems) {
                if (filterItemSearch.getType() == filter) {
                    activeFilter = filterItemSearch;
                    break;
                }
            }
        } else {
            activeFilter.setType(filter);
        }
    }

    public void setProcessedSize(FyuseSize size) {
        processedSize = size;
    }

    /**
     * Posts to the menu view's queue, so the visibility change runs on the UI thread after pending
     * work; gradientView is null-checked because setParentView may not have run.
     */
    public void showSelectionMenu()  {
        filterAdjustMenu = findViewById(R.id.filterAdjustMenu);
        if (filterAdjustMenu != null)  {
            filterAdjustMenu.post(new Runnable() {
                @Override
                public void run() {
                        filterAdjustMenu.setVisibility(VISIBLE);
                    if (gradientView != null)
                        gradientView.setVisibility(VISIBLE);
                }
            });
        }
    }

    public void setFyuseId(String newId) {
        fyuseId = newId;
    }

    public void setFyuse(FyuseClass newFyuse) {
        fyuse = newFyuse;
    }

    /**
     * Stores the activity that the tab, apply and cancel handlers cast to FullScreenActivity. On
     * Lollipop and later, it raises the menu by the navigation bar height. The footer bar is
     * resized to that height only if setParentView ran first.
     */
    public void setActivity(Activity newActivity)  {
        activity = newActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  { // add some margin to the bottom for the navigation bar
            int navBarHeight = UIHelper.getNavigationBarHeight(newActivity);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            relativeParams.setMargins(0, 0, 0, navBarHeight);
            menuView.setLayoutParams(relativeParams);
            menuView.requestLayout();

            if (filterFooterBar != null)  {
                ViewGroup.LayoutParams params = filterFooterBar.getLayoutParams();
                if (params != null)  {
                    params.height = navBarHeight;
                    filterFooterBar.setLayoutParams(params);
                    filterFooterBar.requestLayout();
                }
            }
        }
    }

    /**
     * Builds the filter and adjustment items once per component: it returns early if the list is
     * already filled. It creates a tile per type 1 filter except HORENSTEIN and starts background
     * preview rendering. It then appends the adjustments and takes the first snapshot.
     */
    public void setFilters() {
        
        if (filter_preview_generator_ == null)  {
            throw new RuntimeException("Please set the FilterPreviewGenerator before calling setFilters");
        }
        
        if (filterItems.size() > 0) {
            Log.d(TAG, "Filters already set! " + filterItems.size());
            return;
        }
        
        if(thumbnail == null) {
            DLog.e(TAG, "Thumbnail is NULL. This should not be happening here.");
        }

        LinearLayout filtersList = (LinearLayout) findViewById(R.id.filtersList);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (FilterType filterType : FilterType.values()) {
            if (filterType.getType() == 1) {
                final FilterItem filterItem = new FilterItem();
                filterItem.setType(filterType);
                // Filters start at strength 50, while adjustments start at their type's default
                // strength.
                filterItem.setStrength(50);
                final View view = mInflater.inflate(R.layout.filter_item, filtersList, false);
                view.setTag(filterType);
                TextView text = (TextView) view.findViewById(R.id.filter_text);
                text.setText(getResources().getText(filterType.getLocalizedId()));
                final ImageView image = (ImageView) view.findViewById(R.id.filter_image);
                final View filter_image_active = view.findViewById(R.id.filter_image_active);
                final View filter_image_selected = view.findViewById(R.id.filter_image_selected);

                image.setImageBitmap(thumbnail);
                
                // Marks the tile chosen by an earlier setActiveFilter call; DEFAULT gets the
                // active marker but not the selected marker, and hides the seek bar.
                if (filterType == activeFilter.getType()) {
                    filter_image_active.setVisibility(VISIBLE);
                    if (FilterType.DEFAULT != filterType) {
                        filter_image_selected.setVisibility(VISIBLE);
                    }
                    if (activeFilter.getType() == FilterType.DEFAULT) {
                        seekBar.setVisibility(View.GONE);
                        resetControlColor();
                        title.setVisibility(View.GONE);
                        hideSelector();
                    }
                } else {
                    filter_image_active.setVisibility(INVISIBLE);
                    filter_image_selected.setVisibility(INVISIBLE);
                }
                // HORENSTEIN gets a tile view, but it is neither added to filterItems nor to the
                // list, so it cannot be selected, saved or reverted.
                if (filterItem.getType() != FilterType.HORENSTEIN)  {
                    filterItems.add(filterItem);
                    // Tile tap. The old filter is unselected first. A re-tap of the active
                    // non-DEFAULT filter only toggles its seek bar. Any other tap makes this item
                    // active, and because the item is in filterItems, activeFilter becomes this
                    // same object. In both cases the filter is previewed at the item's strength.
                    view.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (filterActionListener != null) {
                                if (activeFilter.getType().getType() == 1) {
                                    // revert old filter image
                                    filterActionListener.onFilterUnselect(activeFilter.getType());
                                }
                            }
                            boolean reTapped = false;
                            if (activeFilter.getType() == filterItem.getType())
                                reTapped = true;
                            if (reTapped && filterItem.getType() != FilterType.DEFAULT)
                            {
                                toggleFilterSeekBar();
                            } else
                            {
                                filterSeekBarIsVisible = true;
                                setActiveFilter(filterItem.getType());
                                updateUIToSelectFilter(filterItem, filterType, filter_image_active, filter_image_selected);

                            }
                            v.setSelected(true);
                            // apply filter on image
                            if (null != filterActionListener) {
                                // apply filter
                                filterActionListener.onFilterSelectedPreview(filterType, filterItem.getStrength());
                            }
                        }
                    });
                    filtersList.addView(view);
                }
            }
        }

        FiltersPreviewRunnable rn = new FiltersPreviewRunnable();
        // The preview input is a square thumbnail: extractThumbnail centre-crops and scales the
        // source to size by size.
        int size = UIHelper.minSizeModulo(getResources().getDimensionPixelSize(R.dimen.feed_item_profile_pic), 4);
        Bitmap thumb = ThumbnailUtils.extractThumbnail(thumbnail, size, size);
        rn.setInputBitmap(thumb);
        rn.setFilterPreviewGenerator(filter_preview_generator_);
        // The DEFAULT tile shows the unfiltered thumbnail directly; this requires DEFAULT to be a
        // type 1 entry with a tagged view.
        ImageView image_default = (ImageView)findViewWithTag(FilterType.DEFAULT).findViewById(R.id.filter_image);
        image_default.setImageBitmap(thumb);
        // Called from the background thread once per rendered preview. The bitmap is handed to the
        // main thread and set on the tile tagged with that type. Types without a list item, such
        // as HORENSTEIN, get no update.
        rn.setListener(new FiltersPreviewRunnable.FiltersPreviewRunnableListener() {
            @Override
            public void onFinishedExecuting(final FilterType type, final Bitmap res) {
                ui_executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (final FilterItem filterItem  : filterItems)  {
                            if (filterItem.getType() == type)  {
                                ImageView image = (ImageView) findViewWithTag(type).findViewById(R.id.filter_image);
                                image.setImageBitmap(res);
                            }
                        }
                    }
                });
            }
        });
        background_executor.execute(rn);

        // Adjustments are appended after the filters, so filterItems always lists filters first.
        setFiltersSecondType();

        // make a snapshot of the current image options to be able
        // to revert
        snapshotFilterItems();

    }

    /**
     * Creates one text label with a top icon per type 2 entry. When isSDKhwEmui5 is true it uses
     * the third drawable and 8dp top padding, otherwise the secondary drawable and no top padding.
     * Each label's item is added to filterItems.
     */
    private void setFiltersSecondType() {
        LinearLayout settingslist = (LinearLayout) findViewById(R.id.settingsList);
        for (FilterType filterType : FilterType.values()) {
            if (filterType.getType() == 2) {
                final FilterItem filterItem = new FilterItem();
                filterItem.setType(filterType);
                filterItem.setStrength(filterItem.getType().getDefaultStrength());
                final TextView view = new TextView(context);
                view.setTag(filterType);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                view.setMinimumWidth(UIHelper.convertDpToPixel(58));
                view.setText(getResources().getText(filterType.getLocalizedId()));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
                view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                if (IOHelper.isSDKhwEmui5())  {
                    view.setPadding(UIHelper.convertDpToPixel(2), UIHelper.convertDpToPixel(8), UIHelper.convertDpToPixel(2), UIHelper.convertDpToPixel(2));
                } else {
                    view.setPadding(UIHelper.convertDpToPixel(2), 0, UIHelper.convertDpToPixel(2), 0);
                }
                view.setTextColor(getResources().getColor(R.color.ajust_item_unselected));
                view.setLayoutParams(params);
                if (IOHelper.isSDKhwEmui5())  {
                    view.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable((filterType.getThirdDrawable())), null, null);
                } else {
                    view.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable((filterType.getSecondaryDrawable())), null, null);
                }
                // Adjustment tap. The previous label is restored using currentlyActiveAdjustment's
                // type, which still refers to the old item at this point. Tapping the same item
                // again toggles its seek bar. The new label is then highlighted and both
                // references are updated before setProgress.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controls.setVisibility(VISIBLE);
                        controls2.setVisibility(VISIBLE);
                        setCenterVisibility(VISIBLE);
                        filterAdjustMenu.setVisibility(GONE);
                        gradientView.setVisibility(GONE);
                        if (selectedItem != null) {
                            selectedItem.setTextColor(getResources().getColor(R.color.ajust_item_unselected));
                            if (IOHelper.isSDKhwEmui5())  {
                                Drawable icon = getResources().getDrawable(currentlyActiveAdjustment.getType().getThirdDrawable());
                                selectedItem.setCompoundDrawablesWithIntrinsicBounds(null,  getTintedDrawable(icon, R.color.white) , null, null);
                            } else {
                                selectedItem.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable((currentlyActiveAdjustment.getType().getSecondaryDrawable())), null, null);
                            }
                        }
                        if (filterItem == currentlyActiveAdjustment) {
                            toggleAdjustmentSeekBar();
                        } else {
                            adjustmentSeekBarIsVisible = true;
                            adjustmentSeekBar.setVisibility(View.VISIBLE);
                        }

                        v.setSelected(true);
                        if (IOHelper.isSDKhwEmui5())  {
                            view.setTextColor(getResources().getColor(R.color.blue_hw5));
                            Drawable icon = getResources().getDrawable(filterType.getThirdDrawable());
                            view.setCompoundDrawablesWithIntrinsicBounds(null,  getTintedDrawable(icon,  R.color.blue_hw5), null, null);
                        } else {
                            view.setTextColor(getResources().getColor(R.color.ajust_item_selected));
                            view.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable((filterType.getSelectedDrawable())), null, null);
                        }
                        currentlyActiveAdjustment = filterItem;
                        selectedItem = view;
                        // When the value changes, this runs the shared listener, which previews,
                        // stores and applies or cancels the item. The explicit preview below
                        // covers the case where the value is unchanged.
                        adjustmentSeekBar.setProgress(filterItem.getStrength());
                        // apply the filter
                        if (null != filterActionListener) {
                            // apply filter
                            filterActionListener.onFilterSelectedPreview(filterType,  filterItem.getStrength());
                        }
                    }

                });
                filterItems.add(filterItem);
                settingslist.addView(view);
            }
        }
    }

    /**
     * Resolves the colour resource and tints the given drawable in place with SRC_IN, so its shape
     * keeps only the new colour.
     */
    private Drawable getTintedDrawable( Drawable drawable,int color)  {
        int mColor = getResources().getColor(color);

        drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * These flags hold the intended seek bar state for the toggles rather than reading the view.
     * selectTab and the tap handlers reset them to true when a bar is shown.
     */
    boolean  adjustmentSeekBarIsVisible = true;
    boolean   filterSeekBarIsVisible = true;


    /**
     * Flips the adjustment seek bar between GONE and VISIBLE and records the new state.
     */
    void toggleAdjustmentSeekBar() {
        if (adjustmentSeekBarIsVisible) {
            adjustmentSeekBar.setVisibility(View.GONE);
        } else {
            adjustmentSeekBar.setVisibility(View.VISIBLE);
        }
        adjustmentSeekBarIsVisible = !adjustmentSeekBarIsVisible;
    }


    /**
     * Like toggleAdjustmentSeekBar, but it also toggles the title, selector and control background
     * with the filter seek bar.
     */
    void toggleFilterSeekBar() {
        if (filterSeekBarIsVisible) {
            seekBar.setVisibility(View.GONE);
            resetControlColor();
            title.setVisibility(View.GONE);
            hideSelector();
        } else {
            seekBar.setVisibility(View.VISIBLE);
            setControlColor();
            title.setVisibility(View.VISIBLE);
            showSelectorExpanded();
        }
        filterSeekBarIsVisible = !filterSeekBarIsVisible;
    }

    /**
     * Restores the unselected look of the current label using the active adjustment's icon, then
     * clears both references and hides the adjustment seek bar.
     */
    void deselectAllAdjustments() {
        if (selectedItem != null) {
            selectedItem.setTextColor(getResources().getColor(R.color.ajust_item_unselected));
            if (IOHelper.isSDKhwEmui5())  {
                Drawable icon = getResources().getDrawable(currentlyActiveAdjustment.getType().getThirdDrawable());
                selectedItem.setCompoundDrawablesWithIntrinsicBounds(null,  getTintedDrawable(icon, R.color.white) , null, null);
            } else {
                selectedItem.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable((currentlyActiveAdjustment.getType().getSecondaryDrawable())), null, null);
            }
        }
        selectedItem = null;
        currentlyActiveAdjustment = null;
        adjustmentSeekBar.setVisibility(View.GONE);
    }

    /**
     * Replaces the static snapshot with makeCopy results in list order and copies the active
     * filter's fields, so later edits do not leak into it.
     */
    private void snapshotFilterItems() {
        snapshottedFilterItems.clear();

        for (int i = 0; i < filterItems.size(); i++) {
            snapshottedFilterItems.add(filterItems.get(i).makeCopy());
        }

        snapshottedActiveFilter.setType(activeFilter.getType());
        snapshottedActiveFilter.setStrength(activeFilter.getStrength());
        snapshottedActiveFilter.setApplied(activeFilter.isApplied());
    }

    /**
     * Restores each item's applied flag and strength by index, re-previews every item whether
     * applied or not, then restores the active filter. On a size mismatch it only logs and changes
     * nothing.
     */
    private void revertFilterItems() {
        if (snapshottedFilterItems.size() != filterItems.size()) {
            DLog.e(TAG, "Error: trying to revert filter items but snapshot size " + snapshottedFilterItems.size() + " != filter size " + filterItems.size());
        } else {
            for (int i = 0; i < filterItems.size(); i++) {
                filterItems.get(i).setApplied(snapshottedFilterItems.get(i).isApplied());
                filterItems.get(i).setStrength(snapshottedFilterItems.get(i).getStrength());
                if (filterActionListener != null)
                    filterActionListener.onFilterSelectedPreview(filterItems.get(i).getType(), filterItems.get(i).getStrength());
            }

            updateActiveFilter(snapshottedActiveFilter);
        }
    }

    /**
     * Cancels the current active preview, re-points activeFilter at the list item of the
     * snapshotted type, and previews it with that item's already restored strength.
     */
    private void updateActiveFilter(FilterItem newActiveFilter)  {
        if (filterActionListener != null)
            filterActionListener.onFilterCancel(activeFilter.getType());
        setActiveFilter(newActiveFilter.getType());
        if (filterActionListener != null)
            filterActionListener.onFilterSelectedPreview(activeFilter.getType(), activeFilter.getStrength());
    }

    /**
     * Finds the tile views tagged with the active type, so it must run after setFilters; it then
     * reuses the normal tile selection path.
     */
    private void updateUIToSelectActiveFilter()  {
        FilterType filterType = activeFilter.getType();
        View filter_image_active = findViewWithTag(filterType).findViewById(R.id.filter_image_active);
        View filter_image_selected = findViewWithTag(filterType).findViewById(R.id.filter_image_selected);
        updateUIToSelectFilter(activeFilter, filterType, filter_image_active, filter_image_selected);
    }

    /**
     * When the target is a filter, it clears the markers on every filter tile, then marks the
     * target. DEFAULT gets only the active marker and no seek bar. The seek bar is set to the
     * item's strength, and this runs the shared listener when the value changes.
     */
    private void updateUIToSelectFilter(FilterItem filterItem, FilterType filterType, View filter_image_active, View filter_image_selected)  {
        if (filterItem.getType().getType() == 1) {
            for (FilterItem filterItemSearch : filterItems) {
                if (filterItemSearch.getType().getType() == 1) {
                    View filter_image_active_search = findViewWithTag(filterItemSearch.getType()).findViewById(R.id.filter_image_active);
                    if (filter_image_active_search != null)
                        filter_image_active_search.setVisibility(INVISIBLE);
                    View filter_image_selected_search = findViewWithTag(filterItemSearch.getType()).findViewById(R.id.filter_image_selected);
                    if (filter_image_selected_search != null)
                        filter_image_selected_search.setVisibility(INVISIBLE);
                }
            }
        }

        if (filterItem.getType() == FilterType.DEFAULT) {
            seekBar.setVisibility(View.GONE);
            resetControlColor();
            title.setVisibility(View.GONE);
            hideSelector();
        } else {
            seekBar.setVisibility(View.VISIBLE);
            setControlColor();
            title.setVisibility(View.VISIBLE);
            showSelectorExpanded();
        }

        filter_image_active.setVisibility(VISIBLE);
        if (FilterType.DEFAULT != filterType) {
            filter_image_selected.setVisibility(VISIBLE);
        }
        controls.setVisibility(VISIBLE);
        controls2.setVisibility(VISIBLE);
        filterAdjustMenu.setVisibility(GONE);
        gradientView.setVisibility(GONE);

        seekBar.setProgress(filterItem.getStrength());
    }

    /**
     * Copies strength and applied flags onto list items of matching type, then snapshots so cancel
     * returns to them. It ignores types without a list item, such as HORENSTEIN, and does nothing
     * when called before setFilters fills the list. activeFilter is left unchanged.
     */
    public  void setInitialFilters(ArrayList<FilterItem> initial_items)  {

        if (filterItems == null)  {
            DLog.e(TAG, "Called setInitialFilters before filterItems were created");
        }
        else if (filterItems.size() != 0)
        {
            for (int i = 0; i < initial_items.size(); i++)  {
                FilterItem new_item = initial_items.get(i);
                for (int j = 0; j < filterItems.size(); j++)  {
                    FilterItem cur_item = filterItems.get(j);
                    if (cur_item.getType() == new_item.getType())  {
                        cur_item.setStrength(new_item.getStrength());
                        cur_item.setApplied(new_item.isApplied());
                        break;
                    }
                }
            }

            snapshotFilterItems();
        }


    }

    /**
     * Maps each selectable filter to its tone curve data; SUZANNE and HORENSTEIN share one curve.
     * DEFAULT, the adjustments and any other type throw a RuntimeException naming the type.
     */
    public ToneCurveTextureData getToneCurve(FilterType ftype) {
        ToneCurveTextureData toneTexture;
        switch(ftype) {
            case BAUDELAIRE: toneTexture = (ToneCurveTextureData) new ToneCurveTextureData02(); break;
            case GINGER: toneTexture = (ToneCurveTextureData) new ToneCurveTextureData06(); break;
            case BUKOWSKI: toneTexture = (ToneCurveTextureData) new ToneCurveTextureData17(); break;
            case EASTMAN:toneTexture = (ToneCurveTextureData) new ToneCurveTextureDataAqua(); break;
            case DOLORES: toneTexture = (ToneCurveTextureData) new ToneCurveTextureDataCrossProcess(); break;
            case EMMA: toneTexture = (ToneCurveTextureData) new ToneCurveTextureDataPurpleGreen(); break;
            case SUZANNE: toneTexture = (ToneCurveTextureData) new ToneCurveTextureDataYellowRed(); break;
            case HORENSTEIN: toneTexture = (ToneCurveTextureData) new ToneCurveTextureDataYellowRed(); break;
            default: throw new RuntimeException("Invalid case: '" + ftype.getName() + "'");
        }
        return toneTexture;
    }


    public void setFilterActionListener(FilterActionListener filterActionListener) {
        this.filterActionListener = filterActionListener;
    }

    public FilterActionListener getFilterActionListener() {
        return filterActionListener;
    }

    /**
     * Only acts when isSDKhwEmui5 is false; in that mode the centre view keeps whatever visibility
     * it has.
     */
    private void setCenterVisibility(int visibility)  {
        if (!IOHelper.isSDKhwEmui5())  {
            center.setVisibility(visibility);
        }
    }

    /**
     * Only acts when isSDKhwEmui5 is false, and then requires setParentView to have found a footer
     * bar.
     */
    private void setFilterFooterBarVisibility(int visibility)  {
        if (!IOHelper.isSDKhwEmui5())  {
            filterFooterBar.setVisibility(visibility);
        }
    }

    /**
     * Uses the title's visibility as the current state. INVISIBLE keeps the title and seek bar's
     * layout space, unlike the GONE used elsewhere, and the selector switches to its contracted
     * look.
     */
    public void switchFilterSeekBarAndText() {
        if (title.getVisibility() == VISIBLE) {
            title.setVisibility(INVISIBLE);
            seekBar.setVisibility(INVISIBLE);
            showSelectorContracted();
            resetControlColor();
        } else {
            title.setVisibility(VISIBLE);
            seekBar.setVisibility(VISIBLE);
            showSelectorExpanded();
            setControlColor();
        }
    }

    /**
     * Only when isSDKhwEmui5 is true: hides the selector background and tints the selector blue.
     */
    private void showSelectorExpanded() {
        if (IOHelper.isSDKhwEmui5())  {
            selectorBkg.setVisibility(INVISIBLE);
            selector.setVisibility(VISIBLE);
            selector.setColorFilter(getResources().getColor(R.color.blue_hw5));
        }
    }

    /**
     * Only when isSDKhwEmui5 is true: shows the selector background and tints the selector white,
     * leaving its visibility as it was.
     */
    private void showSelectorContracted() {
        if (IOHelper.isSDKhwEmui5())  {
            selectorBkg.setVisibility(VISIBLE);
            selector.setColorFilter(getResources().getColor(R.color.white));
        }
    }


    /**
     * Only when isSDKhwEmui5 is true: removes the selector and its background from layout.
     */
    private void hideSelector() {
        if (IOHelper.isSDKhwEmui5())  {
            selector.setVisibility(GONE);
            selectorBkg.setVisibility(GONE);
        }
    }

    /**
     * Only when isSDKhwEmui5 is true: shows the background behind the controls; resetControlColor
     * removes it.
     */
    private void setControlColor() {
        if (IOHelper.isSDKhwEmui5())  {
            findViewById(R.id.controls_background).setVisibility(VISIBLE);
        }

    }


    private void resetControlColor() {
        if (IOHelper.isSDKhwEmui5())  {
            findViewById(R.id.controls_background).setVisibility(GONE);
        }

    }

}
