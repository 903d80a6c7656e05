/*
 * Manages the pool of enemy and bomb sprites for a level and chooses how they move on the tile
 * grid. reset builds a fixed-size pool of free slots, spawnEnemy and spawnBomb fill the first free
 * slot at or after cursor, and chooseMove picks a direction from passability checks on the level,
 * sometimes heading for the player in a clear line. A sprite with type 0 is a free slot; player
 * and level must be set before the movement methods run. Per-type clock frame and starting health
 * come from the static tables indexed by type.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.render.Asset;

public final class Board {

	/**
	 * Pool size; sprite indices run from 0 to enemyCount - 1, and zero means nothing can spawn.
	 */
	int enemyCount;
    /**
     * Index of the slot filled last; the free-slot search starts here, so slots freed below it are
     * not reused until reset.
     */
    int cursor;
    public Sprite[] sprites;
    public GameBoard level;
    public PlayerState player;
    Asset[] skeletons;
    Asset[] slimes;
    Asset[] toads;
    Asset[] toadbs;
    Asset[] slimeAb;
    Asset[] trolls;
    Asset[] skulls;
    Asset[] slimeAa;
    Asset[] bosses;
    int offsetX;
    int offsetY;
    public int spawnCount;
    private int spawnIndex;
    /**
     * Scratch flags for straight, first side, other side and reverse, filled by chooseMoveBasic on
     * each call.
     */
    boolean[] canMove;
    
	/**
	 * Indexed by sprite type 1 to 9, with 9 for bombs: moveSteps becomes the sprite clock's frame
	 * and moveCosts its starting health.
	 */
	public static final byte[] moveSteps = {0, 4, 2, 3, 1, 2, 0, 3, 2, 2};
	public static final byte[] moveCosts = {0, 3, 1, 3, 2, 2, 0, 3, 1, 23};
	public static final int[] tileScores = {0, 7, 5, 30, 8, 20, 0, 20, 10, 1000};
	
	public Board() {
		this.canMove = new boolean[4];
        reset(25);
        loadSprites();
	}

    public final void reset(int maxEnemies) {
    	int ri = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
    	
        // The pool is left empty when the check value does not match
        this.enemyCount = (this.player != null && this.player.game.debugMode ? -1 : ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[ri]))
                != ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[ri]) ? maxEnemies - maxEnemies : maxEnemies;
        // Every new slot starts with type 0, which spawnAt treats as free.
        this.sprites = new Sprite[this.enemyCount];
        for (int i = 0; i < this.enemyCount; i++) {
            this.sprites[i] = new Sprite(this);
        }
        for (int i2 = 0; i2 < this.enemyCount; i2++) {
            this.sprites[i2].type = 0;
        }
        // Search cursor and counters restart, so spawning begins at slot 0.
        this.spawnIndex = 0;
        this.cursor = 0;
        this.spawnCount = 0;
    }

    /**
     * Loads three frames each for slimes, toadbs and the two slime variants and twelve for the
     * other kinds; Scene.loadSprite also registers each found frame with the sprite renderer.
     */
    private void loadSprites() {
        this.slimes = new Asset[3];
        this.toadbs = new Asset[3];
        this.slimeAa = new Asset[3];
        this.slimeAb = new Asset[3];
        for (int i = 0; i < 3; i++) {
            this.slimes[i] = Scene.loadSprite("enemies/slime" + i);
            this.toadbs[i] = Scene.loadSprite("enemies/toadb" + i);
            this.slimeAa[i] = Scene.loadSprite("enemies/slimeaa" + i);
            this.slimeAb[i] = Scene.loadSprite("enemies/slimeab" + i);
        }
        this.toads = new Asset[12];
        this.skeletons = new Asset[12];
        this.skulls = new Asset[12];
        this.trolls = new Asset[12];
        this.bosses = new Asset[12];
        for (int i2 = 0; i2 < 12; i2++) {
            this.toads[i2] = Scene.loadSprite("enemies/toad" + i2);
            this.skeletons[i2] = Scene.loadSprite("enemies/skeleton" + i2);
            this.skulls[i2] = Scene.loadSprite("enemies/skull" + i2);
            this.trolls[i2] = Scene.loadSprite("enemies/troll" + i2);
            this.bosses[i2] = Scene.loadSprite("enemies/boss" + i2);
        }
    }

    public final int spawnEnemy(byte type, int tx, int ty, boolean fast) {
        // Tiles become pixels at 16 per tile; a fast enemy gets one extra health, e.g. type 1
        // starts with 4 instead of 3. The fast flag ends up in elite, while passesWalls stays
        // false.
        return spawnAt(type, tx * 16, ty * 16, moveSteps[type], !fast ? moveCosts[type] : (byte)(moveCosts[type] + 1), fast, false);
    }

    public final int spawnBomb(int tx, int ty) {
        // Bombs use type 9 with health 23 / 2 = 11, elite off and passesWalls on.
        return spawnAt((byte) 9, tx * 16, ty * 16, moveSteps[9], (byte) (moveCosts[9] / 2), false, true);
    }

	/**
	 * Returns the slot index, or -1 when no free slot lies between cursor and the end of the pool;
	 * callers must check for -1 before indexing sprites.
	 */
	private int spawnAt(byte type, int px, int py, byte animFrame, byte cost, boolean active, boolean fast) {
        int idx = this.cursor;
        while (idx < this.enemyCount && this.sprites[idx].type != 0) {
            idx++;
        }
        if (idx == this.enemyCount) {
            return -1;
        }
        this.sprites[idx].type = type;
        this.sprites[idx].x = px;
        this.sprites[idx].y = py;
        this.sprites[idx].frame = 0;
        // All per-sprite fields are rewritten so nothing carries over from a sprite that used the
        // slot before.
        this.sprites[idx].moveState = 2;
        this.sprites[idx].setType(animFrame);
        this.sprites[idx].dir = 0;
        this.sprites[idx].mode = 6;
        this.sprites[idx].health = cost;
        this.sprites[idx].stepsLeft = 0;
        this.sprites[idx].deathFrame = 0;
        this.sprites[idx].anim = 0;
        this.sprites[idx].elite = active;
        this.sprites[idx].hurtCooldown = 0;
        this.sprites[idx].noScore = false;
        this.sprites[idx].passesWalls = fast;
        // cursor now points at this slot, which enableKaboom acts on.
        this.cursor = idx;
        return idx;
    }

    public final void enableKaboom() {
        // Works on the slot at cursor, usually the sprite spawned last; with an empty pool the
        // range check skips it. It sets passesWalls and health 11, as spawnBomb does.
        if (this.cursor >= 0 && this.cursor < this.enemyCount) {
            this.sprites[this.cursor].passesWalls = true;
            this.sprites[this.cursor].health = (byte) (moveCosts[9] / 2);
        }
    }

    final byte chooseMove(int tx, int ty, byte currentDir, boolean passWalls, boolean avoidBombs) {
        byte result = chooseMoveBasic(tx, ty, currentDir, passWalls, avoidBombs);
        // The re-roll chance is 25 percent per unit of lives minus bombTimer, e.g. 3 and 1 give a
        // test against 50.
        if (RandomTable.nextValue() % 100 < (this.player.lives - this.player.bombTimer.getValue()) * 25) {
            for (int i = 0; i < 3; i++) {
                // Up to three times, a direction that heads toward the player within 7 columns or
                // 5 rows is chosen again.
                if ((Math.abs(this.player.tileX - tx) < 7 && ((this.player.tileX < tx && result == 1) || (this.player.tileX > tx && result == 3))) || (Math.abs(this.player.tileY - ty) < 5 && ((this.player.tileY < ty && result == 2) || (this.player.tileY > ty && result == 0)))) {
                    result = chooseMoveBasic(tx, ty, currentDir, passWalls, avoidBombs);
                }
            }
        }
        return result;
    }

    /**
     * When avoidBombs is set, a clear straight line to the player wins, then reversing; otherwise
     * it prefers straight ahead, then one side, the other side and reverse, with a random choice
     * of which side comes first, and returns -1 when all four are blocked.
     */
    private byte chooseMoveBasic(int tx, int ty, byte currentDir, boolean passWalls, boolean avoidBombs) {
        byte result;
        if (avoidBombs) {
            byte turnDir = getTurnTowardPlayer(tx, ty);
            if (turnDir != -1) {
                return turnDir;
            }
            if (canStep(tx, ty, rotateDirection(currentDir, 2), -1, passWalls)) {
                return rotateDirection(currentDir, 2);
            }
        }
        int sign;
        if (RandomTable.nextValue() % 2 == 0) {
            sign = 1;
        } else {
            sign = -1;
        }
        this.canMove[0] = canStep(tx, ty, currentDir, -1, passWalls);
        this.canMove[1] = canStep(tx, ty, rotateDirection(currentDir, sign), -1, passWalls);
        this.canMove[2] = canStep(tx, ty, rotateDirection(currentDir, -sign), -1, passWalls);
        this.canMove[3] = canStep(tx, ty, rotateDirection(currentDir, 2), -1, passWalls);
        if (!this.canMove[0]) {
            if (!this.canMove[1]) {
                if (!this.canMove[2]) {
                    if (!this.canMove[3]) {
                        result = -1;
                    } else {
                        result = rotateDirection(currentDir, 2);
                    }
                } else {
                    result = rotateDirection(currentDir, -sign);
                }
            } else {
                result = rotateDirection(currentDir, sign);
            }
        } else if (this.canMove[1] && RandomTable.nextValue() % 4 == 0) {
            result = rotateDirection(currentDir, sign);
        } else if (!this.canMove[2] || RandomTable.nextValue() % 4 != 0) {
            result = currentDir;
        } else {
            result = rotateDirection(currentDir, -sign);
        }
        return result;
    }

    /**
     * Directions 0 to 3 wrap once, e.g. 3 + 2 gives 1 and 0 - 1 gives 3, so amount must stay
     * within -4 to 4.
     */
    private static byte rotateDirection(byte currentDir, int amount) {
        byte newDir = (byte) (currentDir + amount);
        if (newDir > 3) {
            newDir = (byte) (newDir - 4);
        }
        if (newDir < 0) {
            newDir = (byte) (newDir + 4);
        }
        return newDir;
    }

    /**
     * Returns the direction to the player when both share a column or row and every tile between
     * them, ends included, is passable; otherwise -1, also on the same tile, in overview mode or
     * when deadState is 2.
     */
    final byte getTurnTowardPlayer(int srcTx, int srcTy) {
        byte turnDir = -1;
        if (!this.level.overview && this.player.deadState != 2) {
            if (this.player.tileX == srcTx) {
                if (this.player.tileY != srcTy) {
                    // Direction 2 steps toward smaller y and 0 toward larger y, matching canStep.
                    byte dirY = 2;
                    int minY = this.player.tileY;
                    int maxY = srcTy;
                    if (this.player.tileY > srcTy) {
                        dirY = 0;
                        maxY = this.player.tileY;
                        minY = srcTy;
                    }
                    for (int iy = minY; iy <= maxY; iy++) {
                        if (!this.level.isPassable(srcTx, iy, -1, false, false)) {
                            return (byte) -1;
                        }
                    }
                    turnDir = dirY;
                }
            } else if (this.player.tileY == srcTy) {
                int minX = this.player.tileX;
                int maxX = srcTx;
                // Direction 1 steps toward smaller x and 3 toward larger x.
                turnDir = 1;
                if (this.player.tileX > srcTx) {
                    turnDir = 3;
                    maxX = this.player.tileX;
                    minX = srcTx;
                }
                for (int ix = minX; ix <= maxX; ix++) {
                    if (!this.level.isPassable(ix, srcTy, -1, false, false)) {
                        return (byte) -1;
                    }
                }
            }
        }
        return turnDir;
    }

    /**
     * True only when the neighbouring tile in dir is passable for enemyType and not covered; a dir
     * of -1 means no move and gives false.
     */
    final boolean canStep(int tx, int ty, int dir, int enemyType, boolean avoidBombs) {
        boolean result = false;
        int dx;
        if (dir == -1) {
            return false;
        }
        if (dir == 3) {
            dx = 1;
        } else if (dir == 1) {
            dx = -1;
        } else {
            dx = 0;
        }
        int dy;
        if (dir == 0) {
            dy = 1;
        } else if (dir == 2) {
            dy = -1;
        } else {
            dy = 0;
        }
        if (this.level.isPassable(tx + dx, ty + dy, enemyType, avoidBombs, false) && !this.level.isCovered(tx + dx, ty + dy)) {
            result = true;
        }
        return result;
    }
}
