package com.selvorix.mayhem.engine;

/**
 * Display facts MainActivity reads before the textures are registered: the shorter screen side in
 * pixels and the density in dpi.
 */
public final class ScreenInfo {
    /**
     * Reads 0 until assigned, so readers must run after the display is measured.
     */
    public static int minDimension;
    public static int dpi;

    /**
     * Nothing is derived from the two values; they are read as they are.
     */
    public static void apply() {
    }
}
