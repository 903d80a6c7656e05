/*
 * Checks the board rules on a running normal run: special bomb shapes, tough blocks, chests and
 * barrels, what broken blocks hide, pickups and protections, pass powers, enemy steering and
 * trails, spawners, and the level generator. arena starts the run, shrinks the level to a 15 x 15
 * floor with fresh grids and no trail, removes the enemies and places the player. Each test then
 * writes tiles directly and waits while the game thread steps, with waits written as multiples of
 * 17 ms. fire treats tile code 4 as burning.
 */
package com.selvorix.mayhem.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.selvorix.mayhem.DeviceTest;
import com.selvorix.mayhem.engine.GameRandom;

import org.junit.Test;

/**
 * The rules the play rests on (blasts, pickups, movement, enemy moves, level building), on the
 * board of a started run, stepped by the game thread.
 */
public class BoardRulesTest extends DeviceTest {
    /**
     * Set by arena; every test calls arena before using it.
     */
    private GameBoard board;
    private PlayerState player;

    /** A normal run past its intro on an empty 15 x 15 floor, the player out of harm on (x, y). */
    private void arena(int x, int y) {
        startRun(1);
        playFromIntro();
        board = game.level;
        player = game.player;
        // cols and rows are set before allocateGrids, which builds empty 15 x 15 grids in place of
        // the level's own.
        board.cols = 15;
        board.rows = 15;
        board.allocateGrids(15, 15);
        // -1 in every cell means no trail, so the only trail that exists is the one the player
        // leaves during a test.
        for (byte[] row : board.flowDirections) {
            java.util.Arrays.fill(row, (byte) -1);
        }
        Arena.standAlone(board, player, x, y);
        // A large value keeps the player out of harm; the pickup test sets it back to 0 so fire
        // can reach the player.
        player.deathTimer = 100000;
    }

    /** A bomb of the type, as the bomb key and a special bomb would leave it. */
    private void bomb(int type, int x, int y, int fuse) {
        // Both calls are asserted, so a refused bomb fails the test at once; type 101 stays a
        // plain bomb, and any other type relights the same cell as that special type with the same
        // fuse.
        assertTrue(board.placeBomb(x, y, fuse));
        if (type != 101) {
            assertTrue(board.igniteTile((byte) type, x, y, fuse));
        }
    }

    private boolean fire(int x, int y) {
        return board.tiles[y][x] == 4;
    }

    @Test
    public void specialBombsGoOffTogetherInTheirShapes() {
        arena(14, 14);
        // Nine bombs allow the four below to stand at once, and power 3 sets the reach of each
        // blast.
        player.maxBombs = 9;
        player.firePower = 3;
        bomb(104, 3, 3, 2);
        bomb(107, 10, 3, 2);
        bomb(105, 3, 12, 2);
        // Two blocks on the row of the piercing bomb at (3, 12), and a wall right beside the
        // branching bomb at (10, 10).
        board.tiles[12][4] = 2;
        board.tiles[12][5] = 2;
        bomb(106, 10, 10, 2);
        board.tiles[10][11] = 1;
        // All four bombs share fuse 2, so once one is burning the other two checked here must be
        // burning too.
        assertTrue(waitUntil(() -> fire(10, 3), 2000));
        // bombs with the same fuse go off in the same tick, whatever the scan order
        assertTrue(fire(10, 10));
        assertTrue(fire(3, 12));
        // 17 * 6 * 4 = 408 ms, long enough for the shapes to spread fully.
        device.waitMs(17 * 6 * 4);
        // 104: the ring two cells out, nothing inside it
        assertTrue(fire(1, 1) && fire(5, 3) && fire(3, 5) && fire(4, 1));
        assertFalse(fire(2, 3) || fire(3, 4) || fire(3, 3));
        // 107: five by five without its corners
        assertTrue(fire(12, 3) && fire(10, 5) && fire(11, 2) && fire(8, 4));
        assertFalse(fire(8, 1) || fire(12, 5) || fire(13, 3));
        // 105: pierces blocks along its range
        assertTrue(board.tiles[12][4] != 2 && board.tiles[12][5] != 2 && fire(6, 12) && fire(3, 9));
        assertFalse(fire(7, 12) || fire(3, 8));
        // 106: branches sideways from its arms, stopped by the wall
        assertTrue(fire(12, 9) && fire(8, 11) && fire(7, 10) && fire(10, 13));
        assertFalse(fire(12, 10) || fire(13, 9) || fire(6, 10));
    }

    @Test
    public void toughBlocksChestsAndBarrels() {
        arena(14, 14);
        player.maxBombs = 9;
        // A tough block (10) and a chest (20) holding content 9 on either side of the plain bomb
        // at (3, 3), and a barrel (22) two cells right of the piercing bomb at (3, 7).
        board.tiles[3][4] = 10;
        board.tiles[3][2] = 20;
        board.tileData[3][2] = 9;
        board.tiles[7][5] = 22;
        bomb(101, 3, 3, 2);
        bomb(105, 3, 7, 2);
        assertTrue(waitUntil(() -> board.tiles[3][2] == 5, 2000));
        // the chest gives its content; the tough block takes a first hit and stands
        assertEquals(9, board.tileData[3][2]);
        // tileData counts the hits on a tough block: 1 after the first.
        assertEquals(10, board.tiles[3][4]);
        assertEquals(1, board.tileData[3][4]);
        // a piercing blast always sets the barrel off, six cells each way
        assertTrue(waitUntil(() -> fire(5, 12), 2000));
        // Each further plain bomb comes two seconds after the last, so the earlier blast has burnt
        // out; the block falls by the third blast at the latest.
        device.waitMs(2000);
        bomb(101, 3, 3, 2);
        device.waitMs(2000);
        bomb(101, 3, 3, 2);
        assertTrue(waitUntil(() -> board.tiles[3][4] != 10, 2000));
    }

    @Test
    public void brokenBlocksShowWhatTheyHideAndTheHiddenDoorOpensLast() {
        arena(14, 14);
        // Blocks (2) around the bomb hiding contents 6, 13 and 3; a block far away at (9, 9) also
        // hides 6, and a chest stands at (12, 12).
        board.tiles[3][4] = 2;
        board.tileData[3][4] = 6;
        board.tiles[3][2] = 2;
        board.tileData[3][2] = 13;
        board.tiles[2][3] = 2;
        board.tileData[2][3] = 3;
        board.tiles[9][9] = 2;
        board.tileData[9][9] = 6;
        board.tiles[12][12] = 20;
        bomb(101, 3, 3, 2);
        // A block hiding 13 turns into tile 21 with 13 kept as its data, while one hiding 3
        // becomes a pickup tile (5) holding 3.
        assertTrue(waitUntil(() -> board.tiles[3][2] == 21, 2000));
        assertEquals(13, board.tileData[3][2]);
        assertEquals(5, board.tiles[2][3]);
        assertEquals(3, board.tileData[2][3]);
        // The hidden 6 shows as 6 or 7, the tile that clearLevel treats as an open exit.
        assertTrue(board.tiles[3][4] == 6 || board.tiles[3][4] == 7);
        // no enemy is left, so the exit is open; the other door's block breaks once no chest is
        assertTrue(board.exitOpen);
        device.waitMs(17 * 6 * 3);
        // After 17 * 6 * 3 = 306 ms, the far block is still whole while the chest stands.
        assertEquals(2, board.tiles[9][9]);
        board.tiles[12][12] = 0;
        assertTrue(waitUntil(() -> board.tiles[9][9] == 7, 2000));
    }

    @Test
    public void pickupsAtTheCapScoreAndFlamePassAndShieldSaveThePlayer() {
        // The player stands on (2, 2) and is open to harm again (deathTimer 0), with bombs and
        // power both at 9.
        arena(2, 2);
        player.deathTimer = 0;
        player.firstPickup = false;
        player.maxBombs = 9;
        player.firePower = 9;
        player.faceDir = 106;
        player.walkState = 2;
        int score = player.moveTimer.getValue();
        // Pickups 1, 2 and 6 are dropped in turn on the player's tile, each given two steps.
        for (int code : new int[] {1, 2, 6}) {
            board.tiles[2][2] = 5;
            board.tileData[2][2] = (byte) code;
            device.waitMs(17 * 2);
        }
        assertEquals(9, player.maxBombs);
        assertEquals(9, player.firePower);
        // At the cap, pickups 1 and 2 leave both counts at 9 and add 50 in all to moveTimer, which
        // this test reads as the score; pickup 6 sets walkState to 7.
        assertEquals(score + 50, player.moveTimer.getValue());
        assertEquals(7, player.walkState);
        player.flamePass = true;
        board.tiles[2][2] = 4;
        device.waitMs(17 * 3);
        assertEquals(0, player.deadState);
        player.flamePass = false;
        // Fire stays on the tile; without flame pass the extra life is used up instead of a death,
        // and deathTimer is set past 100.
        player.hasExtraLife = true;
        device.waitMs(17 * 3);
        assertEquals(0, player.deadState);
        assertFalse(player.hasExtraLife);
        assertTrue(player.deathTimer > 100);
    }

    @Test
    public void wallPassCrossesBlocksAndBombPassCrossesBombsButWallsStopBoth() {
        arena(0, 0);
        // Grid movement, a block at tile 1, a bomb at tile 2 and a wall at tile 4, all on row 0.
        Difficulty.gridMove = true;
        board.tiles[0][1] = 2;
        player.powerRemote = true;
        board.placeBomb(2, 0, 32);
        board.tiles[0][4] = 1;
        device.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        device.waitMs(17 * 60);
        // The block holds the player at x 0 for about a second.
        assertEquals(0, player.pixelX);
        player.wallPass = true;
        device.waitMs(17 * 60);
        // With wall pass it crosses the block and stops at 16, in front of the bomb at 32.
        assertEquals(16, player.pixelX);
        player.invincible = true;
        device.waitMs(17 * 150);
        device.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Once invincible is also set it passes the bomb and stops at 48 (tile 3), one tile short
        // of the wall.
        assertEquals(48, player.pixelX);
    }

    @Test
    public void enemiesTurnTowardThePlayerFollowItsTrailAndPassWhereTheirFlagsSay() {
        arena(7, 7);
        Board enemies = board.enemies;
        board.tiles[7][5] = 1;
        // The player is on (7, 7): an enemy at (3, 7) on the left gets -1, one on the right gets
        // 1, one above gets 0 and one below gets 2; the wall at (5, 7) does not change the answer.
        assertEquals(-1, enemies.getTurnTowardPlayer(3, 7));
        assertEquals(1, enemies.getTurnTowardPlayer(9, 7));
        assertEquals(0, enemies.getTurnTowardPlayer(7, 2));
        assertEquals(2, enemies.getTurnTowardPlayer(7, 12));
        board.tiles[3][4] = 2;
        // A step from (3, 3) in direction 3 enters (4, 3): a block stops it unless the last flag
        // is true, while a bomb stops it either way.
        assertFalse(enemies.canStep(3, 3, 3, 0, false));
        assertTrue(enemies.canStep(3, 3, 3, 0, true));
        board.tiles[3][4] = 0;
        board.placeBomb(4, 3, 32);
        assertFalse(enemies.canStep(3, 3, 3, 0, true));
        // the player walks right and leaves its trail; a follower on the trail walks it too
        Difficulty.gridMove = true;
        device.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        device.waitMs(17 * 150);
        device.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Walking right writes direction 3 into each trail cell it leaves.
        assertEquals(3, board.flowDirections[7][8]);
        assertEquals(3, board.flowDirections[7][9]);
        Sprite follower = enemies.sprites[enemies.spawnEnemy((byte) 7, 8, 7, false)];
        // Only the pixel position is moved down to row 12, but the follower still ends past x 144
        // on row 7.
        player.pixelY = 12 * 16;
        assertTrue(waitUntil(() -> follower.x > 9 * 16, 4000));
        assertEquals(7 * 16, follower.y);
    }

    @Test
    public void aFollowerIsStunnedByTheFirstFireAndHurtByTheNext() {
        arena(14, 14);
        Sprite slime = board.enemies.sprites[board.enemies.spawnEnemy((byte) 7, 5, 5, false)];
        int health = slime.health;
        // A type 7 enemy on a burning tile is first stunned (mode 5) without losing health.
        board.tiles[5][5] = 4;
        assertTrue(waitUntil(() -> slime.mode == 5, 1000));
        assertEquals(health, slime.health);
        assertTrue(waitUntil(() -> slime.hurtCooldown == 0, 3000));
        // Once hurtCooldown is back at 0, a second fire on the same tile takes one health point,
        // and it stays stunned.
        board.tiles[5][5] = 4;
        board.tileData[5][5] = 0;
        assertTrue(waitUntil(() -> slime.health == health - 1, 1000));
        assertEquals(5, slime.mode);
    }

    @Test
    public void aSpawnerKeepsTheExitShutAndAddsEnemies() {
        arena(0, 0);
        // A spawner tile (8) alone keeps the exit shut, although no enemy is on the board.
        board.tiles[5][5] = 8;
        device.waitMs(17 * 6 * 3);
        assertFalse(board.exitOpen);
        // With data 118 the spawner adds one type 8 enemy, placed within 16 pixels of the
        // spawner's tile.
        board.tileData[5][5] = 118;
        assertTrue(waitUntil(() -> enemiesOfType(8) == 1, 1000));
        board.tiles[5][5] = 0;
        for (Sprite enemy : board.enemies.sprites) {
            assertTrue(enemy.type == 0 || Math.abs(enemy.x - 5 * 16) + Math.abs(enemy.y - 5 * 16) <= 16);
            enemy.type = 0;
        }
        // With the spawner and every enemy gone, the exit opens.
        assertTrue(waitUntil(() -> board.exitOpen, 1000));
    }

    /** Walls, blocks and enemies of the board; where the door and the chest go is left out. */
    private String layout() {
        StringBuilder text = new StringBuilder(board.cols + "x" + board.rows + " " + board.stage + ":");
        for (int y = 0; y < board.rows; y++) {
            for (int x = 0; x < board.cols; x++) {
                // Chests (20) are written as plain blocks (2) so that where a chest lands does not
                // change the text; an example start is "15x15 1:".
                text.append(board.tiles[y][x] == 20 ? 2 : board.tiles[y][x]).append(',');
            }
        }
        for (Sprite enemy : board.enemies.sprites) {
            if (enemy.type != 0) {
                text.append(enemy.type).append('@').append(enemy.x).append('/').append(enemy.y).append(' ');
            }
        }
        return text.toString();
    }

    private int enemiesOfType(int type) {
        int count = 0;
        for (Sprite enemy : board.enemies.sprites) {
            count += enemy.type == type ? 1 : 0;
        }
        return count;
    }

    @Test
    public void levelsAreBuiltForTheirNumberReproducibly() {
        arena(0, 0);
        // Level 5 is built, a number is drawn from the shared random source, and level 6 is built;
        // level 5 then comes out the same, so the layout follows the level number, not the state
        // of the random stream.
        LevelGenerator.buildLevel(board, 5);
        String five = layout();
        GameRandom.rand.nextInt(100);
        LevelGenerator.buildLevel(board, 6);
        assertFalse(five.equals(layout()));
        LevelGenerator.buildLevel(board, 5);
        assertEquals(five, layout());
        assertEquals(1, board.stage);
        // the boss level, then the sizes past 42
        LevelGenerator.buildLevel(board, 42);
        assertEquals(1, enemiesOfType(9));
        LevelGenerator.buildLevel(board, 43);
        assertEquals(29, board.cols);
        assertEquals(9, board.rows);
        LevelGenerator.buildLevel(board, 84);
        assertEquals(29, board.rows);
        assertEquals(2, enemiesOfType(9));
        // the week's board for survival
        board.endless = true;
        // In survival, levels 1 and 7 give the same 35-column board, with the player starting at x
        // 18 * 16 = 288.
        LevelGenerator.buildLevel(board, 1);
        String week = layout();
        assertEquals(35, board.cols);
        assertEquals(18 * 16, player.startX);
        LevelGenerator.buildLevel(board, 7);
        assertEquals(week, layout());
    }
}
