/*
 * Runs the game's fixed-step simulation on its own thread and hands each finished frame to a
 * GLSurfaceView. run() waits on frameLock until frameReady is set by notifyFrame, adds the elapsed
 * uptime to a backlog, and uses it up in 17 ms steps. In the running state each step lays out the
 * menu; in the suspended state each step moves the player, the level and the score countdown.
 * After the due steps, updateFrame queues sprites for the scene and the on-screen pad, frameReady
 * is cleared and a render is requested, so every frame needs a new notifyFrame. Most state is read
 * from static singletons such as MainActivity.instance, Scene.instance, GameContext and
 * Difficulty.
 */
package com.selvorix.mayhem;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.Dispatcher;
import com.selvorix.mayhem.render.SpriteBatch;
import com.selvorix.mayhem.engine.GameRenderer;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.GlState;
import com.selvorix.mayhem.engine.AutoSignIn;
import com.selvorix.mayhem.engine.AdManager;
import com.selvorix.mayhem.engine.PointerTracker;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.level.BitUtil;
import com.selvorix.mayhem.level.DPad;
import com.selvorix.mayhem.level.Difficulty;
import com.selvorix.mayhem.level.GameLoop;
import com.selvorix.mayhem.level.GameScreen;
import com.selvorix.mayhem.level.MenuState;
import com.selvorix.mayhem.level.PlayerState;
import com.selvorix.mayhem.level.Scene;

/**
 * Extends Thread, so the whole simulation and the sprite queueing run on this thread.
 * GLSurfaceView draws on its own render thread, and frameReady/frameLock keep the two in step.
 */
public final class GameThread extends Thread {
   /**
    * The loop runs while this is true. When it is false at the top of a pass, or at the recheck
    * after timing, run returns and the thread ends. It is package-private, so code in this package
    * can stop the thread by clearing it.
    */
   boolean running = true;
   /**
    * Written only by run: true on passes where GameContext.running is false, and false on passes
    * that simulate.
    */
   public boolean paused = false;
   private GLSurfaceView surfaceView;
   /**
    * Created lazily by updateFrame on this thread and reused for every frame afterwards.
    */
   private SpriteBatch spriteBatch;
   /**
    * Guarded by frameLock. notifyFrame sets it to true, and run clears it just before each
    * requestRender. A pass that finds it false waits for the next notify.
    */
   public boolean frameReady;
   /**
    * The monitor used for frameReady and for wait/notifyAll between run and notifyFrame.
    */
   public Object frameLock;
   /**
    * Uptime of the last simulating pass. The difference to the current uptime is what gets added
    * to accumulatedMs.
    */
   private long lastFrameTime;
   /**
    * Start of the current one-second window. When a pass finds a second has passed, the window
    * restarts and frameCount goes back to zero.
    */
   private long fpsWindowStart;
   /**
    * Milliseconds of real time not yet simulated. Each 17 ms step subtracts 17, and the total is
    * capped at 102 so no more than six steps run in one pass.
    */
   private float accumulatedMs;
   /**
    * Frames requested since fpsWindowStart. It is incremented after each requestRender and reset
    * every second.
    */
   private int frameCount;

   /**
    * Takes the activity's glView as the surface that gets render requests. The frameReady value
    * set here holds only until run starts, because run sets it again from GameContext.running.
    */
   public GameThread(MainActivity activity) {
      this.surfaceView = activity.glView;
      this.frameReady = false;
      this.frameLock = new Object();
      this.setName("GameThread");
   }

   /**
    * Queues this frame's sprites after the simulation steps and does nothing unless
    * MainActivity.instance and Scene.instance both exist. The scene is drawn through the
    * dispatcher once the world has a positive screenWidth. In the suspended state with world.state
    * 0, the pad overlay is drawn and its spring-back animation moves one step. Because this runs
    * once per rendered frame, the pad animation advances per frame, not per 17 ms step.
    */
   private void updateFrame() {
      if(MainActivity.instance != null && Scene.instance != null) {
         // The request is consumed once: the flag is cleared before buildItems, so one request
         // rebuilds the menu items one time.
         if(GameRenderer.reloadRequested) {
            GameRenderer.reloadRequested = false;
            Scene.instance.assets.buildItems();
         }

         if(this.spriteBatch == null) {
            this.spriteBatch = new SpriteBatch();
         }

         // A screenWidth of 0 means the world has not been sized yet, so the scene draw is skipped
         // and only the pad logic below may run.
         if(Scene.instance.assets.gameData.screenWidth > 0) {
            // The batch's vertical offset is reset to 0 before each group of draws, so scene and
            // pad sprites share the same origin.
            this.spriteBatch.offsetY = 0.0F;
            Dispatcher dispatcher = Dispatcher.forOwner(Scene.instance);
            SpriteBatch batch = this.spriteBatch;
            // The dispatcher for the scene may have no drawable; in that case nothing is queued
            // for the scene this frame.
            if(dispatcher.drawable != null) {
               dispatcher.drawable.draw(batch);
            }
         }

         if(Scene.currentState() == Scene.STATE_SUSPENDED) {
            GameScreen world = Scene.instance.assets.gameData;
            // The pad is drawn only while world.state is 0, so during other world states it is
            // neither drawn nor animated.
            if(world.state == 0) {
               this.spriteBatch.offsetY = 0.0F;
               DPad dpad = MainActivity.instance.joystick;
               SpriteBatch batch = this.spriteBatch;
               // The static DPad.enabled flag chooses between the directional pad images and the
               // two-part analog stick images.
               if(com.selvorix.mayhem.level.DPad.enabled) {
                  // dpadImages[0] is the image kept when outX and outY are both zero, that is,
                  // when no direction is pressed.
                  Asset image = dpad.dpadImages[0];
                  if(dpad.outX != 0 || dpad.outY != 0) {
                     // angle of the pad direction in degrees
                     dpad.angleDeg = Input.computeAngle((float)dpad.outY, (float)dpad.outX) * 57.32484F;
                     // This range is tested before the wrap below so that slightly negative angles
                     // are caught. Example: -30 selects dpadImages[4], then becomes 330, which
                     // lies in none of the later ranges, so it keeps image 4. Exactly 45 also
                     // lands here, while -45 becomes 315 and selects dpadImages[2].
                     if(-45.0D < dpad.angleDeg && dpad.angleDeg <= 45.0D) {
                        image = dpad.dpadImages[4];
                     }

                     // Wrapping into 0 to 360 lets the three remaining ranges cover 45 to 315
                     // without negative bounds. Example: -100 becomes 260 and selects
                     // dpadImages[2]; 90 selects dpadImages[1]; 180 selects dpadImages[3].
                     if(dpad.angleDeg < 0.0D) {
                        dpad.angleDeg = (float)(dpad.angleDeg + 360.0D);
                     }

                     if(45.0D < dpad.angleDeg && dpad.angleDeg <= 135.0D) {
                        image = dpad.dpadImages[1];
                     }

                     if(135.0D < dpad.angleDeg && dpad.angleDeg <= 225.0D) {
                        image = dpad.dpadImages[3];
                     }

                     if(225.0D < dpad.angleDeg && dpad.angleDeg <= 315.0D) {
                        image = dpad.dpadImages[2];
                     }
                  }

                  // Pad coordinates are in the pad's own units, and PointerTracker.scale converts
                  // them to screen pixels; the int cast truncates toward zero.
                  batch.draw(image, (int)(PointerTracker.scale * dpad.centerX), (int)(PointerTracker.scale * dpad.centerY), 3);
                  GlState.flush();
               } else {
                  // Analog mode draws the base at the pad centre, then the knob offset from that
                  // centre by stickX and stickY, both scaled the same way.
                  batch.draw(dpad.joyImages[0], (int)(PointerTracker.scale * dpad.centerX), (int)(PointerTracker.scale * dpad.centerY), 3);
                  GlState.flush();
                  batch.draw(dpad.joyImages[1], (int)(PointerTracker.scale * (dpad.stickX + dpad.centerX)), (int)(PointerTracker.scale * (dpad.stickY + dpad.centerY)), 3);
                  GlState.flush();
               }

               // Spring-back animation: while animating and stepCount is below totalSteps, each
               // call moves the stick by velX/velY. Example with totalSteps 5: calls with
               // stepCount 0 to 4 move the stick, the call with stepCount 4 zeroes the output if a
               // listener is set, and the next call finds stepCount 5 and clears animating.
               if(dpad.animating && dpad.stepCount < dpad.totalSteps) {
                  dpad.stickX = (float)((double)dpad.stickX + dpad.velX);
                  dpad.stickY = (float)((double)dpad.stickY + dpad.velY);
                  // While the pad is still held, dpad.update() runs after each animation move.
                  if(dpad.held) {
                     dpad.update();
                  }

                  // Output is zeroed only on the last animation step and only when a listener is
                  // attached, so the selected direction holds until the stick has finished
                  // returning.
                  if(dpad.listener != null && dpad.stepCount == dpad.totalSteps - 1) {
                     dpad.outY = 0;
                     dpad.outX = 0;
                  }

                  ++dpad.stepCount;
               } else {
                  dpad.animating = false;
               }
            }
         }

      }
   }

   /**
    * Loop structure: the labelled block idle is left by break when less than one step is due,
    * which leads to a 5 ms sleep and another pass. A pass that simulates requests a render and
    * uses continue to skip the sleep. Both return statements end the thread once running is false.
    */
   @Override
   public final void run() {
      // If the game is not running at start, frameReady is cleared and one cleared frame is
      // requested, so the first loop pass waits for notifyFrame. Otherwise the first pass runs at
      // once.
      if(!GameContext.running) {
         // The GL state is reset and cleared only when the game is not running at start, before
         // the first cleared frame is requested.
         GlState.reset();
         GlState.clear(0);
         this.frameReady = false;
         this.surfaceView.requestRender();
      } else {
         this.frameReady = true;
      }

      long now;
      // Both timing baselines start at the same uptime, so the first simulating pass measures from
      // the moment the thread started.
      this.fpsWindowStart = this.lastFrameTime = SystemClock.uptimeMillis();
      this.accumulatedMs = 0.0F;
      this.frameCount = 0;

      while(true) {
         idle: {
            // When running turns false, this loop ends and the return after it finishes the
            // thread.
            while(this.running) {
               // Each wait lasts at most 2000 ms, and the break after wait leaves on either a
               // notify or a timeout. A missed notifyFrame therefore delays a pass by up to two
               // seconds but never blocks forever. An interrupt retries the wait unless frameReady
               // has become true in the meantime.
               synchronized(this.frameLock) {
                  if(!this.frameReady) {
                     while(true) {
                        if(this.frameReady) {
                           break;
                        }

                        try {
                           this.frameLock.wait(2000L);
                           break;
                        } catch (InterruptedException ignored) {
                        }
                     }
                  }
               }

               // While not running, a render is requested on each pass, but the timing fields are
               // not touched. When play resumes, the whole pause is added to accumulatedMs and
               // then capped at 102 ms below.
               if(!GameContext.running) {
                  this.paused = true;
                  this.surfaceView.requestRender();
               } else {
                  this.paused = false;
                  now = SystemClock.uptimeMillis();
                  // fixed 17 ms simulation steps, backlog capped at six steps
                  this.accumulatedMs += (float)(now - this.lastFrameTime);
                  // The cap of 102 equals six 17 ms steps. Example: a 250 ms stall adds 250, is
                  // capped to 102, runs six steps and leaves 0, instead of running fourteen
                  // catch-up steps.
                  this.accumulatedMs = Math.min(this.accumulatedMs, 102.0F);
                  if(now - this.fpsWindowStart >= 1000L) {
                     this.fpsWindowStart = now;
                     this.frameCount = 0;
                  }

                  this.lastFrameTime = now;
                  // running is checked again because another thread may have cleared it during the
                  // wait; if it is false, run returns without simulating.
                  if(this.running) {
                     // With less than one step due, no render is requested and frameReady keeps
                     // its value, so after the sleep the next pass does not wait and simply adds
                     // more time. Example: 10 ms due, sleep, 6 more ms gives 16, sleep again, then
                     // 3 more gives 19 and one step runs.
                     if(this.accumulatedMs < 17.0F) {
                        break idle;
                     }

                     // Each iteration is one 17 ms step. Example: 40 ms due runs two steps and
                     // carries the remaining 6 ms into the next pass.
                     while(this.accumulatedMs >= 17.0F) {
                        // Without a GameContext.context, pendingReset is set, yet the 17 ms is
                        // still subtracted, so the backlog drains without simulating.
                        if(GameContext.context == null) {
                           MainActivity.pendingReset = true;
                        } else {
                           if(MainActivity.instance != null && Scene.instance != null) {
                              // Menu work runs in the running state, and the layout below is
                              // recomputed on every step, not only when something changes.
                              if(Scene.currentState() == Scene.STATE_RUNNING) {
                                 MenuState menu = Scene.instance.assets;
                                 // Menu items are built lazily the first time they are missing.
                                 if(menu.mainItems == null) {
                                    menu.buildItems();
                                 }

                                 // showContinue is kept equal to the sign-in status. Main item 5
                                 // gets a new sprite, named from "menu/main" plus
                                 // MenuState.indexOffset, only when that status changes.
                                 if(menu.showContinue != MainActivity.isSignedIn()) {
                                    menu.showContinue = MainActivity.isSignedIn();
                                    menu.mainItems[5].sprite = Scene.loadSprite("menu/main" + MenuState.indexOffset(5, menu.showContinue));
                                 }

                                 // Play items are centred horizontally in rows 26 px apart
                                 // starting at y 38, and item 0 shows only when rng is above 1.
                                 // Example: rng 3 puts item 0 at 38, item 1 at 64, items 2 and 3
                                 // both at 90 and item 5 at 116. With rng 1, item 1 moves to 38,
                                 // items 2 and 3 to 64 and item 5 to 90.
                                 int row = 0;
                                 menu.playItems[0].setPosition(GameContext.screenWidth / 2, 38);
                                 if(menu.gameData.rng.getValue() > 1) {
                                    menu.playItems[0].visible = true;
                                    row = 1;
                                 } else {
                                    menu.playItems[0].visible = false;
                                 }

                                 menu.playItems[1].setPosition(GameContext.screenWidth / 2, row * 26 + 38);
                                 ++row;
                                 menu.playItems[2].setPosition(GameContext.screenWidth / 2, row * 26 + 38);
                                 // Item 2 shares its slot with item 3 and is hidden on every step,
                                 // so item 3 is the one seen in that row.
                                 menu.playItems[2].visible = false;
                                 menu.playItems[3].setPosition(GameContext.screenWidth / 2, row * 26 + 38);
                                 menu.playItems[5].setPosition(GameContext.screenWidth / 2, (row + 1) * 26 + 38);
                                 // A sign-in request is made on every menu step for as long as the
                                 // player is not signed in.
                                 if(!MainActivity.isSignedIn()) {
                                    AutoSignIn.request();
                                 }

                                 // The overlay is created on first use and updated on every step
                                 // except when the menu state is 5, 6 or 7.
                                 if(menu.overlay == null) {
                                    menu.overlay = new GameLoop();
                                 }

                                 if(menu.state != 6 && menu.state != 5 && menu.state != 7) {
                                    menu.overlay.update();
                                 }

                                 // The vmi8 track starts only in menu states 1 and 2, once sound
                                 // is initialized. Comparing with currentSoundId keeps the step
                                 // from restarting a track that is already playing.
                                 if(SoundManager.initialized && SoundManager.currentSoundId != R.raw.vmi8 && (menu.state == 1 || menu.state == 2)) {
                                    SoundManager.playMusic(R.raw.vmi8);
                                 }
                              }

                              // This check is separate from the running-state block above and
                              // calls Scene.currentState() again; world logic runs only in the
                              // suspended state.
                              if(Scene.currentState() == Scene.STATE_SUSPENDED) {
                                 GameScreen world = Scene.instance.assets.gameData;
                                 if(world.state == 0) {
                                    PlayerState player = world.player;
                                    // Overview levels skip all player logic. deadState 1 runs the
                                    // dying countdown, deadState 2 does nothing more, and any
                                    // other value runs normal play.
                                    if(!player.level.overview && player.deadState != 2) {
                                       // During the dying countdown, the walking frame stays at 0
                                       // and moveDirY is reused as a step counter. The float
                                       // comparison is first true when moveDirY reaches 43, so a
                                       // counter starting at 0 waits 43 steps, about 731 ms.
                                       if(player.deadState == 1) {
                                          player.bombCount = 0;
                                          ++player.moveDirY;
                                          if((float)player.moveDirY >= 42.857143F) {
                                             // bombTimer counts lives and is saved under "lives".
                                             // One is taken; if any remain the player respawns,
                                             // otherwise the game ends.
                                             player.bombTimer.add(-1);
                                             if(player.bombTimer.getValue() > 0) {
                                                // When lives remain in bonus mode, faceDir is set to
                                                // 106 with a walkState of 5. Outside bonus mode,
                                                // both are cleared and Difficulty.setHard() runs.
                                                if(player.level.endless) {
                                                   player.faceDir = 106;
                                                   player.walkState = 5;
                                                } else {
                                                   player.faceDir = 0;
                                                   player.walkState = 0;
                                                   Difficulty.setHard();
                                                }

                                                player.hasExtraLife = false;
                                                // Respawn penalty grows with difficulty: 1, 2 or 3
                                                // off both maxBombs and firePower. The floors below keep
                                                // maxBombs at 3 or more and firePower at 2 or more.
                                                // Example: maxBombs 4 on difficulty 2 gives 1, raised
                                                // back to 3.
                                                if(player.game.difficulty == 0) {
                                                   --player.maxBombs;
                                                   --player.firePower;
                                                }

                                                if(player.game.difficulty == 1) {
                                                   player.maxBombs -= 2;
                                                   player.firePower -= 2;
                                                }

                                                if(player.game.difficulty == 2) {
                                                   player.maxBombs -= 3;
                                                   player.firePower -= 3;
                                                }

                                                player.maxBombs = Math.max(3, player.maxBombs);
                                                player.firePower = Math.max(2, player.firePower);
                                                // The flow entry at the tile where the player died
                                                // is set to -1 before resetPosition moves the player
                                                // away.
                                                player.level.flowDirections[player.tileY][player.tileX] = -1;
                                                // deathTimer starts at 180 and drops by one per
                                                // normal-play step, so it reaches 0 after 180 steps,
                                                // about 3060 ms.
                                                player.deathTimer = 180;
                                                player.resetPosition();
                                                // The sound listener moves to the respawn position
                                                // before the respawn sound plays. The +8 offsets aim
                                                // the sound at the centre of the 16-pixel sprite.
                                                SoundManager.setListenerPosition(player.pixelX, player.pixelY);
                                                SoundManager.playSound(10, 0, 0.5F, 0.5F, player.pixelX + 8, player.pixelY + 8);
                                                // Progress is stored only when difficulty is not 0
                                                // and the level is not an overview. commit writes
                                                // synchronously, so the save finishes on this thread
                                                // before the step goes on.
                                                if(player.game.difficulty != 0) {
                                                   GameScreen game = player.game;
                                                   if(game != null && !game.level.overview) {
                                                      // Mode 0 is Context.MODE_PRIVATE, so the preferences
                                                      // file named by GameContext.getPrefsName() is
                                                      // private to the app.
                                                      SharedPreferences.Editor editor = MainActivity.instance.getSharedPreferences(GameContext.getPrefsName(), 0).edit();
                                                      editor.putInt("lives", game.player.bombTimer.getValue());
                                                      editor.putInt("extra", game.player.faceDir);
                                                      editor.putInt("exCnt", game.player.walkState);
                                                      editor.putInt("STEPS", Difficulty.speedLevel);
                                                      editor.putInt("STEP_SIZE", Difficulty.stepSize);
                                                      editor.putInt("bombs", game.player.maxBombs);
                                                      editor.putInt("flames", game.player.firePower);
                                                      editor.commit();
                                                   }
                                                }
                                             } else {
                                                // Setting deadState to 2 stops every later step from
                                                // entering this block again, so onGameOver and the
                                                // saves run only once.
                                                player.deadState = 2;
                                                // Outside bonus mode, the raw moveTimer score goes
                                                // to onGameOver, and the save data is loaded,
                                                // adjusted by updateForMode and saved back. Bonus
                                                // mode runs the load and update but makes no final
                                                // save.
                                                if(!player.level.endless) {
                                                   player.game.onGameOver(player.moveTimer.getValue());
                                                   SaveManager.load(player.game);
                                                   player.updateForMode();
                                                   SaveManager.save(player.game);
                                                } else {
                                                   // In bonus mode the score is scaled up by
                                                   // blastTimer percent. Example: moveTimer 200 with
                                                   // blastTimer 50 gives 200 * 1.5 = 300.
                                                   player.game.onGameOver((int)((float)player.moveTimer.getValue() * (1.0F + (float)player.blastTimer.getValue() / 100.0F)));
                                                   SaveManager.load(player.game);
                                                   player.updateForMode();
                                                }
                                             }
                                          }
                                       } else {
                                          // Normal play: the order is pickups, then movement, then
                                          // cooldown and input, then animation, then bombs, then
                                          // flow tracking.
                                          if(player.deathTimer > 0) {
                                             --player.deathTimer;
                                          }

                                          // The tile is found from the sprite centre, pixel plus
                                          // 8, divided by 16, and the remainder (offset) is 8
                                          // exactly when the player is centred on that tile.
                                          // Example: pixelX 16 gives tile 1 with offset 8; pixelX
                                          // 23 gives tile 1 with offset 15; pixelX 24 gives tile 2
                                          // with offset 0.
                                          player.tileX = (player.pixelX + 8) / 16;
                                          player.tileY = (player.pixelY + 8) / 16;
                                          // takePickup returns the code of the item on this tile.
                                          // Codes without a branch below have no effect here.
                                          int pickup = player.level.takePickup(player.tileX, player.tileY, true);
                                          if(pickup == 2) {
                                             // Upgrades stop at 9. A pickup at the cap calls
                                             // addScore(25, ...) on the tile centre instead. The
                                             // same rule holds for the flag pickups below: the
                                             // flag is set once, and any repeat calls addScore.
                                             if(player.firePower < 9) {
                                                ++player.firePower;
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 1) {
                                             if(player.maxBombs < 9) {
                                                ++player.maxBombs;
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 15) {
                                             player.game.onLevelCleared();
                                          } else if(pickup == 14 && !player.flamePass) {
                                             player.hurt();
                                          } else if(pickup == 13) {
                                             player.addScore(100, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             SoundManager.playSound(11, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 16) {
                                             player.addScore(1000, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             SoundManager.playSound(11, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 17) {
                                             player.addScore(3000, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             SoundManager.playSound(11, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 18) {
                                             player.addScore(2000, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             SoundManager.playSound(11, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 3) {
                                             // stepSize stops rising at 6. The check is for
                                             // equality, so a level already above 6 would still be
                                             // raised.
                                             if(Difficulty.stepSize != 6) {
                                                Difficulty.setEasy();
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 8) {
                                             if(!player.powerRemote) {
                                                player.powerRemote = true;
                                                // Only the first pickup of item 8 sets powerRemote. When
                                                // rng is 3 at that moment, movement stops and screen
                                                // 2 opens.
                                                if(player.game.rng.getValue() == 3) {
                                                   player.clearFlags();
                                                   player.game.openScreen(2);
                                                }
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 11) {
                                             if(!player.wallPass) {
                                                player.wallPass = true;
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 10) {
                                             if(!player.flamePass) {
                                                player.flamePass = true;
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 9) {
                                             if(!player.invincible) {
                                                player.invincible = true;
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup >= 4 && pickup <= 7) {
                                             if(player.faceDir == pickup + 100) {
                                                player.walkState += 5;
                                             } else {
                                                player.walkState = 5;
                                                player.faceDir = (byte)(pickup + 100);
                                             }

                                             // firstPickup is cleared the first time this happens
                                             // outside bonus mode, so screen 5 opens only once.
                                             if(player.firstPickup && !player.level.endless) {
                                                player.firstPickup = false;
                                                player.clearFlags();
                                                player.game.openScreen(5);
                                             }

                                             SoundManager.playSound(1, 0, 0.75F, 0.5F, player.pixelX + 8, player.pixelY + 8);
                                          } else if(pickup == 12) {
                                             if(!player.hasExtraLife) {
                                                player.hasExtraLife = true;
                                             } else {
                                                player.addScore(25, player.tileX * 16 + 8, player.tileY * 16 + 8);
                                             }

                                             SoundManager.playSound(9, 0, 0.5F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                          }

                                          // hasBottomWall is consumed here as a one-time +1 to
                                          // maxBombs and firePower, then cleared.
                                          if(player.hasBottomWall) {
                                             ++player.maxBombs;
                                             ++player.firePower;
                                             player.hasBottomWall = false;
                                          }

                                          // The move speed comes from Difficulty.stepSize: the
                                          // frame is set, then advanced, before tick is read.
                                          player.mapData.setFrame(Difficulty.stepSize);
                                          player.mapData.advance();
                                          // power is the number of pixels moved in this step,
                                          // taken from mapData after setFrame and advance.
                                          player.power = player.mapData.tick;
                                          boolean moved;
                                          int offsetX;
                                          int offsetY;
                                          // Grid mode keeps the player on tile lanes. A direction
                                          // first finishes moving to the centre of the current
                                          // tile, then either straightens the other axis toward
                                          // the centre or moves forward when the next tile is
                                          // passable. Each direction passes -2 together with the
                                          // wallPass and invincible flags to isPassable.
                                          if(Difficulty.gridMove) {
                                             player.tileX = (player.pixelX + 8) / 16;
                                             player.tileY = (player.pixelY + 8) / 16;
                                             offsetX = (player.pixelX + 8) % 16;
                                             offsetY = (player.pixelY + 8) % 16;
                                             moved = false;
                                             // Directions are tried in a fixed order:
                                             // moveDown, moveUp, moveRight, moveLeft.
                                             // The moved flag allows at most one of them per step.
                                             if(player.moveDown) {
                                                player.moveDirX = 0;
                                                // Moving toward the centre of the current tile needs
                                                // no passability check, and Math.min stops exactly
                                                // at the centre. Example: offsetY 5 with power 4
                                                // moves 3 pixels and lands on offset 8.
                                                if(offsetX == 8 && offsetY < 8) {
                                                   player.pixelY += Math.min(player.power, 8 - offsetY);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                   // When the player is off the lane sideways, this
                                                   // step moves only sideways, toward offset 8.
                                                   // Example: offsetX 11 with power 2 moves pixelX by
                                                   // -2, giving offset 9 on the next step, and forward
                                                   // movement starts once the offset is 8.
                                                   if(offsetX == 8) {
                                                      player.pixelY += player.power;
                                                   } else if(offsetX > 8) {
                                                      player.pixelX -= Math.min(player.power, offsetX - 8);
                                                   } else {
                                                      player.pixelX += Math.min(player.power, 8 - offsetX);
                                                   }

                                                   moved = true;
                                                }
                                             }

                                             if(player.moveUp && !moved) {
                                                player.moveDirX = 2;
                                                if(offsetX == 8 && offsetY > 8) {
                                                   player.pixelY -= Math.min(player.power, offsetY - 8);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                   if(offsetX == 8) {
                                                      player.pixelY -= player.power;
                                                   } else if(offsetX > 8) {
                                                      player.pixelX -= Math.min(player.power, offsetX - 8);
                                                   } else {
                                                      player.pixelX += Math.min(player.power, 8 - offsetX);
                                                   }

                                                   moved = true;
                                                }
                                             }

                                             if(player.moveRight && !moved) {
                                                player.moveDirX = 3;
                                                if(offsetY == 8 && offsetX < 8) {
                                                   player.pixelX += Math.min(player.power, 8 - offsetX);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX + 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                   if(offsetY == 8) {
                                                      player.pixelX += player.power;
                                                   } else if(offsetY > 8) {
                                                      player.pixelY -= Math.min(player.power, offsetY - 8);
                                                   } else {
                                                      player.pixelY += Math.min(player.power, 8 - offsetY);
                                                   }

                                                   moved = true;
                                                }
                                             }

                                             if(player.moveLeft && !moved) {
                                                player.moveDirX = 1;
                                                if(offsetY == 8 && offsetX > 8) {
                                                   player.pixelX -= Math.min(player.power, offsetX - 8);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX - 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                   if(offsetY == 8) {
                                                      player.pixelX -= player.power;
                                                   } else if(offsetY > 8) {
                                                      player.pixelY -= Math.min(player.power, offsetY - 8);
                                                   } else {
                                                      player.pixelY += Math.min(player.power, 8 - offsetY);
                                                   }

                                                   moved = true;
                                                }
                                             }
                                          } else {
                                             player.tileX = (player.pixelX + 8) / 16;
                                             player.tileY = (player.pixelY + 8) / 16;
                                             offsetX = (player.pixelX + 8) % 16;
                                             offsetY = (player.pixelY + 8) % 16;
                                             moved = false;
                                             if(player.moveDown) {
                                                player.moveDirX = 0;
                                                if(offsetX > 8) {
                                                   if(player.level.isPassable(player.tileX, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX -= Math.min(player.power, offsetX - 8);
                                                   } else if(player.level.isPassable(player.tileX + 1, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX += player.power;
                                                   }
                                                }

                                                if(offsetX < 8) {
                                                   if(player.level.isPassable(player.tileX, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX += Math.min(player.power, 8 - offsetX);
                                                   } else if(player.level.isPassable(player.tileX - 1, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX -= player.power;
                                                   }
                                                }

                                                // Up to the centre of the current tile, the forward
                                                // move needs no check, and moved is set even when a
                                                // sideways nudge also happened.
                                                if(offsetY < 8) {
                                                   player.pixelY += Math.min(player.power, 8 - offsetY);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                   // Past the centre, a full forward step needs the
                                                   // tile ahead and, when off-centre, the diagonal tile
                                                   // on that side to be open. Otherwise moved is still
                                                   // set without any forward change, so the walking
                                                   // animation keeps playing against a corner.
                                                   if(offsetX > 8 && player.level.isPassable(player.tileX + 1, player.tileY + 1, -2, player.wallPass, player.invincible) || offsetX < 8 && player.level.isPassable(player.tileX - 1, player.tileY + 1, -2, player.wallPass, player.invincible) || offsetX == 8) {
                                                      player.pixelY += player.power;
                                                   }

                                                   moved = true;
                                                }
                                             }

                                             if(player.moveUp && !moved) {
                                                player.moveDirX = 2;
                                                if(offsetX > 8) {
                                                   if(player.level.isPassable(player.tileX, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX -= Math.min(player.power, offsetX - 8);
                                                   } else if(player.level.isPassable(player.tileX + 1, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX += player.power;
                                                   }
                                                }

                                                if(offsetX < 8) {
                                                   if(player.level.isPassable(player.tileX, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX += Math.min(player.power, 8 - offsetX);
                                                   } else if(player.level.isPassable(player.tileX - 1, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelX -= player.power;
                                                   }
                                                }

                                                if(offsetY > 8) {
                                                   player.pixelY -= Math.min(player.power, offsetY - 8);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                   if(offsetX > 8 && player.level.isPassable(player.tileX + 1, player.tileY - 1, -2, player.wallPass, player.invincible) || offsetX < 8 && player.level.isPassable(player.tileX - 1, player.tileY - 1, -2, player.wallPass, player.invincible) || offsetX == 8) {
                                                      player.pixelY -= player.power;
                                                   }

                                                   moved = true;
                                                }
                                             }

                                             if(player.moveRight && !moved) {
                                                player.moveDirX = 3;
                                                if(offsetY > 8) {
                                                   if(player.level.isPassable(player.tileX + 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY -= Math.min(player.power, offsetY - 8);
                                                   } else if(player.level.isPassable(player.tileX + 1, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY += player.power;
                                                   }
                                                }

                                                if(offsetY < 8) {
                                                   if(player.level.isPassable(player.tileX + 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY += Math.min(player.power, 8 - offsetY);
                                                   } else if(player.level.isPassable(player.tileX + 1, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY -= player.power;
                                                   }
                                                }

                                                if(offsetX < 8) {
                                                   player.pixelX += Math.min(player.power, 8 - offsetX);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX + 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                   if(offsetY > 8 && player.level.isPassable(player.tileX + 1, player.tileY + 1, -2, player.wallPass, player.invincible) || offsetY < 8 && player.level.isPassable(player.tileX + 1, player.tileY - 1, -2, player.wallPass, player.invincible) || offsetY == 8) {
                                                      player.pixelX += player.power;
                                                   }

                                                   moved = true;
                                                }
                                             }

                                             if(player.moveLeft && !moved) {
                                                player.moveDirX = 1;
                                                if(offsetY > 8) {
                                                   if(player.level.isPassable(player.tileX - 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY -= Math.min(player.power, offsetY - 8);
                                                   } else if(player.level.isPassable(player.tileX - 1, player.tileY + 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY += player.power;
                                                   }
                                                }

                                                if(offsetY < 8) {
                                                   if(player.level.isPassable(player.tileX - 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY += Math.min(player.power, 8 - offsetY);
                                                   } else if(player.level.isPassable(player.tileX - 1, player.tileY - 1, -2, player.wallPass, player.invincible)) {
                                                      player.pixelY -= player.power;
                                                   }
                                                }

                                                if(offsetX > 8) {
                                                   player.pixelX -= Math.min(player.power, offsetX - 8);
                                                   moved = true;
                                                } else if(player.level.isPassable(player.tileX - 1, player.tileY, -2, player.wallPass, player.invincible)) {
                                                   if(offsetY > 8 && player.level.isPassable(player.tileX - 1, player.tileY + 1, -2, player.wallPass, player.invincible) || offsetY < 8 && player.level.isPassable(player.tileX - 1, player.tileY - 1, -2, player.wallPass, player.invincible) || offsetY == 8) {
                                                      player.pixelX -= player.power;
                                                   }

                                                   moved = true;
                                                }
                                             }
                                          }

                                          // The cooldown drops by the pixels of this step's power,
                                          // not by one per step, and it drops even when the player
                                          // did not move. Example: cooldown 10 with power 4 goes
                                          // 10, 6, 2, then -2, which is clamped to 0, taking three
                                          // steps.
                                          Difficulty cooldownState = player.difficultyState;
                                          int power = player.power;
                                          if(cooldownState.cooldown > 0) {
                                             cooldownState.cooldown -= power;
                                          }

                                          if(cooldownState.cooldown < 0) {
                                             cooldownState.cooldown = 0;
                                          }

                                          // once the step cooldown runs out, take the next queued direction
                                          if(cooldownState.cooldown == 0) {
                                             // The move flags used above were fixed before this
                                             // point, so inputs held now take effect on the next
                                             // step.
                                             player.moveDown = false;
                                             player.moveUp = false;
                                             player.moveLeft = false;
                                             player.moveRight = false;
                                             // Input priority is right, left, down, then up. Exactly
                                             // one move flag is set, and the cooldown is restarted
                                             // only when an input exists.
                                             if(player.downHeld || player.leftHeld || player.rightHeld || player.upHeld) {
                                                player.difficultyState.tickCooldown();
                                                if(player.rightHeld) {
                                                   player.moveRight = true;
                                                } else if(player.leftHeld) {
                                                   player.moveLeft = true;
                                                } else if(player.downHeld) {
                                                   player.moveDown = true;
                                                } else if(player.upHeld) {
                                                   player.moveUp = true;
                                                }
                                             }
                                          }

                                          if(moved) {
                                             // Walking animation: every 12 moving steps bombCount
                                             // advances through BitUtil.nextFacing with 6 and a step
                                             // sound plays. Standing still resets it to frame 0.
                                             ++player.moveDirY;
                                             if(player.moveDirY == 12) {
                                                player.moveDirY = 0;
                                                player.bombCount = BitUtil.nextFacing(player.bombCount, 6);
                                                SoundManager.playSound(14, 0, 0.25F, 1.0F, player.pixelX + 8, player.pixelY + 8);
                                             }
                                          } else {
                                             player.bombCount = 0;
                                          }

                                          // actionPressed is consumed here as a one-shot bomb request,
                                          // just like bombHeld.
                                          if(player.bombHeld || player.actionPressed) {
                                             player.actionPressed = false;
                                             // On tile 101 with a faceDir from 104 to 107,
                                             // igniteTile is called instead of placing a bomb.
                                             // Each successful ignite uses one walkState, and
                                             // faceDir is cleared when walkState reaches 0.
                                             if(player.level.tiles[player.tileY][player.tileX] == 101) {
                                                if(player.faceDir == 105 || player.faceDir == 104 || player.faceDir == 106 || player.faceDir == 107) {
                                                   if(player.level.igniteTile(player.faceDir, player.tileX, player.tileY, 32)) {
                                                      --player.walkState;
                                                   }

                                                   if(player.walkState == 0) {
                                                      player.faceDir = 0;
                                                   }
                                                }
                                             } else {
                                                player.level.placeBomb(player.tileX, player.tileY, 32);
                                             }
                                          }

                                          // After movement the tile is recomputed. If it changed,
                                          // the previous tile (gridX, gridY) records the exit
                                          // direction, using the same codes as moveDirX: 3 right,
                                          // 1 left, 0 down, 2 up. If both axes changed in one
                                          // step, the vertical code overwrites the horizontal one.
                                          player.tileX = (player.pixelX + 8) / 16;
                                          player.tileY = (player.pixelY + 8) / 16;
                                          if(player.tileX != player.gridX) {
                                             player.level.flowDirections[player.gridY][player.gridX] = player.gridX < player.tileX ? (byte)3 : (byte)1;
                                          }

                                          if(player.tileY != player.gridY) {
                                             player.level.flowDirections[player.gridY][player.gridX] = player.gridY < player.tileY ? (byte)0 : (byte)2;
                                          }

                                          player.gridX = player.tileX;
                                          player.gridY = player.tileY;
                                       }
                                    }

                                    // The level is updated whenever world.state is 0, including
                                    // during the dying countdown and on overview levels.
                                    world.level.update();
                                 }

                                 // The code below runs only on steps where buffer.tick is
                                 // non-zero after advance.
                                 world.buffer.advance();
                                 if(world.buffer.tick != 0) {
                                    world.progress = (world.progress + 1) % 10;
                                    if(world.stateTimer > 0) {
                                       --world.stateTimer;
                                       if(world.state == 3) {
                                          // In states 3 and 5 the score counts up over 60 ticks of
                                          // stateTimer. Example: scoreStep 20 with stateTimer at
                                          // 45 shows 20 * 15 = 300.
                                          world.score = world.scoreStep * (60 - world.stateTimer);
                                          // The treasure sound plays on every tick of the
                                          // count-up, not only once.
                                          SoundManager.playTreasureSound();
                                       }

                                       if(world.state == 5) {
                                          world.score = world.scoreStep * (60 - world.stateTimer);
                                          SoundManager.playTreasureSound();
                                       }

                                       // Once the countdown is finished, the animated score is
                                       // replaced by finalScore before the leaderboard is shown.
                                       if(world.stateTimer == 0) {
                                          // When the score countdown ends, the leaderboard opens.
                                          // Bonus mode then loads the second interstitial, and
                                          // other modes load the first only when rng is above 4.
                                          if(world.state == 3 || world.state == 5) {
                                             world.score = world.finalScore;
                                             MainActivity.showPlayerCenteredScores(world.getLeaderboardId(), world.level.endless);
                                             if(world.level.endless) {
                                                AdManager.loadSecondInterstitial();
                                             } else if(world.rng.getValue() > 4) {
                                                AdManager.loadInterstitial();
                                             }
                                          }

                                          // When state 2 finishes counting down, play resumes in
                                          // state 0 with music. Outside bonus mode, rng may open
                                          // screen 1. rng 4 grants powerRemote and opens screen 2
                                          // only on difficulty 0 and only if it is not already
                                          // held, and rng 11 or 12 gives wallPass or flamePass on
                                          // difficulty 0.
                                          if(world.state == 2) {
                                             world.state = 0;
                                             world.playMusic();
                                             if(!world.level.endless) {
                                                if(world.rng.getValue() == 1) {
                                                   world.openScreen(1);
                                                }

                                                if(world.rng.getValue() == 4 && !world.player.powerRemote && world.difficulty == 0) {
                                                   world.player.powerRemote = true;
                                                   world.openScreen(2);
                                                }

                                                if(world.rng.getValue() == 11 && world.difficulty == 0) {
                                                   world.player.wallPass = true;
                                                }

                                                if(world.rng.getValue() == 12 && world.difficulty == 0) {
                                                   world.player.flamePass = true;
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }

                        // The fraction left under 17 ms stays in accumulatedMs for the next pass.
                        this.accumulatedMs -= 17.0F;
                     }

                     // Only one frame is queued after all the due steps, however many steps ran.
                     this.updateFrame();
                     GlState.clear(0);
                     // frameReady is cleared before requestRender. Clearing it after would let a
                     // notifyFrame arriving in between be overwritten, and the next pass would
                     // wait out the 2 second timeout.
                     synchronized(this.frameLock) {
                        this.frameReady = false;
                     }

                     this.surfaceView.requestRender();
                     ++this.frameCount;
                     // continue skips the 5 ms sleep, so the next pass goes straight to waiting
                     // for the frame signal.
                     continue;
                  } else {
                     // running was cleared during this pass, so the thread ends without drawing.
                     return;
                  }
               }
            }

            // Reached when the inner loop ends because running is false.
            return;
         }

         // less than one step is due: wait a little before checking again
         try {
            // An interrupt during the sleep is ignored and the outer loop starts another pass.
            Thread.sleep(5L);
         } catch (InterruptedException ignored) {
         }
      }
   }

   /**
    * Sets frameReady under the lock and wakes the waiting loop. If run is not waiting at that
    * moment, the flag stays true, so its next pass goes on without waiting.
    */
   public final void notifyFrame() {
      synchronized(this.frameLock) {
         this.frameReady = true;
         this.frameLock.notifyAll();
      }
   }
}
