/*
 * Draws a sprite-backed button centred on (x, y) and hit-tests it against one touch point shared
 * by every item. setTouch must run before isTouched, because all items read the same static
 * coordinates. A hit also plays a click sound with the listener fixed at the origin.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.engine.SoundManager;
import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.SpriteBatch;

public final class MenuItem {
   public Asset sprite;
   public int x;
   public int y;
   public boolean visible;
   private static float touchX;
   private static float touchY;

   public static void setTouch(float newTouchX, float newTouchY) {
      touchX = newTouchX;
      touchY = newTouchY;
   }

   public MenuItem(Asset sprite, int x, int y) {
      this.sprite = sprite;
      this.x = x;
      this.y = y;
      this.visible = true;
   }

   public final void draw(SpriteBatch batch) {
      if(this.visible) {
         batch.draw(this.sprite, this.x, this.y, 3);
      }

   }

   public final boolean isTouched() {
      boolean touched;
      // The sprite is treated as centred on (x, y): a 40-pixel-wide sprite accepts touches from x
      // - 20 to x + 20 inclusive, and a hidden item never matches.
      if(Math.abs(touchX - (float)this.x) <= (float)(this.sprite.getWidth() / 2) && Math.abs(touchY - (float)this.y) <= (float)(this.sprite.getHeight() / 2) && this.visible) {
         touched = true;
      } else {
         touched = false;
      }

      if(touched) {
         SoundManager.setListenerPosition(0.0F, 0.0F);
         SoundManager.setHearingRange(1.0F, 1.0F);
         SoundManager.playSound(7, 0, 0.25F, 1.0F, 0.0F, 0.0F);
      }

      return touched;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
