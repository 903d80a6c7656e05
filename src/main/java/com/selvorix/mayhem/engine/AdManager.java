package com.selvorix.mayhem.engine;

import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.level.GameScreen;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Static holder of the banner and interstitial ads.
 */
public final class AdManager {
	
	/** The banner ad. */
	public static AdView bannerAd = null;
	
	/** The interstitial ad. */
	public static InterstitialAd interstitialAd;
	
	/** The second interstitial ad. */
	public static InterstitialAd secondInterstitialAd;
	
	/** The parent activity. */
	public static MainActivity parentActivity = null;
	
	/** Whether the banner load is posted. */
	private static boolean bannerLoading = false;
	
	/** Whether the banner is removed. */
	public static boolean bannerRemoved = false;
	
	/** Whether an interstitial has loaded. */
	static boolean interstitialLoaded = false;

	/**
	 * Sets up the ads and their listeners.
	 *
	 * @param parentactivity the parentactivity
	 * @param banner the banner
	 */
	public static void init(MainActivity parentactivity, AdView banner) {
		// Must run before loadBanner or removeBanner, which use parentActivity without a null
		// check.
		bannerAd = banner;
		parentActivity = parentactivity;
		bannerAd.setAdListener(new BannerLoadListener());
		// InterstitialAd takes the activity as its context, so parentActivity must be assigned on
		// the line before.
		interstitialAd = new InterstitialAd(parentActivity);
		// Two interstitials with separate ad unit ids, each with its own listener instance.
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	    interstitialAd.setAdListener(new InterstitialListener());
	    secondInterstitialAd = new InterstitialAd(parentActivity);
	    secondInterstitialAd.setAdUnitId("YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID");
	    secondInterstitialAd.setAdListener(new InterstitialListener());
	}

	/**
	 * Load banner.
	 */
	public static void loadBanner() {
		// bannerLoading is private and never cleared in this class, so the load task is
		// posted at most once.
		if (!bannerLoading) {
			bannerLoading = true;
			// runOnUiThread runs the task at once when already on the UI thread, and otherwise
			// posts it.
			parentActivity.runOnUiThread(new LoadBannerTask());
		}
	}
	
	/**
	 * Remove banner.
	 */
	public static void removeBanner() {
		// The flag latches even when bannerAd is null, so later calls post nothing.
		if (!bannerRemoved) {
			bannerRemoved = true;
			if (bannerAd != null)
				parentActivity.runOnUiThread(new DisposeBannerTask());
		}
	}
	
	/**
	 * Resume banner.
	 */
	public static void resumeBanner() {
		// Does nothing before init and after destroyAds, because bannerAd is null then.
		if (bannerAd != null)
			bannerAd.resume();
	}
	
	/**
	 * Pause banner.
	 */
	public static void pauseBanner() {
		if (bannerAd != null)
			bannerAd.pause();
	}

	/**
	 * Destroy ads.
	 */
	public static void destroyAds() {
		// After this, the methods that check parentActivity for null post nothing.
		if (bannerAd != null) {
			bannerAd.destroy();
			// Nulled after destroy, so resumeBanner and pauseBanner skip it and removeBanner posts
			// no dispose task.
			bannerAd = null;
		}
		interstitialAd = null;
		secondInterstitialAd = null;
		parentActivity = null;
	}

	/**
	 * Load interstitial.
	 */
	public static void loadInterstitial() {
		// Resets GameScreen.adState and drops any earlier loaded flag before posting.
		GameScreen.adState = 0;
		interstitialLoaded = false;
		// With no parentActivity (before init or after destroyAds), the flags are still reset but
		// nothing is loaded.
		if (parentActivity != null)
			parentActivity.runOnUiThread(new LoadInterstitialTask());
	}

	/**
	 * Load second interstitial.
	 */
	public static void loadSecondInterstitial() {
		GameScreen.adState = 0;
		// Both interstitials share the single interstitialLoaded flag. Loading one therefore
		// discards a loaded state left by the other.
		interstitialLoaded = false;
		if (parentActivity != null)
			parentActivity.runOnUiThread(new LoadSecondAdTask());
	}
	
	/**
	 * Show loaded interstitial.
	 */
	public static void showLoadedInterstitial() {
		// The loaded flag is cleared first, so one load posts at most one task.
		if (interstitialLoaded) {
			interstitialLoaded = false;
			if (parentActivity != null) {
				parentActivity.runOnUiThread(new ShowInterstitialTask());
			}
		}
	}
	
	/**
	 * Show loaded second interstitial.
	 */
	public static void showLoadedSecondInterstitial() {
		// The flag is shared with the first interstitial, so it does not tell which ad has loaded.
		if (interstitialLoaded) {
			interstitialLoaded = false;
			if (parentActivity != null) {
				parentActivity.runOnUiThread(new ShowSecondAdTask());
			}
		}
	}
	
	/**
	 * Checks if is ready.
	 *
	 * @return true, if is ready
	 */
	public static boolean isReady() {
		// Readiness reflects only GameContext.hasMarketApp, not whether an ad has loaded.
		return GameContext.hasMarketApp;
	}

	/**
	 * Quit with AppBrain offer.
	 */
	public static void quitWithAppBrainOffer() {
		// Uses GameContext.activity, not this class's parentActivity field.
		if (GameContext.activity != null)
			GameContext.activity.runOnUiThread(new FinishAppBrainTask());
	}

	/**
	 * Show AppBrain offer.
	 */
	public static void showAppBrainOffer() {
		// Unlike quitWithAppBrainOffer, this also requires GameContext.hasMarketApp.
		if (GameContext.hasMarketApp && GameContext.activity != null)
			GameContext.activity.runOnUiThread(new ShowAppBrainTask());
	}

	/**
	 * Show ad for event.
	 *
	 * @param eventId the event id
	 */
	public static void showAdForEvent(int eventId) {
		// Only event ids 2, 4, 6 and 9 post a task; any other id does nothing.
		if (parentActivity != null)
			switch (eventId) {
				case 2:
					parentActivity.runOnUiThread(new MenuReturnAdTask());
					break;
				case 4:
					parentActivity.runOnUiThread(new LevelLoadAdTask());
					break;
				case 6:
					parentActivity.runOnUiThread(new UnusedAdTask());
					break;
				case 9:
					parentActivity.runOnUiThread(new HideBannerTask());
					break;
			}
	}
}
