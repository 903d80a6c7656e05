/*
 * Drives the menu pages. The constructor loads the save into a shared GameScreen and migrates
 * older preference data. buildItems lays out one MenuItem array per page, and onDraw draws the
 * page chosen by the state byte over the paused game overlay. setState, restartGame and startGame
 * switch pages or hand control to the GameScreen through Scene.runOnThread. Judging by the array
 * each case draws, the states are 1 main, 2 options, 3 play, 4 difficulty, 5 splash, 6 pause and 7
 * rate.
 */
package com.selvorix.mayhem.level;

import android.content.SharedPreferences;

import com.selvorix.mayhem.Input;
import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.SaveManager;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.AdManager;
import com.selvorix.mayhem.engine.PointerTracker;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.Screen;
import com.selvorix.mayhem.render.SpriteBatch;

public final class MenuState extends Screen {
   /**
    * Last value passed to setState; it is kept even when the rate page 7 is shown in its place,
    * and it is -1 before any call.
    */
   public byte nextState;
   public MenuItem[] mainItems;
   public MenuItem[] optionItems;
   public MenuItem[] difficultyItems;
   public MenuItem[] playItems;
   public MenuItem[] pauseItems;
   public MenuItem[] scoreItems;
   public int splashIndex;
   public int rateIndex;
   public GameScreen gameData;
   public GameLoop overlay;
   public float dragX;
   public float dragY;
   public byte state;
   public boolean showContinue;
   private Asset[] splashFrames;
   private Asset[] rateFrames;
   /**
    * Set by the first setState that opens the rate page, so a request for page 3 triggers that
    * page at most once.
    */
   private boolean started;

   public MenuState() {
      this.nextState = -1;
      this.started = false;
      this.gameData = new GameScreen(this);
      this.state = 1;
      this.showContinue = false;
      SaveManager.load(this.gameData);
      GameScreen data = this.gameData;
      SharedPreferences prefs = MainActivity.instance.getSharedPreferences(GameContext.getPrefsName(), 0);
      SharedPreferences.Editor editor = prefs.edit();
      int version = prefs.getInt("version", 0);
      // Migrates progress stored by older preference versions
      if(version != 2) {
         editor.putInt("version", 2);
         // A version-0 install that already holds a non-default playerId is treated as version 1
         // so its data is migrated; with the default value, nothing is copied.
         if(version == 0 && !prefs.getString("playerId", "noidnoname").equals("noidnoname")) {
            version = 1;
         }

         // The decoded score is capped at 200000 and the stored level at 42, grid movement is
         // switched off, and all three values are written back under the newer keys.
         if(version == 1) {
            data.player.moveTimer.setValue(ScoreCodec.decodeScore(prefs.getString("playerId", "noidnoname")));
            data.rng.setValue(prefs.getInt("level", 1));
            data.player.moveTimer.setValue(Math.min(data.player.moveTimer.getValue(), 200000));
            data.rng.setValue(Math.min(data.rng.getValue(), 42));
            Difficulty.gridMove = false;
            editor.putString("playerId", ScoreCodec.encodeScore(data.player.moveTimer.getValue()));
            editor.putString("playerLevel", ScoreCodec.encodeScore(data.rng.getValue()));
            editor.putBoolean("grid", Difficulty.gridMove);
         }

         // Any other old version, such as 3, only has its version rewritten to 2; commit writes
         // synchronously before the constructor returns.
         editor.commit();
      }

   }

   /**
    * Builds every menu page; all arrays are filled here, so onDraw() must not run before this, and
    * it checks mainItems for null.
    */
   public final void buildItems() {
      // Stays true, and so sets debugMode below, unless the ScoreCodec prefs hold a nonzero
      // version.
      boolean freshInstall = true;
      this.mainItems = new MenuItem[7];
      this.optionItems = new MenuItem[8];
      this.difficultyItems = new MenuItem[5];
      this.playItems = new MenuItem[6];
      this.pauseItems = new MenuItem[2];
      this.scoreItems = new MenuItem[1];
      this.mainItems[0] = new MenuItem(Scene.loadSprite("menu/main0"), GameContext.screenWidth / 2, 30);
      this.mainItems[1] = new MenuItem(Scene.loadSprite("menu/main1"), GameContext.screenWidth / 2, 66);
      this.mainItems[2] = new MenuItem(Scene.loadSprite("menu/main2"), GameContext.screenWidth / 2, 92);
      this.mainItems[3] = new MenuItem(Scene.loadSprite("menu/main3"), GameContext.screenWidth / 2, 118);
      // indexOffset picks main5 when showContinue is set at build time and main6 otherwise; later
      // changes to showContinue do not reload this sprite.
      this.mainItems[5] = new MenuItem(Scene.loadSprite("menu/main" + indexOffset(5, this.showContinue)), 22, 140);
      this.mainItems[4] = new MenuItem(Scene.loadSprite("menu/main4"), GameContext.screenWidth - 22, 140);
      this.mainItems[6] = new MenuItem(Scene.loadSprite("menu/main7"), 22, 140);
      // Item 6 sits at the right edge, shifted left by half of item 5's width minus 8; a 40-pixel
      // sprite gives screenWidth - 22 - 12.
      this.mainItems[6].x = GameContext.screenWidth - 22 - (this.mainItems[5].sprite.getWidth() / 2 - 8);
      this.mainItems[6].visible = !GameContext.firstTimeRun && GameContext.hasMarketApp;
      // When item 6 is shown, item 4 moves to item 6's column and 26 pixels higher, since both
      // start at y 140.
      if(this.mainItems[6].visible) {
         this.mainItems[4].x = this.mainItems[6].x;
         MenuItem shiftedItem = this.mainItems[4];
         shiftedItem.y -= 26;
      }

      // Each toggle sprite comes from indexOffset: option10 when swipe control is on, option11
      // when it is off; the other toggles pair 0/1, 2/3, 4/5 and 6/7 the same way.
      this.optionItems[6] = new MenuItem(Scene.loadSprite("menu/option" + indexOffset(10, Input.swipeControl)), GameContext.screenWidth / 2, 28);
      this.optionItems[0] = new MenuItem(Scene.loadSprite("menu/option" + indexOffset(0, DPad.enabled)), GameContext.screenWidth / 2, 54);
      this.optionItems[1] = new MenuItem(Scene.loadSprite("menu/option" + indexOffset(2, Difficulty.gridMove)), GameContext.screenWidth / 2, 80);
      this.optionItems[2] = new MenuItem(Scene.loadSprite("menu/option" + indexOffset(4, SoundManager.musicEnabled)), GameContext.screenWidth / 2, 106);
      this.optionItems[3] = new MenuItem(Scene.loadSprite("menu/option" + indexOffset(6, SoundManager.soundEnabled)), GameContext.screenWidth / 2, 132);
      this.optionItems[4] = new MenuItem(Scene.loadSprite("menu/option8"), 22, 140);
      this.optionItems[5] = new MenuItem(Scene.loadSprite("menu/option9"), GameContext.screenWidth - 22, 140);
      this.optionItems[7] = new MenuItem(Scene.loadSprite("menu/option9"), GameContext.screenWidth - 22, 28);
      this.optionItems[7].visible = Input.swipeControl;
      this.playItems[0] = new MenuItem(Scene.loadSprite("menu/play0"), GameContext.screenWidth / 2, 38);
      this.playItems[1] = new MenuItem(Scene.loadSprite("menu/play1"), GameContext.screenWidth / 2, 64);
      this.playItems[2] = new MenuItem(Scene.loadSprite("menu/play2"), GameContext.screenWidth / 2, 90);
      this.playItems[3] = new MenuItem(Scene.loadSprite("menu/play3"), GameContext.screenWidth / 2, 116);
      this.playItems[4] = new MenuItem(Scene.loadSprite("menu/play4"), 22, 140);
      this.playItems[5] = new MenuItem(Scene.loadSprite("menu/play5"), GameContext.screenWidth / 2, 142);
      this.difficultyItems[0] = new MenuItem(Scene.loadSprite("menu/diff0"), GameContext.screenWidth / 2, 54);
      this.difficultyItems[1] = new MenuItem(Scene.loadSprite("menu/diff1"), GameContext.screenWidth / 2, 80);
      this.difficultyItems[2] = new MenuItem(Scene.loadSprite("menu/diff2"), GameContext.screenWidth / 2, 106);
      this.difficultyItems[3] = new MenuItem(Scene.loadSprite("menu/diff3"), 22, 140);
      this.difficultyItems[4] = new MenuItem(Scene.loadSprite("menu/diff4"), GameContext.screenWidth - 22, 140);
      this.pauseItems[0] = new MenuItem(Scene.loadSprite("menu/pause0"), GameContext.screenWidth / 2, 66);
      this.pauseItems[1] = new MenuItem(Scene.loadSprite("menu/pause1"), GameContext.screenWidth / 2, 92);
      this.splashFrames = new Asset[7];

      // Each splash frame is looked up by name and its frameOffset is added to the shared sprite
      // renderer; the rate frames below are handled the same way.
      for(int i = 0; i < 7; ++i) {
         this.splashFrames[i] = Asset.find("menu/splash" + i);
         com.selvorix.mayhem.engine.SpriteBatch.spriteRenderer.add(this.splashFrames[i].frameOffset);
      }

      this.scoreItems[0] = new MenuItem(Scene.loadSprite("menu/score0"), GameContext.screenWidth - 22 - 13, 146);
      this.rateFrames = new Asset[10];

      for(int i = 0; i < 10; ++i) {
         this.rateFrames[i] = Asset.find("menu/rate" + i);
         com.selvorix.mayhem.engine.SpriteBatch.spriteRenderer.add(this.rateFrames[i].frameOffset);
      }

      GameScreen data = this.gameData;
      // These two score buttons belong to the GameScreen, not to this menu, and they may be
      // cleared below.
      data.sprites = new MenuItem[2];
      data.sprites[0] = new MenuItem(Scene.loadSprite("menu/score0"), GameContext.screenWidth - 22 - 13, 146);
      data.sprites[1] = new MenuItem(Scene.loadSprite("menu/score1"), 35, 146);
      // debugMode changes only for a returning player whose rng value is above 4: it becomes true
      // when the ScoreCodec prefs report version 0, and false otherwise.
      if(!GameContext.firstTimeRun && data.rng.getValue() > 4) {
         if(GameContext.context.getSharedPreferences(ScoreCodec.prefsName(), 0).getInt("version", 0) != 0) {
            freshInstall = false;
         }

         data.debugMode = freshInstall;
      }

      // The score buttons are dropped when the key check does not match
      int keyIndex = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
      int check;
      // Outside debugMode, both sides decode the same table entry. In debugMode, check is -1, so
      // the buttons are dropped unless that entry decodes to -1.
      if(data.debugMode) {
         check = -1;
      } else {
         check = ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[keyIndex]);
      }

      if(check != ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[keyIndex])) {
         data.sprites = null;
      }

   }

   /**
    * Maps a toggle to its sprite number: base when enabled and base + 1 when disabled; for
    * example, indexOffset(4, false) gives 5.
    */
   public static int indexOffset(int base, boolean enabled) {
      if(!enabled) {
         ++base;
      }

      return base;
   }

   /**
    * Reloads the save, clears the overlay and touch state, then shows the main page and sends
    * ad event 2.
    */
   public final void restartGame() {
      SaveManager.load(this.gameData);
      if(this.overlay != null) {
         this.overlay.reset();
      }

      PointerTracker.reset();
      // Page 1 is set directly, without going through setState, so the rate page is not shown on
      // this path.
      this.state = 1;
      Scene.runOnThread(this);
      AdManager.showAdForEvent(2);
   }

   public final void setState(byte newState) {
      this.nextState = newState;
      // This parses as (!started && newState == 3) || newState == 1. A request for page 1 always
      // shows rate page 7 instead, while page 3 does so only the first time: the first setState(3)
      // shows page 7, and a second setState(3) shows page 3.
      if(!this.started && newState == 3 || newState == 1) {
         this.started = true;
         PointerTracker.reset();
         // A random rate frame is picked each time; rateFrames comes from buildItems, so that
         // method must have run first.
         this.rateIndex = RandomTable.nextValue() % this.rateFrames.length;
         this.state = 7;
         Scene.runOnThread(this);
      } else {
         this.state = newState;
      }

   }

   /**
    * Loads the save first, then overwrites progress, score and the rng value for a fresh run at
    * the chosen difficulty. The result is saved before start() runs.
    */
   public final void startGame(int difficulty) {
      this.gameData.level.endless = false;
      SaveManager.load(this.gameData);
      this.gameData.difficulty = difficulty;
      // difficulty is assigned first because resetPlayer, inside resetLevel, reads game.difficulty
      // to choose 5 or 3 for bombTimer.
      this.gameData.player.resetLevel();
      this.gameData.player.moveTimer.setValue(0);
      this.gameData.rng.setValue(1);
      this.gameData.player.score = 0;
      this.gameData.player.firstPickup = true;
      SaveManager.save(this.gameData);
      this.gameData.start();
      this.showGameScreen();
   }

   public final void showGameScreen() {
      // Touch tracking is cleared before the GameScreen takes over, so pointers held on the menu
      // do not carry into play.
      PointerTracker.reset();
      Scene.runOnThread(this.gameData);
   }

   @Override
   protected final void onDraw(SpriteBatch batch) {
      batch.offsetX = 0.0F;
      // Nothing is drawn until MainActivity exists and buildItems has run. The overlay's level is
      // drawn 16 pixels lower behind every page except pause, splash and rate.
      if(MainActivity.instance != null && this.mainItems != null) {
         if(this.overlay != null && this.state != 6 && this.state != 5 && this.state != 7) {
            GameLoop overlay = this.overlay;
            batch.offsetY = 16.0F;
            overlay.level.render(batch);
            batch.offsetY = 0.0F;
         }

         switch(this.state) {
         case 1:
            // Item 5's x is recomputed on every frame from its sprite width; for example, width 40
            // gives 20 - 8 + 22 = 34.
            this.mainItems[5].x = this.mainItems[5].sprite.getWidth() / 2 - 8 + 22;

            for(int i = 0; i < this.mainItems.length; ++i) {
               // Item 4 is skipped unless the install flag on MainActivity is false, a market app
               // is present and this is not the first run; every other item draws if it is
               // visible.
               if(i != 4 || !MainActivity.isPlumyInstalled && GameContext.hasMarketApp && !GameContext.firstTimeRun) {
                  this.mainItems[i].draw(batch);
               }
            }
            break;
         case 2:
            for(int i = 0; i < this.optionItems.length; ++i) {
               this.optionItems[i].draw(batch);
            }
            break;
         case 3:
            for(int i = 0; i < this.playItems.length; ++i) {
               this.playItems[i].draw(batch);
            }
            break;
         case 4:
            for(int i = 0; i < this.difficultyItems.length; ++i) {
               this.difficultyItems[i].draw(batch);
            }
            break;
         case 5:
            // The splash page shows the frame at splashIndex, which this class never sets, centred
            // at y 81 above the score item.
            batch.draw(this.splashFrames[this.splashIndex], GameContext.screenWidth / 2, 81, 3);

            for(int i = 0; i < this.scoreItems.length; ++i) {
               this.scoreItems[i].draw(batch);
            }
            break;
         case 6:
            for(int i = 0; i < this.pauseItems.length; ++i) {
               this.pauseItems[i].draw(batch);
            }
            break;
         case 7:
            batch.draw(this.rateFrames[this.rateIndex], GameContext.screenWidth / 2, 81, 3);
            break;
         default:
            break;
         }
      }

      // A banner load is requested on every frame while GameContext.newDay stays set.
      if(GameContext.newDay) {
         AdManager.loadBanner();
      }

      // The banner is removed once the player leaves the main page.
      if(this.state > 1) {
         AdManager.removeBanner();
      }

   }
}
