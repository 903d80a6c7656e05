/*
 * Hides AdManager's banner view and then drops the reference to it; the banner must be non-null.
 */
package com.selvorix.mayhem.engine;

import android.view.View;

final class DisposeBannerTask implements Runnable {
	public final void run(){
		AdManager.bannerAd.setVisibility(View.GONE);
		AdManager.bannerAd = null;
	}
}
