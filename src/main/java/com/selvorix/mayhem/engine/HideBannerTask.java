/*
 * Hides AdManager's banner view but keeps the reference, so the banner can be shown again.
 */
package com.selvorix.mayhem.engine;

import android.view.View;

final class HideBannerTask implements Runnable {
	public final void run(){
		AdManager.bannerAd.setVisibility(View.GONE);
	}
}
