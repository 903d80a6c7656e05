/*
 * Shows the banner again once it has loaded, by setting the shared banner view GONE and then
 * VISIBLE. A failed load only calls the superclass.
 */
package com.selvorix.mayhem.engine;

import android.view.View;
import com.google.android.gms.ads.AdListener;

public final class BannerLoadListener extends AdListener {
    @Override
    public final void onAdFailedToLoad(int err) {
        super.onAdFailedToLoad(err);
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        if (AdManager.bannerAd != null) {
            AdManager.bannerAd.setVisibility(View.GONE);
            AdManager.bannerAd.setVisibility(View.VISIBLE);
        }
    }
}
