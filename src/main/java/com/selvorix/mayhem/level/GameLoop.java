/*
 * Runs a board with no player input. The constructor takes the player, board and level from a
 * fresh MenuState and marks the level as an overview. update places a bomb on a random empty tile
 * every 20 timer ticks and then steps the level.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.FrameTimer;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.ScoreCodec;

public final class GameLoop
{

   
    public GameScreen gameScreen;
    private int tickCounter;
    public PlayerState player;
    public Board input;
    public GameBoard level;
    public MenuState settings;
    private FrameTimer sampler;

    public GameLoop()
    {
        sampler = new FrameTimer((byte)0);
        settings = new MenuState();
        gameScreen = settings.gameData;
        player = gameScreen.player;
        level = gameScreen.level;
        input = gameScreen.input;
        // overview keeps loadLevel and playMusic from starting music.
        level.overview = true;
        reset();
    }

    public final void reset()
    {
        gameScreen.start();
        level.setViewport(GameContext.screenWidth, 162);
        player.firePower = 9;
        tickCounter = 0;
    }

    public final void update()
    {
        int i = RandomTable.nextValue();
        int j = i % KeyTable.altEncodedTable.length;
        if((gameScreen.debugMode ? -1 : ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[j])) != ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[j]))
            level.enemies = null;
        sampler.advance();
        tickCounter += sampler.tick;
        if(tickCounter >= 20)
        {
            tickCounter = 0;
            i = RandomTable.nextValue();
            int k = i % level.cols;
            i = RandomTable.nextValue();
            int l = i % level.rows;
            // pick random tiles until an empty one is found
            for(; level.tiles[l][k] != 0; l = i % level.rows)
            {
                i = RandomTable.nextValue();
                k = i % level.cols;
                i = RandomTable.nextValue();
            }

            level.placeBomb(k, l, 5);
            i = RandomTable.nextValue();
            // Draws above 50 mod 100 also ignite the tile with one of the values 104 to 107.
            if(i % 100 > 50)
            {
                byte byte0 = (byte)((RandomTable.nextValue() % 4) + 104);
                level.igniteTile(byte0, k, l, 5);
            }
        }
        level.update();
    }
}
