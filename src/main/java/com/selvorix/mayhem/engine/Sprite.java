/*
 * One draw request for SpriteBatch: text when text is non-null, otherwise a textured strip with
 * position, color, rotation and scale. SpriteBatch rewrites vertices, texCoords, vertexCount,
 * batched and hidden when it merges runs.
 */
package com.selvorix.mayhem.engine;

import java.nio.Buffer;

public final class Sprite {
    public float posX;
    public float posY;
    public Buffer vertices;
    public Buffer texCoords;
    public int texture;
    public String text;
    public boolean isText;
    public float rotation;
    public float alpha;
    public float scale;
    public boolean useDefaultScale;
    public float red;
    public float green;
    public float blue;
    /**
     * Rotates texture coordinates about their centre, not the quad.
     */
    public float angle;
    public boolean batchable;
    public int vertexCount;
    public boolean hidden;
    public boolean batched;
    public boolean drawAsLines;
    public boolean customTransform;
    public float pivotX = 0.0F;
    public float pivotY = 0.0F;
    public float pivotScale = 1.0F;
}
