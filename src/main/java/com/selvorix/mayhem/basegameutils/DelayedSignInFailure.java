/*
 * Runnable that onStart posts with a one-second delay; when it runs, it reports a sign-in failure
 * to the helper's listener.
 */
package com.selvorix.mayhem.basegameutils;

final class DelayedSignInFailure implements Runnable {
   final GameHelper helper;

   DelayedSignInFailure(GameHelper helper) {
      this.helper = helper;
   }

   public final void run() {
      this.helper.notifyListener(false);
   }
}
