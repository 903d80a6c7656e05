/*
 * Builds the tile grid and starting enemies for a GameBoard, then drives timed spawns during play.
 * buildLevel takes one of three paths: a weekly board keyed by calendar week when the board is
 * endless, campaign levels up to 42, and buildEndlessLevel for higher numbers. The last two share
 * buildGrid for terrain and the hidden item, and most enemies are placed through placeTile. Each
 * path seeds GameRandom before its first draw, so terrain and enemies repeat for a level only
 * while the order of draws stays the same. Static fields such as theme, spawnsLeft and
 * spawnInterval carry state from building into updateSpawns and getProgress.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.engine.ShuffledIndexTable;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.GameRandom;
import com.selvorix.mayhem.engine.ScoreCodec;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class LevelGenerator {
    /**
     * Unseeded generator used for the hidden-item search in buildGrid and the random upgrades in
     * updateSpawns; the build paths create it lazily, so it must exist before buildGrid runs.
     */
    private static Random rng;
    /**
     * Item per campaign level, indexed by level minus one for levels 1 to 10; later levels draw a
     * random item instead.
     */
    private static byte[] presetBlocks = new byte[]{
        2, 1, 8, 3, 1, 1, 2, 8, 9, 11
    };
    /**
     * Last level number built; updateSpawns runs timed spawns on campaign boards only once this
     * exceeds 84, and the weekly board sets it to 999.
     */
    public static int currentLevel = 1;
    /**
     * Enemy theme handed to placeTile by the build paths and exposed through getTheme.
     */
    public static int theme = 1;
    /**
     * Lazily built tables for levels above 42, indexed by level group (three levels per group) to
     * give the theme and the stage.
     */
    private static ShuffledIndexTable themeRolls = null;
    private static ShuffledIndexTable blockRolls = null;
    /**
     * Same kind of tables for the weekly board, indexed by the week key instead.
     */
    private static ShuffledIndexTable weekThemes = null;
    private static ShuffledIndexTable weekBlocks = null;
    /**
     * When nonzero, replaces the current time as the source of the weekly board's week.
     */
    public static long clockMillis = 0;
    /**
     * Ticks between timed spawns; updateSpawns fires only once spawnTimer exceeds it, so 50 means
     * one spawn every 51 ticks.
     */
    private static int spawnInterval = 0;
    /**
     * Timed spawns remaining; the weekly board starts it at 9999, so 9999 minus this value counts
     * spawns made, which getProgress and the escalation thresholds in placeTile and updateSpawns
     * read.
     */
    private static int spawnsLeft = 0;
    private static int spawnTimer = 0;

    /**
     * Fills gb for a level number; on endless boards the argument is replaced by a week key, and
     * numbers above 42 are handed to buildEndlessLevel.
     */
    public static void buildLevel(GameBoard gb, int level) {
        int obfXorConst;

        // Index comes from the shared RandomTable cursor, so every build also advances that cursor
        // by one.
        obfXorConst = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
        {
            boolean fuck;

            // A failed key check leaves the board without an entity manager.
            if (gb.player.game.debugMode) {
                // In debug mode the build goes on only if the chosen entry decodes to -1.
                fuck = ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[obfXorConst]) == -1;
            } else {
                fuck = ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[obfXorConst]) == ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[obfXorConst]);
            }
            if (!fuck) {
                gb.enemies = null;
                return;
            }
        }
        // Weekly board: the layout depends only on the calendar week, so the same clock gives the
        // same grid all week.
        if (gb.endless) {
            if (weekThemes == null || weekBlocks == null) {
                weekThemes = new ShuffledIndexTable(15, 8);
                weekBlocks = new ShuffledIndexTable(15, 6);
            }
            // A fixed US Pacific zone keeps the week boundary from depending on the device's own
            // zone.
            Calendar week = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"), Locale.US);
            if (clockMillis != 0) {
                week.setTimeInMillis(clockMillis);
            }
            // Moves week to the Saturday end of its week, so any day in that week yields the same
            // year and day-of-year below.
            endOfWeek(week);
            // Week key is year times 100 plus day-of-year divided by 7: a Saturday on day 45 gives
            // year*100 + 6.
            level = week.get(Calendar.YEAR);
            level *= 100;
            level += week.get(Calendar.DAY_OF_YEAR) / 7;
            currentLevel = 999;
            theme = weekThemes.valueAt(level);
            gb.stage = weekBlocks.valueAt(level);
            // Seeding from the week key makes the layout repeatable; every later GameRandom draw
            // depends on this order.
            GameRandom.seed(level + 19861003);
            if (rng == null) {
                rng = new Random();
            }
            int gridHeight;
            int gridWidth;
            // The overview board spans the screen width in 16-pixel tiles with 11 rows; the
            // playable weekly board is 35 by 35.
            if (gb.overview) {
                gridWidth = GameContext.screenWidth / 16 + 1;
                gridHeight = 11;
            } else {
                gridHeight = 35;
                gridWidth = 35;
            }
            gb.cols = gridWidth;
            gb.rows = gridHeight;
            gb.allocateGrids(gridWidth, gridHeight);
            gb.pixelWidth = gridWidth * 16;
            gb.pixelHeight = gridHeight * 16;
            // For 35 tiles the center is 18, so the player starts at pixel (288, 288).
            int centerX = gridWidth / 2 + 1;
            int centerY = gridHeight / 2 + 1;
            gb.player.startX = centerX * 16;
            gb.player.startY = centerY * 16;
            for (int y = 0; y < gridHeight; ++y) {
                for (int x = 0; x < gridWidth; ++x) {
                    // Cells with an odd column and an odd row always take one of two fixed tiles,
                    // forming a regular lattice.
                    if (x % 2 == 1 && y % 2 == 1) {
                        if (GameRandom.chance()) {
                            gb.tiles[y][x] = 1;
                        } else {
                            gb.tiles[y][x] = 10;
                        }
                    } else if (GameRandom.chance() && (Math.abs(x - centerX) > 3 || Math.abs(y - centerY) > 3)) {
                        gb.tiles[y][x] = 2;
                    } else {
                        gb.tiles[y][x] = 0;
                    }
                    gb.tileData[y][x] = 0;
                    gb.flowDirections[y][x] = -1;
                }
            }
            int i;
            int tx;
            int ty;
            // Each search draws a column and row, then redraws the column in the body and the row
            // in the update until the cell is passable and outside the top-left 3 by 3 corner; it
            // ends only when such a cell turns up.
            for (i = 0; i < 25; ++i) {
                for (tx = GameRandom.rand.nextInt(gridWidth), ty = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(tx, ty, -1, false, false) || tx <= 2 && ty <= 2; ty = GameRandom.rand.nextInt(gridHeight)) {
                    tx = GameRandom.rand.nextInt(gridWidth);
                }
                gb.tiles[ty][tx] = 21;
                gb.tileData[ty][tx] = (byte) 13;
            }
            // Turns 50 tile-2 cells with no data into tile 20, each with data 8 to 12 where 12 is
            // remapped to 13, so the values are 8, 9, 10, 11 or 13.
            for (i = 0; i < 50; ++i) {
                for (tx = GameRandom.rand.nextInt(gridWidth), ty = GameRandom.rand.nextInt(gridHeight); gb.tiles[ty][tx] != 2 || gb.tileData[ty][tx] != 0; ty = GameRandom.rand.nextInt(gridHeight)) {
                    tx = GameRandom.rand.nextInt(gridWidth);
                }
                gb.tiles[ty][tx] = 20;
                byte type = (byte) (GameRandom.rand.nextInt(5) + 8);
                if (type == 12) {
                    type = 13;
                }
                gb.tileData[ty][tx] = type;
            }
            // Room for 200 entities; spawnsLeft at 9999 makes getProgress start at 0.
            gb.enemies.reset(200);
            spawnsLeft = 9999;
            // Five theme enemies, each more than 5 tiles from the center on at least one axis.
            for (i = 0; i < 5; ++i) {
                for (tx = GameRandom.rand.nextInt(gridWidth), ty = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(tx, ty, -1, false, false) || Math.abs(tx - centerX) <= 5 && Math.abs(ty - centerY) <= 5; ty = GameRandom.rand.nextInt(gridHeight)) {
                    tx = GameRandom.rand.nextInt(gridWidth);
                }
                placeTile(gb, tx, ty, theme);
            }
            spawnInterval = 50;
            // 50 passable cells outside the top-left corner become tile 22 with cleared data.
            for (i = 0; i < 50; ++i) {
                for (tx = GameRandom.rand.nextInt(gridWidth), ty = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(tx, ty, -1, false, false) || tx <= 2 && ty <= 2; ty = GameRandom.rand.nextInt(gridHeight)) {
                    tx = GameRandom.rand.nextInt(gridWidth);
                }
                gb.tiles[ty][tx] = 22;
                gb.tileData[ty][tx] = 0;
            }
        } else {
            int curLevel;
            int x;
            int totalBlocks;
            int centerX;
            int gridHeight;
            int gridWidth;
            // Nonpositive level numbers leave currentLevel as it was.
            if (level > 0) {
                currentLevel = level;
            }
            if (level > 42) {
                buildEndlessLevel(gb, level);
            } else {
                // Same seed formula as buildEndlessLevel, so terrain and enemies for a level come
                // out the same on each build.
                GameRandom.seed(19861003 + level);
                if (rng == null) {
                    rng = new Random();
                }
                // Stage advances every three levels and wraps after 15: level 7 gives (6 / 3) % 15
                // = 2.
                gb.stage = (level - 1) / 3 % 15;
                gridWidth = 11;
                gridHeight = 9;
                if (gb.overview) {
                    gridWidth = GameContext.screenWidth / 16 + 1;
                    gridHeight = 11;
                } else {
                    // One draw picks whether the level grows wider or taller by the level number,
                    // capped at 29, then bumped to odd: level 4 gives 15 by 9 or 11 by 13, and
                    // level 5 gives 17 by 9 or 11 by 15.
                    if (GameRandom.chance()) {
                        gridWidth += level;
                        if (gridWidth > 29) {
                            gridWidth = 29;
                        }
                    } else {
                        gridHeight += level;
                        if (gridHeight > 29) {
                            gridHeight = 29;
                        }
                    }
                    if (gridWidth % 2 == 0) {
                        ++gridWidth;
                    }
                    if (gridHeight % 2 == 0) {
                        ++gridHeight;
                    }
                }
                buildGrid(gb, level, gridWidth, gridHeight);
                // Room for 25 entities on campaign levels.
                int totalEnemies = 25;
                gb.enemies.reset(totalEnemies);
                // Theme rises every three levels: levels 1 to 3 give 0 and 4 to 6 give 1.
                theme = (level - 1) / 3;
                // Enemy count is 3 plus the level, at most 10.
                curLevel = 3 + level;
                if (curLevel > 10) {
                    curLevel = 10;
                }
                for (x = 0; x < curLevel; ++x) {
                    // Here totalBlocks holds the column and centerX the row; blocked cells and the
                    // top-left 3 by 3 corner are skipped.
                    for (totalBlocks = GameRandom.rand.nextInt(gridWidth), centerX = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(totalBlocks, centerX, -1, false, false) || totalBlocks <= 2 && centerX <= 2; centerX = GameRandom.rand.nextInt(gridHeight)) {
                        totalBlocks = GameRandom.rand.nextInt(gridWidth);
                    }
                    // The first four enemies use the level's theme; the rest draw any theme up to
                    // it, and level 42 draws from 8 to 14 instead.
                    if (x <= 3) {
                        placeTile(gb, totalBlocks, centerX, theme);
                    } else if (level != 42) {
                        placeTile(gb, totalBlocks, centerX, GameRandom.rand.nextInt(theme + 1));
                    } else {
                        placeTile(gb, totalBlocks, centerX, GameRandom.rand.nextInt(7) + 8);
                    }
                }
                // Levels 40 and 41 add the same number again, all of type 14.
                if (level >= 40 && level < 42) {
                    for (x = 0; x < curLevel; ++x) {
                        for (totalBlocks = GameRandom.rand.nextInt(gridWidth), centerX = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(totalBlocks, centerX, -1, false, false) || totalBlocks <= 2 && centerX <= 2; centerX = GameRandom.rand.nextInt(gridHeight)) {
                            totalBlocks = GameRandom.rand.nextInt(gridWidth);
                        }
                        placeTile(gb, totalBlocks, centerX, 14);
                    }
                }
                if (level == 42) {
                    // These two results are discarded, but the draws keep the GameRandom sequence,
                    // and so the position found below, as it is.
                    GameRandom.rand.nextInt(gridWidth);
                    GameRandom.rand.nextInt(gridHeight);
                    x = GameRandom.rand.nextInt(gridWidth);
                    centerX = GameRandom.rand.nextInt(gridHeight);
                    while (true) {
                        // Rejects blocked cells and the top three rows of the left half; only one
                        // type-9 enemy is placed before returning.
                        if (!gb.isPassable(x, centerX, -1, false, false) || x <= gridWidth / 2 && centerX <= 2) {
                            x = GameRandom.rand.nextInt(gridWidth);
                            centerX = GameRandom.rand.nextInt(gridHeight);
                            continue;
                        }
                        gb.enemies.spawnEnemy((byte) 9, x, centerX, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds levels above 42: theme and stage come from shuffled tables per group of three levels,
     * and the grid shape from the level modulo 3.
     */
    private static void buildEndlessLevel(GameBoard gb, int level) {
        if (themeRolls == null || blockRolls == null) {
            themeRolls = new ShuffledIndexTable(16, 8);
            blockRolls = new ShuffledIndexTable(15, 8);
        }
        // Levels 43 to 45 share index 14, and 46 to 48 share index 15.
        theme = themeRolls.valueAt((level - 1) / 3);
        // Every 42nd level uses stage 13.
        if (level % 42 == 0) {
            gb.stage = 13;
        } else {
            gb.stage = blockRolls.valueAt((level - 1) / 3);
        }
        GameRandom.seed(19861003 + level);
        if (rng == null) {
            rng = new Random();
        }

        int gridWidth;
        int gridHeight;
        int x;
        int totalEnemies;
        int y;
        int i;
        if (gb.overview) {
            gridWidth = GameContext.screenWidth / 16 + 1;
            gridHeight = 11;
        } else {
            gridWidth = 11;
            gridHeight = 9;
            if (level % 42 == 0) {
                gridHeight = level / 42 - 2;
                gridHeight *= 5;
                gridHeight += 29;
                gridWidth = gridHeight;
            }

            // Every third level is 29 by 29; since 42 is a multiple of 3, this also covers every
            // 42nd level.
            if (level % 3 == 0) {
                gridWidth = 29;
                gridHeight = 29;
            } else {
                // With level above 42 the addition always passes the cap: remainder 1 gives 29 by
                // 9, and remainder 2 gives 11 by 29.
                if (level % 3 == 1) {
                    gridWidth += level;
                    if (gridWidth > 29) {
                        gridWidth = 29;
                    }
                } else {
                    gridHeight += level;
                    if (gridHeight > 29) {
                        gridHeight = 29;
                    }
                }

                if (gridWidth % 2 == 0) {
                    ++gridWidth;
                }

                if (gridHeight % 2 == 0) {
                    ++gridHeight;
                }
            }
        }

        buildGrid(gb, level, gridWidth, gridHeight);
        int type;
        int total;
        // Levels above 168 whose (level - 1) mod 42 is a multiple of 5, such as 169 or 174, get 50
        // tile-21 cells and 25 tile-20 cells, and no enemies are placed here.
        if (level > 168 && (level - 1) % 42 % 5 == 0) {
            for (i = 0; i < 50; ++i) {
                for (x = GameRandom.rand.nextInt(gridWidth), y = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(x, y, -1, false, false) || x <= 2 && y <= 2; y = GameRandom.rand.nextInt(gridHeight)) {
                    x = GameRandom.rand.nextInt(gridWidth);
                }

                gb.tiles[y][x] = 21;
                gb.tileData[y][x] = (byte) 13;
            }

            for (totalEnemies = 0; totalEnemies < 25; ++totalEnemies) {
                for (x = GameRandom.rand.nextInt(gridWidth), y = GameRandom.rand.nextInt(gridHeight); gb.tiles[y][x] != 2 || gb.tileData[y][x] != 0; y = GameRandom.rand.nextInt(gridHeight)) {
                    x = GameRandom.rand.nextInt(gridWidth);
                }

                gb.tiles[y][x] = 20;
                // Nested draws choose data 1, 2 or 13 for each tile-20 cell.
                if (GameRandom.chance()) {
                    if (GameRandom.chance()) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                } else {
                    type = 13;
                }

                gb.tileData[y][x] = (byte) type;
            }

            gb.enemies.reset(100);
        } else {
            // Otherwise 18 enemies go onto a board with room for 100.
            totalEnemies = 100;
            gb.enemies.reset(totalEnemies);
            total = 18;
            int count;
            for (i = 0; i < total; ++i) {

                for (x = GameRandom.rand.nextInt(gridWidth), y = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(x, y, -1, false, false) || x <= 2 && y <= 2; y = GameRandom.rand.nextInt(gridHeight)) {
                    x = GameRandom.rand.nextInt(gridWidth);
                }

                // The first eleven use the level theme while it is below 15; the rest draw 0 to
                // 14, or 8 to 14 on every 42nd level.
                if (i <= 10 && theme < 15) {
                    placeTile(gb, x, y, theme);
                } else if (level % 42 != 0) {
                    placeTile(gb, x, y, GameRandom.rand.nextInt(15));
                } else {
                    placeTile(gb, x, y, GameRandom.rand.nextInt(7) + 8);
                }
            }

            // Every 42nd level adds level / 42 type-9 enemies in the lower-right part of the grid;
            // level 84 gets two.
            if (level % 42 == 0) {
                for (count = 0; count < level / 42; ++count) {
                    x = gridWidth / 2 + GameRandom.rand.nextInt(gridWidth / 2);

                    for (y = gridHeight / 2 + GameRandom.rand.nextInt(gridHeight / 2); !gb.isPassable(x, y, -1, false, false) || x <= gridWidth / 2 && y <= 2; y = gridHeight / 2 + GameRandom.rand.nextInt(gridHeight / 2)) {
                        x = gridWidth / 2 + GameRandom.rand.nextInt(gridWidth / 2);
                    }

                    gb.enemies.spawnEnemy((byte) 9, x, y, true);
                }
            }

            // Extra count on every third level: level / 42 normally, or 20 for theme 2; level 90
            // gives 2.
            count = theme != 2 ? level / 42 : 20;
            if (level % 3 == 0) {
                total = count;

                for (i = 0; i < total; ++i) {
                    x = gridWidth / 2 + GameRandom.rand.nextInt(gridWidth / 2);

                    for (y = gridHeight / 2 + GameRandom.rand.nextInt(gridHeight / 2); !gb.isPassable(x, y, -1, false, false) || x <= gridWidth / 2 && y <= 2; y = gridHeight / 2 + GameRandom.rand.nextInt(gridHeight / 2)) {
                        x = gridWidth / 2 + GameRandom.rand.nextInt(gridWidth / 2);
                    }

                    // For theme 2 both calls turn the cell into tile 8, since placeTile treats
                    // type 2 as a tile change; themes of 15 and above spawn a bomb instead.
                    if (theme == 2) {
                        placeTile(gb, x, y, theme, false, false);
                    }

                    if (theme < 15) {
                        placeTile(gb, x, y, theme, false, true);
                    } else {
                        gb.enemies.spawnBomb(x, y);
                    }
                }
            }

            // Above level 84, updateSpawns gets 15 timed rounds, or 5 for themes 7 and 13, one
            // every 51 ticks.
            if (level > 84) {
                if (theme != 7 && theme != 13) {
                    spawnsLeft = 15;
                } else {
                    spawnsLeft = 5;
                }

                spawnInterval = 50;
            }

            // Above level 126, 50 or 25 passable cells become tile 22, depending on whether the
            // level is a multiple of 3.
            if (level > 126) {
                if (level % 3 == 0) {
                    i = 50;
                } else {
                    i = 25;
                }

                for (count = 0; count < i; ++count) {
                    for (x = GameRandom.rand.nextInt(gridWidth), y = GameRandom.rand.nextInt(gridHeight); !gb.isPassable(x, y, -1, false, false) || x <= 2 && y <= 2; y = GameRandom.rand.nextInt(gridHeight)) {
                        x = GameRandom.rand.nextInt(gridWidth);
                    }

                    gb.tiles[y][x] = 22;
                    gb.tileData[y][x] = 0;
                }
            }
        }
    }

    /**
     * Sizes the board, fills terrain from GameRandom, and hides two things under tile-2 cells
     * using rng; the caller must have seeded GameRandom and created rng.
     */
    private static void buildGrid(GameBoard gb, int level, int gridWidth, int gridHeight) {
        gb.cols = gridWidth;
        gb.rows = gridHeight;
        gb.allocateGrids(gridWidth, gridHeight);
        gb.pixelWidth = gridWidth * 16;
        gb.pixelHeight = gridHeight * 16;
        for (int y = 0; y < gridHeight; ++y) {
            for (int x = 0; x < gridWidth; ++x) {
                // Odd-odd cells take one of two fixed tiles; other cells may become tile 2, except
                // those with both coordinates at most 1, around the player's start at (0, 0).
                if (x % 2 == 1 && y % 2 == 1) {
                    if (GameRandom.chance()) {
                        gb.tiles[y][x] = 1;
                    } else {
                        gb.tiles[y][x] = 10;
                    }
                } else if (GameRandom.chance() && (x > 1 || y > 1)) {
                    gb.tiles[y][x] = 2;
                } else {
                    gb.tiles[y][x] = 0;
                }
                gb.tileData[y][x] = 0;
                gb.flowDirections[y][x] = -1;
            }
        }
        int itemX;
        int itemY;
        // The search starts at (0, 0), which is never tile 2, so it always redraws until it finds
        // a tile-2 cell with no data; draws come from rng, so these spots are not fixed by the
        // level seed and do not advance GameRandom.
        for (itemX = 0, itemY = 0; gb.tiles[itemY][itemX] != 2 || gb.tileData[itemY][itemX] != 0; itemY = rng.nextInt(gridHeight)) {
            itemX = rng.nextInt(gridWidth);
        }

        // The first cell gets data 6 and keeps tile 2.
        gb.tileData[itemY][itemX] = 6;
        // Starting from that cell, which now has data 6, forces a fresh draw and so a different
        // second cell.
        for (; gb.tiles[itemY][itemX] != 2 || gb.tileData[itemY][itemX] != 0; itemY = rng.nextInt(gridHeight)) {
            itemX = rng.nextInt(gridWidth);
        }

        // On difficulty 2 the item cell keeps tile 2; otherwise it becomes tile 20.
        if (gb.player.game.difficulty != 2) {
            gb.tiles[itemY][itemX] = 20;
        }
        byte item;
        // Level 3 takes presetBlocks[2]; level 11 and later draw from 8 to 11.
        if (level - 1 < presetBlocks.length) {
            item = presetBlocks[level - 1];
        } else {
            item = (byte) (GameRandom.rand.nextInt(4) + 8);
        }
        // A power-up the player already owns is replaced by a common item.
        if (item == 8 && gb.player.powerRemote || item == 9 && gb.player.invincible || item == 10 && gb.player.flamePass || item == 11 && gb.player.wallPass) {
            // For an owned power-up the item becomes 1 if the draw succeeds while maxBombs is
            // below 9; otherwise it becomes 2 while firePower is below 9, else 13.
            if (!GameRandom.chance() || gb.player.maxBombs >= 9) {
                item = gb.player.firePower < 9 ? (byte) 2 : (byte) 13;
            } else {
                item = 1;
            }
        }
        gb.tileData[itemY][itemX] = item;
        // The player starts in the top-left cell that the terrain pass kept clear.
        gb.player.startX = 0;
        gb.player.startY = 0;
    }

    public static int getProgress() {
        // Counts timed spawns from the 9999 start, times 5: after 9 spawns spawnsLeft is 9990 and
        // progress is 45.
        return (9999 - spawnsLeft) * 5;
    }

    public static void placeTile(GameBoard gb, int x, int y, int type) {
        placeTile(gb, x, y, type, false, false);
    }

    /**
     * Spawns the enemy kind that type maps to at (x, y). Types above 14 act as 14, types 8 to 14
     * reuse earlier kinds with the spawn flag set, and type 2 instead turns the cell into tile 8
     * and returns before the freeze and kaboom steps.
     */
    public static void placeTile(GameBoard gb, int x, int y, int type, boolean freeze, boolean kaboom) {
        boolean isEnemy = true;
        type = Math.min(type, 14);
        switch (type) {
            case 0:
                gb.enemies.spawnEnemy((byte) 8, x, y, false);
                break;
            case 1:
                gb.enemies.spawnEnemy((byte) 2, x, y, false);
                break;
            case 2:
                isEnemy = false;
                gb.tiles[y][x] = 8;
                gb.tileData[y][x] = 0;
                break;
            case 3:
                gb.enemies.spawnEnemy((byte) 4, x, y, false);
                break;
            case 4:
                gb.enemies.spawnEnemy((byte) 1, x, y, false);
                break;
            case 5:
                gb.enemies.spawnEnemy((byte) 7, x, y, false);
                break;
            case 6:
                gb.enemies.spawnEnemy((byte) 3, x, y, false);
                break;
            case 7:
                gb.enemies.spawnEnemy((byte) 5, x, y, false);
                break;
            case 8:
                gb.enemies.spawnEnemy((byte) 4, x, y, true);
                break;
            case 9:
                gb.enemies.spawnEnemy((byte) 8, x, y, true);
                break;
            case 10:
                gb.enemies.spawnEnemy((byte) 1, x, y, true);
                break;
            case 11:
                gb.enemies.spawnEnemy((byte) 7, x, y, true);
                break;
            case 12:
                gb.enemies.spawnEnemy((byte) 3, x, y, true);
                break;
            case 13:
                gb.enemies.spawnEnemy((byte) 5, x, y, true);
                break;
            case 14:
                gb.enemies.spawnEnemy((byte) 2, x, y, true);
        }

        if (!isEnemy) {
            return;
        }
        // freeze marks the entity under the board's cursor as giving no score; the bounds check
        // skips it when the cursor is out of range.
        if (freeze) {
            Board entities = gb.enemies;
            if (entities.cursor >= 0 && entities.cursor < entities.enemyCount) {
                entities.sprites[entities.cursor].noScore = true;
            }
        }

        if (kaboom) {
            gb.enemies.enableKaboom();
        }

        // On endless boards, once 37 timed spawns have happened (spawnsLeft below 9963), every
        // enemy placement also enables kaboom.
        if (gb.endless && spawnsLeft < 9963) {
            gb.enemies.enableKaboom();
        }

    }

    /**
     * Called each tick: counts ticks toward the next timed spawn, then on endless boards applies
     * random upgrades whose chances depend on how many spawns have happened.
     */
    public static void updateSpawns(GameBoard level) {
        // Runs on campaign boards past level 84 and on all endless boards, until spawnsLeft
        // reaches 0.
        if (spawnsLeft > 0 && (currentLevel > 84 || level.endless)) {
            ++spawnTimer;
            if (spawnTimer > spawnInterval) {
                spawnTimer = 0;
                // The round counts down even when no cell is found below.
                --spawnsLeft;

                int x;
                int y;
                int attempts;
                // Up to 100 draws for a passable tile-0 cell outside a box of half the view around
                // the player, with view pixels turned into tiles by 16: a 320-pixel view excludes
                // columns within 9 of the player.
                for (attempts = 0, x = GameRandom.rand.nextInt(level.cols), y = GameRandom.rand.nextInt(level.rows); attempts < 100 && (!level.isPassable(x, y, -1, false, false) || Math.abs(x - level.player.tileX) < level.viewWidth / 2 / 16 && Math.abs(y - level.player.tileY) < level.viewHeight / 2 / 16 || level.tiles[y][x] != 0); y = GameRandom.rand.nextInt(level.rows)) {
                    ++attempts;
                    x = GameRandom.rand.nextInt(level.cols);
                }

                if (attempts < 100) {
                    // Type 2 makes placeTile turn the cell into tile 8.
                    placeTile(level, x, y, 2);
                }
            }
        }

        // After 61 spawns (spawnsLeft below 9939), each call may upgrade enemies.
        if (level.endless && spawnsLeft < 9939) {
            if (rng == null) {
                rng = new Random();
            }
            int i;
            if (rng.nextInt(2) == 0) {
                Board entities = level.enemies;
                // RandomTable picks the slot; slots of type 0 are skipped.
                i = RandomTable.nextValue() % entities.enemyCount;
                if (entities.sprites != null && entities.sprites[i] != null && entities.sprites[i].type != 0) {
                    entities.sprites[i].elite = true;
                }
            }

            Board entities;
            int posX;
            int posY;
            byte animFrame;
            byte type;
            byte direction;
            byte lastDirection;
            byte moveCost;
            int hitPoints;
            // After 97 spawns (below 9903), a coin flip turns a random slot into type 9 in place,
            // keeping its position, frame, direction, mode and remaining steps.
            if (spawnsLeft < 9903 && rng.nextInt(2) == 0) {
                entities = level.enemies;
                i = RandomTable.nextValue() % entities.enemyCount;
                if (entities.sprites != null && entities.sprites[i] != null && entities.sprites[i].type != 0) {
                    posX = entities.sprites[i].x;
                    posY = entities.sprites[i].y;
                    animFrame = entities.sprites[i].frame;
                    // The values held in type and moveCost come from Board's tables at index 9,
                    // and health becomes half of moveCosts[9].
                    type = Board.moveSteps[9];
                    direction = entities.sprites[i].dir;
                    lastDirection = entities.sprites[i].mode;
                    moveCost = (byte) (Board.moveCosts[9] / 2);
                    hitPoints = entities.sprites[i].stepsLeft;
                    // Rechecks the slot before writing; moveState, the animation counters, hurt
                    // cooldown and flags are reset, and the entity is made elite.
                    if (i >= 0 && i < entities.enemyCount && entities.sprites != null && entities.sprites[i] != null && entities.sprites[i].type != 0) {
                        entities.sprites[i].type = 9;
                        entities.sprites[i].x = posX;
                        entities.sprites[i].y = posY;
                        entities.sprites[i].frame = animFrame;
                        entities.sprites[i].moveState = 2;
                        entities.sprites[i].setType(type);
                        entities.sprites[i].dir = direction;
                        entities.sprites[i].mode = lastDirection;
                        entities.sprites[i].health = moveCost;
                        entities.sprites[i].stepsLeft = hitPoints;
                        entities.sprites[i].deathFrame = 0;
                        entities.sprites[i].anim = 0;
                        entities.sprites[i].elite = true;
                        entities.sprites[i].hurtCooldown = 0;
                        entities.sprites[i].noScore = false;
                        entities.sprites[i].passesWalls = false;
                    }
                }
            }

            // A 1 in 20 chance per call to put a tile-21 cell with data 13 out of the player's
            // view, as the weekly board does at build time.
            if (rng.nextInt(20) == 0) {
                int x;
                int y;
                int attempts;
                for (attempts = 0, x = GameRandom.rand.nextInt(level.cols), y = GameRandom.rand.nextInt(level.rows); attempts < 100 && (!level.isPassable(x, y, -1, false, false) || Math.abs(x - level.player.tileX) < level.viewWidth / 2 / 16 && Math.abs(y - level.player.tileY) < level.viewHeight / 2 / 16); y = GameRandom.rand.nextInt(level.rows)) {
                    ++attempts;
                    x = GameRandom.rand.nextInt(level.cols);
                }

                if (attempts < 100) {
                    level.tiles[y][x] = 21;
                    level.tileData[y][x] = (byte) 13;
                }
            }
        }
    }

    // Moves the date to the last millisecond of its week and returns the time left until then.
    public static Calendar endOfWeek(Calendar date) {
        // next is built from the current clock rather than from date; only the fields set below
        // are changed.
        Calendar next = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so a Wednesday (4) is 3 days from the end
        // and a Saturday is 0.
        int daysUntilEnd = 7 - date.get(Calendar.DAY_OF_WEEK);
        next.set(Calendar.DAY_OF_MONTH, 1 + daysUntilEnd);
        next.set(Calendar.HOUR_OF_DAY, 23 - date.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, 59 - date.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 59 - date.get(Calendar.SECOND));
        next.set(Calendar.MILLISECOND, 999 - date.get(Calendar.MILLISECOND));
        // Each add rolls over month and year ends as needed.
        for (int i = 0; i < daysUntilEnd; ++i) {
            date.add(Calendar.DATE, 1);
        }
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        return next;
    }

    public static int getTheme() {
        return theme;
    }
}
