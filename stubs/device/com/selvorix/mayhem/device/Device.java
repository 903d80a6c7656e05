// Device stand-in: the touch screen, keys and clock of a phone that is not here. It starts the
// game's own MainActivity under Robolectric, delivers touches and keys to it as Android would,
// and moves the clock while running the main looper the way Android's main thread would.
package com.selvorix.mayhem.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.engine.GameContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public final class Device {
    /** One step of the game thread. */
    public static final long STEP_MS = 17;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private long downTime;

    /**
     * Launches the activity (create, start, resume) and waits until the renderer has started the
     * game.
     */
    public Device() {
        // What the game's threads throw fails the run, as a crash would on the device.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> GlSurfaceShadow.failure = error);
        GlSurfaceShadow.failure = null;
        // A phone reports unclosed resources only when StrictMode asks for it.
        dalvik.system.CloseGuard.setReporter(new dalvik.system.CloseGuard.Reporter() {
            public void report(String message, Throwable allocationSite) {
            }

            public void report(String message) {
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        long deadline = System.currentTimeMillis() + 20000;
        while (!GameContext.running && System.currentTimeMillis() < deadline) {
            idle(5);
        }
        if (!GameContext.running) {
            throw new IllegalStateException("the renderer did not start the game");
        }
    }

    /** Screen pixels per game unit: the game's view is 162 units high. */
    public float pixelsPerUnit() {
        return Math.min(activity.getResources().getDisplayMetrics().heightPixels,
                activity.getResources().getDisplayMetrics().widthPixels) / 162.0F;
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // A touch carries one pointer and no meta keys, unlike a real screen, which can report
        // several.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down and lifted at (x, y) in screen pixels. */
    public void tap(float x, float y) {
        // Down and up come at the same clock time, so the tap has no length, unlike a finger's.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void keyDown(int keyCode) {
        // This event's down and event times are left at zero, unlike the key events Android
        // delivers.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    public void keyUp(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public void key(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /**
     * Moves the clock by ms, one game step at a time, and lets each step be drawn.
     */
    public void waitMs(long ms) {
        for (long passed = 0; passed < ms; passed += STEP_MS) {
            long target;
            synchronized (GlSurfaceShadow.lock) {
                target = GlSurfaceShadow.framesDrawn + 1;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            long deadline = System.currentTimeMillis() + 5000;
            while (true) {
                synchronized (GlSurfaceShadow.lock) {
                    if (GlSurfaceShadow.framesDrawn >= target || System.currentTimeMillis() > deadline) {
                        break;
                    }
                }
                idle(1);
            }
        }
        idle(0);
    }

    /** Runs what is due on the main looper, then gives the other threads real time. */
    private static void idle(long realMs) {
        shadowOf(Looper.getMainLooper()).idle();
        if (GlSurfaceShadow.failure != null) {
            throw new IllegalStateException("a game thread failed", GlSurfaceShadow.failure);
        }
        if (realMs > 0) {
            synchronized (GlSurfaceShadow.lock) {
                try {
                    GlSurfaceShadow.lock.wait(realMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Pauses, stops and destroys the activity, once its game thread has ended. */
    public void finish() {
        Thread game = activity.gameThread;
        controller.pause();
        while (game != null && game.isAlive()) {
            idle(1);
        }
        controller.stop().destroy();
        idle(0);
    }
}
