/*
 * Queues sprites in a static array and draws them each frame through OpenGL ES 1.x. flush
 * optionally reloads textures, then runs batchRuns twice. The first pass reuses cached strips
 * whose geometry still matches, and the second builds new strips into free cache slots. Each
 * merged run is drawn through its first sprite, which receives the strip buffers, while the rest
 * of the run is hidden. The draw loop then walks the sprites in order, drawing text through
 * textRenderer and quads with per-sprite matrices. It skips redundant texture and pointer binds by
 * comparing against remembered state. gl must be set before flush, and so must textRenderer if any
 * sprite has text.
 */
package com.selvorix.mayhem.engine;

import android.os.SystemClock;

import com.selvorix.mayhem.engine.text.TextRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteBatch {
    public static TextRenderer textRenderer;
    /**
     * Only the first spriteCount entries are read. Their order sets the draw order and also which
     * sprites can merge, because runs must be consecutive.
     */
    public static Sprite[] sprites = new Sprite[500];
    public static int spriteCount = 0;
    public static GL10 gl;
    /**
     * Flags indexed by texture id 0 to 511; flush reloads each id whose entry is 1.
     */
    public static int[] textureIndex = new int[512];
    public static int[] lookupTable =
            {
                    2147448387, 2147449723, 2147448777, 2147448335, 2147447879, 2147447461, 2147448813, 2147450769,
                    2147448433, 2147446775, 2147425281, 2147425303, 2147425771, 2147408113, 2147403129, 2147403107,
                    2147412239, 2147411471, 2147410037, 2147418441, 2147417389, 2147417371, 2147411613, 2147410449,
                    2147410535, 2147411221, 2147415979, 2147413001, 2147413951, 2147416347, 2147414025, 2147412157,
                    2147415929, 2147413143, 2147414685, 2147417615, 2147414373, 2147426437, 2147427143, 2147427139,
                    2147419013, 2147419207, 2147419233, 2147423667, 2147420267, 2147423221, 2147421345, 2147419393,
                    2147420957, 2147422071, 2147421223, 2147421961, 2147385195, 2147383211, 2147385819, 2147388289,
                    2147388569, 2147391309, 2147389265, 2147391183, 2147391799, 2147384531, 2147390099, 2147388393,
                    2147408443, 2147408611, 2147408101, 2147413727, 2147414377, 2147414243, 2147413231, 2147413975,
                    2147412979, 2147412951, 2147414645, 2147413803, 2147427223, 2147428639, 2147427461, 2147423051,
                    2147424955, 2147424807, 2147410013, 2147414603, 2147412225, 2147416221, 2147414195, 2147417357,
                    2147419321, 2147417243, 2147420641, 2147420887, 2147421075, 2147422627, 2147435951, 2147407009,
                    2147405411, 2147417555, 2147418775, 2147412827, 2147441857, 2147436645, 2147429925, 2147429907,
                    2147436509, 2147441925, 2147430293, 2147429327, 2147430635, 2147427089, 2147424277, 2147422685,
                    2147442041, 2147436533, 2147430015, 2147429233, 2147431663, 2147433919, 2147441277, 2147425287,
                    2147436185, 2147378555, 2147371025, 2147371349, 2147397991, 2147396321, 2147396705, 2147384435,
                    2147380623, 2147378877, 2147399509, 2147397429, 2147397147, 2147443629, 2147425303, 2147436223,
                    2147443505, 2147445877, 2147444259, 2147446261, 2147446203, 2147436897, 2147426649, 2147430429,
                    2147435785, 2147429671, 2147409673, 2147126015, 2147427829, 2147404451, 2147410911, 2147435957,
                    2147407161, 2147410073, 2147410849, 2147439403, 2147424023, 2147351167, 2147410907, 2147440439,
                    2147422329, 2147431617, 2147410881, 2147437245, 2147418947, 2147363603, 2147410983, 2147440381,
                    2147426929, 2147367741, 2147411005, 2147437049, 2147427003, 2147331331, 2147410951, 2147438917,
                    2147422579, 2147388081, 2147422231, 2147439629, 2147416971, 2147316343, 2147410987, 2147439551,
                    2147426591, 2147386769, 2147410881, 2147439513, 2147411815, 2147300731, 2147410883, 2147440391,
                    2147422327, 2147312295, 2147410877, 2147439611, 2147412061, 2147331285, 2147410981, 2147438787,
                    2147422811, 2147389597, 2147422185, 2147439575, 2147416959, 2147358657, 2147411001, 2147440251,
                    2147412117, 2147357921, 2147351789, 2147352455, 2147354449, 2147352629, 2147453857, 2147356431,
                    2147380563, 2147155415, 2147420531, 2147419367, 2147420947, 2147405287, 2147405733, 2146423497,
                    2147337579, 2147415847, 2147407535, 2147388863, 2147391237, 2147408813, 2147406545, 2147409081,
                    2147407113, 2147435479, 2147435909, 2147416905, 2147414379, 2147411217, 2147400621, 2147406599,
                    2147410463, 2147435639, 2147405265, 2147419867, 2147415311, 2147424269, 2147433023, 2147436027,
                    2147412711, 2147420895, 2146752813, 2146851163, 2146945517, 2146854755, 2146617821, 2146981407,
                    2147096979, 2147377289, 2147396511, 2147380407, 2147396655, 2147425769, 2147410537, 2147410393,
                    2147410193, 2147409807, 2147438931, 2147408439, 2147078793, 2147101949, 2147078151, 2147083939,
                    2147083747, 2147061435, 2147100509, 2147069127, 2147099877, 2147071589
            };
    public static ScoreCounter spriteRenderer = new ScoreCounter(0);
    /**
     * The most sprites one strip may hold; batchRuns also splits runs at this length.
     */
    private static final int MAX_QUOTA = 50;
    /**
     * Holds one strip's positions as raw float bits. A 50-sprite run needs 10 ints for the first
     * sprite, 12 for each of the 48 middle sprites and 10 for the last: 10 + 576 + 10 = 596.
     */
    private static int[] positionScratch = new int[596];
    /**
     * Same layout and size for texture coordinates, which take the same count per sprite.
     */
    private static int[] texCoordScratch = new int[596];
    /**
     * Shared quad buffers built on the first flush. Sprites with null vertices or texCoords are
     * pointed at them.
     */
    public static FloatBuffer defaultTexCoords;
    public static FloatBuffer flipTexCoords;
    public static FloatBuffer rotatedTexCoords;
    public static FloatBuffer mirroredTexCoords;
    public static FloatBuffer smallTexCoords;
    public static FloatBuffer defaultVertices;
    /**
     * The last buffers and texture sent to GL, compared by identity so unchanged state is not sent
     * again. A null or -1 value matches no real bind, so the next quad rebinds.
     */
    private static Buffer lastVertices;
    private static Buffer lastTexCoords;
    private static int lastTexture;
    /**
     * Buffers of the slot that emitBatch is currently filling or reusing.
     */
    private static IntBuffer batchVertexBuffer;
    private static IntBuffer batchTexCoordBuffer;
    /**
     * Next write index into the scratch arrays; it restarts at 0 for each strip.
     */
    private static int positionCursor;
    private static int texCoordCursor;

    /**
     * Creates a direct FloatBuffer sized for eight floats and fills it with the given values.
     */
    public static FloatBuffer toFloatBuffer(float[] values) {
        // 32 bytes hold eight floats. More values throw BufferOverflowException, and fewer leave
        // trailing zeros.
        ByteBuffer bb = ByteBuffer.allocateDirect(32);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(values);
        // Rewinds so that GL and later absolute reads start at the first value.
        fb.position(0);
        return fb;
    }

    /**
     * Forgets the last bound texture and pointer buffers.
     */
    private static void resetState() {
        lastTexture = -1;
        lastVertices = null;
        lastTexCoords = null;
    }

    /**
     * Batches and draws all queued sprites and records the time taken.
     */
    public static void flush(boolean setupState, boolean reloadTextures) {
        // Either flag drops the current GL textures; only reloadTextures then reloads the flagged
        // ones.
        if (setupState || reloadTextures) {
            TextureManager.deleteTextures(gl);
        }

        if (reloadTextures) {
            for (int t = 0; t < 512; t = t + 1) {
                if (textureIndex[t] == 1) {
                    // The flag is cleared before loading, so each flagged id is reloaded once.
                    textureIndex[t] = 0;
                    TextureManager.loadTextureById(t, gl, GameContext.context);
                }
            }
        }

        // A null defaultTexCoords marks that none of the six shared buffers exist yet.
        if (defaultTexCoords == null) {
            // Pairs vertex by vertex with defaultVertices: (-1,-1) gets (0,1), (-1,1) gets (0,0),
            // (1,-1) gets (1,1) and (1,1) gets (1,0).
            defaultTexCoords = toFloatBuffer(new float[]{0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F});
            flipTexCoords = toFloatBuffer(new float[]{1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F});
            rotatedTexCoords = toFloatBuffer(new float[]{1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F});
            mirroredTexCoords = toFloatBuffer(new float[]{1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F});
            smallTexCoords = toFloatBuffer(new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F});
            // A 2x2 quad centred on the origin in triangle-strip order, so size and place come
            // only from the matrix.
            defaultVertices = toFloatBuffer(new float[]{-1.0F, -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F});
        }

        // Each frame starts with nothing remembered, so the first quad binds its texture and both
        // pointers.
        resetState();

        // Timing starts after texture reloading, so frameTimeMs covers only batching and drawing.
        long startTimeMs = SystemClock.uptimeMillis();

        // The reuse pass runs first, so runs that match a cached slot get it before the fill pass
        // claims free slots. Sprites merged in the first pass are batched or hidden, so the second
        // pass skips them.
        batchRuns(false);
        batchRuns(true);

        // The model-view matrix places the sprites.
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        for (int i = 0; i < spriteCount; i = i + 1) {
            // This skips sprites hidden by the caller and the non-first members of merged runs.
            if (!sprites[i].hidden) {
                if (sprites[i].text != null) {
                    // With useDefaultScale, text uses its raw position and scale; otherwise both
                    // go through the GlState scale and offset.
                    if (sprites[i].useDefaultScale) {
                        textRenderer.setScale(sprites[i].scale);
                        textRenderer.setColor(sprites[i].red, sprites[i].green, sprites[i].blue, sprites[i].alpha);
                        if (sprites[i].isText) {
                            textRenderer.drawTextAligned(sprites[i].text, sprites[i].posX, sprites[i].posY);
                        } else {
                            textRenderer.drawText(sprites[i].text, sprites[i].posX, sprites[i].posY);
                        }
                        textRenderer.end();
                    } else {
                        textRenderer.setScale(sprites[i].scale * GlState.scale);
                        textRenderer.setColor(sprites[i].red, sprites[i].green, sprites[i].blue, sprites[i].alpha);
                        if (sprites[i].isText) {
                            TextRenderer renderer = textRenderer;
                            String label = sprites[i].text;
                            // Screen x = offsetX + posX × scale; for example, offset 10, scale 2
                            // and posX 5 give 20.
                            float drawX = GlState.offsetX + sprites[i].posX * GlState.scale;
                            float offsetY = GlState.offsetY;
                            renderer.drawTextAligned(label, drawX, sprites[i].posY * GlState.scale + offsetY);
                        } else {
                            TextRenderer renderer = textRenderer;
                            String label = sprites[i].text;
                            float drawX = GlState.offsetX + sprites[i].posX * GlState.scale;
                            float offsetY = GlState.offsetY;
                            renderer.drawText(label, drawX, sprites[i].posY * GlState.scale + offsetY);
                        }
                        textRenderer.end();
                    }
                    // Text is drawn outside the remembered binds, so they are dropped and the next
                    // quad rebinds everything.
                    resetState();
                } else {
                    if (sprites[i].angle != 0.0F) {
                        // The angle rotates the texture coordinates about the quad
                        // centre (0.5, 0.5), not the quad.
                        gl.glMatrixMode(GL10.GL_TEXTURE);
                        gl.glLoadIdentity();
                        gl.glTranslatef(0.5F, 0.5F, 0.0F);
                        gl.glRotatef(sprites[i].angle, 0.0F, 0.0F, 1.0F);
                        gl.glTranslatef(-0.5F, -0.5F, 0.0F);
                        gl.glMatrixMode(GL10.GL_MODELVIEW);
                    }
                    // Each quad starts from identity. The calls below post-multiply, so vertices
                    // are scaled by the sprite first, then rotated, then moved to posX/posY, then
                    // passed through the pivot or global transform.
                    gl.glLoadIdentity();
                    gl.glColor4f(sprites[i].red, sprites[i].green, sprites[i].blue, sprites[i].alpha);
                    // customTransform replaces the global offset and scale with the sprite's own
                    // pivot translation and uniform scale.
                    if (sprites[i].customTransform) {
                        gl.glTranslatef(sprites[i].pivotX, sprites[i].pivotY, 0.0F);
                        gl.glScalef(sprites[i].pivotScale, sprites[i].pivotScale, 1.0F);
                    } else if (!sprites[i].useDefaultScale && GlState.scale != 1.0F) {
                        gl.glTranslatef(GlState.offsetX, GlState.offsetY, 0.0F);
                        gl.glScalef(GlState.scale, GlState.scale, 1.0F);
                    }
                    gl.glTranslatef(sprites[i].posX, sprites[i].posY, 0.0F);
                    if (sprites[i].rotation != 0.0F) {
                        gl.glRotatef(sprites[i].rotation, 0.0F, 0.0F, 1.0F);
                    }
                    if (sprites[i].scale != 1.0F) {
                        gl.glScalef(sprites[i].scale, sprites[i].scale, 1.0F);
                    }
                    // The -1 test also forces a bind when the sprite's own texture is -1 and
                    // nothing is remembered.
                    if (sprites[i].texture != lastTexture || lastTexture == -1) {
                        TextureManager.bindTexture(sprites[i].texture, gl, GameContext.context);
                        lastTexture = sprites[i].texture;
                    }
                    if (sprites[i].vertices == null) {
                        // The default is stored on the sprite itself, so later frames see the
                        // shared buffer instead of null.
                        sprites[i].vertices = defaultVertices;
                    }
                    // Compared by identity: consecutive sprites sharing one buffer set the pointer
                    // only once.
                    if (sprites[i].vertices != lastVertices) {
                        // Each vertex has 2 components.
                        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, sprites[i].vertices);
                        lastVertices = sprites[i].vertices;
                    }
                    if (sprites[i].texCoords == null) {
                        sprites[i].texCoords = defaultTexCoords;
                    }
                    if (sprites[i].texCoords != lastTexCoords) {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sprites[i].texCoords);
                        lastTexCoords = sprites[i].texCoords;
                    }
                    // vertexCount is the sprite's own count; for a run's first sprite, emitBatch
                    // has set it to the whole strip's length.
                    if (sprites[i].drawAsLines) {
                        gl.glLineWidth(10.0F);
                        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, sprites[i].vertexCount);
                    } else {
                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, sprites[i].vertexCount);
                    }
                    // Resets the texture matrix so the rotation does not carry over to later
                    // sprites.
                    if (sprites[i].angle != 0.0F) {
                        gl.glMatrixMode(GL10.GL_TEXTURE);
                        gl.glLoadIdentity();
                        gl.glMatrixMode(GL10.GL_MODELVIEW);
                    }
                }
            }
        }
        GameContext.frameTimeMs = SystemClock.uptimeMillis() - startTimeMs;
    }

    /**
     * Finds runs of consecutive sprites with identical render state and batches them.
     */
    private static void batchRuns(boolean forced) {
        // as is the current run's first sprite and arl is the run's length. Each sprite is
        // compared with the run's first sprite, not with its neighbour.
        int as = 0;
        int arl = 1;

        for (int i = 1; i < spriteCount; i = i + 1) {
            // Merging needs visible, unmerged, batchable non-text quads with a texture other than
            // -1. Both sprites need rotation 0, scale 1, angle 0, no line mode and no
            // customTransform. They must also share texture, color, alpha and useDefaultScale.
            // Positions may differ, because they are baked into the strip as offsets.
            boolean sameState = (sprites[i].texture != -1) && (sprites[as].texture != -1)
                    && (!sprites[i].hidden)
                    && (!sprites[as].hidden)
                    && (!sprites[i].batched)
                    && (!sprites[as].batched)
                    && (sprites[i].texture == sprites[as].texture)
                    && (sprites[i].text == null)
                    && (sprites[as].text == null)
                    && (sprites[i].rotation == 0.0F) && (sprites[as].rotation == 0.0F)
                    && (sprites[i].scale == 1.0F) && (sprites[as].scale == 1.0F)
                    && (sprites[i].alpha == sprites[as].alpha)
                    && (sprites[i].useDefaultScale == sprites[as].useDefaultScale)
                    && (sprites[i].red == sprites[as].red)
                    && (sprites[i].green == sprites[as].green)
                    && (sprites[i].blue == sprites[as].blue)
                    && (sprites[i].angle == 0.0F) && (sprites[as].angle == 0.0F)
                    && (!sprites[i].drawAsLines) && (!sprites[as].drawAsLines)
                    && (!sprites[i].customTransform) && (!sprites[as].customTransform)
                    && (sprites[i].batchable)
                    && (sprites[as].batchable);

            if (sameState) {
                arl = arl + 1;
            } else {
                // Runs shorter than six sprites are left to the per-sprite draw loop. For example,
                // if sprites 0 to 7 match and sprite 8 differs, emitBatch(0, 8) is called at i =
                // 8.
                if (arl >= 6) {
                    emitBatch(as, arl, forced);
                }
                as = i;
                arl = 1;
            }

            // A run reaching 50 sprites is emitted at once and a new run starts at sprite i, so no
            // strip exceeds the scratch arrays.
            if (arl == 50) {
                emitBatch(as, arl, forced);
                as = i;
                arl = 1;
            }
        }

        // The loop ends without closing the last run, so it is emitted here.
        if (arl >= 6) {
            emitBatch(as, arl, forced);
        }
    }

    /**
     * Reuses or fills a cached batch slot for a run and merges the run into one triangle strip.
     */
    private static void emitBatch(int start, int runLength, boolean forced) {
        // quota stays null when no slot is found; the run is then left unmerged and drawn sprite
        // by sprite.
        BatchSlot quota = null;

        // Capped at 50, the length the scratch arrays and pool buffers hold.
        int capped = Math.min(MAX_QUOTA, runLength);

        if (forced) {
            // The fill pass only claims a slot while the filled-slot count is below five and the
            // first sprite's texture id is at most 256.
            if ((BufferPool.cacheCount < 5) && (BufferPool.isCacheable(sprites[start].texture))) {
                int slot = -1;
                // Takes the first empty or unused slot among the 15; the loop stops as soon as
                // slot is set.
                for (int slots = 0; (slots < BufferPool.CACHE_SLOTS) && (slot == -1); slots = slots + 1) {
                    if ((BufferPool.cacheSlots[slots] == null) || (!BufferPool.cacheSlots[slots].inUse)) {
                        slot = slots;
                    }
                }

                if (slot != -1) {
                    if (BufferPool.cacheSlots[slot] == null) {
                        BufferPool.cacheSlots[slot] = new BatchSlot();
                    }

                    // Marking the slot in use keeps other runs in this frame from taking it.
                    BufferPool.cacheSlots[slot].inUse = true;

                    if (BufferPool.cacheSlots[slot] != null) {
                        // Offsets are stored relative to the first sprite, so a later run matches
                        // only if each posX minus first posX gives exactly these floats.
                        float bx = sprites[start].posX;
                        float by = sprites[start].posY;

                        BufferPool.cacheSlots[slot].count = capped;
                        BufferPool.cacheSlots[slot].texture = sprites[start].vertices;

                        for (int s = 0; s < capped; s = s + 1) {
                            BufferPool.cacheSlots[slot].points[s].x = (sprites[(start + s)].posX - bx);
                            BufferPool.cacheSlots[slot].points[s].y = (sprites[(start + s)].posY - by);
                            // Texture-coordinate buffers are kept by reference and later compared
                            // by identity.
                            BufferPool.cacheSlots[slot].texCoords[s] = sprites[(start + s)].texCoords;
                        }
                    }

                    BufferPool.cacheCount += 1;
                    quota = BufferPool.cacheSlots[slot];
                }
            }
        } else if (BufferPool.isCacheable(sprites[start].texture)) {
            int slot = -1;
            for (int slots = 0; (slots < BufferPool.CACHE_SLOTS) && (slot == -1); slots = slots + 1) {
                // A slot is reused only when run length, vertex buffer, every relative offset and
                // every sprite's texture coordinates match exactly.
                if ((BufferPool.cacheSlots[slots] != null)
                        && (!BufferPool.cacheSlots[slots].inUse)
                        && (BufferPool.cacheSlots[slots].count == capped)
                        && (BufferPool.cacheSlots[slots].texture == sprites[start].vertices)) {
                    // Walks the sprites until one differs; after equal to capped means every entry
                    // matched.
                    float bx2 = sprites[start].posX;
                    float by2 = sprites[start].posY;
                    int after = 0;
                    while ((after < capped) && (BufferPool.cacheSlots[slots].points[after].x == (sprites[(start + after)].posX - bx2)) && (BufferPool.cacheSlots[slots].points[after].y == (sprites[(start + after)].posY - by2))
                            && (BufferPool.cacheSlots[slots].texCoords[after] == sprites[(start + after)].texCoords)) {
                        after = after + 1;
                    }

                    if (after == capped) {
                        slot = slots;
                    }
                }
            }

            if (slot != -1) {
                BufferPool.cacheSlots[slot].inUse = true;
                quota = BufferPool.cacheSlots[slot];
            }
        }

        // A reused slot keeps the strip written in an earlier frame; only the fill pass writes new
        // data into it.
        if (quota != null) {
            batchVertexBuffer = quota.vertexBuffer;
            batchTexCoordBuffer = quota.texCoordBuffer;

            if (forced) {
                float b1x = sprites[start].posX;
                float b1y = sprites[start].posY;

                positionCursor = 0;
                texCoordCursor = 0;

                // The first sprite contributes its four vertices plus a repeated last vertex; its
                // offset is zero.
                putPositions((FloatBuffer) sprites[start].vertices, (sprites[start].posX - b1x), (sprites[start].posY - b1y), false, true);
                putTexCoords((FloatBuffer) sprites[start].texCoords, false, true);

                // Middle sprites repeat their first and last vertex, so each join between quads
                // has two duplicate vertices that form zero-area triangles.
                for (int su = start + 1; su < start + capped - 1; su = su + 1) {
                    putPositions((FloatBuffer) sprites[su].vertices, (sprites[su].posX - b1x), (sprites[su].posY - b1y), true, true);
                    putTexCoords((FloatBuffer) sprites[su].texCoords, true, true);
                }

                // The last sprite has a repeated first vertex and its four vertices, with no
                // trailing repeat.
                putPositions((FloatBuffer) sprites[(start + capped - 1)].vertices, (sprites[(start + capped - 1)].posX - b1x), (sprites[(start + capped - 1)].posY - b1y), true, false);
                putTexCoords((FloatBuffer) sprites[(start + capped - 1)].texCoords, true, false);

                // Copies all 596 ints even for shorter runs; vertexCount limits what GL reads. The
                // put needs the buffer at position 0, which the rewind below provides for the next
                // fill.
                batchVertexBuffer.put(positionScratch);
                batchTexCoordBuffer.put(texCoordScratch);
            }

            if ((batchVertexBuffer != null) && (batchVertexBuffer.capacity() >= 2)) {
                // Four vertices per sprite plus two per join: 6 sprites give 24 + 10 = 34
                // vertices, and 50 give 200 + 98 = 298, which is 596 floats.
                sprites[start].vertexCount = (capped * 4 + (capped - 1) * 2);
                // The first sprite now carries the strip. Its posX/posY translation in flush
                // places the whole run, because the offsets are relative to it.
                sprites[start].vertices = batchVertexBuffer;
                sprites[start].texCoords = batchTexCoordBuffer;
                // Rewinds so GL reads from the start and the next put into this slot begins at 0.
                batchVertexBuffer.position(0);
                batchTexCoordBuffer.position(0);
                // batched and hidden keep these sprites out of later runs, and hidden removes the
                // merged sprites from the draw loop.
                sprites[start].batched = true;
                for (int i = start + 1; i < start + capped; i = i + 1) {
                    sprites[i].hidden = true;
                }
            }
        }
    }

    /**
     * Puts vertex positions into the scratch buffer, optionally repeating the first and last
     * vertex to join quads with degenerate triangles.
     */
    private static void putPositions(FloatBuffer vb, float offsetX, float offsetY, boolean repeatFirst, boolean repeatLast) {
        // A null buffer means the default quad.
        if (vb == null) {
            vb = defaultVertices;
        }

        // Reads absolute indices 0 to 7, so each buffer must hold a four-vertex quad whatever the
        // sprite's vertexCount is. floatToIntBits keeps the float's bits, so the int buffer can be
        // passed to GL as GL_FLOAT.
        if (repeatFirst) {
            positionScratch[(positionCursor++)] = Float.floatToIntBits(vb.get(0) + offsetX);
            positionScratch[(positionCursor++)] = Float.floatToIntBits(vb.get(1) + offsetY);
        }

        // Each vertex is shifted by the sprite's offset from the run's first sprite.
        for (int v = 0; v < 8; v = v + 2) {
            positionScratch[(positionCursor++)] = Float.floatToIntBits(vb.get(v) + offsetX);
            positionScratch[(positionCursor++)] = Float.floatToIntBits(vb.get(v + 1) + offsetY);
        }

        if (repeatLast) {
            // Indices 6 and 7 are the fourth vertex.
            positionScratch[(positionCursor++)] = Float.floatToIntBits(vb.get(6) + offsetX);
            positionScratch[(positionCursor++)] = Float.floatToIntBits(vb.get(7) + offsetY);
        }
    }

    /**
     * Puts texture coordinates into the scratch buffer, optionally repeating the first and last
     * coordinate pair.
     */
    private static void putTexCoords(FloatBuffer tb, boolean repeatFirst, boolean repeatLast) {
        if (tb == null) {
            tb = defaultTexCoords;
        }

        if (repeatFirst) {
            texCoordScratch[(texCoordCursor++)] = Float.floatToIntBits(tb.get(0));
            texCoordScratch[(texCoordCursor++)] = Float.floatToIntBits(tb.get(1));
        }

        // All eight coordinates are copied unshifted, because texture coordinates do not depend on
        // position.
        for (int t = 0; t < 8; t = t + 1) {
            texCoordScratch[(texCoordCursor++)] = Float.floatToIntBits(tb.get(t));
        }

        if (repeatLast) {
            texCoordScratch[(texCoordCursor++)] = Float.floatToIntBits(tb.get(6));
            texCoordScratch[(texCoordCursor++)] = Float.floatToIntBits(tb.get(7));
        }
    }
}
