package com.selvorix.mayhem.engine.text;

/**
 * Normalised texture coordinates of one cell of the font texture; v grows downward.
 */
public final class GlyphQuad {
    public float u1;
    public float v1;
    public float u2;
    public float v2;

    /**
     * For example, a 34 x 50 cell at (34, 0) in a 1024 texture gives u 0.033..0.066 and v
     * 0..0.049.
     */
    public GlyphQuad(float texWidth, float texHeight, float x, float y, float width, float height) {
        this.u1 = x / texWidth;
        this.v1 = y / texHeight;
        this.u2 = this.u1 + width / texWidth;
        this.v2 = this.v1 + height / texHeight;
    }
}
