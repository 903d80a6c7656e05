/*
 * Plays sound effects from a SoundPool that init loads once, and one music track through a
 * MediaPlayer, all held in static state. Effects are filtered by a listener position, a hearing
 * box and a 100 ms repeat guard. Each music call stops the previous player before creating the
 * next one. release frees both players but leaves initialized set, so reset must run before init
 * can reload.
 */
package com.selvorix.mayhem.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.R;

public final class SoundManager {
    public static boolean initialized = false;
    public static final int musicTracks[] = {R.raw.vmi1, R.raw.vmi2, R.raw.vmi3, R.raw.vmi4};
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static float listenerX;
    public static float listenerY;
    public static float hearRangeX;
    public static float hearRangeY;
    private static SoundPool soundPool;
    /**
     * Indexed by the game's sound ids 1 to 15 and holding SoundPool sample ids; index 0 and any
     * failed loads stay 0.
     */
    private static int soundStreamIds[] = new int[50];
    private static int lastSoundId;
    private static long lastPlayTime;
    private static MediaPlayer musicPlayer;
    public static int currentSoundId;
    
    public static void init(Context context)
    {
        if(!initialized)
        {
            initialized = true;
            listenerY = 0f;
            listenerX = 0f;
            hearRangeY = 1f;
            hearRangeX = 1f;
            // At most 8 effect streams play at once.
            soundPool = new SoundPool(8, 3, 0);
            lastSoundId = -1;
            lastPlayTime = 0L;
            musicPlayer = null;
            loadSound(1, R.raw.bombpowerup, context);
            loadSound(2, R.raw.boom, context);
            loadSound(3, R.raw.destroy, context);
            loadSound(4, R.raw.enemydead, context);
            loadSound(5, R.raw.enemyhurt, context);
            loadSound(6, R.raw.gameover, context);
            loadSound(7, R.raw.menu_select, context);
            loadSound(8, R.raw.playerhurt, context);
            loadSound(9, R.raw.powerup, context);
            loadSound(10, R.raw.respawn, context);
            loadSound(11, R.raw.treasure, context);
            loadSound(12, R.raw.placebomb, context);
            loadSound(13, R.raw.flame, context);
            loadSound(14, R.raw.step, context);
            loadSound(15, R.raw.flamethrower, context);
        }
    }

    private static void loadSound(int id, int resourceId, Context context)
    {
        try
        {
            // A failed load is swallowed, which leaves that slot at 0.
            soundStreamIds[id] = soundPool.load(context, resourceId, 1);
        }
        catch(Exception ex) { }
    }

    public static void playMusic(int resourceId)
    {
        playMusicWithVolume(resourceId, 0.25f, true);
    }

    public static void playMusicWithVolume(int resourceId, float volume, boolean looping)
    {
    	// For the four listed tracks and vmi5, a fixed volume replaces the volume argument; any
    	// other resource uses the argument as given.
    	if(resourceId == musicTracks[0])
    		volume = 0.25f;
    	if(resourceId == musicTracks[1])
    		volume = 0.5f;
    	if(resourceId == musicTracks[2])
    		volume = 0.5f;
    	if(resourceId == musicTracks[3])
    		volume = 0.25f;
        try
        {
        	if(resourceId == R.raw.vmi5)
        		volume = 0.25f;
            // Stopping first keeps at most one MediaPlayer alive. When music is disabled the old
            // track still stops, and currentSoundId keeps its previous value.
            stopMusic();
            if(musicEnabled)
            {
                // Uses MainActivity.instance rather than a passed context. If create returns null,
                // the next call throws, the exception is caught and no music plays.
                musicPlayer = MediaPlayer.create(MainActivity.instance, resourceId);
                musicPlayer.setVolume(volume, volume);
                musicPlayer.setLooping(looping);
                musicPlayer.start();
                currentSoundId = resourceId;
            }
        }
        catch(Exception ex) { }
    }

    public static void pauseMusic()
    {
        try
        {
            if(musicPlayer != null)
                musicPlayer.pause();
        }
        catch(Exception ex) {}
    }

    public static void resumeMusic()
    {
        try
        {
            // Calling start on a paused player continues from where it paused.
            if(musicPlayer != null)
                musicPlayer.start();
        }
        catch(Exception ex) { }
    }

    public static void stopMusic()
    {
        try
        {
            if(musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            }
        }
        catch(Exception ex) {}
    }

    public static int playTreasureSound()
    {
        // Plays at the listener's own position, so the distance test passes for any non-negative
        // range.
        return soundEnabled ? playSound(11, 0, 0.25f, 1.0f, listenerX, listenerY) : -1;
    }

    public static int playGameOverSound()
    {
        // Positioned at the origin, so it is dropped when the listener is farther than the hearing
        // range from (0,0).
        return soundEnabled ? playSound(6, 1, 0.75f, 1.0f, 0.0f, 0.0f) : -1;
    }

    public static int playSound(int id, int priority, float volume, float rate, float posX, float posY)
    {
        int streamId = -1;
        try
        {
            // Rejects sources out of range on either axis: listener (0,0), range (1,1) and source
            // (0.5,1.5) fail on y. It also rejects the same id repeated within 100 ms.
            if((Math.abs(posX - listenerX) > hearRangeX || Math.abs(posY - listenerY) > hearRangeY)
                || !soundEnabled ||
                lastSoundId == id && SystemClock.uptimeMillis() - lastPlayTime <= 100L)
                return -1;
            lastPlayTime = SystemClock.uptimeMillis();
            lastSoundId = id;
            // The result is the SoundPool stream id, or -1 when the sound is rejected or an
            // exception is caught.
            streamId = soundPool.play(soundStreamIds[id], volume, volume, priority, 0, rate);
        }

        catch(Exception ex) {}
        return streamId;
    }

    public static void setListenerPosition(float x, float y)
    {
        listenerX = x;
        listenerY = y;
    }

    public static void setHearingRange(float x, float y)
    {
        hearRangeX = x;
        hearRangeY = y;
    }

    public static void release()
    {
        try
        {
            if(musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            }
            // After this soundPool is null, so playSound returns -1 through the caught exception
            // until reset and init run.
            soundPool.release();
            soundPool = null;
        }
        catch(Exception ex) { }
    }

    public static void reset()
    {
        // Clears initialized so the next init builds a new SoundPool; the current pool is not
        // released here.
        initialized = false;
        soundEnabled = true;
        musicEnabled = true;
        currentSoundId = -1;
    }
}
