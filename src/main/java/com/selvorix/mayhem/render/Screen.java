package com.selvorix.mayhem.render;

/**
 * A whole screen of the game: drawn through one paint hook, and given the game's key codes.
 */
public abstract class Screen extends Drawable {
   /**
    * Subclasses paint in onDraw; draw only passes the batch on to it.
    */
   public void draw(SpriteBatch spriteBatch) {
      this.onDraw(spriteBatch);
   }

   protected abstract void onDraw(SpriteBatch spriteBatch);

   /**
    * Key codes are ignored unless a screen overrides these.
    */
   public void onKeyDown(int key) {
   }

   public void onKeyUp(int key) {
   }
}
