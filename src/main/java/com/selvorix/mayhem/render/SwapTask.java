/*
 * Moves a Dispatcher's binding from one Task to another as a Runnable. The old node is unbound,
 * the new node is pointed at the dispatcher, and the new node becomes its drawable.
 */
package com.selvorix.mayhem.render;

public final class SwapTask implements Runnable {
   final Dispatcher binding;
   final Task newNode;
   final Task oldNode;

   public SwapTask(Dispatcher binding, Task oldNode, Task newNode) {
      this.binding = binding;
      this.oldNode = oldNode;
      this.newNode = newNode;
   }

   public final void run() {
      if (this.oldNode != null) {
         this.oldNode.binding = null;
      }

      if (this.newNode != null) {
         this.newNode.binding = this.binding;
      }

      // newNode must be a Drawable or null, or this cast throws ClassCastException; null leaves
      // the dispatcher with no drawable.
      this.binding.drawable = (Drawable)this.newNode;
   }
}
