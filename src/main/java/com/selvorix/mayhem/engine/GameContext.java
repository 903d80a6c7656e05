/*
 * Holds process-wide game state in static fields and runs the engine's lifecycle. start
 * initialises sound and textures, sets running and then fires ad event 1. stop clears running,
 * context and activity and resets the GL, sound, texture and pointer subsystems. loadLaunchPrefs
 * reads context directly, so context must be set first, and it shares getPrefsName's preferences
 * file with other callers.
 */
package com.selvorix.mayhem.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selvorix.mayhem.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class GameContext {
    public static MainActivity activity = null;
    public static Context context;
    public static boolean running = false;
    /**
     * Built on first use by getPrefsName and cached afterwards.
     */
    private static String prefsName = null;
    public static int screenWidth;
    public static int pixelWidth;
    public static int pixelHeight;
    public static float scaleFactor;
    public static float framesPerSecond;
    public static long frameTimeMs;
    public static boolean hasMarketApp = false;
    public static boolean firstTimeRun = false;
    public static boolean newDay = false;

    /**
     * Initializes sound and textures and marks the game as running.
     */
    public static void start() {
        SoundManager.init(context);
        TextureManager.initialize();
        running = true;
        // Ad event 1 is sent only after running is true.
        AdManager.showAdForEvent(1);
    }

    /**
     * Clears the running state and releases engine resources.
     */
    public static void stop() {
        running = false;
        // Until context is set again, calls that read it, such as loadLaunchPrefs, cannot run.
        context = null;
        activity = null;
        GlState.reset();
        SoundManager.reset();
        TextureManager.markUninitialized();
        PointerTracker.reset();
    }

    /**
     * Gets the name of the preferences file.
     */
    public static String getPrefsName() {
        if (prefsName == null) {
            // Drops every dot from the package string and appends Prefs; for example, a.b.c
            // becomes abcPrefs.
            prefsName = new String("com.selvorix.mayhem").replace(".", "") + "Prefs";
        }
        return prefsName;
    }

    /**
     * Loads first-time-run and new-day flags, and checks for market app.
     */
    public static void loadLaunchPrefs() {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), 0);

        // Defaults to true when the key is absent, and it is overwritten with false below, so only
        // the first launch reads true.
        firstTimeRun = prefs.getBoolean("firstTimeRun", true);
        // The default never is not a yyyy-MM-dd string, so a first launch always counts as a new
        // day.
        String lastDate = prefs.getString("lastTimeRun", "never");

        Date now = new Date();
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(now);
        // Dates are formatted in the device's default time zone, so two launches on the same local
        // date leave newDay false.
        newDay = !today.equals(lastDate);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstTimeRun", false);
        editor.putString("lastTimeRun", today);
        // commit writes synchronously, so both values are stored before the market check runs.
        editor.commit();

        Uri marketUri = Uri.parse("market://details?id=com.example.publisher");
        Intent intent = new Intent("android.intent.action.VIEW", marketUri);
        // True when at least one installed activity can handle a view intent for the market-scheme
        // link.
        hasMarketApp = context.getPackageManager().queryIntentActivities(intent, 0).size() != 0;
    }
}
