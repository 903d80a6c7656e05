/*
 * Holds one pooled popup's state, digit text, remaining ticks and position, tied to its manager.
 */
package com.selvorix.mayhem.level;

public final class Popup {
    public int state;
    public String text;
    public int ticks;
    public int x;
    public int y;
    final PopupManager owner;

    public Popup(PopupManager manager) {
        this.owner = manager;
    }
}
