/*
 * Per-slot state for an enemy or bomb in a Board pool; type 0 marks a free slot, and each sprite
 * owns a FrameTimer whose frame setType sets.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.FrameTimer;

public final class Sprite {
    final Board board;
    public FrameTimer clock;
    boolean wasHit;
    byte frame;
    boolean noScore;
    boolean passesWalls;
    byte dir;
    int x;
    int y;
    byte moveState;
    byte health;
    int stepsLeft;
    byte deathFrame;
    int anim;
    byte mode;
    int frameTick;
    int fireCooldown;
    int hurtCooldown;
    boolean elite;
    byte type;

    public Sprite(Board board2) {
        this.board = board2;
        this.type = 0;
        this.elite = false;
        this.wasHit = false;
        this.noScore = false;
        this.passesWalls = false;
        this.clock = new FrameTimer();
    }

    /**
     * Sets only the clock's frame, which Board passes from moveSteps; the type field is assigned
     * separately.
     */
    public final void setType(byte type2) {
        this.clock.setFrame(type2);
    }
}
