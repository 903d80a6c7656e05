package com.selvorix.mayhem.engine;

import com.google.android.gms.ads.AdRequest;

/**
 * Loads an ad into AdManager.secondInterstitialAd, which must be non-null.
 */
final class LoadSecondAdTask implements Runnable {
	public final void run(){
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
		AdRequest adRequest = adRequestBuilder.build();
		AdManager.secondInterstitialAd.loadAd(adRequest);
	}
}
