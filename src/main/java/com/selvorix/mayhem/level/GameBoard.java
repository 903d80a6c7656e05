/*
 * Runs one tile-based bomb level. It keeps a grid of byte tile codes and a parallel byte grid of
 * per-cell data such as fuses, counters, rewards and switch bits. It also holds a fixed pool of 28
 * moving blast entities and reads the enemy sprites held by the Board in enemies. Each call to
 * update first moves enemies pixel by pixel. Only on calls where frameTimer ticks does it then
 * apply the game rules in a fixed order: enemy decisions and damage, per-cell timers and bombs,
 * blast movement, exit opening and bonus rewards. Blasts change cells only through explodeTile,
 * which also reports whether the blast stops there, and render draws from the same grids using the
 * view size stored by setViewport.
 */
package com.selvorix.mayhem.level;

import android.os.SystemClock;

import com.selvorix.mayhem.FrameTimer;
import com.selvorix.mayhem.Input;
import com.selvorix.mayhem.engine.ShuffledIndexTable;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.GlState;
import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.AdManager;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.SpriteBatch;

import java.lang.reflect.Array;

public final class GameBoard {
    Asset doorOpenSprite;
    Asset chestSprite;
    Asset treasureSprite;
    Asset[] wallSprites;
    Asset[] bombSprites;
    Asset[] specialBombSprites;
    Asset[] flameSprites;
    Asset[] burstSprites;
    Asset[] flameEndSprites;
    Asset powerSprite;
    Asset toughBlockSprite;
    Asset spawnerSprite;
    Asset[] gateSprites;
    Asset[] hudIcons;
    Asset[] switchSprites;
    Asset[] powerIcons;
    Asset[] switchGateSprites;
    Asset barrelSprite;
    /**
     * Uptime in milliseconds, stamped by placeBomb and igniteTile on the bomb's cell and indexed
     * [y][x] like every grid here.
     */
    long[][] bombTimes;
    /**
     * One-shot flags for the three bonus rewards (data 16, 17 and 18). allocateGrids clears them,
     * so each bonus can be earned once per grid allocation.
     */
    private boolean noKillBonusGiven;
    private boolean borderBonusGiven;
    private boolean lineBonusGiven;
    /**
     * Per-cell flame overlay counter. It is set to 1 to start, raised by one per timed tick and
     * wrapped to 0 on reaching 11, and render shows flameEndSprites while it is between 2 and 10.
     */
    private byte[][] flameTimers;
    /**
     * Sprites for treasure tiles whose data is 16, 17 or 18, in that order.
     */
    private Asset[] bonusSprites;
    /**
     * Lower bound for the free-slot scan in spawnEntity, so no slot below it is free. spawnEntity
     * moves it to the slot it just filled, releaseEntity lowers it to a freed slot, and
     * clearEntities resets it to 0.
     */
    int firstFreeEntity;
    /**
     * Visible play area in pixels, set by setViewport. render derives scrolling, culling and the
     * sound hearing range from it.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Bombs currently on their fuse. placeBomb raises it and refuses once it reaches
     * player.maxBombs, and update lowers it when a fuse reaches 0; igniteTile converts a bomb that
     * was already counted, so it leaves the count alone.
     */
    int activeBombs;
    /**
     * Tile code per cell, indexed [y][x]. Codes up to 22 are looked up in passable, and codes
     * above 100 are bombs whose fuse sits in tileData.
     */
    public byte[][] tiles;
    /**
     * Per-cell value whose meaning depends on the tile code: fuse ticks for bombs, an age counter
     * for flame tile 4, a reward code for tiles 5 and 21, a hit count for tile 10, a timer for
     * tiles 12 and 13, a spawn counter for tile 8, and switch bits for tiles 14 to 19. Data 6
     * under a brick marks the hidden door.
     */
    byte[][] tileData;
    /**
     * Enemies write 2 into the cell under their centre on every update call, and each timed tick
     * lowers it by one, so the mark fades over two timed ticks after the enemy leaves; isCovered
     * and isFloorFree read it.
     */
    byte[][] occupied;
    /**
     * Direction per cell, 0 to 3 or -1. Type 7 enemies follow it and the bonus checks read it, and
     * it is wiped to -1 when the exit opens.
     */
    public byte[][] flowDirections;
    /**
     * Set when goalType is 2 and nothing hostile remains. It turns door tile 6 into 7 and can let
     * the hidden-door brick break open.
     */
    boolean exitOpen;
    byte goalType;
    /**
     * Switch bits in force for the current timed tick. Blasts OR switch data into
     * pendingSwitchMask, and the next timed tick copies that here and clears it, so a switch hit
     * acts on gates for exactly one tick, one tick later.
     */
    int switchMask;
    int pendingSwitchMask;
    public PlayerState player;
    public Board enemies;
    Asset backgroundSprite;
    Asset[] brickSprites;
    Asset doorClosedSprite;
    String[] levelData = new String[]{"10;9;AAAAAAAAAAAKCKCKCKCKAAAAAAAAAAKCKCKCKCKAAAAAAAAAAAAKCKCKCKCKAAAAAAAAAAKCKCKCKCKAGAAAAAAAAAM5,6,5;1,6,4;4,4,3;9,3,2;5,2,4;9,0,6;M", "10;9;AAAAAAAAAAAKAKCKCKAKAAKAAKAAKAKAKAKGKAKAAAAAAAAAAAAKAKCKCKAKAAKAAKAAKAKAKAKAKAKAAAAAAAAAAAM2,5,2;8,5,2;8,1,2;2,1,2;5,7,5;5,0,5;5,4,6;1,2,4;7,2,4;7,6,4;1,6,4;M", "11;10;BAAAABAAAABBACAAKAACABAABBAAABBAAAABAABAABAABAAACBCAAABBAAACBCAAABAABAABAABAAUABBAGABBAABACAAKAACABBAAAABAAAABM5,2,6;10,6,1;0,6,1;0,3,2;10,3,2;7,1,2;3,1,2;3,6,2;7,6,2;2,4,4;8,4,4;M", "10;10;BACABBACABAAAAAAAAAABCBBCCBBCBAAAAAAAAAABAKABBAKABBAACBBCAABPAAAAAAAAABABBCCBBCBACAAAAAAQGBAAABBAAABM1,0,6;5,1,2;9,1,2;3,6,2;6,6,2;5,8,2;4,8,2;4,1,2;4,3,2;5,3,2;1,6,3;8,6,3;8,3,4;1,3,4;M", "10;10;AAAAAAAAAAABABABABABACAKAKACAAABABABABABACAKUKACAAABABABABABACAKAKACAAABABABABABAAAAAAAACCABABABABCHM0,0,6;9,2,2;9,4,2;9,6,2;6,9,2;4,9,2;2,9,2;2,6,5;4,6,5;6,6,5;2,2,4;4,2,4;6,2,4;M", "10;10;KAAACAAAAKAKABBBAPKAAAAAIAAKAAACAAAAAAAABCBCBCBCBAACKAAAACAAACAAIAAAABAAABBBAKAAAKAACAAAKAKUAACACAGKM1,0,6;9,1,2;9,8,2;0,8,2;0,1,2;0,3,4;0,5,3;5,0,4;8,2,5;6,5,5;5,9,5;3,9,5;M", "10;10;BABBBBBBABAAABABAAAAABAAACAABAAABBKBBBAABABAAAABABBCBAAGABABBABAAAABABAABBBBBBCAABACAACABAAAABBABAAAM9,9,6;0,9,1;1,0,7;8,0,8;1,3,8;9,3,8;4,1,3;5,9,2;2,8,2;4,5,4;3,5,2;6,5,2;6,4,7;M", "10;10;ABBABAKAABACAAAABBAAABBABAACAAABBCBABBABAIAABABBCACBBAGACAABABBABABBAAACAABABBABABBAAAKAAAAACABABBABM0,0,6;9,1,8;5,0,8;9,8,2;9,6,2;2,7,3;5,6,4;5,2,4;0,4,2;1,9,5;M", "10;10;UAAABBAAAIABAAKCAABAAABAAAABAAAAABAABAAGBCAABBAACBBKAPBBAAKBAAABAABAAAAABAAAABAAABAACKAABSAAAABBAAAAM0,9,6;9,1,1;3,0,1;8,9,2;4,6,2;4,3,2;7,3,3;9,6,4;0,3,4;7,0,7;6,9,8;0,1,8;M", "10;9;ACAAAAAACAABABBABABAAAACAACAAACBABABBABCAAACAGCAAACBABBABABCAAACAACAAAABABABBABAACAAAAAACAM4,4,6;7,6,8;7,2,8;2,2,8;2,6,8;M", "22;22;AAAABBBBBBBBBBBAAAAAAAAAAABAAAABBBBBBAAABAAAAAAACAAAABAAAABBBBBAAAAAAABAAAACAAAABAAAABBABBCBBAAAABAAAACAAAABBABAAAABBBBBAAAABAAAAQAABAAAABAAAABBBBBAAAABBBBAAAABAAAABAAABBBCBBBBBAAAABAAAAAABAABAAAABBBBBCBBAAAABAAAABAAAABBBBAAAABBABBBBAAQAAAABBBBAAAABAAAAAAAABAAAABBBBAAAABABABBBCBBBBCBBBBBAAAABAAAAACAAABAAAABBBBBCBBBAAAABABABAAAABBBBAAAABBBBBBAAUBAAAABBBBAAAABAAAABBBBBAAAABBBBAAAACAAAABAAAABBCBBBBBAAAABAAAACAAAABAAAAAAABBSBBAAAABAAAACAAAAABAAAABBBBBBBAAAABAAAAAAABBBBBBBBBBBBBBBAAAAM6,6,2;6,7,2;7,6,2;9,6,2;6,9,2;1,6,8;4,7,8;3,6,4;5,3,4;6,1,8;8,2,8;11,3,5;13,5,5;4,10,5;2,13,5;5,16,7;3,17,7;17,4,7;15,6,7;9,18,3;10,16,2;10,19,2;17,10,3;19,9,2;19,11,2;4,12,2;12,3,2;3,15,1;4,18,1;18,6,1;15,4,1;9,9,2;M", "17;17;AAAAAAAAAAAAAAAAAABABBBBABABBBBABAAAABAAAAAAAAABAAAABABABABBBBBABABAABABABAAAAABABABAABAAABBBABABAAABAABBBABAAAAABABBBAAAABAAABABAAABAAAABABABAAGAABABABAAAABAAABABAAABAAAABBBABAAAAABABBBAABAAABABABBBAAABAABABABAAAAABABABAABABABBBBBABABABAAAABAAAAAAAAABAAAABABBBBABABBBBABAAAAAAAAAAAAAAAAAAM8,9,6;4,14,8;12,14,8;12,8,8;12,2,8;4,2,8;4,8,8;8,4,8;8,12,8;2,11,4;2,5,4;14,5,4;14,11,4;16,16,4;16,0,4;0,0,4;0,16,4;2,9,2;2,7,2;14,7,2;14,9,2;M", "19;19;AAAAAAAAAAAAAAAAAAAABBBBBBBBBBBBSSBABAAABAAAAAABAAAAABAAABAQAAABABBAAAAABBBABABAABAAABABBAAABBABABABBAOABAAABBNBAAAABAABAAABBAOBAABAAABBAAABBBAQAABAUBAAAAABAABBAABBBBBBBABABAABBBBAGABAAABAAAAAABANABBAABABAAAAAABBBABAAQABBAAABAAAAAABABOABBAAABBBBABABAAABBBABAAABUABAAAAAAAAAAABAAABAABAAABABBABBBBBBBBBCBCBAAABAAABAAAAAAAAAAAABAAAAACABCBABABCBAAAABAAABAAAAAAAAAAAM11,13,6;15,6,2;14,6,2;14,7,2;14,14,2;15,14,2;15,13,2;10,16,8;14,18,8;17,18,8;17,10,4;14,16,4;8,17,4;18,6,1;1,5,1;4,3,1;7,4,1;5,8,1;11,6,1;11,2,1;5,18,1;4,14,4;4,10,4;0,11,8;0,16,8;2,14,8;9,0,1;2,0,1;MTs12,6:2,3;s6,12:13,1;s6,12:14,1;s7,5:10,7;s7,5:8,11;T", "10;15;AAAAAAAACAABABABBABAACAAAACAAAABABBBBABAAAACAAAACAABABBABABAACAAAAAAAABBCBBBBCBBAAAAAABAAAABABBABABAABAAAABAAAAAAABABBBCABBABABAAAAAAAAABAGABBBBBACAAAM3,2,6;5,8,4;0,11,8;0,6,8;1,0,8;6,0,8;9,6,8;5,12,7;2,11,7;9,4,8;M", "18;9;AABAAAAABAABABABAAAAAABBBAAAABAAABAABAABAAABAAABCBACAABABAAAAABABBAAABBABACAABAACAACABAACGBABAAAAABABBAAABBABAABAAABAAABCBACAAAAAABBBAAAABAAABAAAABAAAAABAABABABAAM9,0,1;8,6,1;10,6,1;6,0,1;3,7,1;6,4,4;4,3,4;5,3,8;5,5,8;4,5,8;6,3,8;17,5,5;17,3,5;14,1,5;14,7,5;0,0,6;M", "16;20;AAABAAABBAAABAAAAAACABAAAABACAOAAAABAAAAAAAABAAABBBBBBBAABBBBBBBAAAAAABAABAAAAAABBBBBBBSSBBBBBBBAAAAQAAAAAAQAAAAABABBAAAAAABBABAAAABACBAABCABAAAABBBACAAAACABBBAABAAABAAAABCBABAABAAABAAAABAAABAAQABBBBBBBBABAQAABAAAABAAAAACABAABAABABABABABABAABAAAABAAACAAABAABBBABBBBBBABBBAAAABOBAAAABOBAAAABABBBAAAABBBABAAAAAAAABBAAAAAAAM1,1,6;15,16,7;9,17,7;6,17,7;5,13,5;3,13,5;9,13,5;7,13,5;9,10,4;6,10,4;11,2,5;11,1,5;11,0,5;15,9,3;0,9,3;0,16,7;8,9,5;MTs14,1:8,5,7,5;s11,17:14,12,1,12;s4,17:11,6,4,6;T", "12;12;AABBAABBBAAAAAAAAAAACABABBAABBABCAOAAABBAAAACBBCAAACABABBAAAABACAAAACABAAABBBBAACAAAAAACAABABBNBBAACAAAABAAGBSBBABBABAAGAAABAAAABBNBUAUBBBAACAAAM0,0,6;9,0,1;11,0,1;11,2,1;4,3,8;7,5,8;7,8,8;0,6,8;11,5,8;6,10,7;1,8,7;7,11,1;MTc0,11:2;c2,11:8;s10,2:1,9;T", "11;20;AAAAAAAAAAABCBBOBBBBBAAAABABUAABAAAABABUAANAAUUBABOAABCCBBBSBBBBBAABAAAAABAAAABABAAABABAABAAABABAAAABOBAAABABBABAAABABAAAAKAAAAIBABABBBBKBBBAAAAAAAAAAQAAAABBCBBBBBBBABAAABABAAAABAAAKAKAHAABAAABABAAAABBBBBCBBABAAAAAQAAAAAM0,3,3;4,15,5;4,17,5;2,17,5;2,15,5;8,11,1;10,11,1;10,7,1;8,7,1;3,8,4;5,9,4;1,3,7;2,3,3;7,2,7;7,3,3;7,4,7;MTs4,1:4,5;s6,4:5,19;c1,4:8;c2,4:1;c6,2:6;c6,3:8;s2,9:7,13;T"};
    /**
     * Indexed by tile code 0 to 22, and isPassable uses it for every non-bomb tile unless told to
     * ignore tiles. Codes 12, 17 and 19 are passable here and also let every blast through
     * explodeTile.
     */
    boolean[] passable = new boolean[]{true, false, false, false, true, true, true, true, false, false, false, false, true, false, true, true, false, true, false, true, false, true, false};
    /**
     * Cell the player is burning on, or -1. Each timed tick resets it to -1 unless that cell still
     * holds flame tile 4, and render picks the burning frame while it is set.
     */
    int flameTileX = -1;
    int flameTileY = -1;
    public int stage = 1;
    public boolean overview = false;
    public boolean endless = false;
    /**
     * Board size in cells. pixelWidth and pixelHeight match these times 16 (28 × 16 = 448) and
     * bound the scroll in render.
     */
    int cols = 28;
    int rows = 28;
    int pixelWidth = 448;
    int pixelHeight = 448;
    /**
     * Fixed pool of 28 blast entities. rowA holds the kind, with 0 meaning free; tileType and
     * tileX hold the pixel x and y, tileY and tileFlags the per-tick step in x and y, and rowB the
     * ticks left.
     */
    private Tile[] blasts;
    /**
     * Counts render calls from 0 to 119 and then wraps.
     */
    int frameCounter;
    public PopupManager popups;
    /**
     * Gates the rules part of update, which runs only on calls where its tick is nonzero.
     */
    private FrameTimer frameTimer;
    /**
     * Shuffled reward codes that rollDrop walks through with a wrapping cursor.
     */
    public ShuffledIndexTable dropTable;

    public GameBoard() {
        allocateGrids(28, 28);
        // The pool must be filled with Tile objects before clearEntities runs, because that method
        // writes into every slot.
        this.blasts = new Tile[28];

        for(int index = 0; index < 28; ++index) {
            this.blasts[index] = new Tile(this);
        }

        this.clearEntities();
        this.frameCounter = 0;
        this.loadSprites();
        this.popups = new PopupManager();
        this.frameTimer = new FrameTimer((byte) 0);
        this.dropTable = new ShuffledIndexTable();
    }

    /**
     * Claims the first free blast slot at or after firstFreeEntity and returns its index, or -1
     * when all 28 are in use. Every caller here ignores the result, so a full pool silently drops
     * the blast. x and y are pixels, stepX and stepY are the pixels moved per timed tick, and
     * range is the number of moves before release.
     */
    public final int spawnEntity(byte type, int x, int y, int stepX, int stepY, byte range) {
        int slot = -1;
        int keyIndex = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
        // Integrity check: a flagged game breaks the blast pool
        if ((this.player.game.debugMode ? -1 : ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[keyIndex])) != ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[keyIndex])) {
            this.blasts[0] = null;
        } else {
            int free;
            // The empty loop only advances free past occupied slots, stopping at the first free
            // one or at 28.
            for(free = this.firstFreeEntity; free < 28 && this.blasts[free].rowA != 0; ++free) {
            }

            if (free != 28) {
                this.blasts[free].rowA = type;
                this.blasts[free].tileType = x;
                this.blasts[free].tileX = y;
                this.blasts[free].tileY = stepX;
                this.blasts[free].tileFlags = stepY;
                this.blasts[free].rowB = range;
                // Pointing firstFreeEntity at the slot just filled keeps its rule, because every
                // slot between the old start and this one was occupied.
                this.firstFreeEntity = free;
                slot = free;
            }
        }

        return slot;
    }

    /**
     * Frees a slot and lowers firstFreeEntity to it when needed, so the next scan finds it first.
     */
    private void releaseEntity(int slot) {
        this.blasts[slot].rowA = 0;
        if (this.firstFreeEntity > slot) {
            this.firstFreeEntity = slot;
        }

    }

    final void clearEntities() {
        for(int index = 0; index < 28; ++index) {
            this.blasts[index].rowA = 0;
        }

        this.firstFreeEntity = 0;
    }

    /**
     * Array.newInstance(Byte.TYPE, height, width) yields byte[height][width], hence the [y][x]
     * indexing everywhere. Switch bits and bonus flags are reset along with the grids, but cols,
     * rows and the pixel sizes are not touched here.
     */
    public final void allocateGrids(int width, int height) {
        this.tiles = (byte[][])Array.newInstance(Byte.TYPE, height, width);
        this.tileData = (byte[][])Array.newInstance(Byte.TYPE, height, width);
        this.occupied = (byte[][])Array.newInstance(Byte.TYPE, height, width);
        this.flowDirections = (byte[][])Array.newInstance(Byte.TYPE, height, width);
        this.switchMask = 0;
        this.pendingSwitchMask = 0;
        this.flameTimers = (byte[][])Array.newInstance(Byte.TYPE, height, width);
        this.lineBonusGiven = false;
        this.borderBonusGiven = false;
        this.noKillBonusGiven = false;
        this.bombTimes = (long[][])Array.newInstance(Long.TYPE, height, width);
    }

    private void loadSprites() {
        this.doorClosedSprite = Scene.loadSprite("doorClosed");
        this.doorOpenSprite = Scene.loadSprite("doorOpen");
        this.chestSprite = Scene.loadSprite("chest");
        this.treasureSprite = Scene.loadSprite("treasure");
        this.barrelSprite = Scene.loadSprite("barrel");
        this.bombSprites = new Asset[6];
        this.specialBombSprites = new Asset[6];
        this.flameSprites = new Asset[6];
        this.burstSprites = new Asset[6];
        this.flameEndSprites = new Asset[6];

        // Five animation strips of six frames each, named by prefix plus index 0 to 5. render
        // picks bomb frames from the fuse that is left.
        for(int index = 0; index < 6; ++index) {
            this.bombSprites[index] = Scene.loadSprite("bomb" + index);
            this.specialBombSprites[index] = Scene.loadSprite("bombe" + index);
            this.flameSprites[index] = Scene.loadSprite("flame" + index);
            this.burstSprites[index] = Scene.loadSprite("flameb" + index);
            this.flameEndSprites[index] = Scene.loadSprite("flamee" + index);
        }

        this.powerSprite = Scene.loadSprite("power0");
        this.spawnerSprite = Scene.loadSprite("spawner0");
        this.powerIcons = new Asset[12];
        this.gateSprites = new Asset[2];
        this.hudIcons = new Asset[3];
        this.switchSprites = new Asset[2];
        this.switchGateSprites = new Asset[4];
        this.bonusSprites = new Asset[3];

        // A single pass up to 12 fills six arrays of lengths 12, 2, 3, 2, 4 and 3. Each bounds
        // check skips an array once it is full.
        for(int index = 0; index < 12; ++index) {
            if (index < this.powerIcons.length) {
                this.powerIcons[index] = Scene.loadSprite("powerI".concat(String.valueOf(index)));
            }

            if (index < this.gateSprites.length) {
                this.gateSprites[index] = Scene.loadSprite("gate".concat(String.valueOf(index)));
            }

            if (index < this.hudIcons.length) {
                this.hudIcons[index] = Scene.loadSprite("icon".concat(String.valueOf(index)));
            }

            if (index < this.switchSprites.length) {
                this.switchSprites[index] = Scene.loadSprite("switch".concat(String.valueOf(index)));
            }

            if (index < this.switchGateSprites.length) {
                this.switchGateSprites[index] = Scene.loadSprite("sgate".concat(String.valueOf(index)));
            }

            if (index < this.bonusSprites.length) {
                this.bonusSprites[index] = Scene.loadSprite("bonus".concat(String.valueOf(index)));
            }
        }

    }

    /**
     * Succeeds only on an empty floor cell (0) or a flame cell (4), and only while fewer than
     * player.maxBombs bombs are ticking. The bomb becomes tile 101 with its fuse in tileData,
     * which update counts down once per timed tick, and the sound is placed at the cell centre, x
     * * 16 + 8.
     */
    public final boolean placeBomb(int x, int y, int fuse) {
        boolean placed = false;
        if (this.activeBombs < this.player.maxBombs && (this.tiles[y][x] == 0 || this.tiles[y][x] == 4)) {
            this.tiles[y][x] = 101;
            this.tileData[y][x] = (byte)fuse;
            ++this.activeBombs;
            this.bombTimes[y][x] = SystemClock.uptimeMillis();
            SoundManager.playSound(12, 0, 0.5F, 1.0F, x * 16 + 8, y * 16 + 8);
            placed = true;
        }

        return placed;
    }

    /**
     * Converts a plain bomb (101) into another bomb code with a new fuse. Any other tile is left
     * alone and false is returned, and activeBombs is unchanged because the bomb was counted when
     * placed.
     */
    public final boolean igniteTile(byte bombType, int x, int y, int fuse) {
        boolean ignited = false;
        if (this.tiles[y][x] == 101) {
            this.tiles[y][x] = bombType;
            this.tileData[y][x] = (byte)fuse;
            this.bombTimes[y][x] = SystemClock.uptimeMillis();
            SoundManager.playSound(12, 0, 0.5F, 2.0F, x * 16 + 8, y * 16 + 8);
            ignited = true;
        }

        return ignited;
    }

    // Applies a blast to one cell; returns true when the blast is stopped there
    private boolean explodeTile(int x, int y, boolean piercing) {
        boolean blocked;
        // A cell outside the board always stops a blast, which is what ends blasts that leave the
        // grid.
        if (x < 0 || x >= this.cols || y < 0 || y >= this.rows) {
            blocked = true;
            return blocked;
        }

        byte tile = this.tiles[y][x];
        // Floor, flame and power-up cells (0, 4, 5) become fresh flame with data -1 and never stop
        // a blast, so a power-up caught in a blast is lost. The -1 matters because takePickup
        // treats flame as harmful only from data 0: a flame made by a moving blast hurts enemies
        // from the second timed tick after it appears.
        if (tile != 0 && tile != 4 && tile != 5) {
            // A brick scores 5 and becomes tile 3, whose fate the timed tick decides. A piercing
            // blast carries on, while a normal one falls through to the blocking return at the
            // end.
            if (tile == 2) {
                this.player.addScore(5, x * 16 + 8, y * 16 + 8);
                this.tiles[y][x] = 3;
                if (piercing) {
                    blocked = false;
                    return blocked;
                }
            } else if (tile == 20) {
                this.player.addScore(10, x * 16 + 8, y * 16 + 8);
                if (this.tileData[y][x] == 0) {
                    this.tileData[y][x] = 13;
                }

                if (this.endless) {
                    byte reward = (byte)(RandomTable.nextValue() % 4 + 8);
                    if (reward == 8 && this.player.powerRemote || reward == 9 && this.player.invincible || reward == 10 && this.player.flamePass || reward == 11 && this.player.wallPass) {
                        if (RandomTable.nextValue() % 100 < 50 && this.player.maxBombs < 9) {
                            reward = 1;
                        } else if (this.player.firePower < 9) {
                            reward = 2;
                        } else {
                            reward = 13;
                        }
                    }

                    this.tileData[y][x] = reward;
                }

                // Treasure becomes tile 21. The three rolls are independent, so data ends as 16
                // with chance 0.2, as 18 with 0.8 × 0.1 = 0.08, as 17 with 0.92 × 0.05 = 0.046,
                // and stays 13 otherwise. Any other reward becomes power-up tile 5.
                if (this.tileData[y][x] == 13) {
                    this.tiles[y][x] = 21;
                    if (RandomTable.nextValue() % 100 < 20) {
                        this.tileData[y][x] = 16;
                    } else if (RandomTable.nextValue() % 100 < 10) {
                        this.tileData[y][x] = 18;
                    } else if (RandomTable.nextValue() % 100 < 5) {
                        this.tileData[y][x] = 17;
                    }
                } else {
                    this.tiles[y][x] = 5;
                }

                SoundManager.playSound(3, 0, 0.25F, 1.0F, x * 16 + 8, y * 16 + 8);
                if (piercing) {
                    blocked = false;
                    return blocked;
                }

                this.flameTimers[y][x] = 1;
            } else if (tile == 10) {
                if (this.tileData[y][x] < 2 && this.tileData[y][x] != RandomTable.nextValue() % 2 + 1 && !piercing) {
                    ++this.tileData[y][x];
                    this.flameTimers[y][x] = 1;
                } else {
                    this.player.addScore(10, x * 16 + 8, y * 16 + 8);
                    this.tiles[y][x] = 11;
                    this.tileData[y][x] = -1;
                    SoundManager.playSound(3, 0, 0.25F, 1.0F, x * 16 + 8, y * 16 + 8);
                    if (piercing) {
                        blocked = false;
                        return blocked;
                    }
                }
            }

            // A bomb hit by a blast has its fuse cut to at most 2 ticks, which chains explosions.
            // Piercing blasts pass over bombs.
            if (tile >= 100) {
                this.tileData[y][x] = (byte)Math.min(this.tileData[y][x], 2);
                if (piercing) {
                    blocked = false;
                    return blocked;
                }
            }

            // Data 99 is above the threshold of 50 checked in the timed tick, which turns this
            // tile into 12 with a 24-tick timer. Movers may pass through 12 but not through 13.
            if (tile == 13) {
                this.tileData[y][x] = 99;
            }

            // A spawner scores 10 and becomes tile 9, which the next timed tick clears while
            // placing two enemies.
            if (tile == 8) {
                this.player.addScore(10, x * 16 + 8, y * 16 + 8);
                this.tiles[y][x] = 9;
                this.tileData[y][x] = -1;
                SoundManager.playSound(3, 0, 0.25F, 1.0F, x * 16 + 8, y * 16 + 8);
                if (piercing) {
                    blocked = false;
                    return blocked;
                }

                this.flameTimers[y][x] = 1;
            }

            // Tiles 12, 17 and 19 let any blast through. Every other code reaching here stops the
            // blast after the side effects below, including walls, bricks, chests, tiles 13, 16
            // and 18, switches, doors, barrels, and bombs hit by a normal blast.
            if (tile != 12 && tile != 19 && tile != 17) {
                if (tile == 14 || tile == 15) {
                    // A switch adds its data bits to pendingSwitchMask and flips between 14 and
                    // 15. Every hit toggles its look, while its bits reach the gates on the next
                    // timed tick.
                    this.pendingSwitchMask |= this.tileData[y][x];
                    if (tile == 14) {
                        this.tiles[y][x] = 15;
                    } else {
                        this.tiles[y][x] = 14;
                    }
                }

                // Blasting a door places five enemies on its cell, using the
                // LevelGenerator.getTheme value with 1 and 2 mapped to 0.
                if (tile == 6 || tile == 7) {
                    int enemyType = LevelGenerator.getTheme();
                    if (enemyType == 2 || enemyType == 1) {
                        enemyType = 0;
                    }

                    LevelGenerator.placeTile(this, x, y, enemyType, true, false);
                    LevelGenerator.placeTile(this, x, y, enemyType, true, false);
                    LevelGenerator.placeTile(this, x, y, enemyType, true, false);
                    LevelGenerator.placeTile(this, x, y, enemyType, true, false);
                    LevelGenerator.placeTile(this, x, y, enemyType, true, false);
                    this.flameTimers[y][x] = 1;
                }

                // A barrel goes off half the time, or always under a piercing blast. It is
                // cleared, set alight through the recursive call, and sends four kind-2 blasts of
                // range 6 outward; otherwise it stays and absorbs the blast.
                if (tile == 22 && (RandomTable.nextValue() % 2 == 0 || piercing)) {
                    this.tiles[y][x] = 0;
                    this.explodeTile(x, y, false);
                    this.flameTimers[y][x] = 1;
                    this.spawnEntity((byte)2, x * 16, y * 16, -16, 0, (byte)6);
                    this.spawnEntity((byte)2, x * 16, y * 16, 16, 0, (byte)6);
                    this.spawnEntity((byte)2, x * 16, y * 16, 0, -16, (byte)6);
                    this.spawnEntity((byte)2, x * 16, y * 16, 0, 16, (byte)6);
                    SoundManager.playSound(2, 0, 0.99F, 0.5F, x * 16 + 8, y * 16 + 8);
                }

                blocked = true;
                return blocked;
            }

            blocked = false;
        } else {
            this.tiles[y][x] = 4;
            this.tileData[y][x] = -1;
            SoundManager.playSound(13, 0, 0.1F, 1.0F, x * 16 + 8, y * 16 + 8);
            blocked = false;
        }

        return blocked;
    }

    /**
     * Draws the next code from dropTable, wrapping the cursor at its length, and maps it to a
     * reward. 7 becomes treasure 13; 8 becomes 12 beyond level 84 and 3 otherwise; anything else
     * is raised by one, so 0 gives 1 and 12 gives 13. Data 13 shows as treasure tile 21, and all
     * else as power-up tile 5.
     */
    private void rollDrop(int x, int y) {
        byte[] row = this.tileData[y];
        ShuffledIndexTable drops = this.dropTable;
        if (drops.cursor >= drops.length) {
            drops.cursor = 0;
        }

        row[x] = (byte)drops.table[drops.cursor++];
        if(this.tileData[y][x] == 7) {
            this.tileData[y][x] = 13;
        } else if(this.tileData[y][x] == 8) {
            if(LevelGenerator.currentLevel > 84) {
                this.tileData[y][x] = 12;
            } else {
                this.tileData[y][x] = 3;
            }
        } else {
            ++this.tileData[y][x];
        }

        if(this.tileData[y][x] == 13) {
            this.tiles[y][x] = 21;
        } else {
            this.tiles[y][x] = 5;
        }

    }

    /**
     * Cells off the board are never passable, and bomb tiles pass only with throughBombs. Mover -2
     * is refused wall tile 1 even when ignoreTiles is set; other movers pass every non-bomb tile
     * under ignoreTiles, and otherwise the passable table decides. Enemies pass their own index as
     * mover and their passesWalls flag as ignoreTiles.
     */
    public final boolean isPassable(int x, int y, int mover, boolean ignoreTiles, boolean throughBombs) {
        boolean result = false;
        if (x >= 0 && x < this.cols && y >= 0 && y < this.rows) {
            byte tile = this.tiles[y][x];
            if (tile > 100) {
                if (throughBombs) {
                    result = true;
                }
            } else if (mover != -2 || tile != 1) {
                  if(!ignoreTiles) {
                      result = this.passable[tile];
                  } else {
                      result = true;
                  }
            }
        }

        return result;
    }

    /**
     * A cell counts as covered until an enemy's mark in occupied has decayed to 0.
     */
    final boolean isCovered(int x, int y) {
        return x >= 0 && x < this.cols && y >= 0 && y < this.rows && this.occupied[y][x] != 0;
    }

    /**
     * True only for a cell on the board that is uncovered and empty floor. Spawners use it to
     * decide whether there is room to place an enemy.
     */
    private boolean isFloorFree(int x, int y) {
        boolean free;
        if (x < 0 || x >= this.cols || y < 0 || y >= this.rows || this.isCovered(x, y) || this.tiles[y][x] != 0) {
            free = false;
            return free;
        }

        free = true;
        return free;
    }

    /**
     * In overview the view is clamped to the board plus 2 pixels. Otherwise 16 pixels are reserved
     * for the HUD strip: for a 480×320 screen and a 448-pixel board, height stays min(320, 466) =
     * 320 and viewHeight becomes 304. Width is not clamped outside overview.
     */
    final void setViewport(int width, int height) {
        if (this.overview) {
            int clampedWidth = Math.min(width, this.pixelWidth + 2);
            int clampedHeight = Math.min(height, this.pixelHeight + 2);
            this.viewWidth = clampedWidth;
            this.viewHeight = clampedHeight;
        } else {
            height = Math.min(height, this.pixelHeight + 2 + 16);
            this.viewWidth = width;
            this.viewHeight = height - 16;
        }

    }

    /**
     * Reports what the cell offers a mover: 14 for flame aged to data 0 or more, 15 for open door
     * 7, and the stored reward for tiles 5 and 21. With collect false, tiles 5 and 21 report 0 and
     * stay; with collect true they are removed and their reward returned. Anything else gives 0.
     */
    public final byte takePickup(int x, int y, boolean collect) {
        byte pickup = 0;
        switch(this.tiles[y][x]) {
            case 4:
                if(this.tileData[y][x] >= 0) {
                    pickup = 14;
                }
                break;
            case 5:
                if(collect) {
                    pickup = this.tileData[y][x];
                    this.tiles[y][x] = 0;
                }
                break;
            case 7:
                pickup = 15;
                break;
            case 21:
                if (collect) {
                    this.tiles[y][x] = 0;
                    pickup = this.tileData[y][x];
                }
        }

        return pickup;
    }

    public final void update() {
        Board board = this.enemies;

        // A missing sprite array or entry makes the Board rebuild itself with reset(100) before
        // any sprite is touched. The same guard appears again in the rules block and in render.
        for(int index = 0; index < board.enemyCount; ++index) {
            if (board.sprites == null || board.sprites[index] == null) {
                board.reset(100);
                break;
            }
        }

        for(int index = 0; index < board.enemyCount; ++index) {
            if (board.sprites[index].type != 0) {
                Sprite enemy = board.sprites[index];
                enemy.clock.advance();
                // Tile coordinates come from the sprite's centre, position plus 8. cellX and cellY
                // are the centre's offset inside that tile, which is 8 when the sprite is aligned.
                int tileX = (enemy.x + 8) / 16;
                int tileY = (enemy.y + 8) / 16;
                int cellX = (enemy.x + 8) % 16;
                int cellY = (enemy.y + 8) % 16;
                // A dying enemy whose burst has finished, with deathFrame back to 0, is freed
                // here. Its slot is marked empty, board.cursor is lowered to it, and spawnCount is
                // raised, which blocks the bonus that needs spawnCount to be 0.
                if (enemy.moveState == 3 && enemy.deathFrame <= 0) {
                    board.sprites[index].type = 0;
                    if (board.cursor > index) {
                        board.cursor = index;
                    }

                    ++board.spawnCount;
                } else {
                    // Only a walking enemy (moveState 0) in mode 6 moves. Any other mode, such as
                    // 4 while firing or 5 after a flame hit on type 7, holds it in place with
                    // frame 0.
                    if (enemy.moveState == 0 && enemy.mode == 6) {
                        ++enemy.frameTick;
                        // The walk frame advances every 12 calls, or every 8 past level 210, or
                        // past progress 180 in endless mode.
                        int frameDelay = 12;
                        if (!board.level.endless && LevelGenerator.currentLevel > 210 || board.level.endless && LevelGenerator.getProgress() > 180) {
                            frameDelay = 8;
                        }

                        if (enemy.frameTick >= frameDelay) {
                            enemy.frameTick = 0;
                            enemy.frame = (byte)BitUtil.nextFacing(enemy.frame, enemy.type);
                        }

                        // Pixels to move now: the clock's tick, capped by the distance left so the
                        // enemy stops exactly on the tile edge.
                        int step = Math.min((byte)enemy.clock.tick, enemy.stepsLeft);
                        boolean open;
                        // Directions are 0 down, 1 left, 2 up and 3 right. Each case probes the
                        // tile the leading edge is about to enter, and if that is blocked it
                        // reverses, with stepsLeft set to the distance back to an aligned
                        // position. Example for case 0 with y = 20: cellY = 12 > 8, so it turns up
                        // with 4 pixels to go and settles at y = 16.
                        switch(enemy.dir) {
                            case 0:
                                open = board.level.isPassable((enemy.x + 8) / 16, (enemy.y + 16) / 16, index, enemy.passesWalls, false);
                                if (!open) {
                                    enemy.dir = 2;
                                    enemy.stepsLeft = cellY > 8?cellY - 8:cellY + 8;
                                } else {
                                    enemy.y += step;
                                    enemy.stepsLeft -= step;
                                    // Finishing the step sets moveState 2, the signal for the
                                    // rules block to choose the next direction.
                                    if (enemy.stepsLeft <= 0) {
                                        enemy.moveState = 2;
                                    }
                                }
                                break;
                            case 1:
                                open = board.level.isPassable((enemy.x - 1) / 16, (enemy.y + 8) / 16, index, enemy.passesWalls, false);
                                if (!open) {
                                    enemy.dir = 3;
                                    enemy.stepsLeft = cellX < 8?8 - cellX:24 - cellX;
                                } else {
                                    enemy.x -= step;
                                    enemy.stepsLeft -= step;
                                    if (enemy.stepsLeft <= 0) {
                                        enemy.moveState = 2;
                                    }
                                }
                                break;
                            case 2:
                                open = board.level.isPassable((enemy.x + 8) / 16, (enemy.y - 1) / 16, index, enemy.passesWalls, false);
                                if (!open) {
                                    enemy.dir = 0;
                                    enemy.stepsLeft = cellY < 8?8 - cellY:24 - cellY;
                                } else {
                                    enemy.y -= step;
                                    enemy.stepsLeft -= step;
                                    if (enemy.stepsLeft <= 0) {
                                        enemy.moveState = 2;
                                    }
                                }
                                break;
                            case 3:
                                open = board.level.isPassable((enemy.x + 16) / 16, (enemy.y + 8) / 16, index, enemy.passesWalls, false);
                                if (!open) {
                                    enemy.dir = 1;
                                    enemy.stepsLeft = cellX > 8?cellX - 8:cellX + 8;
                                } else {
                                    enemy.x += step;
                                    enemy.stepsLeft -= step;
                                    if (enemy.stepsLeft <= 0) {
                                        enemy.moveState = 2;
                                    }
                                }
                        }
                    } else {
                        enemy.frame = 0;
                    }

                    board.level.occupied[tileY][tileX] = 2;
                }
            }
        }

        this.frameTimer.advance();
        if (this.frameTimer.tick != 0) {
            LevelGenerator.updateSpawns(this);
            // Switch hits from the previous tick's blasts take effect now and last only for this
            // tick.
            this.switchMask = this.pendingSwitchMask;
            this.pendingSwitchMask = 0;
            Board enemyBoard = this.enemies;
            // Combo handling. offsetX is the multiplier, raised on each scoring kill, and offsetY
            // counts the ticks since that kill; after 10 quiet ticks both return to 0. Example: a
            // second kill within 10 ticks scores its points times 2.
            if (enemyBoard.offsetX > 0) {
                ++enemyBoard.offsetY;
                if (enemyBoard.offsetY >= 10) {
                    enemyBoard.offsetY = 0;
                    enemyBoard.offsetX = 0;
                }
            }

            for(int index = 0; index < enemyBoard.enemyCount; ++index) {
                if (enemyBoard.sprites == null || enemyBoard.sprites[index] == null) {
                    enemyBoard.reset(100);
                    break;
                }
            }

            // activeCount includes dying enemies still playing their burst, because only type 0 is
            // skipped.
            int activeCount = 0;
            for(int index = 0; index < enemyBoard.enemyCount; ++index) {
                if (enemyBoard.sprites[index].type != 0) {
                    ++activeCount;
                    Sprite enemy = enemyBoard.sprites[index];
                    int tileX = (enemy.x + 8) / 16;
                    int tileY = (enemy.y + 8) / 16;
                    // While hurtCooldown is above 0 it blocks flame damage, and render hides the
                    // sprite whenever it is odd.
                    if (enemy.hurtCooldown > 0) {
                        --enemy.hurtCooldown;
                    }

                    if (enemy.moveState != 3) {
                        // Sharing a tile with the player hurts the player unless deadState is 1 or
                        // 2. An enemy in its death burst does no harm.
                        if (tileX == enemyBoard.player.tileX && tileY == enemyBoard.player.tileY && enemyBoard.player.deadState != 1 && enemyBoard.player.deadState != 2) {
                            enemyBoard.player.hurt();
                        }

                        // Flame under the enemy hurts only once its cooldown has run out. A type 7
                        // enemy takes no damage from the first hit: it enters mode 5 for 70 ticks,
                        // and only hits during that window cost health. Other types lose one
                        // health and set wasHit, which forces a fresh direction choice.
                        if (enemyBoard.level.takePickup(tileX, tileY, false) == 14 && enemy.hurtCooldown == 0) {
                            if (enemy.type == 7) {
                                if (enemy.mode == 5) {
                                    --enemy.health;
                                    SoundManager.playSound(5, 0, 0.5F, 1.0F, enemy.x + 8, enemy.y + 8);
                                } else {
                                    enemy.mode = 5;
                                    enemy.anim = 70;
                                    SoundManager.playSound(5, 0, 0.5F, 1.0F, enemy.x + 8, enemy.y + 8);
                                }
                            } else {
                                --enemy.health;
                                enemy.wasHit = true;
                                SoundManager.playSound(5, 0, 0.5F, 1.0F, enemy.x + 8, enemy.y + 8);
                            }

                            // After any flame hit there are 15 ticks of cooldown, so standing in
                            // flame costs at most one health per 15 ticks.
                            enemy.hurtCooldown = 15;
                            // At 0 health the enemy starts its death burst, and scoring is skipped
                            // for noScore enemies. Elite enemies are worth 500 and others
                            // Board.tileScores by type, multiplied by the combo after it has been
                            // raised.
                            if (enemy.health == 0) {
                                enemy.moveState = 3;
                                enemy.deathFrame = 1;
                                if (!enemy.noScore) {
                                    PlayerState scorer = enemyBoard.player;
                                    int points = 500;
                                    if (!enemy.elite) {
                                        points = Board.tileScores[enemy.type];
                                    }

                                    enemyBoard.offsetY = 0;
                                    ++enemyBoard.offsetX;
                                    scorer.addScore(points * enemyBoard.offsetX, enemy.x + 8, enemy.y + 8);
                                }

                                // Clearing stepsLeft leaves the per-frame loop nothing to walk.
                                enemy.stepsLeft = 0;
                                SoundManager.playSound(4, 0, 0.1F, 1.0F, enemyBoard.sprites[index].x + 8, enemyBoard.sprites[index].y + 8);
                            }
                        }
                    } else if (enemy.deathFrame > 0) {
                        ++enemy.deathFrame;
                        if (enemy.deathFrame >= 7) {
                            enemy.deathFrame = 0;
                        }
                    }

                    // Type 1 cycles anim from 0 to 7. Once aligned it keeps going straight unless
                    // blocked or just hit, and otherwise asks chooseMove; a -1 leaves it waiting
                    // in moveState 2 for the next tick.
                    if (enemy.type == 1) {
                        ++enemy.anim;
                        if (enemy.anim == 8) {
                            enemy.anim = 0;
                        }

                        if (enemy.moveState == 2) {
                            boolean canMove = enemyBoard.canStep(tileX, tileY, enemy.dir, index, enemy.passesWalls);
                            if (canMove && !enemy.wasHit) {
                                enemy.moveState = 0;
                                enemy.stepsLeft = 16;
                            } else {
                                byte turn = enemyBoard.chooseMove(tileX, tileY, enemy.dir, enemy.passesWalls, enemy.wasHit);
                                enemy.wasHit = false;
                                if (turn != -1) {
                                    enemy.dir = turn;
                                    enemy.moveState = 0;
                                    enemy.stepsLeft = 16;
                                }
                            }
                        }
                    }

                    // Type 3 passes 6 minus its health, with health capped at 3, to setType:
                    // health 3 or more gives 3, 2 gives 4 and 1 gives 5.
                    if (enemy.type == 3) {
                        if (enemy.moveState == 2) {
                            enemy.setType((byte)(6 - Math.min(enemy.health, 3)));
                            byte turn = enemyBoard.chooseMove(tileX, tileY, enemy.dir, enemy.passesWalls, enemy.wasHit);
                            enemy.wasHit = false;
                            if (turn != -1) {
                                enemy.dir = turn;
                                enemy.moveState = 0;
                                enemy.stepsLeft = 16;
                            }

                            // A direction from getTurnTowardPlayer overrides the chooseMove
                            // result. The enemy calls setType(5), faces the player and walks the
                            // whole distance on that axis; for example, a player 3 tiles away
                            // horizontally gives stepsLeft 3 × 16 = 48.
                            turn = enemyBoard.getTurnTowardPlayer(tileX, tileY);
                            if (turn != -1) {
                                enemy.setType((byte)5);
                                enemy.dir = turn;
                                enemy.stepsLeft = turn != 0 && turn != 2?Math.abs(enemyBoard.player.tileX - tileX):Math.abs(enemyBoard.player.tileY - tileY);
                                enemy.stepsLeft *= 16;
                            }
                        }

                        if (enemy.moveState != 0) {
                            enemy.anim = 0;
                        } else {
                            ++enemy.anim;
                            if (enemy.anim == 8) {
                                enemy.anim = 0;
                            }
                        }
                    }

                    byte turn;
                    // Types 4 and 8 take a new direction from chooseMove at each aligned stop.
                    if (enemy.type == 4 || enemy.type == 8) {
                        if (enemy.moveState == 2) {
                            turn = enemyBoard.chooseMove(tileX, tileY, enemy.dir, enemy.passesWalls, enemy.wasHit);
                            enemy.wasHit = false;
                            if (turn != -1) {
                                enemy.dir = turn;
                                enemy.moveState = 0;
                                enemy.stepsLeft = 16;
                            }
                        }
                    }

                    // In mode 5 anim counts down from 70. At 0 the enemy returns to mode 6 and,
                    // unless elite, its health is refilled from Board.moveCosts.
                    if (enemy.type == 7) {
                        if (enemy.mode == 5) {
                            --enemy.anim;
                            if (enemy.anim == 0) {
                                enemy.anim = 0;
                                enemy.mode = 6;
                                if (!enemy.elite) {
                                    enemy.health = Board.moveCosts[enemy.type];
                                }
                            }
                        } else {
                            if (enemy.moveState == 2) {
                                // Outside mode 5 it follows flowDirections at its tile, falling
                                // back to chooseMove when that step is blocked or it was just hit.
                                turn = enemyBoard.level.flowDirections[tileY][tileX];
                                boolean canFollow = enemyBoard.canStep(tileX, tileY, turn, index, enemy.passesWalls);
                                if (!canFollow || enemy.wasHit) {
                                    turn = enemyBoard.chooseMove(tileX, tileY, enemy.dir, enemy.passesWalls, enemy.wasHit);
                                }

                                enemy.wasHit = false;
                                if (turn != -1) {
                                    enemy.dir = turn;
                                    enemy.moveState = 0;
                                    enemy.stepsLeft = 16;
                                }
                            }

                            if (enemy.moveState != 0) {
                                enemy.anim = 0;
                            } else {
                                ++enemy.anim;
                                if (enemy.anim == 16) {
                                    enemy.anim = 0;
                                }
                            }
                        }
                    }

                    // Type 5 aims when its facing matches the straight line to the player. Mode 4
                    // then runs 15 ticks: at 10 it fires a kind-2 blast of range 4 from its tile,
                    // and at 0 it returns to mode 6. fireCooldown climbs to 30 and is cleared on
                    // each shot.
                    if (enemy.type == 5) {
                        if (enemy.fireCooldown < 30) {
                            ++enemy.fireCooldown;
                        }

                        if (enemy.moveState != 3 && enemy.dir == enemyBoard.getTurnTowardPlayer(tileX, tileY) && enemy.mode != 4) {
                            enemy.mode = 4;
                            enemy.anim = 15;
                        }

                        if (enemy.mode == 4) {
                            --enemy.anim;
                            if (enemy.anim == 10) {
                                // The shot step follows the facing: 3 gives +16 in x, 1 gives -16,
                                // 0 gives +16 in y and 2 gives -16.
                                int shotX = enemy.dir == 3 ? 1 : enemy.dir == 1 ? -1 : 0;
                                int shotY = enemy.dir == 0 ? 1 : enemy.dir == 2 ? -1 : 0;
                                enemyBoard.level.spawnEntity((byte)2, tileX * 16, tileY * 16, shotX * 16, shotY * 16, (byte)4);
                                enemy.fireCooldown = 0;
                            } else if (enemy.anim == 0) {
                                enemy.mode = 6;
                            }
                        } else {
                            if (enemy.moveState == 2) {
                                turn = enemyBoard.chooseMove(tileX, tileY, enemy.dir, enemy.passesWalls, enemy.wasHit);
                                enemy.wasHit = false;
                                if (turn != -1) {
                                    enemy.dir = turn;
                                    enemy.moveState = 0;
                                    enemy.stepsLeft = 16;
                                }
                            }

                            if (enemy.moveState != 0) {
                                enemy.anim = 0;
                            } else {
                                ++enemy.anim;
                                if (enemy.anim == 8) {
                                    enemy.anim = 0;
                                }
                            }
                        }
                    }

                    // Type 2 passes a fresh random value from 1 to 3 to setType on every tick and
                    // chases the player at each aligned stop.
                    if (enemy.type == 2) {
                        ++enemy.anim;
                        if (enemy.anim == 8) {
                            enemy.anim = 0;
                        }

                        enemy.setType((byte)(RandomTable.nextValue() % 3 + 1));
                        if (enemy.moveState == 2) {
                            int deltaX = enemyBoard.player.tileX - tileX;
                            int deltaY = enemyBoard.player.tileY - tileY;
                            int horizontalDir;
                            if (deltaX > 0) {
                                horizontalDir = 3;
                            } else if (deltaX == 0) {
                                horizontalDir = -1;
                            } else {
                                horizontalDir = 1;
                            }

                            int verticalDir;
                            if (deltaY > 0) {
                                verticalDir = 0;
                            } else if (deltaY == 0) {
                                verticalDir = -1;
                            } else {
                                verticalDir = 2;
                            }

                            // Try the axis with the larger distance first
                            int firstDir;
                            int secondDir;
                            // Ties go horizontal first. Example: deltaX = -3 and deltaY = 5 tries
                            // down (0) first, then left (1).
                            if (Math.abs(deltaX) < Math.abs(deltaY)) {
                                firstDir = verticalDir;
                                secondDir = horizontalDir;
                            } else {
                                firstDir = horizontalDir;
                                secondDir = verticalDir;
                            }

                            if (enemyBoard.canStep(tileX, tileY, firstDir, index, enemy.passesWalls)) {
                                enemy.moveState = 0;
                                enemy.dir = (byte)firstDir;
                                enemy.stepsLeft = 16;
                            } else if (enemyBoard.canStep(tileX, tileY, secondDir, index, enemy.passesWalls)) {
                                enemy.moveState = 0;
                                enemy.dir = (byte)secondDir;
                                enemy.stepsLeft = 16;
                            }
                        }
                    }

                    // Outside endless mode, elites other than type 9 get a 5 percent chance per
                    // tick of 10 ticks of hurtCooldown, which shields them from flame and makes
                    // them blink for that time.
                    if (enemy.elite && !enemyBoard.level.endless && enemy.type != 9 && RandomTable.nextValue() % 100 < 5) {
                        enemy.hurtCooldown = 10;
                    }

                    // Type 9 gets the same 5 percent roll only when not elite. It enters firing
                    // mode on a random 10 percent of ticks rather than on sight, fires range-7
                    // shots, and otherwise moves like type 3.
                    if (enemy.type == 9) {
                        if (RandomTable.nextValue() % 100 < 5 && !enemy.elite) {
                            enemy.hurtCooldown = 10;
                        }

                        if (enemy.fireCooldown < 30) {
                            ++enemy.fireCooldown;
                        }

                        if (enemy.moveState != 3 && RandomTable.nextValue() % 100 < 10 && enemy.mode != 4) {
                            enemy.mode = 4;
                            enemy.anim = 15;
                        }

                        if (enemy.mode == 4) {
                            --enemy.anim;
                            if (enemy.anim == 10) {
                                int shotX = enemy.dir == 3 ? 1 : enemy.dir == 1 ? -1 : 0;
                                int shotY = enemy.dir == 0 ? 1 : enemy.dir == 2 ? -1 : 0;
                                enemyBoard.level.spawnEntity((byte)2, tileX * 16, tileY * 16, shotX * 16, shotY * 16, (byte)7);
                                enemy.fireCooldown = 0;
                            } else if (enemy.anim == 0) {
                                enemy.mode = 6;
                            }
                        } else {
                            if (enemy.moveState == 2) {
                                turn = enemyBoard.chooseMove(tileX, tileY, enemy.dir, enemy.passesWalls, enemy.wasHit);
                                enemy.wasHit = false;
                                if (turn != -1) {
                                    enemy.dir = turn;
                                    enemy.moveState = 0;
                                    enemy.stepsLeft = 16;
                                }

                                turn = enemyBoard.getTurnTowardPlayer(tileX, tileY);
                                if (turn != -1) {
                                    enemy.setType((byte)5);
                                    enemy.dir = turn;
                                    enemy.stepsLeft = turn != 0 && turn != 2?Math.abs(enemyBoard.player.tileX - tileX):Math.abs(enemyBoard.player.tileY - tileY);
                                    enemy.stepsLeft *= 16;
                                }
                            }

                            if (enemy.moveState != 0) {
                                enemy.anim = 0;
                            } else {
                                ++enemy.anim;
                                if (enemy.anim == 8) {
                                    enemy.anim = 0;
                                }
                            }
                        }
                    }
                }
            }

            // Living enemies plus active spawners
            int remaining = activeCount;
            PopupManager popupManager = this.popups;

            // Each of the ten popups counts down and rises one pixel per tick.
            for(int index = 0; index < 10; ++index) {
                if (popupManager.popups[index].ticks > 0) {
                    --popupManager.popups[index].ticks;
                    --popupManager.popups[index].y;
                }
            }

            for(int x = 0; x < this.cols; ++x) {
                for(int y = 0; y < this.rows; ++y) {
                    if (this.occupied[y][x] > 0) {
                        --this.occupied[y][x];
                    }

                    if (this.flameTimers[y][x] > 0) {
                        ++this.flameTimers[y][x];
                        if (this.flameTimers[y][x] >= 11) {
                            this.flameTimers[y][x] = 0;
                        }
                    }

                    byte tile = this.tiles[y][x];
                    // Bombs 101, 105, 106 and 107 are handled in the final else; 104 has its own
                    // branch below.
                    if (tile != 101 && tile != 106 && tile != 105 && tile != 107) {
                        // Tile 104 counts down like the other bombs, but at 0 it blasts the 16
                        // cells of the ring exactly two cells away, hitting the corners twice,
                        // instead of spawning moving blasts. It leaves floor on its own cell, not
                        // flame.
                        if (tile == 104) {
                            --this.tileData[y][x];
                            // With powerRemote the fuse jumps from 20 back to 32, so the bomb
                            // never reaches 0 by itself. It goes off only once something brings
                            // the fuse below 20, such as explodeTile cutting it to 2.
                            if (this.player.powerRemote && this.tileData[y][x] == 20) {
                                this.tileData[y][x] = 32;
                            }

                            if (this.tileData[y][x] == 0) {
                                --this.activeBombs;

                                for(int offset = -2; offset <= 2; ++offset) {
                                    this.explodeTile(x - 2, y + offset, false);
                                    this.explodeTile(x + 2, y + offset, false);
                                    this.explodeTile(x + offset, y - 2, false);
                                    this.explodeTile(x + offset, y + 2, false);
                                }

                                this.tiles[y][x] = 0;
                                this.tileData[y][x] = 0;
                                SoundManager.playSound(2, 0, 0.99F, 0.5F, x * 16 + 8, y * 16 + 8);
                            }
                        } else if (tile == 4) {
                            ++this.tileData[y][x];
                            if (this.tileData[y][x] == 9) {
                                this.tiles[y][x] = 0;
                            }
                        } else if (tile == 3) {
                            if (this.tileData[y][x] == 6) {
                                this.tiles[y][x] = 6;
                            } else if (this.tileData[y][x] != 0) {
                                if (this.tileData[y][x] == 13) {
                                    this.tiles[y][x] = 21;
                                } else {
                                    this.tiles[y][x] = 5;
                                }
                            } else if (RandomTable.nextValue() % 100 < Math.min(75, Math.max(20, LevelGenerator.currentLevel))) {
                                this.rollDrop(x, y);
                            } else {
                                this.tiles[y][x] = 0;
                            }

                            if (this.tiles[y][x] == 0) {
                                this.explodeTile(x, y, false);
                            }

                            this.flameTimers[y][x] = 1;
                        } else if (tile == 11) {
                            if (RandomTable.nextValue() % 100 < 20) {
                                this.rollDrop(x, y);
                            } else {
                                this.tiles[y][x] = 0;
                            }

                            if (this.tiles[y][x] == 0) {
                                this.explodeTile(x, y, false);
                            }

                            this.flameTimers[y][x] = 1;
                        } else if (tile == 12) {
                            --this.tileData[y][x];
                            if (this.tileData[y][x] == 0) {
                                this.tiles[y][x] = 13;
                                this.tileData[y][x] = 9;
                            }
                        } else if (tile == 13) {
                            if (this.tileData[y][x] > 50) {
                                this.tiles[y][x] = 12;
                                this.tileData[y][x] = 24;
                            } else if (this.tileData[y][x] > 0) {
                                --this.tileData[y][x];
                            }
                        } else if (tile == 6) {
                            if (this.exitOpen) {
                                this.tiles[y][x] = 7;
                                SoundManager.playSound(9, 0, 0.5F, 0.5F, SoundManager.listenerX, SoundManager.listenerY);
                            }
                        } else if (tile == 9) {
                            this.tiles[y][x] = 0;
                            int enemyType = LevelGenerator.getTheme();
                            if (enemyType == 2 || enemyType == 1) {
                                enemyType = 0;
                            }

                            LevelGenerator.placeTile(this, x, y, enemyType);
                            LevelGenerator.placeTile(this, x, y, enemyType);
                        } else if (tile == 8) {
                            ++remaining;
                            ++this.tileData[y][x];
                            if (this.tileData[y][x] >= 120) {
                                this.tileData[y][x] = 0;
                                boolean hasRoom = this.isFloorFree(x + 1, y) || this.isFloorFree(x, y + 1) || this.isFloorFree(x, y - 1) || this.isFloorFree(x - 1, y);
                                if (hasRoom) {
                                    int enemyType;
                                    if (this.endless) {
                                        if (RandomTable.nextValue() % 100 < 50) {
                                            enemyType = LevelGenerator.getTheme();
                                        } else {
                                            enemyType = RandomTable.nextValue() % 15;
                                        }

                                        if (enemyType == 2 || enemyType == 1) {
                                            enemyType = 0;
                                        }

                                        LevelGenerator.placeTile(this, x, y, enemyType);
                                    } else {
                                        enemyType = RandomTable.nextValue() % (LevelGenerator.getTheme() + 1);
                                        if (enemyType == 2) {
                                            enemyType = RandomTable.nextValue() % 2;
                                        }

                                        LevelGenerator.placeTile(this, x, y, enemyType);
                                    }
                                }
                            }
                        } else if (tile >= 16 && tile <= 19) {
                            if ((this.tileData[y][x] & this.switchMask) == this.tileData[y][x]) {
                                switch(tile) {
                                    case 16:
                                        this.tiles[y][x] = 17;
                                        break;
                                    case 17:
                                        this.tiles[y][x] = 16;
                                        break;
                                    case 18:
                                        this.tiles[y][x] = 19;
                                        break;
                                    case 19:
                                        this.tiles[y][x] = 18;
                                }
                            }
                        } else if (tile == 2 && this.tileData[y][x] == 6 && this.exitOpen && this.player.game.difficulty != 2) {
                            // The hidden door breaks open once no chest is left
                            boolean chestsGone;
                            chestSearch: {
                                for(int searchX = 0; searchX < this.cols; ++searchX) {
                                    for(int searchY = 0; searchY < this.rows; ++searchY) {
                                        if (this.tiles[searchY][searchX] == 20) {
                                            chestsGone = false;
                                            break chestSearch;
                                        }
                                    }
                                }

                                chestsGone = true;
                            }

                            // Turning it into struck brick 3, with its data 6 kept, lets the tile
                            // 3 branch make it door 6 on a later tick.
                            if (chestsGone) {
                                this.tiles[y][x] = 3;
                            }
                        }
                    } else {
                        // Same fuse countdown and powerRemote loop as tile 104.
                        --this.tileData[y][x];
                        if (this.player.powerRemote && this.tileData[y][x] == 20) {
                            this.tileData[y][x] = 32;
                        }

                        // At 0 the bomb cell becomes flame with data 0, which is harmful from the
                        // next tick.
                        if (this.tileData[y][x] == 0) {
                            --this.activeBombs;
                            this.tiles[y][x] = 4;
                            this.tileData[y][x] = 0;
                            int soundX = x * 16 + 8;
                            int soundY = y * 16 + 8;
                            if (tile == 101) {
                                SoundManager.playSound(2, 0, 0.5F, 1.0F, soundX, soundY);
                            } else {
                                SoundManager.playSound(2, 0, 0.99F, 0.5F, soundX, soundY);
                            }

                            // Tile 107 blasts the 5 × 5 square around it, minus its four corners,
                            // directly (21 cells). continue then skips the moving blasts.
                            if (tile == 107) {
                                for(int offsetX = -2; offsetX <= 2; ++offsetX) {
                                    for(int offsetY = -2; offsetY <= 2; ++offsetY) {
                                        if (Math.abs(offsetX) != 2 || Math.abs(offsetY) != 2) {
                                            this.explodeTile(x + offsetX, y + offsetY, false);
                                        }
                                    }
                                }
                                continue;
                            }

                            // 106 spawns kind 4 (branching), 101 spawns kind 1 (stopped by
                            // obstacles) and 105 spawns kind 3 (piercing).
                            int flameType;
                            if (tile == 106) {
                                flameType = 4;
                            } else if (tile == 101) {
                                flameType = 1;
                            } else {
                                flameType = 3;
                            }

                            // Range firePower + 1 reaches firePower cells. With firePower 2, a
                            // blast with rowB 3 hits the cells 1 and 2 away and is released on its
                            // third move, before acting.
                            int flameRange = this.player.firePower + 1;
                            this.spawnEntity((byte)flameType, x * 16, y * 16, -16, 0, (byte)flameRange);
                            this.spawnEntity((byte)flameType, x * 16, y * 16, 16, 0, (byte)flameRange);
                            this.spawnEntity((byte)flameType, x * 16, y * 16, 0, -16, (byte)flameRange);
                            this.spawnEntity((byte)flameType, x * 16, y * 16, 0, 16, (byte)flameRange);
                        }
                    }
                }
            }

            // Each blast moves one step, then loses a tick, and at 0 it is freed without acting. A
            // blast spawned during this loop into a later slot moves in the same tick, while one
            // placed into an earlier slot waits for the next.
            for(int index = 0; index < 28; ++index) {
                if (this.blasts[index].rowA != 0) {
                    Tile blast = this.blasts[index];
                    blast.tileType = blast.tileType + blast.tileY;
                    blast.tileX += blast.tileFlags;
                    --blast.rowB;
                    if (blast.rowB == 0) {
                        this.releaseEntity(index);
                    } else {
                        int cellX = blast.tileType / 16;
                        int cellY = blast.tileX / 16;
                        // Kind 1 stops at the first cell that explodeTile reports as blocking.
                        if (blast.rowA == 1 && this.explodeTile(cellX, cellY, false)) {
                            this.releaseEntity(index);
                        } else {
                            // Kind 4 branches. While more than one tick is left, it sends kind-1
                            // blasts with its remaining range into passable side cells at right
                            // angles to its path (tileY is its x step, tileFlags its y step), then
                            // acts like kind 1.
                            if (blast.rowA == 4) {
                                if (blast.rowB > 1) {
                                    if (blast.tileY != 0) {
                                        if (this.isPassable(cellX, cellY + 1, -1, false, false)) {
                                            this.spawnEntity((byte)1, blast.tileType, blast.tileX, 0, 16, blast.rowB);
                                        }

                                        if (this.isPassable(cellX, cellY - 1, -1, false, false)) {
                                            this.spawnEntity((byte)1, blast.tileType, blast.tileX, 0, -16, blast.rowB);
                                        }
                                    }

                                    if (blast.tileFlags != 0) {
                                        if (this.isPassable(cellX + 1, cellY, -1, false, false)) {
                                            this.spawnEntity((byte)1, blast.tileType, blast.tileX, 16, 0, blast.rowB);
                                        }

                                        if (this.isPassable(cellX - 1, cellY, -1, false, false)) {
                                            this.spawnEntity((byte)1, blast.tileType, blast.tileX, -16, 0, blast.rowB);
                                        }
                                    }
                                }

                                if (this.explodeTile(cellX, cellY, false)) {
                                    this.releaseEntity(index);
                                    continue;
                                }
                            }

                            // Kind 3 pierces, so it is stopped only by the board edge or by cells
                            // that block even piercing blasts, such as walls, tile 13, doors,
                            // switches, treasure and barrels.
                            if (blast.rowA == 3 && this.explodeTile(cellX, cellY, true)) {
                                this.releaseEntity(index);
                            }

                            // Kind 2, spawned here by the shots of types 5 and 9 and by barrels,
                            // hurts the player on contact and keeps going. It pierces whatever
                            // explodeTile lets through and is freed at the edge or at a blocking
                            // cell.
                            if (blast.rowA == 2) {
                                boolean release = true;
                                if (cellX >= 0 && cellX < this.cols && cellY >= 0 && cellY < this.rows) {
                                    if (this.player.tileX == cellX && this.player.tileY == cellY) {
                                        this.player.hurt();
                                        this.flameTimers[cellY][cellX] = 1;
                                        release = false;
                                    } else if (!this.explodeTile(cellX, cellY, true)) {
                                        this.flameTimers[cellY][cellX] = 1;
                                        release = false;
                                    }
                                }

                                if (release) {
                                    this.releaseEntity(index);
                                }
                            }

                            // Kind 5 is freed without effect on bricks, tough blocks and chests.
                            // Elsewhere it acts like a non-piercing blast and marks each cell it
                            // crosses with a flame overlay.
                            if (blast.rowA == 5) {
                                boolean release = true;
                                if (cellX >= 0 && cellX < this.cols && cellY >= 0 && cellY < this.rows) {
                                    byte target = this.tiles[cellY][cellX];
                                    if (target != 2 && target != 10 && target != 20) {
                                        if (!this.explodeTile(cellX, cellY, false)) {
                                            this.flameTimers[cellY][cellX] = 1;
                                            release = false;
                                        }
                                    }
                                }

                                if (release) {
                                    this.releaseEntity(index);
                                }
                            }
                        }
                    }
                }
            }

            // The range checks also guard the array read: out-of-range coordinates, including -1,
            // short-circuit before tiles is indexed.
            if (this.flameTileX < 0 || this.flameTileX >= this.cols || this.flameTileY < 0 || this.flameTileY >= this.rows || this.tiles[this.flameTileY][this.flameTileX] != 4) {
                this.flameTileY = -1;
                this.flameTileX = -1;
            }

            // remaining counts this tick's live or dying enemies plus active spawners. Opening the
            // exit wipes flowDirections to -1, which makes every bonus check below fail while the
            // wiped values stay.
            if (this.goalType == 2 && remaining == 0 && !this.exitOpen) {
                this.exitOpen = true;

                for(int x = 0; x < this.cols; ++x) {
                    for(int y = 0; y < this.rows; ++y) {
                        this.flowDirections[y][x] = -1;
                    }
                }

                if (!this.overview) {
                    AdManager.showAdForEvent(8);
                }
            }

            // borderClear stays true only if every edge cell has a flow direction other than -1.
            boolean borderClear = true;

            for(int x = 0; x < this.cols; ++x) {
                for(int y = 0; y < this.rows; ++y) {
                    // Bonuses are judged at closed doors (tile 6) whose flow cell is set. Bonus 16
                    // requires that no enemy has been removed yet (spawnCount 0).
                    if (this.tiles[y][x] == 6) {
                        if (!this.noKillBonusGiven && this.flowDirections[y][x] != -1 && this.enemies.spawnCount == 0) {
                            this.spawnAroundPlayer((byte)16);
                            this.noKillBonusGiven = true;
                        }

                        // Bonus 18 requires that the six cells from the door along its flow, the
                        // door included, are all passable and share the same flow, while something
                        // hostile remains.
                        if (!this.lineBonusGiven && this.flowDirections[y][x] != -1 && remaining > 0) {
                            byte flow = this.flowDirections[y][x];
                            boolean straight = true;
                            int stepY;
                            int stepX;
                            switch(flow) {
                                case 0:
                                    stepY = 1;
                                    stepX = 0;
                                    break;
                                case 1:
                                    stepY = 0;
                                    stepX = -1;
                                    break;
                                case 2:
                                    stepY = -1;
                                    stepX = 0;
                                    break;
                                case 3:
                                    stepY = 0;
                                    stepX = 1;
                                    break;
                                default:
                                    stepY = 0;
                                    stepX = 0;
                            }

                            for(int distance = 0; distance < 6; ++distance) {
                                // isPassable fails first for cells off the board, so the
                                // short-circuit skips the flowDirections read for them.
                                if (!this.isPassable(x + stepX * distance, y + stepY * distance, -1, false, false) || flow != this.flowDirections[stepY * distance + y][stepX * distance + x]) {
                                    straight = false;
                                }
                            }

                            if (straight) {
                                this.spawnAroundPlayer((byte)18);
                                this.lineBonusGiven = true;
                            }
                        }
                    }

                    if ((y == this.rows - 1 || y == 0 || x == this.cols - 1 || x == 0) && this.flowDirections[y][x] == -1) {
                        borderClear = false;
                    }
                }
            }

            // Bonus 17 requires that nothing hostile remains and that every edge cell has a flow
            // direction.
            if (!this.borderBonusGiven && remaining == 0 && borderClear) {
                this.spawnAroundPlayer((byte)17);
                this.borderBonusGiven = true;
            }

        }
    }

    /**
     * Places the reward on the first free floor cell among twelve spots, tried in order: two left,
     * two up, the four diagonals at distance two, one left, one up, then the four adjacent
     * diagonals ending down-right. If none is free, the reward is lost.
     */
    private void spawnAroundPlayer(byte reward) {
        if (!this.trySpawnAt(this.player.tileX - 2, this.player.tileY, reward) && !this.trySpawnAt(this.player.tileX, this.player.tileY - 2, reward) && !this.trySpawnAt(this.player.tileX - 2, this.player.tileY - 2, reward) && !this.trySpawnAt(this.player.tileX + 2, this.player.tileY + 2, reward) && !this.trySpawnAt(this.player.tileX - 2, this.player.tileY + 2, reward) && !this.trySpawnAt(this.player.tileX + 2, this.player.tileY - 2, reward) && !this.trySpawnAt(this.player.tileX - 1, this.player.tileY, reward) && !this.trySpawnAt(this.player.tileX, this.player.tileY - 1, reward) && !this.trySpawnAt(this.player.tileX - 1, this.player.tileY - 1, reward) && !this.trySpawnAt(this.player.tileX + 1, this.player.tileY - 1, reward) && !this.trySpawnAt(this.player.tileX - 1, this.player.tileY + 1, reward)) {
            this.trySpawnAt(this.player.tileX + 1, this.player.tileY + 1, reward);
        }

    }

    /**
     * isPassable is checked first, so spots off the board fail before tiles is read. Only empty
     * floor takes the reward, as treasure tile 21.
     */
    private boolean trySpawnAt(int x, int y, byte reward) {
        boolean spawned = false;
        if (this.isPassable(x, y, -1, false, false) && this.tiles[y][x] == 0) {
            this.tiles[y][x] = 21;
            this.tileData[y][x] = reward;
            spawned = true;
        }

        return spawned;
    }

    public final void render(SpriteBatch renderer) {
        // The view centres on the player's pixel position or, in overview, on the board centre,
        // and that same point becomes the sound listener.
        int centerX = this.player.pixelX + 8;
        int centerY = this.player.pixelY + 8;
        if (this.overview) {
            centerX = this.cols / 2 * 16 + 8;
            centerY = this.rows / 2 * 16 + 8;
        }

        SoundManager.setListenerPosition(centerX, centerY);
        SoundManager.setHearingRange(this.viewWidth, this.viewHeight);
        // Scroll is clamped to -64 on the left and -1 at the top, and at the bottom to pixelHeight
        // - viewHeight + 1. On the right it is held to the matching width bound plus 64, or plus
        // 32 under swipe control. Example: pixelWidth 448 and viewWidth 320 allow at most 448 -
        // 320 + 1 + 64 = 193.
        int scrollX = centerX - this.viewWidth / 2;
        int scrollY = centerY - this.viewHeight / 2;
        if (scrollX < -64) {
            scrollX = -64;
        }

        if (Input.swipeControl) {
            if (scrollX > this.pixelWidth - this.viewWidth + 1 + 32) {
                scrollX = this.pixelWidth - this.viewWidth + 1 + 32;
            }
        } else if (scrollX > this.pixelWidth - this.viewWidth + 1 + 64) {
            scrollX = this.pixelWidth - this.viewWidth + 1 + 64;
        }

        if (scrollY < -1) {
            scrollY = -1;
        }

        if (scrollY > this.pixelHeight - this.viewHeight + 1) {
            scrollY = this.pixelHeight - this.viewHeight + 1;
        }

        // Java division truncates toward zero, yet firstCol * 16 + fineX always equals scrollX, so
        // negative scroll still places cells correctly. Example: scrollX -20 gives firstCol -1 and
        // fineX -4; column -1 would sit at x = 4 and is skipped as off the board, leaving the
        // margin empty.
        int firstCol = scrollX / 16;
        int firstRow = scrollY / 16;
        int fineX = scrollX % 16;
        int fineY = scrollY % 16;
        // Rounding up covers partly visible columns and rows. One column or row is dropped when
        // the scroll sits exactly on the board's far edge.
        int colCount = (this.viewWidth + fineX + 16 - 1) / 16;
        int rowCount = (this.viewHeight + fineY + 16 - 1) / 16;
        if (scrollX == this.pixelWidth - this.viewWidth + 1) {
            --colCount;
        }

        if (scrollY == this.pixelHeight - this.viewHeight + 1) {
            --rowCount;
        }

        // The play area is drawn 16 pixels lower to leave the HUD strip at the top.
        renderer.draw(this.backgroundSprite, -scrollX, 16 - scrollY, 20);

        for(int row = 0; row < rowCount; ++row) {
            for(int col = 0; col < colCount; ++col) {
                if (firstRow + row >= 0 && firstRow + row < this.rows && firstCol + col >= 0 && firstCol + col < this.cols) {
                    byte tile = this.tiles[firstRow + row][firstCol + col];
                    int data = this.tileData[firstRow + row][firstCol + col];
                    int cellX = firstCol + col;
                    int cellY = firstRow + row;
                    Asset sprite = this.backgroundSprite;
                    switch(tile) {
                        case 1:
                            sprite = this.wallSprites[0];
                            break;
                        case 2:
                            sprite = this.brickSprites[0];
                            break;
                        // Flame art follows its age: data 0 to 2 use frames 0 to 2, 3 to 5 frame
                        // 3, 6 and 7 frame 4, and 8 frame 5. Fresh flame (data -1) and cells with
                        // an active overlay draw nothing here.
                        case 4:
                            if (this.flameTimers[cellY][cellX] <= 0 && data >= 0 && data < 9) {
                                if (data <= 2) {
                                    sprite = this.flameSprites[data];
                                } else if (data <= 5) {
                                    sprite = this.flameSprites[3];
                                } else if (data <= 7) {
                                    sprite = this.flameSprites[4];
                                } else if (data <= 8) {
                                    sprite = this.flameSprites[5];
                                }
                            }
                            break;
                        case 5:
                            sprite = this.powerSprite;
                            break;
                        case 6:
                            sprite = this.doorClosedSprite;
                            break;
                        case 7:
                            sprite = this.doorOpenSprite;
                            break;
                        case 8:
                            sprite = this.spawnerSprite;
                            break;
                        case 10:
                            sprite = this.toughBlockSprite;
                            break;
                        case 12:
                            sprite = this.gateSprites[1];
                            break;
                        case 13:
                            sprite = this.gateSprites[0];
                            break;
                        case 14:
                            sprite = this.switchSprites[1];
                            break;
                        case 15:
                            sprite = this.switchSprites[0];
                            break;
                        case 16:
                            sprite = this.switchGateSprites[0];
                            break;
                        case 17:
                            sprite = this.switchGateSprites[1];
                            break;
                        case 18:
                            sprite = this.switchGateSprites[2];
                            break;
                        case 19:
                            sprite = this.switchGateSprites[3];
                            break;
                        case 20:
                            sprite = this.chestSprite;
                            break;
                        case 21:
                            if (this.tileData[cellY][cellX] == 13) {
                                sprite = this.treasureSprite;
                            }

                            if (this.tileData[cellY][cellX] == 16) {
                                sprite = this.bonusSprites[0];
                            }

                            if (this.tileData[cellY][cellX] == 17) {
                                sprite = this.bonusSprites[1];
                            }

                            if (this.tileData[cellY][cellX] == 18) {
                                sprite = this.bonusSprites[2];
                            }
                            break;
                        case 22:
                            sprite = this.barrelSprite;
                            break;
                        // Bomb frames follow the fuse left as (32 - data) / 6, so data 32 gives
                        // frame 0, 20 gives 2 and 1 gives 5.
                        case 101:
                            sprite = this.bombSprites[(32 - data) / 6];
                            break;
                        case 102:
                        case 103:
                        default:
                            break;
                        case 104:
                            sprite = this.specialBombSprites[(32 - data) / 6];
                            break;
                        case 105:
                            sprite = this.specialBombSprites[(32 - data) / 6];
                            break;
                        case 106:
                            sprite = this.specialBombSprites[(32 - data) / 6];
                            break;
                        case 107:
                            sprite = this.specialBombSprites[(32 - data) / 6];
                    }

                    if (sprite != this.backgroundSprite) {
                        renderer.draw(sprite, col * 16 - fineX, row * 16 + 16 - fineY, 20);
                    }

                    // Power-ups draw their icon on top, with reward codes 1 to 12 mapped to
                    // powerIcons 0 to 11.
                    if (tile == 5 && data > 0 && data <= 12) {
                        --data;
                        renderer.draw(this.powerIcons[data], col * 16 - fineX, row * 16 + 16 - fineY, 20);
                    }

                    if (this.flameTimers[firstRow + row][firstCol + col] > 0) {
                        // The overlay frame is the timer minus 2, so only timer values 2 to 10
                        // draw.
                        int flameFrame = this.flameTimers[firstRow + row][firstCol + col] - 2;
                        if (flameFrame >= 0 && flameFrame < 9) {
                            if (flameFrame <= 2) {
                                sprite = this.flameEndSprites[flameFrame];
                            } else if (flameFrame <= 4) {
                                sprite = this.flameEndSprites[3];
                            } else if (flameFrame <= 6) {
                                sprite = this.flameEndSprites[4];
                            } else if (flameFrame <= 8) {
                                sprite = this.flameEndSprites[5];
                            }

                            renderer.draw(sprite, col * 16 - fineX, row * 16 + 16 - fineY, 20);
                        }
                    }
                }
            }
        }

        int visibleWidth = this.viewWidth;
        int visibleHeight = this.viewHeight + 16;
        Board board = this.enemies;
        // Enemy sprites are placed by their centres (+8), shifted down by the HUD strip's 16.
        int originX = -scrollX + 8;
        int originY = -scrollY + 16 + 8;
        // Starting frame. A type with no branch below reuses the frame chosen for the previous
        // enemy.
        Asset frame = board.toads[BitUtil.packState((byte)0, 0)];

        for(int index = 0; index < board.enemyCount; ++index) {
            if (board.sprites == null || board.sprites[index] == null) {
                board.reset(100);
                break;
            }
        }

        for(int index = 0; index < board.enemyCount; ++index) {
            if (board.sprites[index].type != 0) {
                Sprite enemy = board.sprites[index];
                if (enemy.type == 1) {
                    frame = board.toads[BitUtil.packState(enemy.dir, enemy.frame)];
                } else if (enemy.type == 3) {
                    frame = board.skeletons[BitUtil.packState(enemy.dir, enemy.frame)];
                } else if (enemy.type != 4 && enemy.type != 8) {
                    if (enemy.type == 7) {
                        // During the 70-tick mode 5 window the Ab art shows until anim drops below
                        // 15, after which it alternates with Aa every tick.
                        if (enemy.mode == 5) {
                            if (enemy.anim < 15 && enemy.anim % 2 == 0) {
                                frame = board.slimeAa[BitUtil.packState((byte)0, enemy.frame)];
                            } else {
                                frame = board.slimeAb[BitUtil.packState((byte)0, enemy.frame)];
                            }
                        } else {
                            frame = board.slimeAa[BitUtil.packState((byte)0, enemy.frame)];
                        }
                    } else if (enemy.type == 5) {
                        frame = board.trolls[BitUtil.packState(enemy.dir, enemy.frame)];
                    } else if (enemy.type == 2) {
                        frame = board.toadbs[BitUtil.packState((byte)0, enemy.frame)];
                    } else if (enemy.type == 9) {
                        frame = board.bosses[BitUtil.packState(enemy.dir, enemy.frame)];
                    }
                } else if (enemy.type == 4) {
                    frame = board.skulls[BitUtil.packState(enemy.dir, enemy.frame)];
                } else {
                    frame = board.slimes[BitUtil.packState((byte)0, enemy.frame)];
                }

                int screenX = enemy.x + originX;
                int screenY = enemy.y + originY;
                // A sprite is culled unless its centre is within 8 pixels of the visible area, HUD
                // strip included.
                if (screenX > -8 && screenX < visibleWidth + 8 && screenY > -8 && screenY < visibleHeight + 8) {
                    // Blink while hurt, but always show the death burst
                    if (enemy.hurtCooldown % 2 == 0 || enemy.moveState == 3 && enemy.deathFrame > 0) {
                        // The body is drawn until deathFrame reaches 2, and burst frames follow
                        // deathFrame - 1 from 0 to 5.
                        if (enemy.moveState != 3 || enemy.deathFrame < 2) {
                            renderer.draw(frame, screenX, screenY, 3);
                            if (enemy.passesWalls) {
                                GlState.flush();
                            }
                        }

                        if (enemy.moveState == 3 && enemy.deathFrame > 0) {
                            int burstFrame = enemy.deathFrame - 1;
                            if (burstFrame >= 0 && burstFrame < 6) {
                                frame = board.level.burstSprites[burstFrame];
                                renderer.draw(frame, screenX, screenY, 3);
                            }
                        }
                    }
                }
            }
        }

        if (!this.overview) {
            renderer.drawBackground(0, -146);
            renderer.drawBackground(-GameContext.screenWidth, 0);
            renderer.drawBackground(this.viewWidth, 0);
        }

        // The player is hidden whenever deathTimer mod 3 is 2, and while deadState is 1 with
        // moveDirY above 8 it shows only on odd values.
        if (!this.overview && this.player.deathTimer % 3 < 2 && (this.player.deadState != 1 || this.player.moveDirY <= 8 || this.player.moveDirY % 2 != 0)) {
            GameBoard level = this.player.level;
            boolean burning = false;
            if (level.flameTileX != -1 && level.flameTileY != -1) {
                burning = true;
            }

            // The flip frame is used only while burning with bombCount 0; otherwise the frame
            // comes from moveDirX and bombCount.
            Asset playerFrame = burning && this.player.bombCount == 0 ? this.player.playerFrameFlip[this.player.moveDirX] : this.player.playerFrames[BitUtil.packState((byte)this.player.moveDirX, this.player.bombCount)];
            renderer.draw(playerFrame, this.player.pixelX - scrollX + 8, this.player.pixelY + 16 - scrollY + 8, 3);
            if (this.player.hasExtraLife) {
                GlState.flush();
            }
        }

        if (!this.overview) {
            renderer.draw(this.hudIcons[0], 0, -2, 20);
            renderer.draw(this.hudIcons[1], 24, -1, 20);
            renderer.draw(this.hudIcons[2], 48, -1, 20);
            // A faceDir from 104 to 107 shows powerIcons 3 to 6 over the power sprite, with
            // walkState drawn as a count when positive. Other nonzero values draw the power sprite
            // with the background asset on top.
            if (this.player.faceDir != 0) {
                frame = this.backgroundSprite;
                switch(this.player.faceDir) {
                    case 104:
                        frame = this.powerIcons[3];
                        break;
                    case 105:
                        frame = this.powerIcons[4];
                        break;
                    case 106:
                        frame = this.powerIcons[5];
                        break;
                    case 107:
                        frame = this.powerIcons[6];
                }

                renderer.draw(this.powerSprite, 74, 0, 20);
                renderer.draw(frame, 74, 0, 20);
                if (this.player.walkState > 0) {
                    renderer.drawText(Integer.toString(this.player.walkState), 90, 4, 20);
                }
            }

            // Counts beside the three HUD icons. The texts on the right use anchor 24 at viewWidth
            // - 2.
            renderer.drawText(Integer.toString(this.player.bombTimer.getValue()), 14, 4, 20);
            renderer.drawText(Integer.toString(this.player.maxBombs), 38, 4, 20);
            renderer.drawText(Integer.toString(this.player.firePower), 62, 4, 20);
            // The combo is shown from multiplier 2 upward.
            if (this.enemies.offsetX > 1) {
                renderer.drawText("Combo x" + Integer.toString(this.enemies.offsetX), this.viewWidth - 2, 20, 24);
            }

            // In endless mode a positive blastTimer is appended as a percentage.
            if (this.endless && this.player.blastTimer.getValue() > 0) {
                renderer.drawText(this.player.moveTimer.getValue() + " +" + this.player.blastTimer.getValue() + "%", this.viewWidth - 2, 4, 24);
            } else {
                renderer.drawText(Integer.toString(this.player.moveTimer.getValue()), this.viewWidth - 2, 4, 24);
            }
        }

        this.popups.draw(-scrollX, -scrollY + 16, this.viewWidth, this.viewHeight + 16, renderer);
        ++this.frameCounter;
        if (this.frameCounter == 120) {
            this.frameCounter = 0;
        }

        if (Scene.instance != null && !GameContext.firstTimeRun && Scene.instance.assets.gameData.rng.getValue() > 4 && com.selvorix.mayhem.engine.SpriteBatch.spriteRenderer.getValue() > 0) {
            GlState.flashPhase = this.frameCounter - this.viewWidth * 2 > 0 ? 1 : 0;
        }
    }
}
