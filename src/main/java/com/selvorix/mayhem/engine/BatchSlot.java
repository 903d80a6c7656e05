/*
 * Holds one merged sprite run: its length, each sprite's offset from the run's first sprite, and
 * the buffers built for that strip. A matching run in a later frame can reuse it.
 */
package com.selvorix.mayhem.engine;

import java.nio.Buffer;
import java.nio.IntBuffer;

public final class BatchSlot {
    public boolean inUse;
    public int count;
    public IntBuffer vertexBuffer = BufferPool.allocIntBuffer();
    public IntBuffer texCoordBuffer = BufferPool.allocIntBuffer();
    public Point2[] points = new Point2[50];
    /**
     * Each sprite's texture coordinates, which the strip's texture coordinates were built from.
     */
    public Buffer[] texCoords = new Buffer[50];
    /**
     * The run's first sprite's vertex buffer, used as an identity match key.
     */
    public Buffer texture;

    public BatchSlot() {
        for (int p = 0; p < 50; p = p + 1) {
            points[p] = new Point2();
        }
        count = 0;
        inUse = false;
        texture = null;
    }
}
