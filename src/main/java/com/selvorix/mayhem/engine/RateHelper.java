/*
 * Asks for a rating at most once while the stored flag lasts. loadRatedState reads alreadyRated
 * from the shared preferences file. requestRating stores the flag before trying to open the market
 * page.
 */
package com.selvorix.mayhem.engine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selvorix.mayhem.MainActivity;

@SuppressLint("CommitPrefEdits")
public final class RateHelper {
    public static boolean alreadyRated = false;
    public static final Uri marketUri = Uri.parse("market://details?id=com.selvorix.mayhem");
    public static final Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);

    public static void loadRatedState() {
        SharedPreferences prefs = GameContext.context.getSharedPreferences(GameContext.getPrefsName(), 0);
        alreadyRated = prefs.getBoolean("alreadyRated", false);
    }

    public static void requestRating() {
        // The flag is saved before the availability check, so the request is not repeated even
        // when nothing opens.
        if (!alreadyRated) {
            SharedPreferences prefs = GameContext.context.getSharedPreferences(GameContext.getPrefsName(), 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alreadyRated", true);
            editor.commit();
            alreadyRated = true;

            // The page opens only when an activity resolves the intent and both activity
            // references are non-null. RateRunnable then starts it on the UI thread.
            if (GameContext.context.getPackageManager().queryIntentActivities(marketIntent, 0).size() != 0
                    && GameContext.activity != null
                    && MainActivity.instance != null) {
                GameContext.activity.runOnUiThread(new RateRunnable());
            }
        }
    }
}
