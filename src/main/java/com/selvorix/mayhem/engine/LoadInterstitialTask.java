package com.selvorix.mayhem.engine;

import com.google.android.gms.ads.AdRequest;

/**
 * Loads an interstitial ad into AdManager.interstitialAd, which must exist.
 */
final class LoadInterstitialTask implements Runnable {
	public final void run(){
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
		AdRequest adRequest = adRequestBuilder.build();
		AdManager.interstitialAd.loadAd(adRequest);
	}
}
