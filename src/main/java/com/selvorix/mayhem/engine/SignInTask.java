package com.selvorix.mayhem.engine;

import com.selvorix.mayhem.MainActivity;

/**
 * The Class SignInTask.
 */
final class SignInTask implements Runnable {

	/**
	 * Wraps sign-in as a Runnable so it can be posted to another thread's queue.
	 */
	@Override
	public final void run() {
        // Try to sign in the user.
	    MainActivity.signIn();
	    }
}
