/*
 * Stores and restores game progress and settings in the app's shared preferences. save writes
 * player stats, power-up flags, difficulty, control and sound options, plus three counters encoded
 * by ScoreCodec as strings; load reads the same keys back with defaults for keys never written and
 * clamps several values. Both methods need MainActivity.instance to be set, and the key names must
 * match between them.
 */
package com.selvorix.mayhem;

import android.content.SharedPreferences;

import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.level.DPad;
import com.selvorix.mayhem.level.Difficulty;
import com.selvorix.mayhem.level.GameScreen;

public final class SaveManager {
	
    public static void save(GameScreen game) {
        // Nothing is written for a null game or while the level is an overview or endless, so
        // those sessions never replace stored progress.
        if (game != null && !game.level.overview && !game.level.endless) {
            SharedPreferences.Editor editor = MainActivity.instance.getSharedPreferences(GameContext.getPrefsName(), 0).edit();
            editor.putInt("points", game.player.score);
            editor.putInt("lives", game.player.bombTimer.getValue());
            editor.putInt("bombs", game.player.maxBombs);
            editor.putInt("flames", game.player.firePower);
            editor.putInt("extra", game.player.faceDir);
            editor.putInt("exCnt", game.player.walkState);
            editor.putBoolean("mHasBombPass", game.player.invincible);
            editor.putBoolean("mHasFlamePass", game.player.flamePass);
            editor.putBoolean("mHasKaboom", game.player.powerRemote);
            editor.putBoolean("mHasWallPass", game.player.wallPass);
            editor.putBoolean("mHasShield", game.player.hasExtraLife);
            editor.putInt("STEPS", Difficulty.speedLevel);
            editor.putInt("STEP_SIZE", Difficulty.stepSize);
            editor.putInt("difficulty", game.difficulty);
            editor.putBoolean("dpad", DPad.enabled);
            editor.putBoolean("grid", Difficulty.gridMove);
            editor.putBoolean("music", SoundManager.musicEnabled);
            editor.putBoolean("sound", SoundManager.soundEnabled);
            editor.putBoolean("swipectrl", Input.swipeControl);
            editor.putBoolean("firstpickup", game.player.firstPickup);
            // These three counters are kept as encoded strings rather than ints; load decodes them
            // with the fallbacks 0, 1 and 0.
            editor.putString("playerId", ScoreCodec.encodeScore(game.player.moveTimer.getValue()));
            editor.putString("playerLevel", ScoreCodec.encodeScore(game.rng.getValue()));
            editor.putString("playerBonus", ScoreCodec.encodeScore(game.player.blastTimer.getValue()));
            // commit writes synchronously on the calling thread; its success result is not
            // checked.
            editor.commit();
        }
    }

    public static void load(GameScreen game) {
        if (game != null) {
            SharedPreferences prefs = MainActivity.instance.getSharedPreferences(GameContext.getPrefsName(), 0);
            game.player.score = prefs.getInt("points", 0);
            game.player.bombTimer.setValue(prefs.getInt("lives", 3));
            game.player.bombTimer.capAtNine();
            game.player.maxBombs = prefs.getInt("bombs", 3);
            // The modulo keeps counts to one digit: a stored 12 bombs loads as 2 and a stored 10
            // flames as 0.
            game.player.maxBombs %= 10;
            game.player.firePower = prefs.getInt("flames", 2);
            game.player.firePower %= 10;
            game.player.faceDir = (byte) prefs.getInt("extra", 107);
            // The byte cast keeps the low eight bits, then walkState is taken modulo 100, so a
            // stored 105 loads as 5.
            game.player.walkState = (byte) prefs.getInt("exCnt", 5);
            game.player.walkState %= 100;
            game.player.invincible = prefs.getBoolean("mHasBombPass", false);
            game.player.flamePass = prefs.getBoolean("mHasFlamePass", false);
            game.player.powerRemote = prefs.getBoolean("mHasKaboom", false);
            game.player.hasExtraLife = prefs.getBoolean("mHasShield", false);
            game.player.wallPass = prefs.getBoolean("mHasWallPass", false);
            // These Difficulty fields are static, so loading changes them for every board, not
            // just this game.
            Difficulty.speedLevel = prefs.getInt("STEPS", 4);
            Difficulty.stepSize = prefs.getInt("STEP_SIZE", 4);
            game.difficulty = prefs.getInt("difficulty", 0);
            // Without saved settings the d-pad, music and sound start on, and grid movement and
            // swipe control off.
            DPad.enabled = prefs.getBoolean("dpad", true);
            Difficulty.gridMove = prefs.getBoolean("grid", false);
            SoundManager.musicEnabled = prefs.getBoolean("music", true);
            SoundManager.soundEnabled = prefs.getBoolean("sound", true);
            Input.swipeControl = prefs.getBoolean("swipectrl", false);
            game.player.firstPickup = prefs.getBoolean("firstpickup", true);
            game.player.moveTimer.setValue(ScoreCodec.decodeScoreOr(prefs.getString("playerId", "noidnoname"), 0));
            game.rng.setValue(ScoreCodec.decodeScoreOr(prefs.getString("playerLevel", "nolevel"), 1));
            game.player.blastTimer.setValue(ScoreCodec.decodeScoreOr(prefs.getString("playerBonus", "nobonus"), 0));
        }
    }
}
