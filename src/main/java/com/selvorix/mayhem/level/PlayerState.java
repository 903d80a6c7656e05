/*
 * Holds the player's run state for a GameScreen: pixel and tile position, power-ups, input flags,
 * lives and score counters. resetLevel clears everything for a new game and ends in resetPosition.
 * updateForMode applies a lighter or fuller reset depending on game.difficulty. hurt either spends
 * the extra life or marks the player dead, and addScore feeds the level's popup pool. The
 * constructor never assigns level, so it must be set before hurt or addScore is called.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.FrameTimer;
import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.ScoreCounter;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.render.Asset;

public final class PlayerState {
   /**
    * Eight-step walk cycle over sprite indices 0 to 4: 0, 1, 2, 1, then 0, 3, 4, 3.
    */
   public static final int[] frameCycle = new int[]{0, 1, 2, 1, 0, 3, 4, 3};
   boolean specialPressed;
   public boolean upHeld;
   public boolean moveRight;
   public boolean moveUp;
   public boolean moveDown;
   public boolean moveLeft;
   public boolean wallPass;
   public int deathTimer;
   public byte deadState;
   public byte faceDir;
   public int gridX;
   public int gridY;
   public boolean hasBottomWall;
   public boolean hasExtraLife;
   public boolean rightHeld;
   public boolean bombHeld;
   boolean hasTopWall;
   public boolean invincible;
   public boolean powerRemote;
   public boolean flamePass;
   public byte walkState;
   public boolean leftHeld;
   public boolean downHeld;
   public int moveDirX;
   public int moveDirY;
   public boolean actionPressed;
   public int lastLevel;
   public int lives;
   int startX;
   int startY;
   public int maxBombs;
   public int firePower;
   public int power;
   int animFrame;
   public int bombCount;
   public boolean firstPickup;
   public int lastScore;
   public int score;
   public int pixelX;
   public int pixelY;
   public int tileX;
   public int tileY;
   public GameScreen game;
   public Asset[] playerFrames;
   Asset[] playerFrameFlip;
   public Difficulty difficultyState;
   public FrameTimer mapData;
   public GameBoard level;
   public ScoreCounter moveTimer;
   public ScoreCounter bombTimer;
   public ScoreCounter blastTimer;

   public PlayerState(GameScreen game) {
      this.lastScore = -1;
      this.lastLevel = -1;
      this.game = game;
      this.playerFrames = new Asset[12];

      // Loads player0 to player11, then the four playerf frames, once per instance.
      for(int i = 0; i < 12; ++i) {
         this.playerFrames[i] = Scene.loadSprite("player" + i);
      }

      this.playerFrameFlip = new Asset[4];

      for(int i = 0; i < 4; ++i) {
         this.playerFrameFlip[i] = Scene.loadSprite("playerf" + i);
      }

      this.difficultyState = new Difficulty();
      this.mapData = new FrameTimer();
      this.moveTimer = new ScoreCounter(0);
      this.bombTimer = new ScoreCounter(0);
      this.blastTimer = new ScoreCounter(0);
   }

   public final void resetPlayer() {
      // bombTimer is raised to 5 for difficulty 0 and to 3 otherwise, before capAtNine runs.
      if(this.game.difficulty == 0) {
         this.bombTimer.raiseTo(5);
      } else {
         this.bombTimer.raiseTo(3);
      }

      this.bombTimer.capAtNine();
      int keyIndex = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
      if(!this.game.debugMode) {
         ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[keyIndex]);
      }

      ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[keyIndex]);
   }

   public final void addScore(int value, int popupX, int popupY) {
      // Every score gain restarts animFrame at 20 and, when a slot is free, starts a 10-tick
      // popup.
      this.animFrame = 20;
      this.moveTimer.add(value);
      PopupManager popups = this.level.popups;

      // Takes the first free popup slot and reuses a cached label for the same value
      for(int slot = 0; slot < 10; ++slot) {
         // A slot is free when its ticks are 0 or less. If all 10 are busy, the score is still
         // added but no popup appears.
         if(popups.popups[slot].ticks <= 0) {
            popups.popups[slot].state = value;
            Popup popup = popups.popups[slot];
            int labelIndex = 0;
            String label;
            while(true) {
               // The label cache has 50 entries; once all of them hold other values, the popup
               // gets null text.
               if(labelIndex >= 50) {
                  label = null;
                  break;
               }

               // A first addScore(100) fills the first empty entry with the text 100; later calls
               // with 100 find that entry by count and share its string.
               if(popups.labels[labelIndex] == null) {
                  popups.labels[labelIndex] = new PopupLabel(popups, (byte) 0);
                  popups.labels[labelIndex].count = value;
                  popups.labels[labelIndex].text = String.valueOf(value);
                  label = popups.labels[labelIndex].text;
                  break;
               }

               if(popups.labels[labelIndex].count == value) {
                  label = popups.labels[labelIndex].text;
                  break;
               }

               ++labelIndex;
            }

            popup.text = label;
            popups.popups[slot].ticks = 10;
            popups.popups[slot].x = popupX;
            popups.popups[slot].y = popupY;
            return;
         }
      }

   }

   /**
    * Full reset for a new level: start at (0, 0), three bombs, fire power 2, hard setting.
    */
   public final void resetLevel() {
      // The start is always (0, 0), so resetPosition places the player at pixel and tile (0, 0).
      this.startX = 0;
      this.startY = 0;
      this.deathTimer = 0;
      this.bombTimer.setValue(0);
      // resetPlayer runs after bombTimer is zeroed, so the difficulty-based value replaces any old
      // count.
      this.resetPlayer();
      this.maxBombs = 3;
      this.firePower = 2;
      this.faceDir = 0;
      this.walkState = 0;
      this.powerRemote = false;
      this.invincible = false;
      this.flamePass = false;
      this.wallPass = false;
      Difficulty.setHard();
      this.resetPosition();
   }

   public final void resetPosition() {
      this.pixelX = this.startX;
      this.pixelY = this.startY;
      // Tile coordinates are pixel / 16; for example, pixel 40 gives tile 2. gridX/gridY and
      // tileX/tileY start equal.
      this.gridX = this.pixelX / 16;
      this.tileX = this.pixelX / 16;
      this.gridY = this.pixelY / 16;
      this.tileY = this.pixelY / 16;
      this.moveDirX = 0;
      this.moveDirY = 0;
      this.deadState = 0;
      this.hasBottomWall = false;
      this.hasTopWall = false;
      this.bombHeld = false;
      this.rightHeld = false;
      this.leftHeld = false;
      this.downHeld = false;
      this.upHeld = false;
      this.specialPressed = false;
      this.actionPressed = false;
      this.moveRight = false;
      this.moveLeft = false;
      this.moveDown = false;
      this.moveUp = false;
      // A zero cooldown lets the next tickCooldown return true at once.
      this.difficultyState.cooldown = 0;
      this.bombCount = 0;
   }

   public final void clearFlags() {
      this.hasBottomWall = false;
      this.hasTopWall = false;
      this.bombHeld = false;
      this.rightHeld = false;
      this.leftHeld = false;
      this.downHeld = false;
      this.upHeld = false;
   }

   public final void hurt() {
      // Ignored in overview mode, when the player is already dead, or while deathTimer is running.
      if(!this.level.overview && this.deadState == 0 && this.deathTimer <= 0) {
         if(this.hasExtraLife) {
            // The extra life is spent instead: 120 ticks of deathTimer block further hurts.
            this.deathTimer = 120;
            this.hasExtraLife = false;
         } else {
            this.deadState = 1;
            this.moveDirY = 0;
         }

         // The sound plays at the sprite centre, 8 pixels into its 16-pixel tile.
         SoundManager.playSound(8, 0, 0.5F, 1.0F, (float)(this.pixelX + 8), (float)(this.pixelY + 8));
      }
   }

   public final void updateForMode() {
      // Difficulty 0 keeps power-ups, bomb limits and deathTimer, and resets only bombTimer and
      // position. Difficulty 1 also zeroes deathTimer, facing and walk state and applies setHard.
      // Difficulty 2 runs a full resetLevel, clears the score counters and sets rng back to 1.
      if(this.game.difficulty == 0) {
         this.resetPlayer();
         this.startX = 0;
         this.startY = 0;
         this.resetPosition();
      }

      if(this.game.difficulty == 1) {
         this.startX = 0;
         this.startY = 0;
         this.deathTimer = 0;
         this.bombTimer.setValue(0);
         this.resetPlayer();
         this.faceDir = 0;
         this.walkState = 0;
         Difficulty.setHard();
         this.resetPosition();
      }

      if(this.game.difficulty == 2) {
         this.resetLevel();
         this.moveTimer.setValue(0);
         this.game.rng.setValue(1);
         this.game.player.score = 0;
      }

   }
}
