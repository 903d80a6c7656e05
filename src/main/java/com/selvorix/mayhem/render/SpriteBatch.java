/*
 * Draws assets and text in a coordinate space with y growing downward and the origin at the top.
 * Each position is flipped against MainActivity.referenceHeight and shifted by offsetX and
 * offsetY. Assets are drawn as centred quads shared through Asset.buffers.
 */
package com.selvorix.mayhem.render;

import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.GlState;
import com.selvorix.mayhem.engine.TextureManager;

import java.nio.FloatBuffer;

public final class SpriteBatch {
   private Asset background;
   public float offsetX;
   public float offsetY;
   public float textScale = 0.3F;

   public SpriteBatch() {
      // Requires a texture named "blackbk"; find returns null otherwise and reading frameOffset
      // would fail.
      this.background = Asset.find("blackbk");
      com.selvorix.mayhem.engine.SpriteBatch.spriteRenderer.add(this.background.frameOffset);
   }

   /**
    * Alignment flags: 4 puts the left edge at x, 64 centres on x, and neither puts the right edge
    * at x. Likewise 16 puts the top at y, 32 centres on y, and neither puts the bottom at y. 3 is
    * rewritten to 96, meaning centred on both axes. For example, a 40x20 asset at (100,50) with
    * align 20 gets posX 100 and posY 50 + 10 = 60, so it is drawn centred at (120 + offsetX,
    * referenceHeight + offsetY - 60).
    */
   public final void draw(Asset asset, int x, int y, int align) {
      float posX;
      if (align == 3) {
         align = 96;
      } else if (align == 20) {
         align = 20;
      }

      if ((align & 4) != 0) {
         posX = x;
      } else if ((align & 64) != 0) {
         posX = x;
         posX -= (float)asset.getWidth() / 2.0F;
      } else {
         posX = x - asset.getWidth();
      }

      float posY;
      if ((align & 16) != 0) {
         posY = (float)y;
      } else if ((align & 32) != 0) {
         posY = (float)y - (float)asset.getHeight() / 2.0F;
      } else {
         posY = (float)y - (float)asset.getHeight();
      }

      // Converts the top edge to the quad's centre, because the quad is built around the origin.
      posY += (float)asset.getHeight() / 2.0F;
      float centerX = (float)asset.getWidth() / 2.0F + posX;
      float originX = this.offsetX;
      float screenHeight = (float)MainActivity.referenceHeight;
      float originY = this.offsetY;
      FloatBuffer buffer;
      if (asset.buffer == null) {
         int width = asset.getWidth();
         int height = asset.getHeight();
         // A zero width or height yields no quad. Halves use integer division, so a width of 41
         // gives halfWidth 20 and a 40-wide quad.
         if (width != 0 && height != 0) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            if (Asset.buffers == null) {
               Asset.buffers = new FloatBuffer[100];
            }

            int slot = 0;

            // reuse a cached quad of the same half size, otherwise cache a new one in the first free slot
            while (true) {
               if (slot >= 100) {
                  // With all 100 slots taken, the quad is built uncached, but it is still kept on
                  // the asset below and so is built only once per asset until setSize clears it.
                  buffer = Asset.createQuad(halfWidth, halfHeight);
                  break;
               }

               if (Asset.buffers[slot] == null) {
                  Asset.buffers[slot] = Asset.createQuad(halfWidth, halfHeight);
                  buffer = Asset.buffers[slot];
                  break;
               }

               if (Asset.buffers[slot].get(6) == halfWidth && Asset.buffers[slot].get(7) == halfHeight) {
                  buffer = Asset.buffers[slot];
                  break;
               }

               ++slot;
            }
         } else {
            buffer = null;
         }

         asset.buffer = buffer;
      } else {
         buffer = asset.buffer;
      }

      GlState.drawQuad(centerX + originX, screenHeight + originY - posY, buffer, asset.altBuffer, asset.index);
      GlState.bindTexture(TextureManager.textures[asset.index].glTextureIds[0]);
   }

   public final void drawBackground(int x, int y) {
      // Resizes the background to screen width by 162 only when it differs. setSize clears the
      // quad, so the next draw builds one at the new size.
      if (this.background.getWidth() != GameContext.screenWidth || this.background.getHeight() != 162) {
         this.background.setSize(GameContext.screenWidth, 162);
      }

      // Align 20 places the top-left corner at (x, y).
      this.draw(this.background, x, y, 20);
   }

   /**
    * Align 24 right-aligns by subtracting the text width from x. Align 65 raises y by two font
    * heights and flushes pending text after drawing. y marks the top of the text, hence the extra
    * fontHeight subtracted when flipping.
    */
   public final void drawText(String str, int x, int y, int align) {
      if (align == 24) {
         x = (int)((float)x - GlState.textWidth(str));
      }

      if (align == 65) {
         int temp = (int)((float)y - GlState.fontHeight());
         y = (int)((float)temp - GlState.fontHeight());
      }

      float drawX = (float)x + this.offsetX;
      float drawY = (float)y;
      float screenHeight = (float)MainActivity.referenceHeight;
      float originY = this.offsetY;
      GlState.drawString(drawX, screenHeight + originY - drawY - GlState.fontHeight(), str, this.textScale);
      if (align == 65) {
         GlState.flushText();
      }
   }
}
