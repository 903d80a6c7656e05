/*
 * Turns interstitial ad callbacks into shared flags. A failure sets GameScreen.adState to 3 for
 * error code 3 and to 2 otherwise, closing sets it to 1, and a load sets
 * AdManager.interstitialLoaded.
 */
package com.selvorix.mayhem.engine;

import com.google.android.gms.ads.AdListener;
import com.selvorix.mayhem.level.GameScreen;

public final class InterstitialListener extends AdListener {
    @Override
    public final void onAdFailedToLoad(int err) {
        super.onAdFailedToLoad(err);
        if (err == 3) {
            GameScreen.adState = 3;
        } else {
            GameScreen.adState = 2;
        }
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        AdManager.interstitialLoaded = true;
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();
        GameScreen.adState = 1;
    }
}
