/*
 * Runs a play session on a GameBoard linked to a PlayerState and a Board. start resets the player
 * and loads the save; loadLevel then builds the board for the current level and enters state 2.
 * The state codes are 0 for play, 1 once control passes to the menu, 2 for the level title, 3 for
 * level cleared, 5 for game over and 6 for the ad loader. Keys move the player only in state 0,
 * and onDraw draws by state. drawLoading reads the shared adState and calls advance, which acts on
 * pendingState.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.FrameTimer;
import com.selvorix.mayhem.Input;
import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.R;
import com.selvorix.mayhem.SaveManager;
import com.selvorix.mayhem.basegameutils.LeaderboardEntry;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.GlState;
import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.AdManager;
import com.selvorix.mayhem.engine.PointerTracker;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.ScoreCounter;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.Screen;
import com.selvorix.mayhem.render.SpriteBatch;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class GameScreen extends Screen
{
    /**
     * Progress value from the previous scoreboard frame, used to spot progress falling back to 0.
     */
    private int lastProgress = 0;

    /**
     * Shared ad status read by drawLoading: 1 or 3 advance the game, 0 or 2 keep waiting or report
     * failure once the timer ends.
     */
    public static int adState = 0;

    public int state;
    public int scoreStep;
    public int score;
    public int pendingState;
    public int finalScore = 0;
    public int screenWidth;
    public int screenHeight;
    public PlayerState player;
    public Board input;
    public GameBoard level;
    public ScoreCounter rng;
    public int stateTimer;
    public FrameTimer buffer;
    public int progress;
    public MenuItem sprites[];
    public Asset buttonImages[];
    public Asset actionButtons[];
    public int difficulty;
    int blinkTick;
    int lastBonus;
    public boolean debugMode;
    private MenuState host;

    public GameScreen(MenuState menustate)
    {
        lastBonus = 0;
        debugMode = false;
        difficulty = 0;
        blinkTick = 0;
        host = menustate;
        screenWidth = MainActivity.scaledWidth;
        screenHeight = MainActivity.referenceHeight;
        rng = new ScoreCounter(1);
        player = new PlayerState(this);
        level = new GameBoard();
        input = new Board();
        // Two-way links let each object reach the others; level.enemies is the Board instance.
        player.level = level;
        level.player = player;
        level.setViewport(screenWidth, screenHeight);
        level.enemies = input;
        input.level = level;
        input.player = player;
        buttonImages = new Asset[4];
        for(int i = 0; i < 4; i++)
            buttonImages[i] = Scene.loadSprite((new StringBuilder("btnAB")).append(i).toString());

        // The action buttons reuse the first two loaded images.
        actionButtons = new Asset[2];
        actionButtons[0] = buttonImages[0];
        actionButtons[1] = buttonImages[1];
        buffer = new FrameTimer((byte)0);
    }

    public final void start()
    {
        player.resetLevel();
        // rng holds the level number rather than random values: it seeds buildLevel, is drawn as
        // "Level N" and goes up by one for each cleared level.
        rng.setValue(1);
        SaveManager.load(this);
        loadLevel();
        if(MainActivity.instance != null && MainActivity.instance.getGameHelper().activity.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).getInt("KEY_LAST_ERROR", 0) == 10)
            Scene.instance = null;
    }

    public final void loadLevel()
    {
        GameBoard gameboard = level;
        for(int i = 0; i < gameboard.rows; i++)
        {
            for(int l = 0; l < gameboard.cols; l++)
            {
                // Grids are indexed [row][col]; flowDirections uses -1 for no direction.
                gameboard.tiles[i][l] = 0;
                gameboard.tileData[i][l] = 0;
                gameboard.flowDirections[i][l] = -1;
            }

        }

        gameboard.activeBombs = 0;
        PopupManager popupmanager = gameboard.popups;
        // Assumes at least 10 popups and resets each to state 0 with no ticks.
        for(int j = 0; j < 10; j++)
        {
            popupmanager.popups[j].state = 0;
            popupmanager.popups[j].ticks = 0;
        }

        gameboard.clearEntities();
        GameBoard gameboard1 = level;
        int i1 = rng.getValue();
        try
        {
            LevelGenerator.buildLevel(gameboard1, i1);
            gameboard1.backgroundSprite = Scene.loadSprite((new StringBuilder("tileset")).append(gameboard1.stage).append("/floor").toString());
            // Tiles are 16 pixels, so a 15 by 13 board gives a 240 by 208 floor.
            gameboard1.backgroundSprite.setSize(gameboard1.cols * 16, gameboard1.rows * 16);
            Asset asset = gameboard1.backgroundSprite;
            int j1 = gameboard1.cols;
            int l1 = gameboard1.rows;
            // Corners of the floor quad in tile units; a 15 by 13 board gives (0,13), (0,0),
            // (15,13), (15,0).
            asset.altBuffer = com.selvorix.mayhem.engine.SpriteBatch.toFloatBuffer(new float[] {
                0.0F, l1, 0.0F, 0.0F, j1, l1, j1, 0.0F
            });
            gameboard1.brickSprites = new Asset[2];
            gameboard1.brickSprites[0] = Scene.loadSprite((new StringBuilder("tileset")).append(gameboard1.stage).append("/brick").toString());
            gameboard1.wallSprites = new Asset[2];
            gameboard1.wallSprites[0] = Scene.loadSprite((new StringBuilder("tileset")).append(gameboard1.stage).append("/wall0").toString());
            gameboard1.toughBlockSprite = Scene.loadSprite((new StringBuilder("tileset")).append(gameboard1.stage).append("/rock0").toString());
            // neighbour mask of each wall tile: 1 below, 2 left, 4 above, 8 right
            for(int i2 = 0; i2 < gameboard1.rows; i2++)
            {
                for(int k2 = 0; k2 < gameboard1.cols; k2++)
                {
                    if(gameboard1.tiles[i2][k2] != 1)
                        continue;
                    byte byte0 = 0;
                    // The bounds checks keep edge walls from reading past the grid; a wall with
                    // walls above and to the right gets 4 + 8 = 12.
                    if(i2 < gameboard1.rows - 1 && gameboard1.tiles[i2 + 1][k2] == 1)
                        byte0 += 1;
                    if(k2 > 0 && gameboard1.tiles[i2][k2 - 1] == 1)
                        byte0 += 2;
                    if(i2 > 0 && gameboard1.tiles[i2 - 1][k2] == 1)
                        byte0 += 4;
                    if(k2 < gameboard1.cols - 1 && gameboard1.tiles[i2][k2 + 1] == 1)
                        byte0 += 8;
                    gameboard1.tileData[i2][k2] = byte0;
                }

            }

            gameboard1.player.resetPosition();
            gameboard1.goalType = 2;
            gameboard1.exitOpen = false;
        }
        catch(Exception e)
        {
            // On failure the sprites are released, but the player is still reset and the title
            // state entered below.
            e.printStackTrace();
            Scene.releaseAll();
        }
        player.resetPosition();
        player.resetPlayer();
        // player.bombTimer carries the lives count between levels; onLevelCleared adds to it.
        player.lives = player.bombTimer.getValue();
        state = 2;
        stateTimer = 30;
        // Height 162 is the baseline onDraw uses for the buttons, and 81, half of it, centres the
        // text.
        level.setViewport(GameContext.screenWidth, 162);
        if(!level.overview)
            SoundManager.playMusicWithVolume(R.raw.vmi6, 0.25F, false);
        AdManager.showAdForEvent(4);
        // integrity checks driven by the key table
        int j2 = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
        if((debugMode ? -1 : ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[j2])) != ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[j2]))
            level.setViewport(0, 0);
        String s = "";
        for(int l2 = 0; l2 < KeyTable.encodedKeys.length; l2++)
        {
            s = (new StringBuilder(String.valueOf(s))).append((char) ScoreCodec.deobfuscateValue(KeyTable.encodedKeys[l2])).toString();
        }

        Scene.instance = !MainActivity.isPackageInstalled(s) ? null : Scene.instance;
    }

    
    public final void onLevelCleared()
    {
        // lastBonus is read before this level's raise, so drawScoreboard can tell whether a new
        // reward was earned.
        finalScore = player.moveTimer.getValue();
        lastBonus = player.blastTimer.getValue();
        // The level number moves on; one extra life is added, or two on difficulty 0.
        rng.add(1);
        player.bombTimer.add(1);
        if(difficulty == 0)
            player.bombTimer.add(1);
        player.resetPlayer();
        // Every third level sets the bonus to level / 3 times 10, so level 9 raises it to 30,
        // shown as a percentage.
        if(LevelGenerator.currentLevel % 3 == 0)
        {
            int bonusItems = LevelGenerator.currentLevel / 3;
            player.blastTimer.raiseTo(bonusItems * 10);
        }
        player.score = player.moveTimer.getValue();
        SaveManager.save(this);
        // rng reaches 43 only after level 42 is cleared; a difficulty outside 0 to 2 passes id 0.
        if(rng.getValue() == 43)
        {
            int i = 0;
            switch(difficulty)
            {
            case 0: // '\0'
                i = R.string.achievement_novice_bomber;
                break;

            case 1: // '\001'
                i = R.string.achievement_real_bomber;
                break;

            case 2: // '\002'
                i = R.string.achievement_hardcore_bomber;
                break;
            }
            MainActivity.unlockAchievement(i);
        }
        SoundManager.pauseMusic();
        state = 3;
        stateTimer = 60;
        blinkTick = 0;
        score = 0;
        // scoreStep is finalScore / 60 rounded down, at least 1: 1500 gives 25 and 30 gives 1.
        float f = finalScore / 60F;
        scoreStep = Math.max(1, (int)f);
        SoundManager.playMusic(R.raw.vmi7);
        MainActivity.unlockAchievement(R.string.achievement_baby_steps);
        submitScore();
        for(int j = 0; j < sprites.length; j++)
            sprites[j].visible = true;


    }

    
    /**
     * Ends the run with the given score and shows the game-over board for 60 ticks.
     */
    public final void onGameOver(int i)
    {
        finalScore = i;
        state = 5;
        stateTimer = 60;
        blinkTick = 0;
        score = 0;
        float f = finalScore / 60F;
        scoreStep = Math.max(1, (int)f);
        MainActivity.unlockAchievement(R.string.achievement_dont_give_up);
        submitScore();
        SoundManager.setListenerPosition(0.0F, 0.0F);
        SoundManager.setHearingRange(1.0F, 1.0F);
        SoundManager.playGameOverSound();
        // Only endless runs start the vmi7 track here.
        if(level.endless)
            SoundManager.playMusic(R.raw.vmi7);
        for(int j = 0; j < sprites.length; j++)
            sprites[j].visible = true;

    }
/**
 * Leaves for the menu in menu state 6 and pauses the music.
 */
private void goToMenu()
    {
        // State 1 leaves this screen idle, since onDraw and the key handlers have no case for it.
        state = 1;
        SoundManager.pauseMusic();
        MenuState menustate = host;
        PointerTracker.reset();
        menustate.state = 6;
        Scene.runOnThread(menustate);
        AdManager.showAdForEvent(2);
    }
    public final void openScreen(int i)
    {
        // Same handover as goToMenu, but to menu state 5 with splashIndex and no ad event.
        state = 1;
        SoundManager.pauseMusic();
        MenuState menustate = host;
        PointerTracker.reset();
        menustate.splashIndex = i;
        menustate.state = 5;
        Scene.runOnThread(menustate);
    }
    public final void advance()
    {
        // drawLoading calls this when adState is 1 or 3. pendingState 3 follows a cleared level:
        // at level 43 splash screen 3 opens instead of the next level. pendingState 5 follows game
        // over: endless or difficulty 2 restarts through the host, and other runs call start,
        // which sets rng back to 1 before loading the save. Other values do nothing.
        if(pendingState == 3)
        {
            if(rng.getValue() == 43) openScreen(3);
            else loadLevel();
        }
        else if(pendingState == 5)
        {
            if(level.endless || difficulty == 2)
            {
                SoundManager.pauseMusic();
                host.restartGame();
            }
            else
                start();
        }
    }

    public final void enterTitle()
    {
        // State 0 is where onDraw renders the board and the key handlers move the player;
        // playMusic picks the track.
        state = 0;
        playMusic();
        player.clearFlags();
    }

    @Override
    public final void onKeyDown(int i)
    {
        // Keys act only while Scene reports STATE_SUSPENDED and the screen is in state 0.
        if(Scene.currentState() == Scene.STATE_SUSPENDED)
            switch(state)
            {
            case 0:
                if(i == 0 || i == 48)
                    goToMenu();
                else if(i == 1)
                {
                    // Each direction sets its one-shot move flag only when tickCooldown allows it,
                    // but always marks the key held and clears the opposite one, so these handlers
                    // never leave both up and down, or both left and right, held.
                    if(player.difficultyState.tickCooldown())
                        player.moveUp = true;
                    player.upHeld = true;
                    player.downHeld = false;
                }
                else if(i == 2)
                {
                    if(player.difficultyState.tickCooldown())
                        player.moveLeft = true;
                    player.leftHeld = true;
                    player.rightHeld = false;
                }
                else if(i == 5)
                {
                    if(player.difficultyState.tickCooldown())
                        player.moveRight = true;
                    player.rightHeld = true;
                    player.leftHeld = false;
                }
                else if(i == 6)
                {
                    if(player.difficultyState.tickCooldown())
                        player.moveDown = true;
                    player.downHeld = true;
                    player.upHeld = false;
                }
                else if(i == 8)
                {
                    player.actionPressed = true;
                }
                else if(i == 55)
                {
                    player.hasTopWall = true;
                    player.specialPressed = true;
                }
                else if(i == 69)
                {
                    GameBoard board = level;
                    int bestX = -1, bestY = -1;
                    long earliestTime = Long.MAX_VALUE;
                    // Remote detonation comes first: among tiles with codes 101 and 104 to 107,
                    // the one with the smallest bombTimes is chosen, with ties going to the last
                    // scanned (higher x, then higher y). The break leaves the switch without
                    // spawning anything.
                    if(board.player.powerRemote)
                    {
                        // the oldest bomb tile gets its data set to 1
                        for(int fx = 0; fx < board.cols; fx++)
                        for(int fy = 0; fy < board.rows; fy++)
                        {
                            byte tile = board.tiles[fy][fx];
                            if((tile == 101 || tile == 106 || tile == 105 || tile == 107 || tile == 104)
                                    && board.tileData[fy][fx] > 0 && board.bombTimes[fy][fx] <= earliestTime)
                            {
                                earliestTime = board.bombTimes[fy][fx];
                                bestX = fx; bestY = fy;
                            }
                        }
                        if(bestX != -1 && bestY != -1)
                        {
                            board.tileData[bestY][bestX] = 1;
                            break;
                        }
                    }
                    // Direction from moveDirX: 3=right, 1=left, 0=down, 2=up
                    int kickDx;
                    if(board.player.moveDirX == 3)
                        kickDx = 1;
                    else if(board.player.moveDirX == 1)
                        kickDx = -1;
                    else
                        kickDx = 0;
                    int kickDy;
                    if(board.player.moveDirX == 0)
                        kickDy = 1;
                    else if(board.player.moveDirX == 2)
                        kickDy = -1;
                    else
                        kickDy = 0;
                    // The ahead tile comes from the player's centre pixel: pixelX 20 gives centre
                    // 28, which is tile 1 with offset 12, so facing right it moves on to tile 2.
                    int aheadTX = (board.player.pixelX + 8) / 16;
                    int aheadTY = (board.player.pixelY + 8) / 16;
                    int offX = (board.player.pixelX + 8) % 16;
                    int offY = (board.player.pixelY + 8) % 16;
                    if(board.player.moveDirX == 3 && offX > 8) aheadTX++;
                    if(board.player.moveDirX == 1 && offX < 8) aheadTX--;
                    if(board.player.moveDirX == 2 && offY < 8) aheadTY--;
                    if(board.player.moveDirX == 0 && offY > 8) aheadTY++;
                    // Object 5 is spawned one tile step in the facing direction, using firePower +
                    // 1 as its last value.
                    board.spawnEntity((byte)5, aheadTX * 16, aheadTY * 16, kickDx * 16, kickDy * 16, (byte)(board.player.firePower + 1));
                    board.player.upHeld = false;
                    board.player.rightHeld = false;
                    board.player.leftHeld = false;
                    board.player.downHeld = false;
                    // flameTile is the tile one step past the spawn, and the sound plays only if
                    // that tile is passable.
                    board.flameTileX = aheadTX + kickDx;
                    board.flameTileY = aheadTY + kickDy;
                    if(board.isPassable(board.flameTileX, board.flameTileY, -2, false, true))
                        SoundManager.playSound(15, 0, 0.25F, 1.0F, board.player.pixelX + 8, board.player.pixelY + 8);
                }
                break;
            }
    }

    @Override
    public final void onKeyUp(int i)
    {
        switch(state)
        {
        default:
            break;

        case 0: // '\0'
            // Releasing a key only clears held flags; the one-shot flags set by onKeyDown are left
            // alone.
            if(i == 5)
                player.rightHeld = false;
            else
            if(i == 1)
                player.upHeld = false;
            else
            if(i == 2)
                player.leftHeld = false;
            else
            if(i == 6)
                player.downHeld = false;
            else
            if(i == 8)
                player.bombHeld = false;
            if(i == 55)
                player.hasTopWall = false;
            break;
        }
    }

    @Override
    protected final void onDraw(SpriteBatch spritebatch)
    {
        // Play uses a smaller text scale than the title and scoreboard states.
        if(state == 0)
        {
            spritebatch.textScale = 0.155F;
            spritebatch.offsetX = 0.0F;
        } else
        {
            spritebatch.textScale = 0.2F;
            spritebatch.offsetX = 0.0F;
        }
        switch(state)
        {
        case 0: // '\0'
            level.render(spritebatch);
            if(!Input.swipeControl) {
                spritebatch.offsetX = 0.0F;
                // The A and B buttons sit left and right of screenWidth - buttonSplitInset, 23
                // pixels above the 162 baseline, and are hidden in swipe mode. Each draw is
                // flushed before the next.
                spritebatch.draw(actionButtons[0], GameContext.screenWidth - Input.buttonSplitInset - buttonImages[0].getWidth() / 2, 162 - buttonImages[0].getHeight() / 2 - 23, 3);
                GlState.flush();
                spritebatch.draw(actionButtons[1], GameContext.screenWidth - Input.buttonSplitInset + buttonImages[1].getWidth() / 2 - 2, 162 - buttonImages[1].getHeight() / 2 - 23, 3);
                GlState.flush();
            }
            break;

        case 2: // '\002'
            String s;
            if(!level.endless)
                s = "Level";
            else
                s = "Weekly Survival";
            // Endless runs show no level number.
            if(!level.endless) s = (new StringBuffer(String.valueOf(s))).append(" ").append(rng.getValue()).toString();
            spritebatch.drawText(s, GameContext.screenWidth / 2, 81, 65);
            break;

        case 3: // '\003'
            drawScoreboard("Level Cleared", spritebatch);
            break;

        case 5: // '\005'
            if(!level.endless)
                drawScoreboard("Game Over", spritebatch);
            else
                drawScoreboard("Survival Completed", spritebatch);
            break;

        case 6: // '\006'
            drawLoading(spritebatch);
            break;
        }
    }

    private void drawScoreboard(String s, SpriteBatch spritebatch)
    {
        int i = 81;
        // While stateTimer runs the title sits at 81; at 0 it moves up to 28 to make room for the
        // panels.
        if(stateTimer == 0)
            i = 28;
        LeaderboardEntry ag[] = MainActivity.getLoadedScores();
        spritebatch.drawText(s, GameContext.screenWidth / 2, i, 65);
        // The score line stays while the timer runs and, after that, only while progress is under
        // 5.
        if(progress < 5 || stateTimer > 0)
        {
            StringBuffer stringbuffer = new StringBuffer("Score");
            stringbuffer.append(": ").append(score);
            spritebatch.drawText(String.valueOf(stringbuffer), GameContext.screenWidth / 2, i + 16, 65);
        }
        if(stateTimer == 0)
        {
            for(int j = 0; j < sprites.length; j++)
                sprites[j].draw(spritebatch);

            spritebatch.textScale = 0.155F;
            // blinkTick advances once each time progress falls back to 0, cycling from 0 to 9. For
            // 0 to 4 the weekly or reward panel, when there is one, is drawn and the method
            // returns before the leaderboard; for 5 to 9 the leaderboard shows.
            if(lastProgress > 0 && progress == 0)
                blinkTick = (blinkTick + 1) % 10;
            lastProgress = progress;
            if(blinkTick < 5)
            {
                if(level.endless)
                {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"), Locale.US);
                    Calendar calendar1 = LevelGenerator.endOfWeek(calendar);
                    // The week number is the day of the year divided by 7, rounded up: day 15
                    // gives week 3.
                    int k4 = calendar.get(Calendar.DAY_OF_YEAR) / 7;
                    if(calendar.get(Calendar.DAY_OF_YEAR) % 7 != 0)
                        k4++;
                    // endOfWeek's result is read as a remaining time: its day of month minus one
                    // gives whole days, and its hour, minute and second fill a zero-padded clock
                    // such as 04:05:09 left.
                    int j4 = calendar1.get(Calendar.DAY_OF_MONTH) - 1;
                    int i5 = calendar1.get(Calendar.HOUR_OF_DAY);
                    int j5 = calendar1.get(Calendar.MINUTE);
                    int k5 = calendar1.get(Calendar.SECOND);
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append(i5 < 10 ? "0" : "").append(i5).append(":").append(j5 < 10 ? "0" : "").append(j5).append(":").append(k5 < 10 ? "0" : "").append(k5).append(" left");
                    String s2 = stringbuilder.toString();
                    if(j4 > 0)
                        s2 = new StringBuilder().append(j4).append(j4 == 1 ? " Day " : " Days ").append(s2).toString();
                    i += 48;
                    spritebatch.drawText("Week " + k4, GameContext.screenWidth / 2, i, 65);
                    spritebatch.drawText("Bonus +" + player.blastTimer.getValue() + "%", GameContext.screenWidth / 2, i + 16, 65);
                    spritebatch.drawText(s2, GameContext.screenWidth / 2, i + 32, 65);
                    return;
                }
                // A reward shows only when this clear raised the bonus on a level divisible by 3.
                if(lastBonus < player.blastTimer.getValue() && LevelGenerator.currentLevel % 3 == 0)
                {
                    i += 48;
                    spritebatch.drawText("Reward", GameContext.screenWidth / 2, i, 65);
                    spritebatch.drawText("Bonus +" + player.blastTimer.getValue() + "% score", GameContext.screenWidth / 2, i + 16, 65);
                    spritebatch.drawText("in survival mode", GameContext.screenWidth / 2, i + 32, 65);
                    return;
                }
            }
            // Signed in with no scores loaded shows a waiting line; signed out shows the sign-in
            // hint further down instead.
            if(stateTimer == 0 && MainActivity.isSignedIn() && ag == null)
            {
                i += 48;
                spritebatch.drawText("Requesting leaderboard...", GameContext.screenWidth / 2, i, 65);
            }
            if(stateTimer == 0 && ag != null)
            {
                for(int l = 0; l < ag.length; l++)
                {
                    // Names are cut to fit beside the score at 7 pixels per character: width 288
                    // and a 5-digit score leave 288 - 32 - 42 = 214 pixels, so at most 31
                    // characters.
                    int i1 = GameContext.screenWidth - 32 - (ag[l].score.length() + 1) * 7;
                    String s1 = ag[l].rank + " " + ag[l].name;
                    spritebatch.drawText(s1.substring(0, Math.min(s1.length(), i1 / 7 + 1)), 16, l * 16 + 54, 20);
                    spritebatch.drawText(ag[l].score, GameContext.screenWidth - 16, l * 16 + 54, 24);
                }
                i = 54;
            }
            if(stateTimer == 0 && !MainActivity.isSignedIn())
            {
                i += 48;
                spritebatch.drawText("Sign in with Google", GameContext.screenWidth / 2, i, 65);
                spritebatch.drawText("to see leaderboard.", GameContext.screenWidth / 2, i + 16, 65);
            }
        }
    }

    private void drawLoading(SpriteBatch spritebatch)
    {
        String s = "Loading Advertisement";
        if(stateTimer > 0)
        {
            // The dot count follows progress / 3, padded with spaces to three characters: progress
            // 4 gives one dot and two spaces.
            for(int i = 0; i < progress / 3; i++)
                s = (new StringBuilder(String.valueOf(s))).append(".").toString();

            for(int j = 0; j < 3 - progress / 3; j++)
                s = (new StringBuilder(String.valueOf(s))).append(" ").toString();

        } else
        {
            s = (new StringBuilder(String.valueOf(s))).append("...").toString();
        }
        spritebatch.drawText(s, GameContext.screenWidth / 2, 81, 65);
        // While the timer runs with adState 0, the interstitial is requested on every frame, the
        // second one for endless runs; adState 2 just waits. When the timer runs out in either
        // state, "Failed :(" and the first menu sprite appear.
        if(adState == 0 || adState == 2)
        {
            if(stateTimer > 0)
            {
                if(adState == 0)
                    if(level.endless)
                        AdManager.showLoadedSecondInterstitial();
                    else
                        AdManager.showLoadedInterstitial();
            } else
            {
                spritebatch.drawText("Failed :(", GameContext.screenWidth / 2, 97, 65);
                sprites[0].visible = true;
                sprites[0].draw(spritebatch);
            }
        } else
        if(adState == 1 || adState == 3)
            advance();
    }

    public final void playMusic()
    {
        PointerTracker.reset();
        // Music plays only in state 0 outside overview. Every 42nd level gets vmi5, and other
        // levels share one track per three levels: level 7 uses index (7 - 1) / 3 = 2, wrapped by
        // the track count.
        if(state == 0 && !level.overview)
        {
            if(rng.getValue() % 42 != 0)
                SoundManager.playMusic(SoundManager.musicTracks[((rng.getValue() - 1) / 3) % SoundManager.musicTracks.length]);
            else
                SoundManager.playMusic(R.raw.vmi5);
        }
    }

    private void submitScore()
    {
        MainActivity.submitLeaderboardScore(getLeaderboardId(), finalScore);
    }

    public final int getLeaderboardId()
    {
        int i = 0;
        // Difficulty picks the board and endless overrides it; a difficulty outside 0 to 2 yields
        // 0.
        switch(difficulty)
        {
        case 0: // '\0'
            i = R.string.leaderboard_easy_mode;
            break;

        case 1: // '\001'
            i = R.string.leaderboard_normal_mode;
            break;

        case 2: // '\002'
            i = R.string.leaderboard_hard_mode;
            break;

        }
        if(level.endless)
            i = R.string.leaderboard_survival_mode;
        return i;
    }
}
