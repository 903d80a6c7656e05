/*
 * Turns a per-sprite frame rate into whole ticks: each advance call adds frame/6 to a fractional
 * accumulator, exposes the whole part as tick and keeps the remainder for later calls.
 */
package com.selvorix.mayhem;

import android.util.FloatMath;

public final class FrameTimer {
	
    private int frame;
    private float accumulator;
    public int tick;
    private float ticksPerFrame;

    public final void setFrame(int frame2) {
        if (this.frame != frame2) {
            this.frame = frame2;
        }
    }

    public FrameTimer() {
        this.ticksPerFrame = 6.0f;
    }

    public FrameTimer(byte b) {
        this();
        this.frame = 1;
        this.accumulator = 0.0f;
        this.tick = 0;
    }

    // Adds frame/6 to the accumulator and moves its whole part into tick
    public final void advance() {
        this.accumulator += ((float) this.frame) / 6.0f;
        // With frame 3 each call adds 0.5, so tick alternates 0, 1, 0, 1.
        this.tick = (int) FloatMath.floor(this.accumulator);
        this.accumulator -= (float) this.tick;
    }
}
