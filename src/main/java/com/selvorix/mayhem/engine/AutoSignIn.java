package com.selvorix.mayhem.engine;

/**
 * Starts the one automatic sign-in attempt from the menu on the UI thread.
 */
public final class AutoSignIn {
    private static boolean signInPosted = false;

    public static void request() {
        if (!signInPosted && GameContext.activity != null) {
            // The flag is set only when an activity exists, so a call made before then can post
            // the task later.
            signInPosted = true;
            GameContext.activity.runOnUiThread(new SignInTask());
        }
    }
}
