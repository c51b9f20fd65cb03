package com.beltevik.fyuse;

import android.os.Handler;
import android.os.HandlerThread;

import com.beltevik.fyuse.FyuseCountly.FyuseCountly;

import java.util.Map;

/**
 * Forwards named counters to FyuseCountly on one background thread, so callers never wait on the
 * analytics SDK. The event name strings are the analytics keys, so renaming one starts a separate
 * series.
 */
public class CountlyEvents
{
	private static Handler mHandler;	// the handler for background SDK commands sending
	static {
		// Priority 10 is Process.THREAD_PRIORITY_BACKGROUND. The thread starts once when the class
		// loads and is never quit, so events can be queued from any later call.
		HandlerThread ht = new HandlerThread("CountlyEvents", 10);
		ht.start();
		mHandler = new Handler(ht.getLooper());
	}
	
	/**
	 * Shorthand for an event with no segmentation.
	 */
	public static void registerCountEvent(final String eventName, final int count) {
		registerCountEvent(eventName, null, count);
	} public static void registerCountEvent(final String eventName, final Map<String, String> segmentation, final int count) {
		// Logged synchronously with an "FY_CE_" prefix before queueing. The log therefore shows
		// the call even if recording fails later.
		DLog.d("AppEvent", "FY_CE_" + eventName);
		mHandler.post(new Runnable() {
			public void run() {
				// An SDK exception only drops this event. It is logged at debug level and never
				// reaches the caller or stops the handler thread.
				try {
					FyuseCountly.sharedInstance().recordEvent(eventName, segmentation, count);
				}
				catch (Exception e) {
					DLog.d("Fyuse", "Exception: " + e.getMessage());
				}
			}
		});
	}
	
	// *** record events ***
	public static void registerFeedFullScreenSegue() {
		registerCountEvent("FeedFullScreenSegue", 1);
	}
	public static void registerCameraFullScreenSegue() {
		registerCountEvent("CameraFullScreenSegue", 1);
	}
	public static void registerLocalFullScreenSegue() {
		registerCountEvent("LocalFullScreenSegue", 1);
	}
	public static void registerFullScreenCuttingSegue() {
		registerCountEvent("FullScreenCuttingSegue", 1);
	}
	public static void registerCuttingFiltersSegue() {
		registerCountEvent("CuttingFiltersSegue", 1);
	}
	public static void registerFiltersUploadSegue() {
		registerCountEvent("FiltersUploadSegue", 1);
	}	
	public static void registerUploadDoneAction() {
		registerCountEvent("UploadDoneAction", 1);
	}
	public static void registerUploadFinishedSuccessfullyAction() {
		registerCountEvent("UploadFinishedSuccessfullyAction", 1);
	}
	public static void registerSettingsHelpSegue() {
		registerCountEvent("SettingsHelpSegue", 1);
	}
	public static void registerCameraFrontRecording() {
		registerCountEvent("CameraFrontRecording", 1);
	}
	public static void registerCameraBackRecording() {
		registerCountEvent("CameraBackRecording", 1);
	}
	public static void registerFeedCopyDirectLink() {
		registerCountEvent("FeedCopyDirectLink", 1);
	}
	public static void registerFeedExportToGalleryStart() {
		registerCountEvent("FeedExportToGalleryStart", 1);
	}
	public static void registerFeedExportToGalleryFinished() {
		registerCountEvent("FeedExportToGalleryFinished", 1);
	}
	public static void registerFullScreenStartedLoadingEntireFyuse() {
		registerCountEvent("FullScreenStartedLoadingEntireFyuse", 1);
	}
	public static void registerFullScreenLoadedEntireFyuse() {
		registerCountEvent("FullScreenLoadedEntireFyuse", 1);
	}
	public static void registerFeedReachedEndOfFeed() {
		registerCountEvent("FeedReachedEndOfFeed", 1);
	}
	public static void registerLike() {
		registerCountEvent("FeedLikeAction", 1);
	}
	public static void registerEcho() {
		registerCountEvent("FeedEchoAction", 1);
	}
	public static void registerFacebookShare() {
		registerCountEvent("FacebookShare", 1);
	}
	public static void registerFacebookShareSuccess() {
		registerCountEvent("FacebookShareSuccess", 1);
	}

	/**
	 * Each tutorial name becomes its own event key, for example "Intro" gives
	 * "TutorialVideoNamedIntro". A null name gives "TutorialVideoNamednull".
	 */
	public static void registerTutorialVideoNamed(String tutorialName) {
		registerCountEvent("TutorialVideoNamed" + tutorialName, 1);
	}
	
	/**
	 * The tilt events carry an "_Android" suffix in their keys, unlike most others here.
	 */
	public static void registerTiltUnknown() {
		registerCountEvent("TiltUnknown_Android", 1);
	}
	public static void registerTiltLocalFullScreen() {
		registerCountEvent("TiltLocalFullScreen_Android", 1);
	}
	public static void registerTiltFeed() {
		registerCountEvent("TiltFeed_Android", 1);
	}
	public static void registerTiltFeedFullscreen() {
		registerCountEvent("TiltFullScreen_Android", 1);
	}
	public static void registerTiltDirectMessagesFullScreen() {
		registerCountEvent("TiltDirectMessagesFullScreen_Android", 1);
	}
	public static void registerTiltDirectMessages() {
		registerCountEvent("TiltDirectMessages_Android", 1);
	}
	public static void startTiltFlush() {
		registerCountEvent("TiltStartFlush_Android", 1);
	}
	public static void endTiltFlush() {
		registerCountEvent("TiltEndFlush_Android", 1);
	}
	
	public static void registerTiltFileUploadSuccess() {
		registerCountEvent("TiltFileUploadSuccess_Android", 1);
	}
	public static void registerTiltFileUploadFailed() {
		registerCountEvent("TiltFileUploadFailed_Android", 1);
	}
	public static void registerTiltFileUploadStarted() {
		registerCountEvent("TiltFileUploadStarted_Android", 1);
	}

	public static void registerUploadUnknownImage() {
		// Segmentation is computed on the calling thread at call time, before posting, not when
		// the background thread records the event.
		registerCountEvent("UploadUnknownImage", HardwareAbstractionLayer.getInstance().segmentation(), 1);
	}

	public static void registerUnknownColorFormat() {
		registerCountEvent("UnknownColorFormat", HardwareAbstractionLayer.getInstance().segmentation(), 1);
	}

	public static void recordDeviceInfo() {
		registerCountEvent("DeviceInfo", HardwareAbstractionLayer.getInstance().segmentation(), 1);
	}

	public static void unknownVideoFormat() {
		registerCountEvent("UnknownVideoFormat", HardwareAbstractionLayer.getInstance().segmentation(), 1);
	}
	
	public static void registerTapEditHW() {
		registerCountEvent("HW_TapEdit", 1);
	}
	
	public static void registerTapFilterHW() {
		registerCountEvent("HW_TapFilter", 1);
	}
	
	public static void registerFilterAppliedHW() {
		registerCountEvent("HW_FilterApplied", 1);
	}
	
	public static void registerTapAdjustHW() {
		registerCountEvent("HW_TapAdjust", 1);
	}
	
	public static void registerAdjustAppliedHW() {
		registerCountEvent("HW_AdjustApplied", 1);
	}
	
	public static void registerTapShareHW() {
		registerCountEvent("HW_TapShare", 1);
	}
	
	public static void registerTapShareFyuseHW() {
		registerCountEvent("HW_TapShareFyuse", 1);
	}
	public static void registerTapShareQQHW() {
		registerCountEvent("HW_TapShareQQ", 1);
	}
	public static void registerTapShareQQZoneHW() {
		registerCountEvent("HW_TapShareQQZone", 1);
	}
	public static void registerTapShareWeChatMomentsHW() {
		registerCountEvent("HW_TapShareWeChatMoments", 1);
	}
	public static void registerTapShareWeChatBuddyHW() {
		registerCountEvent("HW_TapShareWeChatBuddy", 1);
	}
	public static void registerTapShareWeiboHW() {
		registerCountEvent("HW_TapShareWeibo", 1);
	}
	public static void registerTapShareFacebookHW() {
		registerCountEvent("HW_TapShareFacebook", 1);
	}
	
	public static void registerFailedRestoreVerificationHW() {
		registerCountEvent("HW_FailedRestoreVerification", 1);
	}
	
	
	public static void registerAppStartLastSessionCrashed() {
		registerCountEvent("AppStartLastSessionCrashed", 1);
	}
	
	public static void registerAppStartLastSessionNormal() {
		registerCountEvent("AppStartLastSessionNormal", 1);
	}

	public static void registerFeedExportToGalleryFailed() {
		registerCountEvent("FeedExportToGalleryFailed", 1);
	}

	public static void registerOpenCamera() {
		registerCountEvent("OpenCamera", 1);
	}

	public static void registerFullscreen() {
		registerCountEvent("Fullscreen", 1);
	}

}
