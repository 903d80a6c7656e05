package com.selvorix.mayhem.level;

import com.selvorix.mayhem.FrameTimer;

public final class Sprite {
    final Board board;
    public FrameTimer clock;
    boolean dying;
    byte animFrame;
    boolean frozen;
    boolean fast;
    byte moveStep;
    int posX;
    int posY;
    byte state;
    byte cost;
    int moveX;
    byte moveDir;
    int moveY;
    byte moveLimit;
    int turnTimer;
    int waitTimer;
    int hitCount;
    boolean active;
    byte type;

    public Sprite(Board board2) {
        this.board = board2;
        this.type = 0;
        this.active = false;
        this.dying = false;
        this.frozen = false;
        this.fast = false;
        this.clock = new FrameTimer();
    }

    public final void setType(byte type2) {
        this.clock.setFrame(type2);
    }
}
