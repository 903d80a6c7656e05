/*
 * Shows AdManager's second interstitial if it is loaded; otherwise run does nothing.
 */
package com.selvorix.mayhem.engine;

final class ShowSecondAdTask implements Runnable {
	public final void run() {
		if (AdManager.secondInterstitialAd.isLoaded()) {
			AdManager.secondInterstitialAd.show();
		}
	}
}
