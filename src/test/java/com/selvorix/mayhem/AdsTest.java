package com.selvorix.mayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.InterstitialListener;
import com.selvorix.mayhem.engine.AdManager;
import com.selvorix.mayhem.level.GameScreen;
import com.selvorix.mayhem.level.Scene;

import org.junit.Test;

import java.util.List;

/** Interstitials on the loading board and the AppBrain offers, on the ads stand-ins. */
public class AdsTest extends ServicesTest {
    /** Taps the board's continue button and waits for the next level's intro. */
    private boolean continuesToTheNextLevel(long maxMs) {
        tap(game.sprites[0]);
        // The wait is bounded by maxMs, so a board held on its ad gives false.
        boolean next = waitUntil(() -> game.state == 2, maxMs);
        behindCheck();
        return next;
    }

    @Test
    public void clearedBoardPastLevelFourLoadsTheInterstitialWhichTheLoadingBoardShows() {
        clearLevelFive();
        assertTrue(AdManager.interstitialAd.isLoaded());
        assertFalse(AdManager.secondInterstitialAd.isLoaded());
        assertTrue(continuesToTheNextLevel(200));
        // Continuing shows the loaded interstitial: adState becomes 1 and the ad is no longer
        // loaded.
        assertEquals(1, GameScreen.adState);
        assertFalse(AdManager.interstitialAd.isLoaded());
        // The level counter in game.rng moves from 5 to 6.
        assertEquals(6, game.rng.getValue());
    }

    @Test
    public void survivalEndLoadsTheSecondInterstitialWhichTheLoadingBoardShows() {
        // a saved run past level 4, which the run's end loads back
        settle();
        // A run saved at level 5 gives the survival end a run past level 4 to load back.
        game.rng.setValue(5);
        SaveManager.save(game);
        startSurvival();
        loseLastLife();
        countBoard();
        assertTrue(AdManager.secondInterstitialAd.isLoaded());
        assertFalse(AdManager.interstitialAd.isLoaded());
        tap(game.sprites[0]);
        assertTrue(waitUntil(() -> menu.state == 1, 200));
        assertEquals(1, GameScreen.adState);
        assertFalse(AdManager.secondInterstitialAd.isLoaded());
        behindCheck();
        // After the ad, running the menu's Scene on the thread must leave it running.
        Scene.runOnThread(menu);
        assertEquals(Scene.STATE_RUNNING, Scene.currentState());
    }

    @Test
    public void boardUpToLevelFourLoadsNoAdAndGoesOn() {
        startRun(0);
        playFromIntro();
        game.rng.setValue(3);
        clearLevel();
        countBoard();
        assertFalse(AdManager.interstitialAd.isLoaded());
        // With a zero budget, level 3 must go on to the intro at once, with no ad to wait for.
        assertTrue(continuesToTheNextLevel(0));
        assertEquals(4, game.rng.getValue());
    }

    @Test
    public void noFillGoesOnAtOnce() {
        clearLevelFive();
        // Error code 3 is the no-fill case: it sets adState to 3 and lets the board go on within
        // 50 ms.
        new InterstitialListener().onAdFailedToLoad(3);
        assertTrue(continuesToTheNextLevel(50));
        assertEquals(3, GameScreen.adState);
    }

    @Test
    public void otherLoadErrorShowsFailedWithTheContinueButtonAfterTheTimer() {
        clearLevelFive();
        // Any other error holds the board in state 6 until its timer runs out; only then are
        // "Failed :(" and the continue button drawn.
        new InterstitialListener().onAdFailedToLoad(0);
        tap(game.sprites[0]);
        device.waitMs(3000);
        assertEquals(6, game.state);
        assertFalse(texts(game).contains("Failed :("));
        assertTrue(waitUntil(() -> game.stateTimer == 0, 4000));
        device.waitMs(50);
        List<String> drawn = texts(game);
        assertTrue(drawn.toString(), drawn.contains("Failed :("));
        assertTrue(game.sprites[0].visible);
        assertTrue(continuesToTheNextLevel(0));
    }

    @Test
    public void quitShowsTheExitOfferAndFinishes() {
        settle();
        // With a market app present, quit goes through the exit offer and the activity finishes.
        GameContext.hasMarketApp = true;
        tap(menu.mainItems[3]);
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void moreGamesShowsTheOfferAndReturnsToTheMainMenu() {
        settle();
        GameContext.hasMarketApp = true;
        tap(menu.mainItems[1]);
        // Menu state 3 is the more-games offer; its sixth play item returns to the main menu,
        // state 1.
        assertEquals(3, menu.state);
        device.waitMs(50);
        tap(menu.playItems[5]);
        assertEquals(1, menu.state);
        assertFalse(device.activity.isFinishing());
    }
}
