package com.selvorix.mayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.AdManager;

import org.junit.Test;

/**
 * The banner on the device stand-in; alone in its class, as AdManager loads and removes it once
 * per process.
 */
public class BannerTest extends ServicesTest {
    /**
     * Hidden before the first step, so VISIBLE at the start of the test shows that the banner's
     * listener ran.
     */
    @Override
    protected void beforeFirstStep() {
        // shown again by its listener once an ad has loaded: the first frames load it
        device.activity.findViewById(R.id.adView).setVisibility(View.INVISIBLE);
    }

    @Test
    public void bannerLoadsOnANewDayFollowsTheActivityAndGoesWhenTheMainPageIsLeft() {
        View banner = device.activity.findViewById(R.id.adView);
        assertSame(banner, AdManager.bannerAd);
        assertEquals(true, GameContext.newDay);
        // The banner loads only because this start counts as a new day.
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A pause and resume must keep the same banner view.
        device.controller.pause().resume();
        settle();
        assertSame(banner, AdManager.bannerAd);

        // Leaving the main page for the options hides the banner and drops AdManager's reference
        // to it.
        tap(menu.mainItems[2]);
        device.waitMs(50);
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(AdManager.bannerAd);
        device.controller.pause().resume();

        device.finish();
        Object interstitial = AdManager.interstitialAd;
        Object parent = AdManager.parentActivity;
        launch();
        assertNull(interstitial);
        assertNull(parent);
    }
}
