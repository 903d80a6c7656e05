package com.selvorix.mayhem;

import com.selvorix.mayhem.device.Device;
import com.selvorix.mayhem.engine.GameRenderer;
import com.selvorix.mayhem.level.GameScreen;
import com.selvorix.mayhem.level.MenuItem;
import com.selvorix.mayhem.level.MenuState;
import com.selvorix.mayhem.level.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity on the device stand-in for each test and lets the first menu step run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    protected Device device;
    protected MenuState menu;
    protected GameScreen game;

    /**
     * Runs before every test. beforeLaunch can prepare preferences, and beforeFirstStep can change
     * the activity before any step.
     */
    @Before
    public void launch() {
        beforeLaunch();
        device = new Device();
        menu = device.activity.menuController.assets;
        game = menu.gameData;
        beforeFirstStep();
        // The first menu step builds the board behind the menu, whose level load stops the scene,
        // and the first frame after the new surface builds the menu items again.
        waitUntil(() -> menu.overlay != null, 5000);
        // The board's level load stopped the scene, so it is put back before the rebuild is waited
        // for.
        behindCheck();
        waitUntil(() -> !GameRenderer.reloadRequested, 5000);
        // One more step, so that tests begin on a frame after the rebuild.
        device.waitMs(Device.STEP_MS);
    }

    /** What the device holds before the game starts, such as earlier days' preferences. */
    protected void beforeLaunch() {
    }

    /** What is to be seen of the started activity before the game first steps and draws. */
    protected void beforeFirstStep() {
    }

    @After
    public void close() {
        device.finish();
    }

    /**
     * Tests begin behind the package check: a level load stops the scene, so the activity's own
     * Scene is put back.
     */
    protected void behindCheck() {
        Scene.instance = device.activity.menuController;
    }

    /** A tap at (x, y) in game units, then one game step. */
    protected void tapAt(float x, float y) {
        // Taps are given in pixels: x 10 at 4 pixels per unit lands at 40.
        float unit = device.pixelsPerUnit();
        device.tap(x * unit, y * unit);
        device.waitMs(Device.STEP_MS);
    }

    protected void tap(MenuItem item) {
        tapAt(item.x, item.y);
    }

    /** Moves the clock until the condition holds; false if it did not within maxMs. */
    protected boolean waitUntil(BooleanSupplier condition, long maxMs) {
        // The condition is checked once per step. With maxMs 0 it is checked, one step runs, and
        // it is checked again.
        for (long passed = 0; passed <= maxMs; passed += Device.STEP_MS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            device.waitMs(Device.STEP_MS);
        }
        // The last step moved the clock past maxMs, but its result still counts.
        return condition.getAsBoolean();
    }

    /**
     * Starts a new run from the main menu (Play, New game, the difficulty's button), behind the
     * check of its level load.
     */
    protected void startRun(int difficulty) {
        tap(menu.mainItems[1]);
        tap(menu.playItems[1]);
        tap(menu.difficultyItems[difficulty]);
        behindCheck();
        menu.showGameScreen();
    }

    /** Lets the level intro pass and closes the tutorial page level 1 opens. */
    protected void playFromIntro() {
        waitUntil(() -> game.state != 2, 4000);
        // Only level 1 opens the tutorial page (menu state 5). Other levels need no tap.
        if (menu.state == 5 && game.state == 1) {
            tap(menu.scoreItems[0]);
        }
    }
}
