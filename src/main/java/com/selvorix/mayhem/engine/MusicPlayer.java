package com.selvorix.mayhem.engine;

import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.level.GameScreen;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Static holder of the banner and interstitial ads.
 */
public final class MusicPlayer {
	
	/** The banner ad. */
	public static AdView bannerAd = null;
	
	/** The interstitial ad. */
	public static InterstitialAd interstitialAd;
	
	/** The second interstitial ad. */
	public static InterstitialAd secondInterstitialAd;
	
	/** The parent activity. */
	public static MainActivity parentActivity = null;
	
	/** The interstitial loading. */
	private static boolean interstitialLoading = false;
	
	/** The banner shown. */
	public static boolean bannerShown = false;
	
	/** The reward pending. */
	static boolean rewardPending = false;

	/**
	 * Sets up the ads and their listeners.
	 *
	 * @param parentactivity the parentactivity
	 * @param banner the banner
	 */
	public static void init(MainActivity parentactivity, AdView banner) {
		// Must run before loadInterstitial or showBanner, which use parentActivity without a null
		// check.
		bannerAd = banner;
		parentActivity = parentactivity;
		bannerAd.setAdListener(new BannerLoadListener());
		interstitialAd = new InterstitialAd(parentActivity);
		// Two interstitials with separate ad unit ids, each with its own listener instance.
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	    interstitialAd.setAdListener(new InterstitialListener());
	    secondInterstitialAd = new InterstitialAd(parentActivity);
	    secondInterstitialAd.setAdUnitId("YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID");
	    secondInterstitialAd.setAdListener(new InterstitialListener());
	}

	/**
	 * Load interstitial.
	 */
	public static void loadInterstitial() {
		// interstitialLoading is private and never cleared in this class, so the load task is
		// posted at most once.
		if (!interstitialLoading) {
			interstitialLoading = true;
			parentActivity.runOnUiThread(new LoadBannerTask());
		}
	}
	
	/**
	 * Show banner.
	 */
	public static void showBanner() {
		// The flag latches even when bannerAd is null, so later calls post nothing.
		if (!bannerShown) {
			bannerShown = true;
			if (bannerAd != null)
				parentActivity.runOnUiThread(new DisposeBannerTask());
		}
	}
	
	/**
	 * Resume banner.
	 */
	public static void resumeBanner() {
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
			bannerAd = null;
		}
		interstitialAd = null;
		secondInterstitialAd = null;
		parentActivity = null;
	}

	/**
	 * Show after game over.
	 */
	public static void showAfterGameOver() {
		// Resets GameScreen.adState and drops any pending reward before posting.
		GameScreen.adState = 0;
		rewardPending = false;
		if (parentActivity != null)
			parentActivity.runOnUiThread(new LoadInterstitialTask());
	}

	/**
	 * Show after restart.
	 */
	public static void showAfterRestart() {
		GameScreen.adState = 0;
		rewardPending = false;
		if (parentActivity != null)
			parentActivity.runOnUiThread(new LoadSecondAdTask());
	}
	
	/**
	 * Show pending reward.
	 */
	public static void showPendingReward() {
		// The pending flag is cleared first, so one pending reward posts at most one task.
		if (rewardPending) {
			rewardPending = false;
			if (parentActivity != null) {
				parentActivity.runOnUiThread(new ShowInterstitialTask());
			}
		}
	}
	
	/**
	 * Show pending reward alt.
	 */
	public static void showPendingRewardAlt() {
		if (rewardPending) {
			rewardPending = false;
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
	 * Show ad from menu.
	 */
	public static void showAdFromMenu() {
		// Uses GameContext.activity, not this class's parentActivity field.
		if (GameContext.activity != null)
			GameContext.activity.runOnUiThread(new FinishAppBrainTask());
	}

	/**
	 * Show pending ad.
	 */
	public static void showPendingAd() {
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
					parentActivity.runOnUiThread(new EmptyTaskTwo());
					break;
				case 4:
					parentActivity.runOnUiThread(new EmptyTaskThree());
					break;
				case 6:
					parentActivity.runOnUiThread(new EmptyTaskOne());
					break;
				case 9:
					parentActivity.runOnUiThread(new HideBannerTask());
					break;
			}
	}
}
