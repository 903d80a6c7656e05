package com.selvorix.mayhem.engine.text;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Font texture of 96 cells (' '..'~' and one extra cell), filled by GameRenderer.onSurfaceCreated,
 * and the GL-thread calls that draw strings from it.
 */
public final class TextRenderer {
    public GL10 gl;
    public AssetManager assets;
    public int padX;
    public int padY;
    public float fontHeight;
    public float fontAscent;
    public float fontDescent;
    public float charHeight;
    public float charWidthMax;
    public float[] charWidths = new float[96];
    public int cellWidth;
    public int cellHeight;
    public int textureSize;
    public int columns;
    public int rows;
    public int textureId;
    public GlyphQuad[] charRegions = new GlyphQuad[96];
    public GlyphQuad textureRegion;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private final FloatBuffer vertices = newBuffer();
    private final FloatBuffer texCoords = newBuffer();

    public TextRenderer(GL10 gl, AssetManager assets) {
        this.gl = gl;
        this.assets = assets;
    }

    private static FloatBuffer newBuffer() {
        // 32 bytes hold the 8 floats of one quad (4 vertices of 2 floats each). The buffer is
        // direct and in native order, so GL can read it.
        return ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Cell of a character: ' '..'~' in order, anything else the extra cell 95.
     */
    private static int cellIndex(char c) {
        // For example, 'A' (65) maps to cell 65 - 32 = 33.
        return c >= ' ' && c <= '~' ? c - ' ' : 95;
    }

    public void setScale(float scale) {
        this.scaleX = scale;
        this.scaleY = scale;
    }

    /**
     * Starts a string: colour, font texture, and no transform left over from the last sprite.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        gl.glColor4f(red, green, blue, alpha);
        // Binds the font texture again, because sprites drawn before may have bound another.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Draws s with (x, y) the bottom-left corner of its first cell.
     */
    public void drawText(String s, float x, float y) {
        float cellW = cellWidth * scaleX;
        float cellH = cellHeight * scaleY;
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        for (int i = 0; i < s.length(); i++) {
            int cell = cellIndex(s.charAt(i));
            GlyphQuad region = charRegions[cell];
            // Regions are null when onSurfaceCreated built no texture. Nothing is drawn then, but
            // x still advances.
            if (region != null) {
                // Strip order is bottom-left, top-left, bottom-right, top-right. Because v grows
                // downward, the top vertices take v1.
                vertices.put(0, x).put(1, y).put(2, x).put(3, y + cellH)
                        .put(4, x + cellW).put(5, y).put(6, x + cellW).put(7, y + cellH);
                texCoords.put(0, region.u1).put(1, region.v2).put(2, region.u1).put(3, region.v1)
                        .put(4, region.u2).put(5, region.v2).put(6, region.u2).put(7, region.v1);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            }
            // Advances by the glyph's own width, not the cell width, so text is proportional.
            // cellW only sizes the quad.
            x += charWidths[cell] * scaleX;
        }
    }

    /**
     * Width of s at scale 1: the sum of its advances.
     */
    public float width(String s) {
        float width = 0.0F;
        for (int i = 0; i < s.length(); i++) {
            width += charWidths[cellIndex(s.charAt(i))];
        }
        return width;
    }

    /**
     * Draws s centred horizontally on x.
     */
    public void drawTextAligned(String s, float x, float y) {
        // For example, a width of 100 at scale 2 starts the string at x - 100.
        drawText(s, x - width(s) * scaleX / 2.0F, y);
    }

    /**
     * Ends a string; the modelview matrix stays current and the enabled state is left as it is.
     */
    public void end() {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }
}
