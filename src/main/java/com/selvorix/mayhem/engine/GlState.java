package com.selvorix.mayhem.engine;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Bridge between the game thread, which queues sprites into SpriteBatch.sprites, and the GL
 * thread, which draws the queue in render(). Only beginFrame and render touch GL.
 */
public final class GlState {
    public static float scale = 1.0F;
    public static float offsetX;
    public static float offsetY;
    /**
     * Set by GameRenderer on a surface change. render clears it only once the reload has run.
     */
    public static boolean reloading;
    public static int flashPhase;
    /**
     * Alpha of the translucent sprites made by flush(): pad, joystick, action buttons, an enemy
     * passing through blocks and the shielded player.
     */
    private static final float TRANSLUCENT = 0.5F;
    private static float lastTextScale = 1.0F;

    /**
     * Takes the next queue slot, or null when all 500 are used.
     */
    private static Sprite nextSprite() {
        // Once the queue is full, further draws in this frame are dropped, not deferred.
        if (SpriteBatch.spriteCount >= SpriteBatch.sprites.length) {
            return null;
        }
        Sprite sprite = SpriteBatch.sprites[SpriteBatch.spriteCount];
        // Slots are created on first use and then reused every frame.
        if (sprite == null) {
            sprite = new Sprite();
            SpriteBatch.sprites[SpriteBatch.spriteCount] = sprite;
        }
        SpriteBatch.spriteCount++;
        // Sprites are reused and flush changes them, so every field it reads is set again.
        sprite.text = null;
        sprite.isText = false;
        sprite.rotation = 0.0F;
        sprite.angle = 0.0F;
        sprite.scale = 1.0F;
        sprite.alpha = 1.0F;
        sprite.red = 1.0F;
        sprite.green = 1.0F;
        sprite.blue = 1.0F;
        sprite.batchable = true;
        sprite.vertexCount = 4;
        sprite.hidden = false;
        sprite.batched = false;
        sprite.drawAsLines = false;
        sprite.customTransform = false;
        sprite.useDefaultScale = true;
        sprite.pivotX = 0.0F;
        sprite.pivotY = 0.0F;
        sprite.pivotScale = 1.0F;
        return sprite;
    }

    /**
     * Queues one textured quad centred on (x, y) in GL space; texture is the TextureManager slot.
     */
    public static void drawQuad(float x, float y, FloatBuffer vertices, FloatBuffer texCoords, int texture) {
        Sprite sprite = nextSprite();
        if (sprite != null) {
            sprite.posX = x;
            sprite.posY = y;
            sprite.vertices = vertices;
            sprite.texCoords = texCoords;
            sprite.texture = texture;
        }
    }

    /**
     * The queued sprite already carries its slot, and flush binds it on the GL thread.
     */
    public static void bindTexture(int textureId) {
    }

    /**
     * Queues a string whose bottom-left corner is (x, y) in GL space.
     */
    public static void drawString(float x, float y, String text, float scale) {
        Sprite sprite = nextSprite();
        if (sprite != null) {
            sprite.posX = x;
            sprite.posY = y;
            sprite.text = text;
            sprite.scale = scale;
            // A string uses -1 and null buffers, since it carries no quad of its own.
            sprite.texture = -1;
            sprite.vertices = null;
            sprite.texCoords = null;
            // textWidth and fontHeight use this scale, so measure right after queuing the string
            // whose scale is meant.
            lastTextScale = scale;
        }
    }

    /**
     * Centres the string just queued on its x.
     */
    public static void flushText() {
        if (SpriteBatch.spriteCount > 0) {
            // This acts on whatever was queued last. If the queue was full, that is an earlier
            // sprite, not the string that was dropped.
            SpriteBatch.sprites[SpriteBatch.spriteCount - 1].isText = true;
        }
    }

    /**
     * Makes the sprite just queued translucent; the queue itself is drawn on the GL thread.
     */
    public static void flush() {
        if (SpriteBatch.spriteCount > 0) {
            // Like flushText, this marks the last queued sprite, which is an earlier one when the
            // queue was full.
            SpriteBatch.sprites[SpriteBatch.spriteCount - 1].alpha = TRANSLUCENT;
        }
    }

    /**
     * Width of the string at the scale of the last string queued; 0 before the font exists.
     */
    public static float textWidth(String text) {
        if (SpriteBatch.textRenderer == null) {
            return 0.0F;
        }
        // For example, a width of 120 at scale 0.5 gives 60.
        return SpriteBatch.textRenderer.width(text) * lastTextScale;
    }

    public static float fontHeight() {
        if (SpriteBatch.textRenderer == null) {
            return 0.0F;
        }
        return SpriteBatch.textRenderer.fontHeight * lastTextScale;
    }

    /**
     * Only black (0) is used, the clear colour set in onSurfaceCreated; beginFrame clears.
     */
    public static void clear(int color) {
    }

    public static void reset() {
        SpriteBatch.spriteCount = 0;
    }

    /**
     * GL thread: clears the frame and readies the batch slots for this frame.
     */
    public static void beginFrame() {
        SpriteBatch.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (BufferPool.cacheSlots == null) {
            // The cache array is created once, on the first frame, and kept afterward.
            BufferPool.cacheSlots = new BatchSlot[BufferPool.CACHE_SLOTS];
        }
        // Slots are kept but marked free, so their buffers are reused every frame.
        BufferPool.cacheCount = 0;
        for (BatchSlot slot : BufferPool.cacheSlots) {
            if (slot != null) {
                slot.inUse = false;
            }
        }
    }

    /**
     * GL thread: draws the queued frame, reloading textures once after a new surface, then empties
     * the queue for the game thread's next frame.
     */
    public static void render(int pass) {
        // The reload waits until GameContext.start() has registered the textures of this context.
        boolean reload = reloading && GameContext.running;
        if (reload) {
            // Cleared only when the reload actually runs, so a reload requested before start waits
            // for a later frame.
            reloading = false;
        }
        SpriteBatch.flush(reload, reload);
        // Emptied after drawing, so the game thread queues the next frame from slot 0.
        SpriteBatch.spriteCount = 0;
    }

    /**
     * Marks a slot to be loaded by the next reload.
     */
    public static void reloadSprite(int slot) {
        // This only flags the slot. Nothing loads until render runs a reload.
        SpriteBatch.textureIndex[slot] = 1;
    }
}
