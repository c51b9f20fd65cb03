/*
 * Builds the filter menu: a tab of "look" filters (group 1) shown as thumbnail rows and a tab of
 * adjustments (group 2) shown as icon buttons. Tapping an item makes it the active filter, swaps
 * the tab selector for the edit controls and sends a preview to the FilterActionListener. The seek
 * bar writes the active item's strength. Check marks the item applied and close unmarks it and
 * reports a cancel. setFilterPreviewGenerator and setThumbnail must come before setFilters, which
 * fills the static filterItems list and starts a background job whose results are posted to the
 * main thread to replace row thumbnails. getAppliedFilterItems reads the same list.
 */
package com.beltevik.fyuse.filtering;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.HandlerThreadExecutor;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.helpers.RoundImageHelper;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.util.ImageUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterSelectionComponent extends LinearLayout {

    private static final String TAG = "Filters";

    /**
     * Index read by selectTab: 0 shows the filters tab, any other value shows the settings tab.
     */
    private int selectedTab = 0;

    private View settingsListView;
    private View filtersListView;
    /**
     * selector and controls are shown one at a time: controls while an item is being edited,
     * selector otherwise.
     */
    private View selector;
    private View controls;

    private View settingsUnselected;
    private View settingsSelected;
    private View filtersUnselected;
    private View filtersSelected;
    private FilterActionListener filterActionListener;
    private TextView secondFilterTitle;
    /**
     * The item the seek bar, check and close act on; it is replaced by whichever item is tapped,
     * and setFilters sets its type to DEFAULT.
     */
    private FilterItem activeFilter = new FilterItem();
    private Context context;
    /**
     * Static, so it is shared with the static getters; each constructor swaps in a new empty list,
     * so it holds the items of the most recently built component. Order is the group-1 items
     * except HORENSTEIN, then the group-2 items, each in enum order.
     */
    private static ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
    private Bitmap thumbnail;
    private FilterPreviewGenerator filter_preview_generator_;
    private ImageButton close;
    private ImageButton check;
    private ImageButton snapshot;
    private SeekBar seekBar;

    /**
     * A single worker thread, so preview jobs run one at a time in the order they are submitted.
     */
    static ExecutorService background_executor = Executors.newSingleThreadExecutor();

    /**
     * Posts runnables to the main looper so that results from the background thread can update
     * views.
     */
    static HandlerThreadExecutor ui_executor =
            new HandlerThreadExecutor(new Handler(Looper.getMainLooper()));

    public FilterSelectionComponent(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Emptying the list here lets setFilters build rows for this instance, since it returns
        // early when the list is not empty.
        filterItems = new ArrayList<>();
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.menu_filter, this, true);

        filtersListView = findViewById(R.id.filtersListView);
        settingsListView = findViewById(R.id.settingsListView);

        settingsSelected = findViewById(R.id.settings_selected);
        settingsUnselected = findViewById(R.id.settings_unselected);
        filtersSelected = findViewById(R.id.filters_selected);
        filtersUnselected = findViewById(R.id.filters_unselected);
        secondFilterTitle = (TextView) findViewById(R.id.secondFilterTitle);

        selector = findViewById(R.id.filterAdjustMenu);
        controls = (View) findViewById(R.id.controls);

        close = (ImageButton) findViewById(R.id.close);
        check = (ImageButton) findViewById(R.id.check);
        snapshot = (ImageButton) findViewById(R.id.snapshot);
        seekBar = (SeekBar) findViewById(R.id.seek);
        // Starts with the settings list and the edit controls hidden.
        settingsListView.setVisibility(GONE);
        controls.setVisibility(GONE);

        settingsUnselected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each tab header sets the index and then refreshes visibility through selectTab.
                selectedTab = 1;
                selectTab();
            }
        });

        filtersUnselected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedTab = 0;
                selectTab();
            }
        });

        check.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                controls.setVisibility(GONE);
                selector.setVisibility(VISIBLE);
                selectTab();
                // Looks are exclusive and adjustments stack: every applied group-1 item is cleared
                // first, so the later line leaves only the active look applied. The active item
                // may be cleared by this loop too, which is why it is set to applied only after
                // the loop.
                if (activeFilter.getType().getType() == 1) {
                    final ArrayList<FilterItem> appliedFilters = getAppliedFilterItems();
                    for (final FilterItem filterItem : appliedFilters) {
                        if (filterItem.getType().getType() == 1) {
                            filterItem.setApplied(false);
                        }
                    }
                }

                activeFilter.setApplied(true);
            }
        });

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                controls.setVisibility(GONE);
                selector.setVisibility(VISIBLE);
                selectTab();
                // Only the applied flag is undone; the strength the seek bar already wrote into
                // the item stays.
                activeFilter.setApplied(false);

                if (filterActionListener != null) {
                    filterActionListener.onFilterCancel(activeFilter.getType());
                }
            }
        });

        snapshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takeShapShot(context);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress;

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Runs on every change, including setProgress calls made when an item is tapped,
                // so each move both previews the value and stores it in the active item.
                progress = progresValue;
                if (filterActionListener != null) {
                    filterActionListener.onFilterSelectedPreview(activeFilter.getType(), progresValue);
                }
                activeFilter.setStrength(progresValue);
            }
        });
    }

    public void setFilterPreviewGenerator(FilterPreviewGenerator filterPreviewGenerator) {
        filter_preview_generator_ = filterPreviewGenerator;
    }

    /**
     * Swaps the visible list and the selected/unselected tab indicators, and hides the adjustment
     * title that a settings button click shows.
     */
    private void selectTab() {
        if (selectedTab == 0) {
            filtersListView.setVisibility(VISIBLE);
            settingsListView.setVisibility(GONE);

            filtersUnselected.setVisibility(GONE);
            filtersSelected.setVisibility(VISIBLE);
            settingsUnselected.setVisibility(VISIBLE);
            settingsSelected.setVisibility(GONE);
        } else {
            filtersListView.setVisibility(GONE);
            settingsListView.setVisibility(VISIBLE);

            settingsUnselected.setVisibility(GONE);
            settingsSelected.setVisibility(VISIBLE);
            filtersSelected.setVisibility(GONE);
            filtersUnselected.setVisibility(VISIBLE);
        }
        secondFilterTitle.setVisibility(GONE);
    }

    /**
     * Asks the listener for the current image, stores it through ImageUtils.insertImage with empty
     * title and description, then shows a toast. Any exception, including one from a null
     * listener, is caught and printed, so a failed snapshot only skips the toast.
     */
    private void takeShapShot(Context context) {
        try {
            final Bitmap pic = filterActionListener.getCurrentImage();
            if (pic != null) {
                ImageUtils.insertImage(context.getContentResolver(), pic, "", "");
                showSnapShotToast(context, pic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the saved bitmap inside a custom layout as a long toast centred vertically.
     */
    private void showSnapShotToast(Context context, Bitmap pic) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.filter_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageBitmap(pic);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Must be set before setFilters: it is drawn in every look row and scaled down for the preview
     * job.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the shared list itself, so callers see later changes.
     */
    public static ArrayList<FilterItem> getFilterItems() {
        return filterItems;
    }

    /**
     * Builds a new list of the items whose applied flag is set, keeping list order; it is empty
     * when nothing is applied.
     */
    public static ArrayList<FilterItem> getAppliedFilterItems() {
        final ArrayList<FilterItem> appliedFilterItems = new ArrayList<>();
        for (FilterItem filterItem : filterItems) {
            Log.d("getAppliedFilterItems","1:"+filterItem);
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
     * Throws a RuntimeException without a preview generator. The thumbnail is dereferenced for
     * every look row and for the preview job, so it is needed as well.
     */
    public void setFilters() {
        if (filter_preview_generator_ == null) {
            throw new RuntimeException("Please set the FilterPreviewGenerator before calling setFilters");
        }

        // Rows are built only while the list is empty, so a second call on the same instance adds
        // nothing.
        if (filterItems.size() > 0) {
            Log.d(TAG, "Filters already set! " + filterItems.size());
            return;
        }
        if (thumbnail == null) {
            DLog.e(TAG, "Thumbnail is NULL. This should not be happening here.");
        }
        LinearLayout filtersList = (LinearLayout) findViewById(R.id.filtersList);
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Iterates in enum declaration order, so the rows appear in the order of FilterType.
        for (final FilterType filterType : FilterType.values()) {
            if (filterType.getType() == 1) {

                final FilterItem filterItem = new FilterItem();
                filterItem.setType(filterType);
                final View view = mInflater.inflate(R.layout.filter_item,
                        filtersList, false);

                // The FilterType tag lets findViewWithTag find this row later, to clear its marker
                // or to set its preview image.
                view.setTag(filterType);
                final TextView text = (TextView) view.findViewById(R.id.filter_text);
                text.setText(getResources().getText(filterType.getLocalizedId()));
                final ImageView image = (ImageView) view.findViewById(R.id.filter_image);
                final View filter_image_active = view.findViewById(R.id.filter_image_active);
                // A corner radius of half the height rounds the image; a 120 px tall thumbnail
                // gets radius 60.
                image.setImageBitmap(RoundImageHelper
                        .getRoundedCornerBitmap(thumbnail, thumbnail.getHeight() / 2));
                // DEFAULT starts with its marker visible and as the active type.
                if (filterType == FilterType.DEFAULT) {
                    filter_image_active.setVisibility(VISIBLE);
                    activeFilter.setType(FilterType.DEFAULT);
                } else {
                    filter_image_active.setVisibility(INVISIBLE);
                }

                // Horenstein is not offered in the list
                if (filterItem.getType() == FilterType.HORENSTEIN) {
                    continue;
                }

                filterItems.add(filterItem);

                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Disable active filter
                        if (filterItem.getType().getType() == 1) {
                            if (filterActionListener != null && activeFilter.getType().getType() == 1) {
                                filterActionListener.onFilterUnselect(activeFilter.getType());
                            }
                            // Hide the active marker of all filters

                            for (final FilterItem filterItemSearch : filterItems) {
                                if (filterItemSearch.getType().getType() == 1) {
                                    final View filter_image_active =
                                            findViewWithTag(filterItemSearch.getType()).
                                                    findViewById(R.id.filter_image_active);
                                    if (filter_image_active != null) {
                                        filter_image_active.setVisibility(INVISIBLE);
                                    }
                                }
                            }

                        }

                        // The tapped item becomes active, and only its marker is shown again.
                        activeFilter = filterItem;
                        filter_image_active.setVisibility(VISIBLE);

                        // DEFAULT has no strength to adjust, so the controls stay hidden. Other
                        // looks open the controls with the seek bar at the item's stored strength.
                        if (filterType == FilterType.DEFAULT) {
                            controls.setVisibility(GONE);
                            selector.setVisibility(VISIBLE);
                        } else {
                            controls.setVisibility(VISIBLE);
                            selector.setVisibility(GONE);
                            seekBar.setProgress(filterItem.getStrength());
                        }

                        // The preview uses the item's stored strength, so reselecting a look
                        // restores its last setting.
                        if (filterActionListener != null) {
                            filterActionListener.onFilterSelectedPreview(filterType, filterItem.getStrength());
                        }
                    }
                });
                filtersList.addView(view);
            }
        }

        // Preview job: the thumbnail is centre-cropped and scaled to a square of profile_pic_size
        // before the generator renders each filter from it.
        final FiltersPreviewRunnable cb = new FiltersPreviewRunnable();
        final int profile_pic_size =
                UIHelper.minSizeModulo(getResources().getDimensionPixelSize(R.dimen.feed_item_profile_pic), 4);
        final Bitmap thumb = ThumbnailUtils.extractThumbnail(thumbnail, profile_pic_size, profile_pic_size);
        cb.setInputBitmap(thumb);
        cb.setFilterPreviewGenerator(filter_preview_generator_);
        final FiltersPreviewRunnable.FiltersPreviewRunnableListener listener = new FiltersPreviewRunnable.FiltersPreviewRunnableListener() {
            @Override
            public void onFinishedExecuting(final FilterType filterType, final Bitmap output) {
                // Only listed types have a row, so unlisted types are ignored. The list and the
                // views are read through ui_executor, on the main thread that changes them.
                ui_executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (final FilterItem filterItem : filterItems) {
                            if (filterItem.getType() == filterType) {
                                final ImageView image = (ImageView) findViewWithTag(filterType).findViewById(R.id.filter_image);
                                image.setImageBitmap(
                                        RoundImageHelper.getRoundedCornerBitmap(output, output.getHeight() / 2));
                            }
                        }
                    }
                });
            }
        };
        cb.setListener(listener);
        // Runs off the main thread; each finished filter arrives through the listener above.
        background_executor.execute(cb);
        // Adjustment buttons are added after the look rows, so they follow them in filterItems.
        setFiltersSecondType();
    }

    /**
     * Adds one 48 dp ImageButton per group-2 type, with 5 dp side margins and padding, a
     * transparent background and the type's drawable. Each item goes into filterItems after the
     * looks.
     */
    private void setFiltersSecondType() {
        LinearLayout settingsList = (LinearLayout) findViewById(R.id.settingsList);

        for (FilterType filterType : FilterType.values()) {
            if (filterType.getType() == 2) {
                FilterItem filterItem = new FilterItem();
                filterItem.setType(filterType);
                // SHARPEN starts at strength 0; the other adjustments keep FilterItem's initial
                // strength.
                if (filterType == FilterType.SHARPEN) {
                    filterItem.setStrength(0);
                }

                final ImageButton item = new ImageButton(context);
                item.setTag(filterType);
                final LayoutParams params = new LayoutParams(
                        UIHelper.convertDpToPixel(48),
                        UIHelper.convertDpToPixel(48)
                );

                params.setMargins(UIHelper.convertDpToPixel(5), 0,
                        UIHelper.convertDpToPixel(5), 0);
                item.setPadding(
                        UIHelper.convertDpToPixel(5),
                        0,
                        UIHelper.convertDpToPixel(5), 0);
                item.setLayoutParams(params);
                item.setBackgroundColor(getResources().getColor(R.color.transparent));
                item.setImageDrawable(getResources().getDrawable(filterType.getDrawable()));
                item.setCropToPadding(true);

                item.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // An adjustment becomes active without clearing any look marker. The
                        // settings list is swapped for the controls and the uppercase title, and
                        // check or close later restores them through selectTab.
                        activeFilter = filterItem;
                        seekBar.setProgress(filterItem.getStrength());
                        controls.setVisibility(VISIBLE);
                        selector.setVisibility(GONE);
                        settingsListView.setVisibility(GONE);
                        secondFilterTitle.setVisibility(VISIBLE);
                        secondFilterTitle.setText(getResources().getText(
                                filterType.getLocalizedId()).toString().toUpperCase());
                        if (filterActionListener != null) {
                            filterActionListener.onFilterSelectedPreview(filterType, filterItem.getStrength());
                        }
                    }
                });
                filterItems.add(filterItem);
                settingsList.addView(item);
            }
        }
    }

    /**
     * Maps a look to its tone curve texture data; SUZANNE and HORENSTEIN share the same class.
     * DEFAULT and every adjustment reach the default branch and throw with the filter's name.
     */
    public ToneCurveTextureData getToneCurve(FilterType filter) {
        switch (filter) {
            case BAUDELAIRE:
                return new ToneCurveTextureData02();
            case GINGER:
                return new ToneCurveTextureData06();
            case BUKOWSKI:
                return new ToneCurveTextureData17();
            case EASTMAN:
                return new ToneCurveTextureDataAqua();
            case DOLORES:
                return new ToneCurveTextureDataCrossProcess();
            case EMMA:
                return new ToneCurveTextureDataPurpleGreen();
            case SUZANNE:
                return new ToneCurveTextureDataYellowRed();
            case HORENSTEIN:
                return new ToneCurveTextureDataYellowRed();
            default:
                throw new RuntimeException("Invalid case: '" + filter.getName() +"'");
        }
    }

    /**
     * May be null; each use checks for null except takeShapShot, where the failure is caught.
     */
    public void setFilterActionListener(FilterActionListener filterActionListener) {
        this.filterActionListener = filterActionListener;
    }

    public FilterActionListener getFilterActionListener() {
        return filterActionListener;
    }
}
