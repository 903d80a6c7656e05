/*
 * Drives the menu pages by tapping their items and checks which page state each tap leads to, what
 * the option toggles store and read back, and how the play and difficulty pages start runs.
 * beforeLaunch writes the preferences the start reads: the encoded savedLevel on every launch and,
 * when earlierLaunch is set, an earlier run date plus an activity that answers market links. A
 * test changes earlierLaunch or savedLevel and then calls relaunch, so a fresh start sees the new
 * values. lastStarted takes the intents the menu fired, one per call.
 */
package com.selvorix.mayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.selvorix.mayhem.device.Device;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.engine.TextureManager;
import com.selvorix.mayhem.level.DPad;
import com.selvorix.mayhem.level.Difficulty;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The menu pages answer taps at their items' own positions.
 */
public class MenuTest extends DeviceTest {
    /**
     * Read only in beforeLaunch, so setting it has no effect until the next relaunch.
     */
    private boolean earlierLaunch;
    /**
     * Encoded with ScoreCodec and written as "playerLevel" before each launch; tests set 3 so that
     * a saved run exists to continue.
     */
    private int savedLevel = 1;

    /**
     * The same preferences file the game reads at start, so values committed here are seen by the
     * next launch.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GameContext.getPrefsName(), Context.MODE_PRIVATE);
    }

    /**
     * commit rather than apply writes synchronously, so the values are stored before the activity
     * reads them.
     */
    @Override
    protected void beforeLaunch() {
        if (earlierLaunch) {
            // launched on an earlier day, and a store app is installed
            prefs().edit().putBoolean("firstTimeRun", false).putString("lastTimeRun", "2000-01-01").commit();
            // Registers an activity with the package manager shadow; the later test expects
            // GameContext.hasMarketApp to be true once this is in place.
            ComponentName store = new ComponentName("store.app", "store.app.Details");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
            // Implicit intents sent through startActivity only resolve to filters that include
            // CATEGORY_DEFAULT, so all three parts are needed for a market link to find this
            // activity.
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addDataScheme("market");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
        }
        // Written on every launch, so each relaunch resets the saved level to whatever savedLevel
        // holds at that moment.
        prefs().edit().putString("playerLevel", ScoreCodec.encodeScore(savedLevel)).commit();
    }

    /**
     * Finishing first makes launch build a new activity that runs beforeLaunch and reads the
     * preferences again.
     */
    private void relaunch() {
        device.finish();
        launch();
    }

    /**
     * Each call removes one intent from the shadow's queue, so a second call after one start
     * returns null; the rate test relies on this to show that nothing was opened.
     */
    private String lastStarted() {
        Intent intent = shadowOf(device.activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void mainPageOpensItsPages() {
        // Options page (2), back (1), play page (3), back (1): item 4 on each sub-page returns to
        // the main page.
        tap(menu.mainItems[2]);
        assertEquals(2, menu.state);
        tap(menu.optionItems[4]);
        assertEquals(1, menu.state);
        tap(menu.mainItems[1]);
        assertEquals(3, menu.state);
        tap(menu.playItems[4]);
        assertEquals(1, menu.state);
        // without a store app the store buttons stay hidden and do nothing
        tap(menu.mainItems[6]);
        assertEquals(1, menu.state);
    }

    @Test
    public void storeButtonsAndTheRatePageOnALaterDay() {
        earlierLaunch = true;
        relaunch();
        // All three flags together show that the start saw an earlier date, a run that is not the
        // first, and a store app.
        assertTrue(GameContext.hasMarketApp && GameContext.newDay && !GameContext.firstTimeRun);
        // On a new day the play button first leads to page 7, not straight to the play page.
        tap(menu.mainItems[1]);
        assertEquals(7, menu.state);
        // A tap at height 137 in the middle of page 7 goes on to the play page without rating.
        tapAt(GameContext.screenWidth / 2, 137);
        assertEquals(3, menu.state);
        tap(menu.playItems[4]);
        // The second press on the same day opens the play page directly, so page 7 is shown only
        // once per session.
        tap(menu.mainItems[1]);
        assertEquals(3, menu.state);
        tap(menu.playItems[4]);
        tap(menu.mainItems[4]);
        assertEquals("market://details?id=com.plumy", lastStarted());
        assertTrue(menu.mainItems[6].visible);
        tap(menu.mainItems[6]);
        assertEquals(7, menu.state);
        // A tap at height 107 stores "alreadyRated", returns to the main page and opens the store
        // entry for the game's own package.
        tapAt(GameContext.screenWidth / 2, 107);
        assertEquals(1, menu.state);
        assertTrue(prefs().getBoolean("alreadyRated", false));
        assertEquals("market://details?id=com.selvorix.mayhem", lastStarted());
        // rated in this session: the rate page no longer opens the store
        tap(menu.mainItems[6]);
        tapAt(GameContext.screenWidth / 2, 107);
        assertEquals(1, menu.state);
        assertEquals(null, lastStarted());
    }

    @Test
    public void optionsToggleAndAreReadBackAtTheNextStart() {
        tap(menu.mainItems[2]);
        // Items 0 to 3 each flip their setting once, and item 6 flips the next one; together they
        // turn the pad, music and sound off and grid movement and swipe control on.
        for (int i = 0; i < 4; i++) {
            tap(menu.optionItems[i]);
        }
        tap(menu.optionItems[6]);
        assertFalse(DPad.enabled || SoundManager.musicEnabled || SoundManager.soundEnabled);
        assertTrue(Difficulty.gridMove && Input.swipeControl && menu.optionItems[7].visible);
        // The sprite of item 3 follows its setting, here showing texture 7 of the option set.
        assertEquals(TextureManager.menuOptionTextures[7], menu.optionItems[3].sprite.index);
        // Item 7, visible only after the toggles above, opens page 5; score item 0 returns to the
        // options page.
        tap(menu.optionItems[7]);
        assertEquals(5, menu.state);
        tap(menu.scoreItems[0]);
        assertEquals(2, menu.state);
        tap(menu.optionItems[4]);
        assertEquals(1, menu.state);
        relaunch();
        // One game step after the new start, before reading back the flags loaded from
        // preferences.
        device.waitMs(Device.STEP_MS);
        assertFalse(DPad.enabled || SoundManager.musicEnabled || SoundManager.soundEnabled);
        assertTrue(Difficulty.gridMove && Input.swipeControl);
        assertEquals(TextureManager.menuOptionTextures[1], menu.optionItems[0].sprite.index);
        assertEquals(TextureManager.menuOptionTextures[10], menu.optionItems[6].sprite.index);
    }

    @Test
    public void modePageContinuesTheSavedRunOrStartsSurvival() {
        // With the default saved level of 1, the continue item is hidden.
        assertFalse(menu.playItems[0].visible);
        savedLevel = 3;
        relaunch();
        tap(menu.mainItems[1]);
        assertTrue(menu.playItems[0].visible);
        tap(menu.playItems[1]);
        assertEquals(4, menu.state);
        // Difficulty item 3 leaves the page without starting a run, so the main page is shown
        // again for the next tap.
        tap(menu.difficultyItems[3]);
        tap(menu.mainItems[1]);
        tap(menu.playItems[0]);
        behindCheck();
        menu.showGameScreen();
        // Continuing starts at the saved level, 3, which game.rng holds here.
        assertEquals(3, game.rng.getValue());
        assertEquals(2, game.state);
        device.key(KeyEvent.KEYCODE_BACK);
        // The first back leaves state 2 for state 0; only then does the second back open the pause
        // page, whose item 1 returns to the menu.
        waitUntil(() -> game.state == 0, 4000);
        device.key(KeyEvent.KEYCODE_BACK);
        tap(menu.pauseItems[1]);
        behindCheck();
        assertEquals(1, menu.state);
        tap(menu.mainItems[1]);
        tap(menu.playItems[3]);
        // Survival (play item 3) starts an endless level with its own fixed values, not the saved
        // level.
        assertTrue(game.level.endless);
        assertEquals(999, game.rng.getValue());
        assertEquals(9, game.player.bombTimer.getValue());
        assertEquals(3, game.player.maxBombs);
        assertEquals(107, game.player.faceDir);
    }

    @Test
    public void difficultyPageStartsRunsAtLevelOne() {
        savedLevel = 3;
        relaunch();
        // One pass per difficulty 0, 1 and 2; every pass starts at level 1 even though a saved run
        // at level 3 exists.
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            tap(menu.mainItems[1]);
            tap(menu.playItems[1]);
            if (difficulty == 0) {
                // Only on the first pass: difficulty item 4 opens page 5, and score item 0 returns
                // to page 4.
                tap(menu.difficultyItems[4]);
                assertEquals(5, menu.state);
                tap(menu.scoreItems[0]);
                assertEquals(4, menu.state);
            }
            tap(menu.difficultyItems[difficulty]);
            behindCheck();
            menu.showGameScreen();
            assertEquals(difficulty, game.difficulty);
            // The chosen difficulty is stored as an int preference as well as set on the game.
            assertEquals(difficulty, prefs().getInt("difficulty", -1));
            assertEquals(1, game.rng.getValue());
            assertEquals(2, game.state);
            playFromIntro();
            device.key(KeyEvent.KEYCODE_BACK);
            assertEquals(6, menu.state);
            // For difficulty 0, pause item 0 resumes play (state 0) and the test pauses again to
            // quit; for the others, item 1 quits straight to the main page.
            tap(menu.pauseItems[difficulty == 0 ? 0 : 1]);
            behindCheck();
            if (difficulty == 0) {
                assertEquals(0, game.state);
                device.key(KeyEvent.KEYCODE_BACK);
                tap(menu.pauseItems[1]);
                behindCheck();
            }
            assertEquals(1, menu.state);
        }
    }
}
