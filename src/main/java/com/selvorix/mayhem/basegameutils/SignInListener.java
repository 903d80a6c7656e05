/*
 * Callbacks through which the sign-in flow reports its outcome; BaseGameActivity implements both
 * and registers itself in onCreate.
 */
package com.selvorix.mayhem.basegameutils;

public interface SignInListener {
   void onSignInFailed();

   void onSignInSucceeded();
}
