/*
 * Task that can be bound to a Dispatcher and drawn with a SpriteBatch; the attach and detach hooks
 * default to doing nothing.
 */
package com.selvorix.mayhem.render;

public abstract class Drawable extends Task {
   public void onAttach(int texIndex) {
   }

   public void onDetach(int texIndex) {
   }

   public abstract void draw(SpriteBatch spriteBatch);
}
