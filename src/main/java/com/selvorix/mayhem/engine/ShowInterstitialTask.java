/*
 * Shows AdManager's interstitial only when it reports loaded; otherwise it does nothing.
 */
package com.selvorix.mayhem.engine;

final class ShowInterstitialTask implements Runnable {
	public final void run() {
		if (AdManager.interstitialAd.isLoaded()) {
			AdManager.interstitialAd.show();
		}
	}
}
