/*
 * A feed cell that lazily creates an inner FyuseImageView, fills it with a thumbnail, and starts
 * or pauses it as the list scrolls, the parent fragment changes state, and download or processing
 * events arrive on the AppController event bus. onLayout records the size and creates the viewer,
 * then initFyuse either resumes an item the viewer already showed or gets a work item from
 * FeedDecider and starts the viewer only once its slices reach PROCESSING. touchingTheListView
 * stores the visible row window that isFyuseInTheVisibleArea checks, and raises download priority
 * for the item. Progress events drive a percent label and spinner found in the parent layout, with
 * view changes posted to the UI thread.
 */
package com.beltevik.fyuse.feed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DownloadProcessAgent;
import com.beltevik.fyuse.DpaWorkItem;
import com.beltevik.fyuse.FeedDecider;
import com.beltevik.fyuse.FeedFragment;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.FyuseImage;
import com.beltevik.fyuse.FyuseViewer;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.Viewer.FyuseImageView;
import com.beltevik.fyuse.events.EventDownloadSliceProgress;
import com.beltevik.fyuse.events.EventFyuseRemoved;
import com.beltevik.fyuse.events.EventMovingToFullscreen;
import com.beltevik.fyuse.events.EventProcessSliceProgress;
import com.beltevik.fyuse.events.EventProcessingComplete;
import com.beltevik.fyuse.events.FragmentStatusEvent;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.ArrayList;

/**
 * View to hold a single feed item. Views are re-used inside an adapter and
 * hence the image downloading is initiated inside the class itself.
 * 
 */
public class FeedImageView extends RelativeLayout {

	
	/**
	 * Resolved once at class initialisation, so AppController.getInstance() must already return an
	 * instance when this class is first loaded.
	 */
	private static final String cacheDir=AppController.getInstance().getCacheDir().getAbsolutePath();
	
	private static final String TAG = "FeedImageView";
	private static final boolean VERBOSE = false;
	private static final boolean VERBOSE_TIME = false;
	
	/**
	 * The descriptor bound to this recycled cell; initedFyuse is compared with it by reference,
	 * and bus events are matched to it by hashCode.
	 */
	public FyuseDescriptor item = null;
	FyuseImageView fyuseImageView;
	
	/**
	 * Assigned on every non-edit-mode layout pass by casting the context to TabActivity, so it
	 * stays null until the first layout; getParentActivity and returnFromFullscreen depend on it.
	 */
	private TabActivity weakActivity;
	Window mWindow = null;

	
	private FyuseViewer mFyuseViewer = new FyuseViewer();
	/**
	 * Keeps registerEvents from subscribing twice; cleared on detach so a reattached view
	 * registers again when its viewer is next created.
	 */
	private boolean  wereEventsRegistered = false;
	private boolean isFyusePaused = false;

	/**
	 * Size handed to the FyuseImageView constructor; weight holds the width. Zero height means no
	 * size has been recorded yet.
	 */
	int height = 0;
	int weight = 0;
	
	/**
	 * Set only after detach and never reset.
	 */
	private boolean destroyed = false;
	
	/**
	 * Shared by this view and the inner viewer; setClick and unSetClick attach or remove it as the
	 * viewer reports it became visible or hidden.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view){
			doClick();
		}
	};
	
	public FeedImageView(Context context) {
		this(context, null);
	}

	public FeedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		
		super.onVisibilityChanged(changedView, visibility);
	}
	
	public FeedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * When the ids match only the thumbnail is reloaded; otherwise the viewer is paused and a
	 * layout is requested. item itself is left unchanged here.
	 */
	public void setItem(FeedItem feedItem) {
		if (item != null && feedItem != null && feedItem.getId() == item.fyuseId){
		} else{
			prepareViewer();
		}
		loadImageIfNecessary(false);
	}


	/**
	 * Set up the view
	 * @param fyuseItem fyuse to be shown in the view
	 */
	public void setItem(FyuseDescriptor fyuseItem){
		setItem(fyuseItem, false);
	}
	/**
	 * Assigns item, pushes its thumbnail and calls initFyuse(true), which may queue the item with
	 * FeedDecider. When the cell comes from recycling, the percent label is hidden so progress
	 * shown for the previous item does not remain.
	 */
	public void setItem(FyuseDescriptor fyuseItem, boolean fromRecycling){
		if (item != null && fyuseItem != null && fyuseItem == item){
        }
        item = fyuseItem;
		loadImageIfNecessary(false);
		initFyuse(true);

        if (fromRecycling){
        	TextView p = getInnerProgressPercent();
        	if (p != null)
        	{
        		p.setVisibility(View.INVISIBLE);
        	}
        }
	}
	
	public FyuseDescriptor getItem() {
		return item;
	}
		
	public FyuseViewer getFyuseViewer() {
		return mFyuseViewer;
	}

	public Activity getParentActivity() {
		return weakActivity;
	}

	/**
	 * Get lowest paired frame index currently loaded into memory.
	 */
	public int getLoadedRangeStart()
	{
		// fyuseImageView is null until a layout pass creates it, so this and getLoadedRangeEnd
		// must only be called after that.
		return this.fyuseImageView.getLoadedFramesStart();
	}
	
	/**
	 * Get highest paired frame index currently loaded into memory.
	 */
	public int getLoadedRangeEnd()
	{
		return this.fyuseImageView.getLoadedFramesEnd();
	}
	
	
	/**
	 * The requested layout runs onLayout again, which re-creates the viewer if needed and re-runs
	 * initFyuse when item differs from initedFyuse.
	 */
	public void prepareViewer(){
		pauseFyuseImageView();
		
		requestLayout();
	}

	/**
	 * Hides the image and stops swipe and motion input; does nothing before the viewer exists.
	 */
	public void pauseFyuseImageView()
	{
		//TODO: check paused status
		if (fyuseImageView != null) {
			fyuseImageView.setImageViewVisibility(false);
			fyuseImageView.stopSwipeHandling();
			fyuseImageView.stopMotionHandling();
			isFyusePaused = true;
		}
	}


	/**
	 * The spinner should show whenever the viewer is missing or not showing a fyuse. The decision
	 * is returned at once while the actual change is posted to the UI thread; false is also
	 * returned when the parent has no spinner. doClick and the progress handlers treat true as
	 * still loading.
	 */
	private boolean doSpinnerVisibility(){
		final View ip = getInnerProgressBar();
		boolean spinnerShouldBeVisible;
		if (ip == null)
		{
			spinnerShouldBeVisible = false;
		}
		else
		{
			spinnerShouldBeVisible = (fyuseImageView == null || !fyuseImageView.isFyuseVisible());
			if (ip.getVisibility() != View.VISIBLE && spinnerShouldBeVisible)
			{
					((Activity)getContext()).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ip.setVisibility(View.VISIBLE);	
						}
					});
				
			}
			else if (ip.getVisibility() != View.INVISIBLE && !spinnerShouldBeVisible)
			{
				((Activity)getContext()).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ip.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
		return spinnerShouldBeVisible;
	}

	/**
	 * Called from the viewer's visibility callback: when the viewer becomes hidden the spinner is
	 * shown, when it becomes visible the spinner is hidden. Returns false when there is no spinner
	 * or when it is hidden here, true otherwise.
	 */
	private boolean doSpinnerVisibility(final boolean visibility){
		final View ip = getInnerProgressBar();
		boolean result = true;
		if (ip == null)
		{
			result = false;
		}
		else 
		{
			if (ip.getVisibility() != View.VISIBLE && !visibility){
				final boolean queryResult = !visibility;
				result = queryResult;
                ((Activity)getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ip.setVisibility(View.VISIBLE);
                    }
                });
			}
			else if (ip.getVisibility() != View.INVISIBLE && visibility){
				final boolean queryResult = !visibility;
				result = queryResult;
                ((Activity)getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ip.setVisibility(View.INVISIBLE);
                    }
                });

			}
		}
		return result;
	}


////////////////////////////////////////////////////////////////////////////////
//  Visibility
////////////////////////////////////////////////////////////////////////////////

	public int getYLocationOnScreen(){
		// getLocationOnScreen fills x then y; only y is returned.
		int location[] = new int[2];
		this.getLocationOnScreen(location);
		return location[1];
	}

	/**
	 * Visible when positionInFeed lies in [first, first + count). Example: first 4, count 3 covers
	 * positions 4, 5 and 6; the default position -1 is never inside, so a cell counts as off
	 * screen until setPositionInFeed is called.
	 */
	private boolean isFyuseInTheVisibleArea(){
		return  positionInFeed >= mFirstVisibleItem && positionInFeed < mFirstVisibleItem + mVisibleItemCount;
	}

	private boolean isFyuseUpInTheFeed(){
		return  positionInFeed < mFirstVisibleItem;
	}

	/**
	 * Resumes only in the feed (not fullscreen) and while the cell is in the visible window.
	 * Showing the image is posted to the UI thread, but input handling restarts immediately. The
	 * spinner is refreshed in every case, including when these conditions fail.
	 */
	public void resumeFyuseImageView(){
		if (fyuseImageView != null&& !AppController.getFullscreenActivity() && isFyuseInTheVisibleArea()){
				if (!fyuseImageView.isFyuseVisible()){
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fyuseImageView != null) {
								fyuseImageView.setImageViewVisibility(true);
							}
							doSpinnerVisibility();
						}
					});
				}
				fyuseImageView.startMotionHandling();
				fyuseImageView.startSwipeHandling();
				isFyusePaused = false;
		}
		doSpinnerVisibility();
	}

	/**
	 * Stops input but leaves the image shown, unlike pauseFyuseImageView; used when a move to
	 * fullscreen starts and for fragment status 5.
	 */
	public void pauseFyuseImageViewWithVisibility(){
		//TODO: check paused status
		if (fyuseImageView != null) {
			fyuseImageView.stopSwipeHandling();
			fyuseImageView.stopMotionHandling();
		}
		doSpinnerVisibility();
	}

	/**
	 * Clearing initedFyuse first makes the next initFyuse go through the work-item path instead of
	 * assuming the viewer already holds this item; removing the viewer makes the next layout
	 * create a new one.
	 */
	public void destroyFyuseImageView(){
		initedFyuse = null;
		pauseFyuseImageView();
        if (fyuseImageView != null) {
			fyuseImageView.release();
			removeView(fyuseImageView);
        	fyuseImageView = null;
        }
	}
	
	/**
	 * Does nothing until both the viewer and the thumbnail bitmap exist, which is why onLayout
	 * calls it again after creating the viewer.
	 */
	public void loadImageIfNecessary(boolean inLayoutPass) {
		if (item != null && item.thumb != null && item.thumb.bitmap != null && fyuseImageView != null){
			fyuseImageView.setBlobThumbnailImage(item.thumb.bitmap);
		}
	}

	private void setImageBitmap(Bitmap bm){
		if (fyuseImageView != null && bm != null) {
			fyuseImageView.setMiniThumbnailImage(bm);
		}
	}

	public void doMatrix(FyuseImage image){
		if (image.bitmapImage() != null) {
			setImageBitmap(image.bitmapImage());
		}
	}

	/**
	 * The event bus delivers to the onEvent overloads below; registration happens the first time a
	 * viewer is created.
	 */
	private  void registerEvents(){
		if (!wereEventsRegistered) {
			wereEventsRegistered = true;
			AppController.eventBus.register(this);
		}
	}


	/**
	 * Skipped in the layout editor and while bottom is zero. Otherwise records the size, creates
	 * the viewer, fills the whole cell with it when the bounds changed, and re-runs initFyuse if
	 * processing finished before layout or the bound item differs from the one last initialised.
	 */
	@Override 
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		if (!this.isInEditMode()) {
			weakActivity =  (TabActivity) getContext();
			if (bottom > 0) {
				height = bottom;
				weight = right;
				createFyuseImageView(true);
				if (changed && fyuseImageView != null) {
					fyuseImageView.layout(0, 0, right, bottom );
				}

				// The flag is cleared before initFyuse because initFyuse can set it again if the
				// viewer still cannot be created.
				if (receivedCompleteBeforeLayout || item != initedFyuse) {
					receivedCompleteBeforeLayout = false;
					initFyuse(true);
				}
				if (changed){
					loadImageIfNecessary(true);
				}
			}
		}
		
		super.onLayout(changed, 0, 0, right, bottom);
	}

	/**
	 * Set by fakeSurfaceView; read when adding the viewer during layout to pick its child index.
	 */
	private boolean isFakeSurfaceViewCreated = false;

	private boolean createFyuseImageView() {
		return createFyuseImageView(false);
	}

    /**
     * Returns true when a viewer exists or was just built, false when no size is known yet or the
     * constructor threw; initFyuse and onEvent take false to mean layout has not happened and set
     * receivedCompleteBeforeLayout. The field is assigned at once but the view is attached by a
     * posted runnable; during layout addViewInLayout is used because it does not request another
     * layout.
     */
    private boolean createFyuseImageView(boolean inLayout) {
        boolean result=false;
		if (fyuseImageView == null) {
			// Falls back to the current size when onLayout has not recorded one; still zero means
			// the view has not been laid out.
			if (height == 0) {
				if (getHeight() == 0) {
					return result;
				} else {
					height = getHeight();
					weight = getWidth();
				}
			}
			try {
				fyuseImageView = new FyuseImageView(getContext(), weight, height, inLayout);
			} catch (java.lang.RuntimeException e) {
				fyuseImageView = null;
				return result;
			}
			final FeedImageView view = this;
			if (inLayout) {
				if (fyuseImageView != null) {
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fyuseImageView != null) {
								// keep the fake surface view, if any, at index 0
								view.addViewInLayout(fyuseImageView, isFakeSurfaceViewCreated ? 1 : 0, view.getLayoutParams());
							}
						}
					});
				}
			} else {
				if (fyuseImageView != null) {
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fyuseImageView != null) {
								try {
									view.addView(fyuseImageView);
								} catch (Exception e) {

								}
							}
						}
					});

				}
			}
			// Visible marks item as initialised and enables clicks; hidden disables clicks.
			// onFyuseAlreadyLoaded also marks item and resumes playback.
			fyuseImageView.setListener(new FyuseImageView.Listener() {
				@Override
				public void onVisibilityChange(boolean visible) {
					doSpinnerVisibility(visible);
					if (visible) {
						initedFyuse = item;
						setClick();
					} else {
						unSetClick();
					}
				}

				@Override
				public void onFyuseAlreadyLoaded() {
					initedFyuse = item;
					resumeFyuseImageView();
				}
			});
			registerEvents();
            result=true;
		} else {
            result = true;
        }
        return result;
	}

	/**
	 * Creates a hidden viewer added directly, or stops input on the existing one.
	 */
	private void createFyuseImageViewOrReuse() {
		if (fyuseImageView == null) {
			fyuseImageView = new FyuseImageView(getContext(), weight, height,false);
			addView(fyuseImageView );
			fyuseImageView.setImageViewVisibility(false);
		} else {
			fyuseImageView.stopMotionHandling();
			fyuseImageView.stopSwipeHandling();


		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The context must be an Activity; several methods also cast it to post work with
		// runOnUiThread.
		Activity activity = (Activity) getContext();
		mWindow = activity.getWindow();
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Tears down the viewer and unsubscribes before the framework detach; resetting the flag
		// lets a later viewer creation register again.
		destroyFyuseImageView();
		AppController.eventBus.unregister(this);
		wereEventsRegistered = false;
		setOnTouchListener(null);
		super.onDetachedFromWindow();
		destroyed = true;
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}
	
	/**
	 * These lookups search the parent, which must be a RelativeLayout, and try a second id when
	 * the first is absent.
	 */
	public TextView getTextView(){
		TextView tv = (TextView) ViewHolder.get(((RelativeLayout)this.getParent()), R.id.name);
		if (tv == null)
			tv = (TextView) ViewHolder.get(((RelativeLayout)this.getParent()), R.id.name2);
		return tv;
	}

	public View getInnerProgressBar(){
		View tv = ViewHolder.get(((RelativeLayout)this.getParent()), R.id.innerProgressBar);
		if (tv == null)
			tv = (View) ViewHolder.get(((RelativeLayout)this.getParent()), R.id.innerProgressBar2);
		return tv;
	}

	public TextView getInnerProgressPercent(){
		TextView tv = (TextView) ViewHolder.get(((RelativeLayout)this.getParent()), R.id.percent);
		if (tv == null)
			tv = (TextView) ViewHolder.get(((RelativeLayout)this.getParent()), R.id.percent2);
		return tv;
	}

	private void startFeedFullScreenActivity() {
		if (getParentActivity() != null) {
			// The item travels both through a static field and as an intent extra; the launching
			// fragment's arguments go along too.
			AppController.fullScreenFyuseDescriptor = item;
			Intent intent = new Intent(getContext(), FeedFullScreenActivity.class);
			intent.putExtra("SEGUE_FULL_FEED_SCREEN", item);
			// Needs setParentFragment to have been called, since getArguments is called on the
			// result.
			Fragment fragment = (Fragment) getParentFragment();
			Bundle bundle = fragment.getArguments();
			intent.putExtra("FULL_FEED_LAUNCHER", bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			getParentActivity().startActivityForResult(intent, 23978);


			// download this item in hi res
			getHiResFyuseForFullScreen();
		}
	}

	/**
	 * Runs on a new thread so FeedDecider's work does not block the UI thread during the click.
	 */
	private void getHiResFyuseForFullScreen() 
	{
		Thread thread = new Thread() {
			@Override
			public void run() {
				FeedDecider.getInstance().goToFullscreenWithItem(item, DpaWorkItem.Resolution.HIGH);
			}
		};
		thread.start();
		
	}


	/**
	 * Clearing the fullscreen flag lets resume, initFyuse and the processing-complete handler act
	 * again.
	 */
	public void returnFromFullscreen() {
		AppController.setFullscreenActivity(false);

		if (weakActivity.getFragmentManager().getBackStackEntryCount() > 0) {
			weakActivity.backFromSettingsFragment();
		}
	}


	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)
				this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public boolean isFinishedLoading(){
		return true;
	}

	public void setClick(){
		this.setOnClickListener(clickListener);
		if (fyuseImageView != null){
			fyuseImageView.setClickListener(clickListener);
		}
	}
	
	public void unSetClick(){
		this.setOnClickListener(null);
		if (fyuseImageView != null){
			fyuseImageView.setClickListener(null);
		}
	}
	
	/**
	 * Opens fullscreen only outside fullscreen and when doSpinnerVisibility returns false, that
	 * is, when the fyuse is showing or no spinner exists; the call also schedules a spinner
	 * update.
	 */
	public void doClick(){
		{
			if (!AppController.getFullscreenActivity() && !doSpinnerVisibility())
			startFeedFullScreenActivity();
		}
	}


	/**
	 * Stores the list's visible window, pausing the cell when it lies outside. Inside, a window
	 * equal to the last handled one returns false at once. Otherwise the item's first work item is
	 * fetched: below PROCESSING it is raised to highest priority and true is returned; else the
	 * viewer is resumed or started streaming and priority is raised. Example: calling twice with
	 * 2, 3, 10 does the work once.
	 */
	public boolean touchingTheListView(int firstVisibleItem, int visibleItemCount, int totalItemCount){
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
		if(!isFyuseInTheVisibleArea())
		{
			pauseFyuseImageView();
		}
		else
		{
			// The underscore fields hold the last window handled here, separate from the fields
			// just overwritten above.
			if (mFirstVisibleItem_ == firstVisibleItem && visibleItemCount == mVisibleItemCount_ && totalItemCount == mTotalItemCount_){
				return false;
			}
	        FeedDecider.getInstance().setExceptionFyuse(this.item);

			mFirstVisibleItem_ = firstVisibleItem;
			mVisibleItemCount_ = visibleItemCount;
			mTotalItemCount_ = totalItemCount;

			DpaWorkItem item_ = null;
			ArrayList<DpaWorkItem> workItems = DownloadProcessAgent.getInstance().workItems(item);
			// Only the first work item is considered; item_ stays null when there is none.
			if(workItems.size()>0) item_ =  workItems.get(0);

			if( item_!= null && item_.highestSliceState().getLevel() < DpaWorkItem.ItemState.PROCESSING.getLevel()){
				FeedDecider.getInstance().notifyPriorityChangeToHighest(item_);
				return true;
			}

			if (fyuseImageView != null && !fyuseImageView.isFyuseVisible()){
				if (this.initedFyuse == item){
					resumeFyuseImageView();
				} else {
	                // With item_ null, initFyuse queues the item with FeedDecider itself.
	                initFyuseSimpleStreaming(item_);
				}
			}
			if (item_!=null){
				FeedDecider.getInstance().notifyPriorityChangeToHighest(item_);
			}
		}
		return false;
	}
	
	
	public void touching(){
		
		if (fyuseImageView != null ){
			
		}
	}
	
	public void doScrollStopped(){
		if (fyuseImageView != null && fyuseImageView.isFyuseVisible() ){
			
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {

		}
	}

	@Override
	public void getLocationOnScreen(int[] location) {
		super.getLocationOnScreen(location);
	}

	/**
	 * True unless AppController reports the feed scrolling fast.
	 */
	public boolean scrollStopped(){
		return !AppController.isFeedScrollingFast();
	}

	private FeedFragment parentFragment = null;
	private boolean square = false;

	/**
	 * Last progress value seen, a frame index or a byte count, shared by both progress handlers to
	 * drop repeated events.
	 */
	long savedPercent = 0;
	/**
	 * Processing maps to 50-100%. Example: slice frames 10 to 30 and frame 20 give (20 - 10) * 50
	 * / 20 + 50 = 75%. The label is only updated while the spinner should be visible.
	 */
	public void onEvent(EventProcessSliceProgress EventProcessSliceProgress){
		if (item != null && EventProcessSliceProgress.dpaWorkItem.fyuse.hashCode == item.hashCode) {
			if (savedPercent != EventProcessSliceProgress.frameIndex){
				savedPercent = EventProcessSliceProgress.frameIndex;
				final TextView percent = getInnerProgressPercent();
				if (percent != null) {
                    initFyuseSimpleStreaming(EventProcessSliceProgress.dpaWorkItem);
					// Zero-length slices are skipped to avoid dividing by zero.
					int div = item.getMagic().getSliceEndFrame(EventProcessSliceProgress.sliceIndex) - (item.getMagic().getSliceStartFrame(EventProcessSliceProgress.sliceIndex));
					if (div != 0) {
						final long calculatedPercent = (EventProcessSliceProgress.frameIndex - item.getMagic().getSliceStartFrame(EventProcessSliceProgress.sliceIndex)) * 50 / (div) + 50;
						if (doSpinnerVisibility() ) {
							((Activity) getContext()).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									percent.setText(String.format("%d%%", calculatedPercent));
									percent.setVisibility(View.VISIBLE);
								}
							});

						}
					}
				}
			}
		}
	}
	
	/**
	 * Download maps to 0-50% of the slice's byte length for the resolution in the event. Example:
	 * 300000 of 600000 bytes gives 300000 * 50 / 600000 = 25%. Lengths of zero or below are
	 * skipped.
	 */
	public void onEvent(EventDownloadSliceProgress eventDownloadSliceProgress){
		if (item != null && eventDownloadSliceProgress.dpaWorkItem.fyuse.hashCode == item.hashCode) {
			if (savedPercent != eventDownloadSliceProgress.bytes){
				savedPercent = eventDownloadSliceProgress.bytes;
				final TextView percent = getInnerProgressPercent();
				if (percent != null) {
					long div = 0;
					if (eventDownloadSliceProgress.isLowResolution){
						div = item.slices.get(eventDownloadSliceProgress.sliceIndex).lowResolutionLength;
					} else {
						div = item.slices.get(eventDownloadSliceProgress.sliceIndex).highResolutionLength;
					}
					if (div > 0) {
						final long calculatedPercent = eventDownloadSliceProgress.bytes * 50 / (div);
						if (doSpinnerVisibility()) {
							((Activity) getContext()).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									percent.setText(String.format("%d%%", calculatedPercent));
									percent.setVisibility(View.VISIBLE);
								}
							});

						}
					}
				}
			}
		}
	}
	
	/**
	 * Set when an init or completion arrives before a size is known; the next onLayout consumes it
	 * and re-runs initFyuse.
	 */
	private boolean receivedCompleteBeforeLayout = false;
	/**
	 * Ignored while fullscreen is active; matched to item by the fyuse's hashCode field.
	 */
	public void onEvent(EventProcessingComplete event) {
		if (item != null && !AppController.getFullscreenActivity()) {
			if (event.dpaWorkItem.fyuse.hashCode == item.hashCode) {
				if (!createFyuseImageView()) {
					// This is in case the onlayout hasn't yet been called, this prevents us from 
					// entering initFyuse before we lay out the view
					receivedCompleteBeforeLayout  = true;
				} else {
					doSpinnerVisibility();
					initFyuse(true, event.dpaWorkItem);
				}
			}
		}
	}
	
	/**
	 * Forgets the item as initialised so a later initFyuse re-queues it, then refreshes the
	 * spinner and pauses.
	 */
	public void onEvent(EventFyuseRemoved eventFyuseRemoved){
		if (item != null && eventFyuseRemoved.hashCode() == item.hashCode) {
			initedFyuse = null;
			doSpinnerVisibility();
			pauseFyuseImageView();
		}
	}


    /**
     * Streaming variant: forceStreaming is false and the given work item, possibly null, is
     * reused.
     */
    private boolean initFyuseSimpleStreaming(DpaWorkItem dpaWorkItem){
        return initFyuse(false, dpaWorkItem);
    }
    private boolean initFyuse(boolean forceStreaming){
        return initFyuse(forceStreaming, null);
    }

	/**
	 * Acts only with an item, outside fullscreen, and while the parent fragment is neither paused
	 * nor in background; a null fragment counts as background, so nothing starts before
	 * setParentFragment. An item already initialised is re-initialised and resumed. Otherwise a
	 * work item is used or queued, and the viewer starts only once slices reach PROCESSING, else
	 * it pauses until EventProcessingComplete. Returns true only when viewer initialisation
	 * reports success.
	 */
	private boolean initFyuse(boolean forceStreaming, DpaWorkItem dpaWorkItem_){
        boolean result=false;
		if ( item != null && !AppController.getFullscreenActivity() && !isParentFragmentPaused() && !isParentFragmentInBackground()){
			if (!createFyuseImageView()){
				// This is in case the onlayout hasn't yet been called, this prevents us from 
				// entering initFyuse before we lay out the view
				receivedCompleteBeforeLayout  = true;
			} else {
				if (initedFyuse == item){
                    fyuseImageView.initWithFyuseDescriptorFromFeed(item, forceStreaming);
					this.resumeFyuseImageView();
                    result = true;
				}
				else
				{
                    DpaWorkItem dpaWorkItem = dpaWorkItem_;
                    if(dpaWorkItem==null){
                        // The last argument is rows from this cell to the end of the visible
                        // window. Example: first 0, count 3, position 1 gives 2.
                        dpaWorkItem = FeedDecider.getInstance().queueFyuseDescriptor(item, parentFragment, mFirstVisibleItem+mVisibleItemCount-positionInFeed);
                    }
					if (dpaWorkItem.highestSliceState().getLevel() >= DpaWorkItem.ItemState.PROCESSING.getLevel()){
                        result = fyuseImageView.initWithFyuseDescriptorFromFeed(item, forceStreaming);
						this.resumeFyuseImageView();
					} else {
						pauseFyuseImageView();
					}

				}
			}
		}
        return result;
	}
	
	/**
	 * The descriptor the viewer was last shown with; compared with item by reference.
	 */
	private FyuseDescriptor initedFyuse;

	/**
	 * Window defaults assume three visible rows from the top until touchingTheListView supplies
	 * real values.
	 */
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 3;
	private int mTotalItemCount = 3;
	private int mFirstVisibleItem_ = 0;
	private int mVisibleItemCount_ = 3;
	private int mTotalItemCount_ = 3;
	private int mFirstVisibleItemSavedForSuspend = -1;
	/**
	 * Stays -1 until setPositionInFeed, which keeps the cell outside the visible window.
	 */
	private int positionInFeed = -1;

	/**
	 * Adds a zero-size SurfaceView at index 0 at most once, without requesting a new layout.
	 */
	private void fakeSurfaceView() {
		if (!isFakeSurfaceViewCreated) {
			SurfaceView imageView = new SurfaceView(getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			imageView.setLayoutParams(lp);
			imageView.requestLayout();
			addViewInLayout(imageView, 0, lp);
			isFakeSurfaceViewCreated = true;
		}
	}



	public void setPositionInFeed(int position){
		positionInFeed = position;
	}

	public void setParentFragment(FeedFragment feedFragment){
		parentFragment = feedFragment;
	}
	public FeedFragment getParentFragment(){
		return parentFragment;
	}

	private String getParentFragmentTag(){
		return (parentFragment ==  null)?null: parentFragment.getTag();
	}
	/**
	 * Without a parent fragment the cell counts as in background and not paused.
	 */
	private boolean isParentFragmentInBackground(){
		return (parentFragment ==  null)?true: parentFragment.isInBackground();
	}
	private boolean isParentFragmentPaused(){
		return (parentFragment ==  null)?false: parentFragment.isPaused();
	}

	/**
	 * A request to show is turned into hide while the parent fragment is in background or paused;
	 * hiding always passes through. Returns the viewer's result, or false with no viewer.
	 */
	public boolean setFyuseVisibility(boolean visibility){
		boolean result = false;


		if(fyuseImageView!=null){
			boolean visibilityToSet = (visibility && (isParentFragmentInBackground() || isParentFragmentPaused()))?false:visibility;
			result = fyuseImageView.setImageViewVisibility(visibilityToSet);
		}

		return result;
	}
	public void setSquare(boolean square){
		this.square = square;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
							 int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(square) {
			setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
		}
	}

	/**
	 * Only events whose tag equals the parent fragment's tag are handled. Statuses 1, 2 and 7
	 * re-initialise; 3, 4, 6 and 8 pause and hide; 5 pauses keeping the image visible; others are
	 * ignored.
	 */
	public void onEvent(FragmentStatusEvent event) {
		if (event != null && event.currentTag != null && event.currentTag.equals(getParentFragmentTag())) {
			switch (event.currentStatus) {
				case 1:{
					initFyuse(true);
					break;
				}
				case 2:{
					initFyuse(true);
					break;
				}
				case 3:
				case 4: {
					pauseFyuseImageView();
					break;
				}
				case 5:{
					pauseFyuseImageViewWithVisibility();
					break;
				}
				case 7:{
					initFyuse(true);
					break;
				}
				case 6:
				case 8:{
					pauseFyuseImageView();
					break;
				}
				default:
					break;
			}
		}
	}

	
	/**
	 * At the start of a move to fullscreen the image stays visible with input stopped; otherwise
	 * the viewer is fully paused and hidden.
	 */
	public void onEvent(EventMovingToFullscreen eventMovingToFullscreen){
		if (eventMovingToFullscreen.start){
			pauseFyuseImageViewWithVisibility();
		} else {
			pauseFyuseImageView();
		}	
	}
	
}
