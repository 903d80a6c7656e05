package com.selvorix.mayhem;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.games.Games;
import com.selvorix.mayhem.device.Device;
import com.selvorix.mayhem.engine.SpriteBatch;
import com.selvorix.mayhem.engine.TextureManager;
import com.selvorix.mayhem.level.MenuItem;
import com.selvorix.mayhem.render.Screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the games services and ads tests: starts, level ends and what a board draws.
 */
public abstract class ServicesTest extends DeviceTest {
    /**
     * Lets the first frames pass: the menu items are built again once the surface is there, and
     * the first steps of a start can trail the clock.
     */
    protected void settle() {
        // 100 ms covers the rebuilt menu items and the start steps that trail the clock.
        device.waitMs(100);
    }

    @Override
    protected void startRun(int difficulty) {
        // Settle first: taps made before the items are rebuilt would miss them.
        settle();
        super.startRun(difficulty);
    }

    protected SharedPreferences signInPrefs() {
        // The sign-in helper's own preferences; mode 0 is MODE_PRIVATE.
        return device.activity.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0);
    }

    /**
     * Starts the game again, with or without a stored sign-in. The process's one automatic
     * sign-in has been made by then.
     */
    protected void restart(boolean storedSignIn) {
        device.finish();
        // Written while the activity is finished, so that the next launch reads it.
        signInPrefs().edit().putBoolean("KEY_CONNECT_ON_START", storedSignIn).commit();
        launch();
        settle();
    }

    protected void signInFromMenu() {
        settle();
        // Tap only when signed out, since the process's automatic sign-in may already have signed
        // in.
        if (!MainActivity.isSignedIn()) {
            tap(menu.mainItems[5]);
        }
        assertTrue(waitUntil(MainActivity::isSignedIn, 500));
    }

    /** A finger put down and lifted on the item, without a step. */
    protected void touch(MenuItem item) {
        float unit = device.pixelsPerUnit();
        device.tap(item.x * unit, item.y * unit);
    }

    /** Main button 5 shows menu/main(index). */
    protected boolean button5Shows(int index) {
        return menu.mainItems[5].sprite.index == TextureManager.menuMainTextures[index];
    }

    /** Puts the player onto an open exit; the next step clears the level. */
    protected void clearLevel() {
        // tiles is indexed as [row][column], so tileY comes first.
        game.level.tiles[game.player.tileY][game.player.tileX] = 7;
        assertTrue(waitUntil(() -> game.state == 3, 500));
    }

    /** Leaves the player one life and lets it be lost. */
    protected void loseLastLife() {
        // bombTimer is set to 1 to leave one life, which hurt then takes.
        game.player.bombTimer.setValue(1);
        game.player.hurt();
        assertTrue(waitUntil(() -> game.state == 5, 2000));
    }

    /** Lets the board count its score up; the leaderboard and the ad are asked for at the end. */
    protected void countBoard() {
        // 8 s bounds the count-up. One more step then runs the requests made at its end.
        assertTrue(waitUntil(() -> game.stateTimer == 0, 8000));
        device.waitMs(Device.STEP_MS);
    }

    /** Plays level 5 of a new run to its cleared board. */
    protected void clearLevelFive() {
        startRun(0);
        playFromIntro();
        game.rng.setValue(5);
        clearLevel();
        countBoard();
    }

    protected void startSurvival() {
        settle();
        tap(menu.mainItems[1]);
        tap(menu.playItems[3]);
        behindCheck();
        menu.showGameScreen();
        playFromIntro();
    }

    /** The texts the screen's paint hook draws now (the game thread waits for the clock). */
    protected List<String> texts(Screen screen) {
        // Draws once from the current sprite count and rolls the count back afterwards, so the
        // batch is left as it was.
        int from = SpriteBatch.spriteCount;
        screen.draw(new com.selvorix.mayhem.render.SpriteBatch());
        List<String> texts = new ArrayList<>();
        for (int i = from; i < SpriteBatch.spriteCount; i++) {
            if (SpriteBatch.sprites[i].text != null) {
                texts.add(SpriteBatch.sprites[i].text);
            }
        }
        // Restoring spriteCount keeps this extra draw out of the next frame.
        SpriteBatch.spriteCount = from;
        return texts;
    }

    /** The scores the leaderboard service holds on a board, best first. */
    protected List<String> submitted(int board, int span) {
        List<String> scores = new ArrayList<>();
        // Asks for the public collection (0), up to 25 scores.
        Games.Leaderboards.loadTopScores(device.activity.getApiClient(),
                device.activity.getString(board), span, 0, 25).setResultCallback(result -> {
                    for (int i = 0; i < result.getScores().getCount(); i++) {
                        scores.add(result.getScores().get(i).getDisplayScore());
                    }
                });
        // The callback runs during this step, so scores is empty until then.
        device.waitMs(Device.STEP_MS);
        return scores;
    }
}
