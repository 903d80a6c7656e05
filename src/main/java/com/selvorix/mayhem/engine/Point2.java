/*
 * Mutable float x/y pair, used by BatchSlot for relative offsets.
 */
package com.selvorix.mayhem.engine;

public final class Point2 {
    public float x;
    public float y;
}
