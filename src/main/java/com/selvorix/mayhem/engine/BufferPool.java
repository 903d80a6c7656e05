/*
 * Allocates the direct int buffers that merged strips are written into, and holds the static slot
 * cache that SpriteBatch searches.
 */
package com.selvorix.mayhem.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class BufferPool {
    static final int MAX_CACHE_TEX_ID = 256;
    static final int CACHE_SLOTS = 15;
    static int cacheCount;
    static BatchSlot[] cacheSlots;

    /**
     * Only texture ids up to 256 may use a cache slot.
     */
    static boolean isCacheable(int texId) {
        return texId <= MAX_CACHE_TEX_ID;
    }

    /**
     * Allocates a new IntBuffer.
     */
    public static IntBuffer allocIntBuffer() {
        // 2384 bytes give 596 ints, the size of SpriteBatch's scratch arrays. Native order lets GL
        // read the buffer directly.
        ByteBuffer bb = ByteBuffer.allocateDirect(2384);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();
        ib.position(0);
        return ib;
    }
}
