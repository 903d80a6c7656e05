package com.selvorix.mayhem.engine;

/**
 * What the GL implementation offers, read in onSurfaceCreated.
 */
public final class Capabilities {
    /**
     * True when the GL extension string contains "draw_texture". It is set again for every new
     * context.
     */
    public static boolean drawTextureSupported;
}
