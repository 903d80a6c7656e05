package com.selvorix.mayhem.engine;

import com.google.android.gms.ads.AdRequest;

/**
 * Loads a banner ad request; AdManager.bannerAd must be non-null.
 */
final class LoadBannerTask implements Runnable {
	public final void run(){
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
		AdRequest adRequest = adRequestBuilder.build();
		AdManager.bannerAd.loadAd(adRequest);
	}
}
