/*
 * Receives DPad output: onMove with outX and outY, onRelease from startReturn.
 */
package com.selvorix.mayhem.level;

public interface DPadListener
{
    public abstract void onMove(int i, int j);

    public abstract void onRelease();
}
