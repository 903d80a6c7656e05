/*
 * Wraps one slot of TextureManager.textures with optional size overrides and a lazily built vertex
 * quad that SpriteBatch.draw fills in. find locates the slot by file name. The getters fall back
 * to the texture's own size, and setSize changes both the asset and the shared texture entry.
 */
package com.selvorix.mayhem.render;

import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.TextureManager;

import java.nio.FloatBuffer;

public final class Asset {
   /**
    * Shared cache of up to 100 quads keyed by half size, allocated and filled by SpriteBatch.draw.
    */
   static FloatBuffer[] buffers;
   public FloatBuffer buffer;
   public FloatBuffer altBuffer;
   public int frameOffset;
   public int heightOverride;
   public int index;
   public int widthOverride;

   /**
    * Scans the 512 texture slots in order and returns a new Asset for the first slot whose
    * fileName matches, or null if none does. The overrides start at -1, meaning "use the texture's
    * size".
    */
   public static Asset find(String name) {
      int slot = 0;

      Asset asset;
      while (true) {
         if (slot < 512) {
            if (TextureManager.textures[slot] == null || !TextureManager.textures[slot].fileName.equals(name)) {
               ++slot;
               continue;
            }

            asset = new Asset();
            asset.index = slot;
            asset.buffer = null;
            asset.altBuffer = null;
            asset.heightOverride = -1;
            asset.widthOverride = -1;
            int offset;
            // For a texture in use, frameOffset is the absolute difference between its atlasIndex
            // and the previous slot's lookup-table entry decoded via ScoreCodec; otherwise it is
            // 0.
            if (TextureManager.textures[slot] != null && TextureManager.textures[slot].inUse) {
               offset = TextureManager.textures[slot].atlasIndex;
               int[] table = com.selvorix.mayhem.engine.SpriteBatch.lookupTable;
               int previous = ScoreCodec.deobfuscateValue(table[slot - 1]);
               offset = Math.abs(offset - previous);
            } else {
               offset = 0;
            }

            asset.frameOffset = offset;
            break;
         }

         asset = null;
         break;
      }

      return asset;
   }

   /**
    * -1 means no override, so the value comes from the shared texture entry.
    */
   public final int getHeight() {
      int height;
      if (this.heightOverride == -1) {
         height = TextureManager.textures[this.index].height;
      } else {
         height = this.heightOverride;
      }

      return height;
   }

   public final int getWidth() {
      int width;
      if (this.widthOverride == -1) {
         width = TextureManager.textures[this.index].width;
      } else {
         width = this.widthOverride;
      }

      return width;
   }

   /**
    * Also writes the size into the shared texture entry, so other Assets of this slot without
    * overrides see it too. Clearing the buffer makes draw rebuild the quad.
    */
   public final void setSize(int width, int height) {
      this.widthOverride = width;
      this.heightOverride = height;
      TextureManager.textures[this.index].width = width;
      TextureManager.textures[this.index].height = height;
      this.buffer = null;
   }

   /**
    * Builds a quad centred on the origin with corners (-w,-h), (-w,h), (w,-h), (w,h); the last
    * pair sits at indices 6 and 7, which the cache lookup in SpriteBatch.draw compares.
    */
   static FloatBuffer createQuad(int halfWidth, int halfHeight) {
      return com.selvorix.mayhem.engine.SpriteBatch.toFloatBuffer(new float[]{(float)(-halfWidth), (float)(-halfHeight), (float)(-halfWidth), (float)halfHeight, (float)halfWidth, (float)(-halfHeight), (float)halfWidth, (float)halfHeight});
   }
}
