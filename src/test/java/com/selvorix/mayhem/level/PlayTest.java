/*
 * Plays levels inside the launched MainActivity, driving it only with key events, touches and a
 * clock moved in 17 ms game steps. Each test then reads the game's, level's and player's fields
 * and the saved preferences. Most tests call play to start a run past its intro and arena to bare
 * the board, then set fields directly to stage one situation: a bomb, an enemy, a pickup, a death,
 * an exit or a survival round. play and startSurvival cache the level and player objects for short
 * access, and screenTexts renders one frame to read what the screen shows.
 */
package com.selvorix.mayhem.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvorix.mayhem.DeviceTest;
import com.selvorix.mayhem.SaveManager;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.GlState;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.render.SpriteBatch;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Play: runs, movement, bombs, enemies, pickups, deaths, survival and level ends, played from
 * MainActivity on the device stand-in with keys, touches and the clock.
 */
public class PlayTest extends DeviceTest {
    /**
     * The level in play, copied from game.level by play or startSurvival; it stays null in tests
     * that call neither.
     */
    private GameBoard board;
    private PlayerState player;

    /** A new run on the difficulty, played past its intro. */
    private void play(int difficulty) {
        startRun(difficulty);
        playFromIntro();
        board = game.level;
        player = game.player;
    }

    /** Floor everywhere and no enemies; the player stands on tile (x, y). */
    private void arena(int x, int y) {
        // Every cell of both grids is set to 0, whatever the level's size, so a test starts from
        // bare floor and places only what it needs.
        for (int row = 0; row < board.rows; row++) {
            for (int col = 0; col < board.cols; col++) {
                board.tiles[row][col] = 0;
                board.tileData[row][col] = 0;
            }
        }
        Arena.standAlone(board, player, x, y);
    }

    /** Holds a key for ms, lets it go and lets the player come to rest. */
    private void hold(int key, long ms) {
        device.keyDown(key);
        device.waitMs(ms);
        device.keyUp(key);
        // The extra second lets a move already under way finish, so positions read after hold are
        // settled values.
        device.waitMs(1000);
    }

    /** Walks into an open exit right of the player, waits out the level-cleared board, taps on. */
    private void clearLevel() {
        // Tile 7 goes right beside the player, and 40 steps of holding right walk into it.
        board.tiles[player.tileY][player.tileX + 1] = 7;
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 17 * 40);
        assertEquals(3, game.state);
        // The tap is sent only once stateTimer has run down to 0; the assertion fails if that
        // takes longer than 8000 ms.
        assertTrue(waitUntil(() -> game.stateTimer == 0, 8000));
        tap(game.sprites[0]);
    }

    /** Lets the player die on fire with one life left, waits out the game-over board, taps on. */
    private void loseLastLife(int x, int y) {
        arena(x, y);
        // bombTimer is the life count here, so 1 makes this death the last; the fire tile put
        // under the player then kills it.
        player.bombTimer.setValue(1);
        board.tiles[y][x] = 4;
        assertTrue(waitUntil(() -> game.state == 5, 2000));
        assertTrue(waitUntil(() -> game.stateTimer == 0, 8000));
        tap(game.sprites[0]);
    }

    /** What the play screen draws now: its texts, and its images as "#" and the texture slot. */
    private List<String> screenTexts() {
        GlState.reset();
        game.draw(new SpriteBatch());
        List<String> texts = new ArrayList<>();
        // Reads back what the draw queued: the engine SpriteBatch's static sprites up to
        // spriteCount, not the render SpriteBatch passed in.
        for (int i = 0; i < com.selvorix.mayhem.engine.SpriteBatch.spriteCount; i++) {
            com.selvorix.mayhem.engine.Sprite sprite = com.selvorix.mayhem.engine.SpriteBatch.sprites[i];
            // Text sprites give their text and image sprites become "#" plus the texture slot, so
            // tests can match either kind with contains.
            texts.add(sprite.text != null ? sprite.text : "#" + sprite.texture);
        }
        GlState.reset();
        return texts;
    }

    /** An enemy of the type on tile (x, y), walled in wherever there is floor around it. */
    private Sprite boxedEnemy(int type, int x, int y) {
        // spawnEnemy returns the slot in enemies.sprites, which is used below to hand back the new
        // sprite.
        int slot = board.enemies.spawnEnemy((byte) type, x, y, false);
        // Only floor neighbours (0) become wall tile 1, so blocks or bombs already there keep
        // their value; all four neighbours must lie inside the grid or the index throws.
        int[][] sides = {{x + 1, y}, {x - 1, y}, {x, y + 1}, {x, y - 1}};
        for (int[] side : sides) {
            if (board.tiles[side[1]][side[0]] == 0) {
                board.tiles[side[1]][side[0]] = 1;
            }
        }
        return board.enemies.sprites[slot];
    }

    private SharedPreferences prefs() {
        // The same preferences file the game saves to, named by GameContext, opened in private
        // mode (0).
        return device.activity.getSharedPreferences(GameContext.getPrefsName(), 0);
    }

    private void startSurvival() {
        // Main item 1 opens the play items and item 3 starts survival; unlike play, this stops
        // before the intro is played through.
        tap(menu.mainItems[1]);
        tap(menu.playItems[3]);
        behindCheck();
        menu.showGameScreen();
        board = game.level;
        player = game.player;
    }

    @Test
    public void runStartsWithTheLevelIntroThenPlaysTheLevelBuiltForIt() {
        startRun(1);
        // The level is already built while the intro (state 2) is shown, so its size and contents
        // can be counted before play begins.
        assertEquals(2, game.state);
        assertTrue(screenTexts().contains("Level 1"));
        // A run starts with 3 on bombTimer, the value the death tests treat as lives.
        assertEquals(3, game.player.bombTimer.getValue());
        // level 1: 11 x 9 grown by one along one axis and made odd, four enemies of theme 0, the
        // door and a chest with item 2 under blocks
        assertTrue(game.level.cols * game.level.rows == 13 * 9 || game.level.cols * game.level.rows == 11 * 11);
        int enemies = 0;
        for (Sprite enemy : game.level.enemies.sprites) {
            enemies += enemy.type == 8 ? 1 : 0;
        }
        assertEquals(4, enemies);
        int doors = 0;
        int chests = 0;
        for (int y = 0; y < game.level.rows; y++) {
            for (int x = 0; x < game.level.cols; x++) {
                // Each cell adds at most once to each total, so exactly one matching door cell and
                // one matching chest cell must exist.
                doors += game.level.tiles[y][x] == 2 && game.level.tileData[y][x] == 6 ? 1 : 0;
                chests += game.level.tiles[y][x] == 20 && game.level.tileData[y][x] == 2 ? 1 : 0;
            }
        }
        assertEquals(1, doors);
        assertEquals(1, chests);
        // 120 steps pass with no input and the intro is still up, so it does not end by itself
        // that soon; playFromIntro ends it.
        device.waitMs(17 * 120);
        assertEquals(2, game.state);
        playFromIntro();
        assertEquals(0, game.state);
        assertEquals(Scene.STATE_SUSPENDED, Scene.currentState());
    }

    @Test
    public void gridMovementWalksWholeTilesAndHeldDirectionsContinue() {
        play(1);
        // gridMove is a static switch, so it is set after play and before the first key.
        Difficulty.gridMove = true;
        arena(0, 0);
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 17 * 60);
        // Tiles are 16 pixels wide: 60 steps of holding right cover at least two tiles, and the
        // player stops on a tile boundary.
        assertTrue(player.pixelX >= 32);
        assertEquals(0, player.pixelX % 16);
        assertEquals(0, player.pixelY);
        // down is pressed while right is still held: right goes on, down follows at a tile's end
        device.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Six steps in, the player is part way into a tile when down is pressed.
        device.waitMs(17 * 6);
        device.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
        device.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        device.waitMs(17 * 60);
        device.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        device.waitMs(1000);
        assertEquals(0, player.pixelX % 16);
        assertTrue(player.pixelY >= 32);
        assertEquals(0, player.pixelY % 16);
        int x = player.pixelX;
        int y = player.pixelY;
        // A 6-step hold is shorter than a tile of walking, yet grid movement finishes the tile: if
        // x was 48 it ends at 32, and y drops the same way.
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 17 * 6);
        hold(KeyEvent.KEYCODE_DPAD_UP, 17 * 6);
        assertEquals(x - 16, player.pixelX);
        assertEquals(y - 16, player.pixelY);
    }

    @Test
    public void freeMovementStopsWhereTheKeyIsReleasedAndRoundsCorners() {
        play(1);
        Difficulty.gridMove = false;
        arena(0, 0);
        // Six steps of free movement stop between 0 and 8 pixels, since the player halts where the
        // key is let go.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 17 * 6);
        assertTrue(player.pixelX > 0 && player.pixelX < 8);
        // a wall below, the tile down-right open: moving down slides the player right past it
        board.tiles[1][0] = 1;
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 17 * 60);
        assertEquals(16, player.pixelX);
        assertTrue(player.pixelY > 0);
    }

    @Test
    public void wallsAndBlocksStopThePlayer() {
        play(1);
        Difficulty.gridMove = true;
        arena(0, 0);
        // A wall at column 2 and a block at row 2: 150 steps right stop on column 1 (x 16), and
        // the walk down likewise stops on row 1.
        board.tiles[0][2] = 1;
        board.tiles[2][0] = 2;
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 17 * 150);
        assertEquals(16, player.pixelX);
        // pixelX is put back to 0 directly so the walk down starts in column 0, above the block.
        player.pixelX = 0;
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 17 * 150);
        assertEquals(16, player.pixelY);
    }

    @Test
    public void bombsUpToTheCountExplodeAlongTheFlameRangeAndBreakBlocks() {
        play(1);
        arena(2, 2);
        player.deathTimer = 100000;
        // One bomb at a time: the second press at (6,6) leaves that tile 0 while the first bomb is
        // still down.
        player.maxBombs = 1;
        board.tiles[3][2] = 2;
        board.tileData[3][2] = 2;
        device.key(KeyEvent.KEYCODE_X);
        device.waitMs(17 * 2);
        assertEquals(101, board.tiles[2][2]);
        player.pixelX = 6 * 16;
        player.pixelY = 6 * 16;
        device.key(KeyEvent.KEYCODE_X);
        device.waitMs(17 * 2);
        assertEquals(0, board.tiles[6][6]);
        // After 2 seconds the first bomb is still tile 101; its flames then reach two tiles each
        // way along row 2, (0,2) to (4,2), and stop before (5,2).
        device.waitMs(2000);
        assertEquals(101, board.tiles[2][2]);
        assertTrue(waitUntil(() -> board.tiles[2][4] == 4, 3000));
        assertEquals(4, board.tiles[2][3]);
        assertEquals(4, board.tiles[2][0]);
        assertEquals(0, board.tiles[2][5]);
        // the block stops the blast and shows its item
        assertEquals(0, board.tiles[4][2]);
        assertEquals(5, board.tiles[3][2]);
        assertEquals(2, board.tileData[3][2]);
        // The bomb gone, activeBombs drops back to 0 and a new bomb may be placed.
        assertEquals(0, board.activeBombs);
    }

    @Test
    public void theBombKeyOnTheOwnBombMakesItTheSpecialBombUntilTheCountIsUsed() {
        play(1);
        arena(2, 2);
        player.deathTimer = 100000;
        // faceDir and walkState hold the special bomb's kind and count here; the pickup test
        // reaches the same kind of values through item codes.
        player.faceDir = 105;
        player.walkState = 1;
        device.key(KeyEvent.KEYCODE_X);
        device.waitMs(17 * 2);
        assertEquals(101, board.tiles[2][2]);
        // The bomb key on the player's own bomb turns tile 101 into 105 and spends the single
        // count, so both fields fall to 0.
        device.key(KeyEvent.KEYCODE_X);
        device.waitMs(17 * 2);
        assertEquals(105, board.tiles[2][2]);
        assertEquals(0, player.walkState);
        assertEquals(0, player.faceDir);
        // Converting the bomb adds none, so activeBombs stays 1.
        assertEquals(1, board.activeBombs);
    }

    @Test
    public void aBlastSetsOffTheBombsItReaches() {
        play(1);
        arena(0, 0);
        player.deathTimer = 100000;
        // The bomb at (4,2) lies two tiles from each of the others; the bombs placed with 32 must
        // burn within 2 seconds because its blast reaches them.
        board.placeBomb(2, 2, 32);
        board.placeBomb(4, 2, 2);
        board.placeBomb(4, 4, 32);
        assertTrue(waitUntil(() -> board.tiles[4][4] == 4, 2000));
        assertEquals(4, board.tiles[2][2]);
    }

    @Test
    public void specialKeyFiresAheadOrSetsOffTheOldestBombOnceRemoteIsOwned() {
        play(1);
        arena(2, 2);
        player.deathTimer = 100000;
        // moveDirX 3 aims the shot right: the flames cover (3,2) and (4,2) but neither (5,2) nor
        // (1,2) behind the player.
        player.moveDirX = 3;
        device.key(KeyEvent.KEYCODE_Y);
        assertTrue(waitUntil(() -> board.tiles[2][4] == 4, 1000));
        assertEquals(4, board.tiles[2][3]);
        assertEquals(0, board.tiles[2][5]);
        assertEquals(0, board.tiles[2][1]);
        // The 3-second wait lets those flames die out before the remote part starts.
        device.waitMs(3000);
        player.powerRemote = true;
        // The two bombs are placed 12 steps apart, so (6,2) is the older one.
        board.placeBomb(6, 2, 32);
        device.waitMs(17 * 12);
        board.placeBomb(6, 6, 32);
        device.waitMs(17 * 12);
        device.key(KeyEvent.KEYCODE_Y);
        assertTrue(waitUntil(() -> board.tiles[2][6] == 4, 500));
        // With powerRemote the key sets off only the oldest bomb: (6,2) burns while (6,6) stays
        // 101.
        assertEquals(101, board.tiles[6][6]);
    }

    @Test
    public void enemiesWalkTheFloor() {
        play(1);
        arena(0, 0);
        player.deathTimer = 100000;
        Sprite slime = board.enemies.sprites[board.enemies.spawnEnemy((byte) 8, 5, 5, false)];
        device.waitMs(3000);
        // After 3 seconds the slime has left (5,5), yet it stays on a tile line in at least one
        // axis.
        assertTrue(slime.x != 5 * 16 || slime.y != 5 * 16);
        assertTrue(slime.x % 16 == 0 || slime.y % 16 == 0);
    }

    @Test
    public void flamesKillEnemiesForScorePopupsAndCombosThenTheExitOpens() {
        play(1);
        arena(3, 6);
        player.deathTimer = 100000;
        // The tile at row 1, column 7 is set to 6 and must turn into 7 once both boxed slimes are
        // dead.
        board.tiles[1][7] = 6;
        // The bomb at (2,2) sits between the slimes at (1,2) and (3,2), so one blast reaches both,
        // while the player at (3,6) is out of its reach.
        board.placeBomb(2, 2, 3);
        Sprite left = boxedEnemy(8, 1, 2);
        Sprite right = boxedEnemy(8, 3, 2);
        // moveTimer holds the score that the HUD shows, as the pickup test checks.
        int score = player.moveTimer.getValue();
        device.waitMs(17 * 12);
        // The exit stays closed while the enemies live.
        assertFalse(board.exitOpen);
        assertTrue(waitUntil(() -> left.moveState == 3 && right.moveState == 3, 3000));
        // a slime is worth 10; the second kill in the combo window counts twice
        assertEquals(score + 10 + 20, player.moveTimer.getValue());
        List<String> popups = new ArrayList<>();
        for (Popup popup : board.popups.popups) {
            // Popups whose ticks are used up are skipped as no longer shown.
            if (popup.ticks > 0) {
                popups.add(popup.text);
            }
        }
        assertTrue(popups.contains("10") && popups.contains("20"));
        assertTrue(screenTexts().contains("Combo x2"));
        assertTrue(waitUntil(() -> board.tiles[1][7] == 7, 2000));
        assertTrue(board.exitOpen);
    }

    @Test
    public void pickupsApplyAsTheSwitchSaysAndTheHudShowsThem() {
        play(1);
        arena(2, 2);
        player.firstPickup = false;
        int score = player.moveTimer.getValue();
        // Each code is laid as item tile 5 under the player and taken within two steps; 5 appears
        // twice, and the totals below sum up every code's effect.
        int[] codes = {1, 2, 3, 5, 5, 8, 9, 10, 11, 12, 13, 16, 17, 18};
        for (int code : codes) {
            board.tiles[2][2] = 5;
            board.tileData[2][2] = (byte) code;
            device.waitMs(17 * 2);
            assertEquals(0, board.tiles[2][2]);
        }
        assertEquals(4, player.maxBombs);
        assertEquals(3, player.firePower);
        assertEquals(6, Difficulty.stepSize);
        assertEquals(105, player.faceDir);
        assertEquals(10, player.walkState);
        assertTrue(player.powerRemote && player.invincible && player.flamePass && player.wallPass && player.hasExtraLife);
        // Worked: 100 + 1000 + 3000 + 2000 is the 6100 the HUD shows on top of the starting score.
        assertEquals(score + 100 + 1000 + 3000 + 2000, player.moveTimer.getValue());
        List<String> hud = screenTexts();
        // Keeps every text but only the special bomb's image, so the first six entries are fixed
        // HUD values.
        hud.removeIf(text -> text.startsWith("#") && !text.equals("#" + board.powerIcons[4].index));
        // the special bomb's icon and count, lives, bombs, flames and the score
        assertEquals(List.of("#" + board.powerIcons[4].index, "10", "3", "4", "3", String.valueOf(score + 6100)), hud.subList(0, 6));
    }

    @Test
    public void deathCostsALifeAndRespawnsWithThePenaltyAndSaves() {
        play(1);
        arena(3, 3);
        // Six bombs and six flames are above what the death penalty leaves, four each.
        player.maxBombs = 6;
        player.firePower = 6;
        board.tiles[3][3] = 4;
        assertTrue(waitUntil(() -> player.deadState == 1, 500));
        device.waitMs(17 * 30);
        // Thirty steps later the player is still dead; the respawn comes afterwards, at (0,0).
        assertEquals(1, player.deadState);
        assertTrue(waitUntil(() -> player.deadState == 0, 1000));
        assertEquals(2, player.bombTimer.getValue());
        assertEquals(4, player.maxBombs);
        assertEquals(4, player.firePower);
        assertEquals(0, player.pixelX);
        assertEquals(0, player.pixelY);
        // The respawn saves lives 2, bombs 4 and flames 4 to the preferences.
        assertEquals(2, prefs().getInt("lives", 0));
        assertEquals(4, prefs().getInt("bombs", 0));
        assertEquals(4, prefs().getInt("flames", 0));
    }

    @Test
    public void noLivesLeftShowsTheGameOverBoardThenRestartsTheRun() {
        play(1);
        // rng holds the level number, as the level-clear tests show; after game over it goes back
        // to 1.
        game.rng.setValue(3);
        arena(3, 3);
        player.bombTimer.setValue(1);
        player.moveTimer.setValue(600);
        board.tiles[3][3] = 4;
        assertTrue(waitUntil(() -> game.state == 5, 2000));
        assertTrue(screenTexts().contains("Game Over"));
        // The score first counts up from below 600, then rests at 600 once stateTimer reaches 0.
        assertTrue(waitUntil(() -> game.score > 0 && game.score < 600, 3000));
        assertTrue(waitUntil(() -> game.stateTimer == 0, 8000));
        assertEquals(600, game.score);
        // The preferences already hold 3 lives for the new run before the tap.
        assertEquals(3, prefs().getInt("lives", 0));
        tap(game.sprites[0]);
        behindCheck();
        // normal difficulty starts again on the saved level
        assertEquals(2, game.state);
        assertEquals(1, game.rng.getValue());
        assertEquals(3, game.player.bombTimer.getValue());
    }

    @Test
    public void gameOverOnHardReturnsToTheMenuWithTheRunReset() {
        // On difficulty 2, game over returns to menu state 1 with level 1, score 0 and playerLevel
        // saved as 1.
        play(2);
        game.rng.setValue(3);
        player.moveTimer.setValue(600);
        loseLastLife(3, 3);
        behindCheck();
        assertEquals(1, menu.state);
        assertEquals(1, game.rng.getValue());
        assertEquals(0, game.player.moveTimer.getValue());
        assertEquals(1, ScoreCodec.decodeScoreOr(prefs().getString("playerLevel", ""), 0));
    }

    @Test
    public void survivalEndsWithItsBonus() {
        startSurvival();
        playFromIntro();
        player.moveTimer.setValue(200);
        player.blastTimer.setValue(50);
        arena(17, 17);
        player.bombTimer.setValue(1);
        board.tiles[17][17] = 4;
        assertTrue(waitUntil(() -> game.state == 5, 2000));
        // From a score of 200 and 50 on blastTimer, the ended survival shows finalScore 300.
        assertEquals(300, game.finalScore);
        assertTrue(screenTexts().contains("Survival Completed"));
        assertTrue(waitUntil(() -> game.stateTimer == 0, 8000));
        tap(game.sprites[0]);
        assertTrue(waitUntil(() -> menu.state == 1, 3000));
    }

    @Test
    public void survivalSpawnTickOnAFullBoardGivesUp() throws InterruptedException {
        startSurvival();
        // Tile 2 in every cell leaves no free spot for a spawn.
        for (byte[] row : board.tiles) {
            java.util.Arrays.fill(row, (byte) 2);
        }
        // The 52 ticks run on their own thread, so a tick that never returns shows up as a live
        // thread after 3 seconds instead of hanging the test.
        Thread ticks = new Thread(() -> {
            for (int i = 0; i <= 51; i++) {
                LevelGenerator.updateSpawns(board);
            }
        });
        ticks.start();
        ticks.join(3000);
        boolean stalled = ticks.isAlive();
        // an empty tile lets a stalled tick end
        board.tiles[0][0] = 0;
        ticks.join();
        assertFalse(stalled);
    }

    @Test
    public void enteringTheOpenExitClearsTheLevelCountsTheBonusUpAndLoadsTheNext() {
        play(1);
        arena(0, 0);
        board.tiles[0][1] = 7;
        player.moveTimer.setValue(300);
        device.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(waitUntil(() -> game.state == 3, 2000));
        device.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Entering the exit saves at once, before the bonus board ends: level 2, an added life on
        // bombTimer, playerLevel 2 and 4 lives.
        assertEquals(2, game.rng.getValue());
        assertEquals(4, player.bombTimer.getValue());
        assertEquals(2, ScoreCodec.decodeScoreOr(prefs().getString("playerLevel", ""), 0));
        assertEquals(4, prefs().getInt("lives", 0));
        assertTrue(waitUntil(() -> game.score > 0 && game.score < 300, 3000));
        assertTrue(waitUntil(() -> game.stateTimer == 0, 8000));
        assertEquals(300, game.score);
        tap(game.sprites[0]);
        behindCheck();
        assertEquals(2, game.state);
        assertEquals(2, LevelGenerator.currentLevel);
    }

    @Test
    public void clearingALevelPastFourGoesThroughTheLoadingBoard() {
        play(1);
        // As level 4, clearing it moves to state 6 and stops the scene (instance null) before
        // level 5 loads.
        game.rng.setValue(4);
        arena(0, 0);
        clearLevel();
        assertEquals(6, game.state);
        assertTrue(waitUntil(() -> Scene.instance == null, 3000));
        behindCheck();
        assertEquals(2, game.state);
        assertEquals(5, LevelGenerator.currentLevel);
    }

    @Test
    public void splashThreeFollowsLevelFortyThree() {
        play(1);
        // Clearing level 42 leads to menu page 5 with splash 3; its first score item goes on to
        // level 43, whose board is 29 columns wide.
        game.rng.setValue(42);
        arena(0, 0);
        clearLevel();
        assertTrue(waitUntil(() -> Scene.currentState() == Scene.STATE_RUNNING, 3000));
        assertEquals(5, menu.state);
        assertEquals(3, menu.splashIndex);
        tap(menu.scoreItems[0]);
        behindCheck();
        menu.showGameScreen();
        assertEquals(2, game.state);
        assertEquals(43, LevelGenerator.currentLevel);
        assertEquals(29, game.level.cols);
    }

    @Test
    public void continueStartsFromTheSavedRun() {
        // The run is saved directly without playing; play item 0 then shows and loads it back.
        game.rng.setValue(3);
        game.difficulty = 1;
        game.player.moveTimer.setValue(1234);
        game.player.bombTimer.setValue(4);
        game.player.maxBombs = 5;
        SaveManager.save(game);
        tap(menu.mainItems[1]);
        device.waitMs(17 * 2);
        assertTrue(menu.playItems[0].visible);
        tap(menu.playItems[0]);
        behindCheck();
        menu.showGameScreen();
        assertEquals(2, game.state);
        assertEquals(3, LevelGenerator.currentLevel);
        assertEquals(4, game.player.bombTimer.getValue());
        assertEquals(5, game.player.maxBombs);
        assertEquals(1234, game.player.moveTimer.getValue());
        // A continued run is not endless, unlike survival.
        assertFalse(game.level.endless);
        playFromIntro();
        assertEquals(0, game.state);
    }

    @Test
    public void survivalStartsWithTheFixedLoadoutOnTheWeeksBoard() {
        // a saved run past level 84 played first, whose board counts its own spawns
        game.rng.setValue(85);
        SaveManager.save(game);
        tap(menu.mainItems[1]);
        device.waitMs(17 * 2);
        tap(menu.playItems[0]);
        behindCheck();
        menu.showGameScreen();
        playFromIntro();
        // Back and pause item 1 leave the run so that survival can be started from the menu.
        device.key(KeyEvent.KEYCODE_BACK);
        tap(menu.pauseItems[1]);
        behindCheck();
        startSurvival();
        assertTrue(game.level.endless);
        // Survival sets level 999 and its own loadout whatever the saved run held.
        assertEquals(999, game.rng.getValue());
        assertEquals(3, player.maxBombs);
        assertEquals(2, player.firePower);
        assertEquals(107, player.faceDir);
        assertEquals(5, player.walkState);
        assertEquals(9, player.bombTimer.getValue());
        assertEquals(9, player.lives);
        assertEquals(35, game.level.cols);
        assertEquals(18 * 16, player.pixelX);
        // the first enemies come before any spawn, so none is a kaboom enemy yet
        for (Sprite enemy : board.enemies.sprites) {
            assertFalse(enemy.type != 0 && enemy.health == Board.moveCosts[9] / 2);
        }
        assertTrue(screenTexts().contains("Weekly Survival"));
        playFromIntro();
        assertEquals(0, game.state);
    }

    @Test
    public void padAndActionButtonsDriveThePlayer() {
        play(1);
        Difficulty.gridMove = true;
        arena(2, 2);
        player.deathTimer = 100000;
        // Pad touches are screen pixels off the joystick centre, while the action tap at (200,
        // 100) is in game units scaled by unit.
        float unit = device.pixelsPerUnit();
        float padX = device.activity.joystick.centerX;
        float padY = device.activity.joystick.centerY;
        device.touch(MotionEvent.ACTION_DOWN, padX + 60, padY);
        device.waitMs(17 * 40);
        device.touch(MotionEvent.ACTION_UP, padX + 60, padY);
        device.waitMs(1000);
        assertTrue(player.pixelX > 32);
        assertEquals(32, player.pixelY);
        device.tap(200 * unit, 100 * unit);
        device.waitMs(17 * 2);
        // The bomb lands on the tile the player stands on after the walk.
        assertEquals(101, board.tiles[player.tileY][player.tileX]);
    }

    @Test
    public void theBoardBehindTheMenuPlacesBombsByItself() {
        // The menu's overlay runs its own overview board, which must place a bomb without input
        // within 5 seconds.
        GameBoard demo = menu.overlay.level;
        assertTrue(demo.overview);
        assertTrue(waitUntil(() -> demo.activeBombs > 0, 5000));
    }
}
