/*
 * Hosts the game: onCreate builds the ad banner, the GL view and its renderer, the screen-scale
 * statics, the touch and joystick input objects and the menu Scene. Each onResume starts a fresh
 * GameThread and gives it to the renderer, and each onPause stops it and drops it. onTouchEvent
 * passes raw pointers to PointerTracker. It then either handles a menu tap once the touch is
 * released or, in a level, turns touches into emulated key presses, and finally drives the
 * on-screen DPad. Hardware keys map onto the same game key codes. Static helpers route Google Play
 * Games sign-in, achievements and leaderboards through the static instance, which is null between
 * onPause and onResume.
 */
package com.selvorix.mayhem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Debug;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.appbrain.AppBrain;
import com.appbrain.internal.AppBrainSetup;
import com.selvorix.mayhem.basegameutils.BaseGameActivity;
import com.selvorix.mayhem.basegameutils.GameHelper;
import com.selvorix.mayhem.basegameutils.LeaderboardEntry;
import com.selvorix.mayhem.basegameutils.ScoreCache;
import com.selvorix.mayhem.basegameutils.TimestampLogger;
import com.selvorix.mayhem.engine.GameRenderer;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.AdManager;
import com.selvorix.mayhem.engine.PointerTracker;
import com.selvorix.mayhem.engine.RateHelper;
import com.selvorix.mayhem.engine.ScreenInfo;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.engine.TextureManager;
import com.selvorix.mayhem.level.DPad;
import com.selvorix.mayhem.level.Difficulty;
import com.selvorix.mayhem.level.GameLoop;
import com.selvorix.mayhem.level.GameScreen;
import com.selvorix.mayhem.level.MenuItem;
import com.selvorix.mayhem.level.MenuState;
import com.selvorix.mayhem.level.RandomTable;
import com.selvorix.mayhem.level.Scene;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.text.DecimalFormat;

public class MainActivity extends BaseGameActivity {

	/**
	 * Render mode is set to RENDERMODE_WHEN_DIRTY in onCreate, so the renderer draws only when a
	 * render is requested or the surface is recreated.
	 */
	public GLSurfaceView glView;
	public GameRenderer renderer;

	public Scene menuController;
	/**
	 * Static self-reference, set in onCreate and onResume and cleared in onPause and onDestroy.
	 * Touch handling and the isSignedIn/signIn/getResourceString helpers check it, so they do
	 * nothing while the activity is paused.
	 */
	public static MainActivity instance;
	/**
	 * A new thread is made on every resume. onPause stops it through its running flag and then
	 * drops the reference.
	 */
	public GameThread gameThread;
	/**
	 * A single Input shared by the touch and key handlers. It holds the drag start point, the
	 * swipe state, and the pressed/wasPressed arrays whose slots 4 to 7 are emulated keys.
	 */
	public Input touchState;
	public DPad joystick;
	public static boolean isPlumyInstalled;
	/**
	 * All derived from the display metrics in onCreate; see the worked example there.
	 */
	public static int screenWidth, screenHeight, scaledWidth, referenceHeight,
			panelWidth, menuWidth;

	/**
	 * When true, the next registerContext call re-registers even though GameContext already points
	 * at this activity, and then clears the flag.
	 */
	public static boolean pendingReset = false;

	/**
	 * Points GameContext at this activity and the application context if either is stale or null,
	 * or if a reset was requested. Every input handler and lifecycle step calls it, so the static
	 * engine code sees the current activity.
	 */
	private void registerContext() {
		if ((GameContext.activity != this) || (GameContext.context == null)
				|| (pendingReset)) {
			GameContext.activity = this;
			GameContext.context = getApplicationContext();
			pendingReset = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

		AppBrainSetup.getInstance().setId("APPBRAIN_ID_PLACEHOLDER");
		AppBrain.init(this);

		// GameContext.stop runs here before registration and again in onDestroy, bracketing the
		// activity's lifetime.
		GameContext.stop();

		registerContext();

		GameContext.loadLaunchPrefs();

		// isPackageInstalled reads GameContext.activity, so registerContext above must already
		// have run.
		isPlumyInstalled = isPackageInstalled("com.plumy");

		// The layout must be inflated before the findViewById calls that follow.
		setContentView(R.layout.main_layout);

		AdManager.init(this, (AdView) findViewById(R.id.adView));

		glView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
		renderer = new GameRenderer(getApplicationContext());
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		RateHelper.loadRatedState();

		// determine screen size and scaling
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		// Any exception while reading metrics is swallowed, leaving ScreenInfo with whatever
		// values it held before.
		try {
			ScreenInfo.minDimension = Math.min(getResources()
					.getDisplayMetrics().heightPixels, getResources()
					.getDisplayMetrics().widthPixels);
			ScreenInfo.dpi = getResources().getDisplayMetrics().densityDpi;
			ScreenInfo.apply();

			StringBuilder builder = new StringBuilder();
			builder.append("dpi: ").append(ScreenInfo.dpi).append(" w: ")
					.append(getResources().getDisplayMetrics().widthPixels)
					.append(" h: ")
					.append(getResources().getDisplayMetrics().heightPixels);
		} catch (Exception e) {
		}

		// Worked example for a 1920x1080 landscape screen: panelWidth = 1080/3 = 360, scaledWidth
		// = (1920-360)/1080*162 = 234, menuWidth = 720, and the speed passed below is 720/1080*162
		// = 108.
		panelWidth = screenHeight / 3;
		// Virtual height. scaledWidth is the width left beside the panel, expressed in these same
		// virtual units.
		referenceHeight = 162;
		scaledWidth = (int) ((float) (screenWidth - panelWidth)
				/ screenHeight * referenceHeight);
		menuWidth = panelWidth * 2;

		// initialize speed
		Input.setSpeed((int) (panelWidth * 2 / (float) screenHeight * referenceHeight));
		// The DPad area is one panel wide and the full screen tall. Touch capture later tests
		// against menuWidth, which is two panels wide.
		DPad.viewWidth = panelWidth;
		DPad.viewHeight = screenHeight;

		instance = this;
		touchState = new Input();

		// initialize touches
		PointerTracker.reset();

		SoundManager.reset();

		// initialize textures
		TextureManager.initialize();

		// viewWidth and viewHeight are assigned above before layout is called. The stick starts in
		// inputMode 0 with a listener bound to this activity.
		joystick = new DPad();
		joystick.layout();
		joystick.inputMode = 0;
		joystick.listener = new DpadListener(this);

		// Created last. onPause calls prepare on it, onDestroy calls release, and touch and key
		// handling reach the menu and game state through its assets.
		menuController = new Scene();
	}

	@Override
	protected void onPause() {
		AdManager.pauseBanner();
		menuController.prepare();

		// clear self reference
		instance = null;

		SoundManager.pauseMusic();

		glView.onPause();

		// shutdown game thread
		gameThread.running = false;
		// running is cleared before notifyFrame, so the thread sees the stop flag on its next
		// check. Both this field and the renderer's copy are then nulled.
		gameThread.notifyFrame();
		gameThread = null;
		renderer.gameThread = null;
		super.onPause();

		// Runs after super.onPause so GameContext still points here while the activity is in the
		// background.
		registerContext();
	}

	@Override
	protected void onResume() {
		AdManager.resumeBanner();

		// set self reference
		instance = this;

		// bring music back
		SoundManager.resumeMusic();

		// start next thread
		gameThread = new GameThread(this);
		gameThread.start();
		renderer.gameThread = gameThread;

		glView.onResume();
		super.onResume();

		registerContext();
	}

	@Override
	protected void onDestroy() {
		Class<?> mainClass = getClass();

		// Native heap byte counts divided by 1048576 (2^20) give megabytes, so 5242880 bytes
		// formats as 5.00 with the two-decimal DecimalFormat.
		Double allocTotal = new Double(Debug.getNativeHeapAllocatedSize())
				/ new Double(1048576);
		Double allocLimit = new Double(Debug.getNativeHeapSize())
				/ new Double(1048576);
		Double allocFree = new Double(Debug.getNativeHeapFreeSize())
				/ new Double(1048576);

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		StringBuilder str = new StringBuilder();
		str.append("debug.heap native: allocated ").append(df.format(allocTotal))
				.append("MB of ").append(df.format(allocLimit))
				.append("MB (").append(df.format(allocFree))
				.append("MB free) in [")
				.append(mainClass.getName().replaceAll("com.plumy.", ""))
				.append("]");

		// These Runtime values are divided as longs before being wrapped in Double, so the
		// fraction is lost first: 3.5 MB formats as 3.00.
		str = new StringBuilder();
		str.append("debug.memory: allocated: ")
				.append(df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)))
				.append("MB of ").append(df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)))
				.append("MB (").append(df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)))
				.append("MB free)");

		System.gc();
		System.gc();

		// Teardown runs menu, sounds, the self-reference, ads, then GameContext.stop, all before
		// super.onDestroy.
		menuController.release();
		SoundManager.reset();
		instance = null;
		AdManager.destroyAds();
		SoundManager.release();

		GameContext.stop();

		super.onDestroy();
	}

	/**
	 * Wall-clock time of the previous ACTION_MOVE, used to throttle move events.
	 */
	private long lastMoveTime = 0L;

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		registerContext();

		int action = 0;
		// While paused, instance is null, so the event is consumed without any effect.
		if (instance != null) {
			action = e.getAction();

			switch (action & MotionEvent.ACTION_MASK) {

			// Falls through on purpose: a new gesture clears all pointers and then tracks the
			// first finger through the POINTER_DOWN path, where the decoded index is 0.
			case MotionEvent.ACTION_DOWN:
				PointerTracker.clearPointers();
			case MotionEvent.ACTION_POINTER_DOWN:
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = e.getPointerId(pointerIndex);
				PointerTracker.trackPointer(pointerId, e.getX(pointerIndex),
						e.getY(pointerIndex));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int pointerUpIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				PointerTracker.releasePointer(e.getPointerId(pointerUpIndex));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				PointerTracker.clearPointers();
				break;
			case MotionEvent.ACTION_MOVE:

				// work on all pointers
				int pointerCount = e.getPointerCount();
				// One move event carries every active pointer, so each is re-tracked by id.
				for (int i = 0; i < pointerCount; i++) {
					int movedPointerId = e.getPointerId(i);
					PointerTracker.trackPointer(movedPointerId, e.getX(i),
							e.getY(i));
				}

				// throttle move events to avoid flooding the touch handling
				long currentTime = System.currentTimeMillis();
				// Two moves less than 32 ms apart make the UI thread sleep 32 ms. For moves at 100
				// and 120 ms, the gap is 20, so it sleeps; lastMoveTime then stores 120, the time
				// before the sleep.
				if (currentTime - lastMoveTime < 32L) {
					try {
						Thread.sleep(32L);
					} catch (InterruptedException ex) {
					}
				}

				lastMoveTime = currentTime;
				break;
			}

			// In both states, the first event that has pointers records the first pointer's
			// position and sets moved. The action fires only when every pointer is gone, and it
			// uses that starting point rather than where the finger lifted.
			Input input = touchState;

			// in the menus, handle a touch once it is released
			if (Scene.currentState() == Scene.STATE_RUNNING) {

				if (PointerTracker.hasPointers()) {
					if (!input.moved) {
						input.moved = true;
						input.dragX = PointerTracker.firstPointerX();
						input.dragY = PointerTracker.firstPointerY();
					}
				}

				// fire on initial touch release
				if (!PointerTracker.hasPointers()) {
					if (input.moved) {
						input.moved = false;
						// state selects the menu page: 1 main, 2 options, 3 game mode, 4
						// difficulty, 5 dialog, 6 pause, 7 rating.
						MenuState screen = instance.menuController.assets;
						int touchX = (int) input.dragX;
						int touchY = (int) input.dragY;
						// This null check comes after instance has already been dereferenced for
						// screen; it only guards mainItems, which stays null until the menu
						// buttons exist.
						if (instance != null && screen.mainItems != null) {
							screen.dragX = touchX;
							screen.dragY = touchY;
							// Stores the tap point that every following isTouched call tests.
							MenuItem.setTouch((float) touchX, (float) touchY);
							switch (screen.state) {
							case 1:
								// main menu
								if (screen.mainItems[1].isTouched()) {
									// Both paths lead to state 3. setState is used only when the
									// not-rated, new-day, market-app and not-first-run conditions
									// all hold; otherwise the field is written directly.
									if (!RateHelper.alreadyRated && GameContext.newDay
											&& GameContext.hasMarketApp
											&& !GameContext.firstTimeRun) {
										screen.setState((byte) 3);
										break;
									}
									screen.state = 3;
									break;
								}
								if (screen.mainItems[2].isTouched()) {
									screen.state = 2;
									break;
								}
								if (screen.mainItems[3].isTouched()) {
									AdManager.quitWithAppBrainOffer();
									break;
								}
								// Acts only when that package is absent, a market app exists and
								// this is not the first run. The intent is launched only if some
								// activity resolves it, so a device with no handler does nothing.
								if (screen.mainItems[4].isTouched() && !isPlumyInstalled
										&& GameContext.hasMarketApp
										&& !GameContext.firstTimeRun) {
									if (instance != null) {
										Uri uri = Uri.parse("market://details?id=com.plumy");
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										if (instance.getPackageManager()
												.queryIntentActivities(intent, 0).size() != 0) {
											instance.startActivity(intent);
										}
									}
									break;
								}
								if (screen.mainItems[5].isTouched()) {
									// The item's current texture decides the action. One texture
									// opens all leaderboards under request code 69, which
									// onActivityResult checks; the other starts sign-in.
									if (screen.mainItems[5].sprite.index == TextureManager.menuMainTextures[5]) {
										if (isSignedIn()) {
											instance.startActivityForResult(Games.Leaderboards
													.getAllLeaderboardsIntent(instance.getApiClient()), 69);
										}
										break;
									}
									if (screen.mainItems[5].sprite.index == TextureManager.menuMainTextures[6]) {
										signIn();
									}
									break;
								}
								if (screen.mainItems[6].isTouched()) {
									screen.setState((byte) 1);
								}
								break;
							case 2:
								// options menu, each toggle swaps its texture
								if (screen.optionItems[0].isTouched()) {
									// Each toggle reads its current texture to learn its state,
									// swaps to the other texture and sets the matching flag. The
									// break after the first swap keeps the second test from
									// swapping it straight back.
									if (screen.optionItems[0].sprite.index == TextureManager.menuOptionTextures[0]) {
										screen.optionItems[0].sprite.index = TextureManager.menuOptionTextures[1];
										DPad.enabled = false;
										break;
									}
									if (screen.optionItems[0].sprite.index == TextureManager.menuOptionTextures[1]) {
										screen.optionItems[0].sprite.index = TextureManager.menuOptionTextures[0];
										DPad.enabled = true;
									}
									break;
								}
								if (screen.optionItems[1].isTouched()) {
									if (screen.optionItems[1].sprite.index == TextureManager.menuOptionTextures[2]) {
										screen.optionItems[1].sprite.index = TextureManager.menuOptionTextures[3];
										Difficulty.gridMove = false;
										break;
									}
									if (screen.optionItems[1].sprite.index == TextureManager.menuOptionTextures[3]) {
										screen.optionItems[1].sprite.index = TextureManager.menuOptionTextures[2];
										Difficulty.gridMove = true;
									}
									break;
								}
								if (screen.optionItems[2].isTouched()) {
									if (screen.optionItems[2].sprite.index == TextureManager.menuOptionTextures[4]) {
										screen.optionItems[2].sprite.index = TextureManager.menuOptionTextures[5];
										// Turning music off also stops the track that is playing
										// now.
										SoundManager.musicEnabled = false;
										SoundManager.stopMusic();
										break;
									}
									if (screen.optionItems[2].sprite.index == TextureManager.menuOptionTextures[5]) {
										screen.optionItems[2].sprite.index = TextureManager.menuOptionTextures[4];
										SoundManager.musicEnabled = true;
										SoundManager.currentSoundId = -1;
									}
									break;
								}
								if (screen.optionItems[3].isTouched()) {
									if (screen.optionItems[3].sprite.index == TextureManager.menuOptionTextures[6]) {
										screen.optionItems[3].sprite.index = TextureManager.menuOptionTextures[7];
										SoundManager.soundEnabled = false;
										break;
									}
									if (screen.optionItems[3].sprite.index == TextureManager.menuOptionTextures[7]) {
										screen.optionItems[3].sprite.index = TextureManager.menuOptionTextures[6];
										SoundManager.soundEnabled = true;
									}
									break;
								}
								// Leaving options, and both info dialogs, save gameData first so
								// toggled settings persist.
								if (screen.optionItems[4].isTouched()) {
									screen.state = 1;
									SaveManager.save(screen.gameData);
									break;
								}
								if (screen.optionItems[5].isTouched()) {
									SaveManager.save(screen.gameData);
									screen.splashIndex = 4;
									screen.state = 5;
									break;
								}
								if (screen.optionItems[6].isTouched()) {
									if (screen.optionItems[6].sprite.index == TextureManager.menuOptionTextures[10]) {
										screen.optionItems[6].sprite.index = TextureManager.menuOptionTextures[11];
										// Turning swipe control off also hides optionItems[7];
										// turning it back on shows it again.
										Input.swipeControl = false;
										screen.optionItems[7].visible = false;
										break;
									}
									if (screen.optionItems[6].sprite.index == TextureManager.menuOptionTextures[11]) {
										screen.optionItems[6].sprite.index = TextureManager.menuOptionTextures[10];
										Input.swipeControl = true;
										screen.optionItems[7].visible = true;
									}
									break;
								}
								if (screen.optionItems[7].isTouched()) {
									SaveManager.save(screen.gameData);
									screen.splashIndex = 6;
									screen.state = 5;
								}
								break;
							case 3:
								// game mode menu
								if (screen.playItems[0].isTouched()) {
									screen.gameData.level.endless = false;
									screen.gameData.start();
									screen.showGameScreen();
									break;
								}
								if (screen.playItems[1].isTouched()) {
									screen.state = 4;
									break;
								}
								if (!screen.playItems[2].isTouched()) {
									if (screen.playItems[3].isTouched()) {
										// endless is set before start(), and the survival values
										// below are written after it.
										screen.gameData.level.endless = true;
										screen.gameData.start();
										// Survival mode starts at level 999 with a fixed loadout
										// and 9 lives. lives is copied from bombTimer so the game
										// can later compare against the starting count.
										screen.gameData.rng.setValue(999);
										screen.gameData.player.maxBombs = 3;
										screen.gameData.player.firePower = 2;
										screen.gameData.player.faceDir = 107;
										screen.gameData.player.walkState = 5;
										screen.gameData.player.invincible = false;
										screen.gameData.player.hasExtraLife = false;
										screen.gameData.player.powerRemote = false;
										screen.gameData.player.wallPass = false;
										screen.gameData.player.flamePass = false;
										Difficulty.setHard();
										screen.gameData.difficulty = 0;
										screen.gameData.player.moveTimer.setValue(0);
										screen.gameData.player.score = 0;
										screen.gameData.player.bombTimer.setValue(9);
										screen.gameData.player.lives = screen.gameData.player.bombTimer.getValue();
										screen.showGameScreen();
										break;
									}
									if (screen.playItems[4].isTouched()) {
										screen.state = 1;
										break;
									}
									if (screen.playItems[5].isTouched()) {
										AdManager.showAppBrainOffer();
										screen.state = 1;
									}
								}
								break;
							case 4:
								// difficulty selection
								if (screen.difficultyItems[0].isTouched()) {
									screen.gameData.difficulty = 0;
									screen.startGame(0);
									break;
								}
								if (screen.difficultyItems[1].isTouched()) {
									screen.gameData.difficulty = 1;
									screen.startGame(1);
									break;
								}
								if (screen.difficultyItems[2].isTouched()) {
									screen.gameData.difficulty = 2;
									screen.startGame(2);
									break;
								}
								if (screen.difficultyItems[3].isTouched()) {
									screen.state = 1;
									break;
								}
								if (screen.difficultyItems[4].isTouched()) {
									screen.splashIndex = 0;
									screen.state = 5;
								}
								break;
							case 5:
								// dialog, closing it depends on which one is shown
								if (screen.scoreItems[0].isTouched()) {
									switch (screen.splashIndex) {
									case 0:
										screen.state = 4;
										break;
									case 1:
										screen.gameData.enterTitle();
										screen.showGameScreen();
										break;
									case 2:
										screen.gameData.enterTitle();
										screen.showGameScreen();
										break;
									case 3:
										screen.gameData.loadLevel();
										screen.showGameScreen();
										break;
									case 4:
										screen.state = 2;
										break;
									case 5:
										screen.gameData.enterTitle();
										screen.showGameScreen();
										break;
									case 6:
										screen.state = 2;
										break;
									default:
										break;
									}
								}
								break;
							case 6:
								// Item 0 quits to the title. Item 1 installs a fresh GameLoop
								// overlay and then restarts.
								if (screen.pauseItems[0].isTouched()) {
									screen.gameData.enterTitle();
									screen.showGameScreen();
									break;
								}
								if (screen.pauseItems[1].isTouched()) {
									screen.overlay = new GameLoop();
									screen.restartGame();
								}
								break;
							case 7:
								// rating prompt
								if (Math.abs(screen.dragX - GameContext.screenWidth / 2) <= 50.0F
										&& 99.0F < screen.dragY && screen.dragY < 115.0F) {
									RateHelper.requestRating();
									screen.state = screen.nextState;
									break;
								}
								if (Math.abs(screen.dragX - GameContext.screenWidth / 2) <= 50.0F
										&& 129.0F < screen.dragY && screen.dragY < 146.0F) {
									screen.state = screen.nextState;
								}
								break;
							default:
								break;
							}
						}
					}
				}
			}

			// in a level, map touches to game actions and emulated keys
			if (Scene.currentState() == Scene.STATE_SUSPENDED) {

				if (PointerTracker.hasPointers()) {
					if (!input.moved) {
						input.moved = true;
						input.dragX = PointerTracker.firstPointerX();
						input.dragY = PointerTracker.firstPointerY();
					}
				}

				// fire on initial touch release
				if (!PointerTracker.hasPointers()) {
					if (input.moved) {
						input.moved = false;
						GameScreen gameData = instance.menuController.assets.gameData;
						int touchX = (int) input.dragX;
						int touchY = (int) input.dragY;
						if (Scene.currentState() == Scene.STATE_SUSPENDED) {
							// The action buttons revert to their default images on every release.
							gameData.actionButtons[0] = gameData.buttonImages[0];
							gameData.actionButtons[1] = gameData.buttonImages[1];
							// Taps count only once stateTimer reaches 0. States 3 and 5 offer
							// sign-in, sprite 0 and sprite 1; state 6 only advances on sprite 0.
							if (gameData.stateTimer == 0) {
								if (gameData.state != 3 && gameData.state != 5) {
									if (gameData.state == 6) {
										MenuItem.setTouch((float) touchX, (float) touchY);
										if (gameData.sprites[0].isTouched()) {
											gameData.advance();
										}
									}
								} else if (!isSignedIn() && Math.abs(touchY - 84) <= 16
										&& Math.abs(touchX - GameContext.screenWidth / 2) <= GameContext.screenWidth / 3) {
									signIn();
								} else {
									MenuItem.setTouch((float) touchX, (float) touchY);
									if (gameData.sprites[0].isTouched()) {
										// The current state is saved in pendingState, all sprites
										// are hidden, and state 6 is held for 60 ticks. An rng
										// value of 4 or less also advances at once.
										gameData.pendingState = gameData.state;
										for (int i = 0; i < gameData.sprites.length; i++) {
											gameData.sprites[i].visible = false;
										}
										gameData.stateTimer = 60;
										gameData.state = 6;
										if (gameData.rng.getValue() <= 4) {
											gameData.advance();
										}
									} else if (gameData.sprites[1].isTouched()) {
										if (!isSignedIn()) {
											signIn();
										} else if (gameData.level.endless) {
											int leaderboardId = gameData.getLeaderboardId();
											if (isSignedIn()) {
												// The endless variant passes a third argument, the
												// leaderboard time span. Both variants use request
												// code 69.
												instance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
														instance.getApiClient(), getResourceString(leaderboardId), 1), 69);
											}
										} else {
											int leaderboardId = gameData.getLeaderboardId();
											if (isSignedIn()) {
												instance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
														instance.getApiClient(), getResourceString(leaderboardId)), 69);
											}
										}
									}
								}
							}
						}
					}
				}

				// release all emulated keys
				for (int i = 4; i < 8; i++) {
					input.wasPressed[i] = input.pressed[i];
					input.pressed[i] = false;
				}

				// emulate key press based on first touch
				if (Input.swipeControl) {
					// A swipe touch exists only when a pointer is tracked and firstPointerXAbove
					// returns a positive value.
					boolean triggered = PointerTracker.hasPointers()
							&& (PointerTracker.firstPointerXAbove(Input.currentSpeed
									+ Input.slowSpeed) > 0);
					if (triggered && !input.touching) {

						// start a swipe touch event
						input.startX = input.touchX = PointerTracker
								.firstPointerXAbove(Input.currentSpeed
										+ Input.slowSpeed);
						input.startY = input.touchY = PointerTracker
								.firstPointerYAbove(Input.currentSpeed
										+ Input.slowSpeed);
						// enabled stays false until the drag leaves the dead zone, which separates
						// a tap from a swipe.
						input.touching = true;
						input.enabled = false;

					} else if (triggered && input.touching) {

						// for stability, only if really off
						float tempX = PointerTracker
								.firstPointerXAbove(Input.currentSpeed
										+ Input.slowSpeed);
						float tempY = PointerTracker
								.firstPointerYAbove(Input.currentSpeed
										+ Input.slowSpeed);
						// Once the finger moves past deadZone from the start point, the old start
						// becomes the reference point and the current point becomes the new start,
						// so the reference trails the finger by one step.
						if ((Math.abs(tempX - input.startX) > Input.deadZone)
								|| (Math.abs(tempY - input.startY) > Input.deadZone)) {
							input.touchX = input.startX;
							input.touchY = input.startY;
							input.startX = tempX;
							input.startY = tempY;
						}

						// a drag outside the dead-zone counts as a swipe
						if (!input.enabled) {
							// With deadZone 10 and touchX 100, a tempX of 115 sets key 6; a tempX
							// of 105 does not.
							input.pressed[6] = (tempX < input.touchX - Input.deadZone)
									|| (tempX > input.touchX + Input.deadZone)
									|| (tempY < input.touchY
											- Input.deadZone)
									|| (tempY > input.touchY
											+ Input.deadZone);
						} else {

							// must have toggled
							input.pressed[6] = true;
						}

						// Latches: once a swipe is seen, key 6 stays pressed on every later move
						// of this touch.
						input.enabled |= input.pressed[6];
					}

					// on touch release without a swipe
					if (!triggered && input.touching) {
						// Releasing after no swipe counts as a tap and presses key 4 for one
						// event.
						input.touching = false;

						if (!input.enabled) {
							input.pressed[4] = true;
						}
					}

				} else if (PointerTracker.hasPointers()) {

					// Without swipe control, every event that has a pointer re-reads the position
					// and presses a key again.
					input.startX = PointerTracker
							.firstPointerXAbove(Input.currentSpeed
									+ Input.slowSpeed);
					input.startY = PointerTracker
							.firstPointerYAbove(Input.currentSpeed
									+ Input.slowSpeed);

					GameScreen gameData = instance.menuController.assets.gameData;

					int touchX = (int) input.startX;

					// configure action buttons depending on the touched side
					if (Scene.currentState() == Scene.STATE_SUSPENDED) {
						gameData.actionButtons[0] = gameData.buttonImages[0];
						gameData.actionButtons[1] = gameData.buttonImages[1];

						// Only in game state 0: a touch left of the inset line swaps in button
						// image 2, and a touch right of it swaps in image 3.
						if (gameData.state == 0 && touchX >= 0) {
							if (touchX < GameContext.screenWidth
									- Input.buttonSplitInset) {
								gameData.actionButtons[0] = gameData.buttonImages[2];
								gameData.actionButtons[1] = gameData.buttonImages[1];
							} else {
								gameData.actionButtons[0] = gameData.buttonImages[0];
								gameData.actionButtons[1] = gameData.buttonImages[3];
							}
						}
					}

					// right edge presses key 6, elsewhere key 4
					if (input.startX > GameContext.screenWidth
							- Input.buttonSplitInset) {
						input.pressed[6] = true;
					} else if (input.startX > -1) {
						input.pressed[4] = true;
					}
				}

				// propagate emulated keys
				for (int i = 4; i < 8; i++) {
					// Edge detection: onKeyDown fires only when a key goes from released to
					// pressed, and onKeyUp only on the opposite change. A key held across events
					// sends nothing.
					if (input.pressed[i] && !input.wasPressed[i]) {
						instance.menuController.assets.gameData
								.onKeyDown(Input.keyCodes[i]);
					} else if (!input.pressed[i] && input.wasPressed[i]) {
						instance.menuController.assets.gameData
								.onKeyUp(Input.keyCodes[i]);
					}
				}
			}

			// engage joystick
			DPad joystick = this.joystick;
			// This second switch on the same action feeds the on-screen DPad, independent of the
			// menu and key handling above.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				// capture the pointer if none is tracked, in a level and on
				// the joystick side
				if ((joystick.pointerId == -1)
						&& (Scene.currentState() == Scene.STATE_SUSPENDED)
						&& ((int) e.getX() <= menuWidth)) {
					joystick.pointerId = e.getPointerId(0);
					joystick.onTouch(e.getX(), e.getY());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				// only if we've got a pointer
				if (joystick.pointerId != -1) {
					// startReturn runs and the id goes back to -1, so the next touch can take the
					// stick.
					joystick.startReturn();
					joystick.pointerId = -1;
				}
				break;
			case MotionEvent.ACTION_MOVE:

				// findPointerIndex returns -1 when no pointer is captured or this event lacks
				// it; the stick then stays as it is until the gesture ends.
				int pi = e.findPointerIndex(joystick.pointerId);
				if (pi != -1) {
					// The stick position is taken relative to the stick's centre and its offset.
					joystick.stickX = e.getX(pi) - joystick.centerX
							- joystick.offsetX;
					joystick.stickY = e.getY(pi) - joystick.centerY
							- joystick.offsetY;
					joystick.update();

					// The pressure reading drives pressed, but only when a sink is attached.
					// pressed clears below smoothing and sets at or above it.
					joystick.dampening = e.getPressure(pi);

					if (joystick.sink != null) {
						if (joystick.pressed && joystick.dampening < joystick.smoothing) {
							joystick.pressed = false;
						} else if (!joystick.pressed && joystick.dampening >= joystick.smoothing) {
							joystick.pressed = true;
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:

				// A later finger can take the stick if it is free and lands within menuWidth.
				if ((joystick.pointerId == -1)
						&& (Scene.currentState() == Scene.STATE_SUSPENDED)) {
					int i = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int id = e.getPointerId(i);
					if ((int) e.getX(i) <= menuWidth) {
						joystick.pointerId = id;
						joystick.onTouch(e.getX(i), e.getY(i));
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:

				// release only if the tracked pointer went up
				if (joystick.pointerId != -1
						&& e.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == joystick.pointerId) {
					joystick.startReturn();
					joystick.pointerId = -1;
				}
				break;
			default:
				break;
			}

		}

		return true; // indicate event was handled
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = false;

		registerContext();

		Input input = touchState;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (Scene.currentState() == Scene.STATE_RUNNING) {
				input.pending = true;
			}
			handled = true;
			PointerTracker.touchActive = true;
			instance.menuController.assets.gameData
					.onKeyDown(Input.keyCodes[7]);

		} else {

			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				instance.menuController.assets.gameData
						.onKeyDown(Input.keyCodes[2]);
				handled = true;
				PointerTracker.buttonActive = true;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				instance.menuController.assets.gameData
						.onKeyDown(Input.keyCodes[3]);
				handled = true;
				PointerTracker.menuActive = true;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				instance.menuController.assets.gameData
						.onKeyDown(Input.keyCodes[0]);
				handled = true;

				PointerTracker.touchHeld = true;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				instance.menuController.assets.gameData
						.onKeyDown(Input.keyCodes[1]);
				handled = true;

			} else if (keyCode == KeyEvent.KEYCODE_X) {
				instance.menuController.assets.gameData
						.onKeyDown(Input.keyCodes[4]);
				handled = true;

			} else if (keyCode == KeyEvent.KEYCODE_Y) {
				instance.menuController.assets.gameData
						.onKeyDown(Input.keyCodes[6]);
				handled = true;

			}
		}

		// Mapped keys are consumed. Any other key goes to the default handling.
		return handled ? handled : super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean handled = false;

		registerContext();

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PointerTracker.touchActive = false;
			instance.menuController.assets.gameData
					.onKeyUp(Input.keyCodes[7]);
			handled = true;

		} else {

			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				instance.menuController.assets.gameData
						.onKeyUp(Input.keyCodes[2]);
				handled = true;
				PointerTracker.buttonActive = false;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				instance.menuController.assets.gameData
						.onKeyUp(Input.keyCodes[3]);
				handled = true;
				PointerTracker.menuActive = false;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				instance.menuController.assets.gameData
						.onKeyUp(Input.keyCodes[0]);
				handled = true;

				PointerTracker.touchHeld = false;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				instance.menuController.assets.gameData
						.onKeyUp(Input.keyCodes[1]);
				handled = true;

			} else if (keyCode == KeyEvent.KEYCODE_X) {
				instance.menuController.assets.gameData
						.onKeyUp(Input.keyCodes[4]);
				handled = true;

			} else if (keyCode == KeyEvent.KEYCODE_Y) {
				instance.menuController.assets.gameData
						.onKeyUp(Input.keyCodes[6]);
				handled = true;

			}
		}

		return handled ? handled : super.onKeyUp(keyCode, msg);
	}

	@Override
	public final void onSignInFailed() {
		boolean showFailureDialog = false;

		GameHelper helper = getGameHelper();
		// The failure's service error code is stored under KEY_LAST_ERROR. commit writes it
		// synchronously.
		if (helper.signInFailureReason != null) {
			int serviceErrorCode = helper.signInFailureReason.serviceErrorCode;

			Context context = helper.appContext;
			SharedPreferences.Editor spe = context
					.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit();
			spe.putInt("KEY_LAST_ERROR", serviceErrorCode);
			spe.commit();

			showFailureDialog = true;
		}

		if (showFailureDialog) {
			int serviceErrorCode = getGameHelper().signInFailureReason.serviceErrorCode;
			int activityErrorCode = getGameHelper().signInFailureReason.activityResultCode;
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("onSignInFailed: ");
			errMsg.append("serviceError ").append(serviceErrorCode);
			errMsg.append(" activityError").append(activityErrorCode);
		}

	}

	@Override
	public final void onSignInSucceeded() {

		// After sign-in, the weekly top 3 public survival-mode scores are loaded into a
		// TimestampLogger callback.
		showTopScores();
	}

	public static boolean isSignedIn() {
		// False whenever the activity is paused or gone.
		return instance != null ? instance.isSignedInToGames() : false;
	}

	public static void signIn() {
		if (instance != null) {
			// Does nothing while there is no instance.
			instance.beginUserInitiatedSignIn();
		}
	}

	public static void unlockAchievement(int resId) {
		// Silently skipped when not signed in.
		if (isSignedIn()) {
			Games.Achievements.unlock(instance.getApiClient(),
					getResourceString(resId));
		}
	}

	public static void submitLeaderboardScore(int resId, int score) {
		if (isSignedIn()) {
			// The submission is sent immediately, and its outcome goes to a new ScoreCallback.
			ScoreCallback callback = new ScoreCallback();
			Games.Leaderboards
					.submitScoreImmediate(instance.getApiClient(),
							getResourceString(resId), score)
					.setResultCallback(callback);
		}
	}

	public static void showPlayerCenteredScores(int resId, boolean weekly) {
		// The cache is cleared even when not signed in, so old entries disappear either way. Up to
		// 5 public scores around the player are then loaded, for the weekly or all-time span.
		ScoreCache.clear();
		if (isSignedIn()) {
			int leaderboardScoreType = (weekly) ? LeaderboardVariant.TIME_SPAN_WEEKLY
					: LeaderboardVariant.TIME_SPAN_ALL_TIME;
			int leaderboardRankMax = 5;

			PendingResult<Leaderboards.LoadScoresResult> pendingResult = Games.Leaderboards
					.loadPlayerCenteredScores(instance.getApiClient(),
							getResourceString(resId), leaderboardScoreType,
							LeaderboardVariant.COLLECTION_PUBLIC,
							leaderboardRankMax);

			ResultCallback callback = new ScoreCache();

			pendingResult.setResultCallback(callback);
		}
	}

	public static void showTopScores() {

		// Not gated by isSignedIn; it relies on instance and a connected client, as in
		// onSignInSucceeded.
		PendingResult<Leaderboards.LoadScoresResult> pendingResult = Games.Leaderboards
				.loadTopScores(instance.getApiClient(),
						getResourceString(R.string.leaderboard_survival_mode),
						LeaderboardVariant.TIME_SPAN_WEEKLY,
						LeaderboardVariant.COLLECTION_PUBLIC,
						3);

		ResultCallback callback = new TimestampLogger();

		pendingResult.setResultCallback(callback);

	}

	public static void submitDefaultScore() {
		ScoreLogger callback = new ScoreLogger();
		// Score is nextValue % 100 + 10: 257 gives 67. For non-negative values, the range is 10 to
		// 109.
		Games.Leaderboards
				.submitScoreImmediate(
						instance.getApiClient(),
						getResourceString(R.string.leaderboard_survival_mode),
						(RandomTable.nextValue() % 100) + 10)
				.setResultCallback(callback);
	}

	public static LeaderboardEntry[] getLoadedScores() {
		// Null when not signed in; otherwise whatever ScoreCache currently holds.
		return isSignedIn() ? ScoreCache.getScores() : null;
	}

	private static String getResourceString(int resId) {
		// Null when there is no instance.
		return instance != null ? instance.getResources().getString(resId)
				: null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 69 is used by every leaderboard launch above. If that screen reports a
		// required reconnect, the client is disconnected and connect-on-start is turned off.
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED
				&& requestCode == 69) {

			GameHelper helper = getGameHelper();
			helper.logDebug("Disconnecting client.");
			helper.setConnectOnStart(false);
			helper.connecting = false;
			helper.apiClient.disconnect();

		}
	}

	/**
	 * Returns true unless getPackageInfo throws NameNotFoundException. It needs
	 * GameContext.activity to be set.
	 */
	public static boolean isPackageInstalled(String packagename) {

		PackageManager pm = GameContext.activity.getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
}
